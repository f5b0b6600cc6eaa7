// Stand-in for the platform request context, written for this project: one current user and org.
package kd.bos.context;

import java.util.UUID;

/**
 * Every user and org id here is the fixed "1", unlike the platform, whose context gives the
 * current request's user and org.
 */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public String getUserId() {
        return "1";
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserName() {
        return "administrator";
    }

    public String getTraceId() {
        return traceId;
    }

    public String getLoginOrg() {
        return "1";
    }
}
