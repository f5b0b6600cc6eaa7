// Stand-in for the platform's entity type interface, written for this project.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
