// Stand-in for the cost accounting application's (fi/cal) balance service, written for this project:
// whether the new period balance mode is on is that application's setting, read here from the parameter
// "isNewPeriodBal" of the loaded data (on when absent).
package standin.service;

import standin.Store;

public class CalBalanceService {
    public boolean isNewPeriodBal() {
        Object value = Store.params().get("isNewPeriodBal");
        return value == null || Boolean.parseBoolean(String.valueOf(value));
    }
}
