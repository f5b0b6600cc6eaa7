// Stand-in for the platform's sharding hint scope, written for this project: does nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    public void close() {
    }
}
