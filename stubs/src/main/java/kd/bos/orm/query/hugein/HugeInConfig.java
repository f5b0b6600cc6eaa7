// Stand-in for the platform's large IN-list setting, written for this project.
package kd.bos.orm.query.hugein;

public class HugeInConfig {
    public static int inThreshold() {
        return 1000;
    }
}
