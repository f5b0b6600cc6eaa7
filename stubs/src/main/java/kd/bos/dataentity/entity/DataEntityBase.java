// Stand-in for the platform's data entity base class, written for this project.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
