// Stand-in for the platform system-parameter service, written for this project: a parameter is read by its
// key from the "params" of the loaded data file (null when absent).
package kd.bos.servicehelper.parameter;

import standin.Store;

public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, Long orgId, Long acctBookId, String key) {
        return Store.params().get(key);
    }
}
