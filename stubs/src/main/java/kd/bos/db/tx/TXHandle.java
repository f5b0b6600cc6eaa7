// Stand-in for the platform's transaction handle, written for this project: transactions do nothing here.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    public void close() {
    }
}
