// Stand-in for the platform's operation options, written for this project. The stand-in
// operations take no options, so the values are not kept.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
