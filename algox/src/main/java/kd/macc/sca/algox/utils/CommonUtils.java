package kd.macc.sca.algox.utils;

import kd.bos.db.DBRoute;

/**
 * Static helpers only; the class holds no state.
 */
public class CommonUtils {

    /**
     * The database route of the cost tables (route "cal").
     */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }
}
