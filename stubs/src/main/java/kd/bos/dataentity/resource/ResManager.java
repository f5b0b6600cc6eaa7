// Stand-in for the platform resource manager, written for this project: a text is returned as given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return text;
    }
}
