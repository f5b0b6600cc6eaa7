// Stand-in for the platform's distributed data set API, written for this project: opens job sessions.
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession();
    }

}
