// Stand-in for the platform's sharding hint condition, written for this project: ignored here.
package kd.bos.xdb.hint;

public class HintCondition {
    public HintCondition(String column, String cp, Object value) {
    }
}
