package kd.macc.sca.algox.utils;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class EntityHelper {

    /**
     * The next bill number of the entity from its code rule, null when the rule gives none.
     */
    public static String getBillNumber(String entityName) {
        // A new, empty object of the entity is passed, so the code rule sees only default values.
        // Exactly one number is requested.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(entityName,
                BusinessDataServiceHelper.newDynamicObject(entityName), "", 1);
        return numbers == null || numbers.length == 0 ? null : numbers[0];
    }
}
