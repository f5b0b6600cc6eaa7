package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Currencies (bd_currency) and the currency of a cost account, which is that of its calculation
 * policy.
 */
public class CurrencyHelper {

    /**
     * Amount precision used when a currency cannot be found.
     */
    private static final int DEFAULT_AMT_SCALE = 2;

    /**
     * @return the currency of the cost account's calculation policy, 0 when there is none
     */
    public static Long getCurrencyByCostAccountId(Long costAccountId) {
        // A null or 0 account id returns 0 without a query.
        if (costAccountId == null || costAccountId == 0L) {
            return 0L;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency.id AS currency", new QFilter[] {new QFilter("id", "=", costAccountId)});
        // The currency is reached through the account's calculation policy. A missing account
        // gives 0.
        return costAccount == null ? 0L : costAccount.getLong("currency");
    }

    /**
     * @return the amount precision of the currency, 2 when the currency does not exist
     */
    public static int getAmtSacleByCurrencyId(Long currencyId) {
        DynamicObject currency = getCurrency(currencyId);
        // Callers that found no currency still get a usable precision of 2.
        return currency == null ? DEFAULT_AMT_SCALE : currency.getInt("amtprecision");
    }

    public static DynamicObject getCurrency(Object currencyId) {
        // Empty ids return null before parsing. Any other id must print as a number, or
        // Long.valueOf throws NumberFormatException.
        if (CadEmptyUtils.isEmpty(currencyId)) {
            return null;
        }
        // The currency is read through the cache, not queried each time.
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId.toString()), "bd_currency");
    }
}
