// Stand-in for the platform code-rule service, written for this project: bill numbers come from a counter
// per entity.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One shared counter per entity, with bill and orgId unused: the first number for "po" is
 * "PO-000001".
 */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        return getBatchNumber(entity, bill, orgId, 1)[0];
    }

    public static String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        AtomicLong counter = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = entity.toUpperCase() + "-" + String.format("%06d", counter.incrementAndGet());
        }
        return numbers;
    }
}
