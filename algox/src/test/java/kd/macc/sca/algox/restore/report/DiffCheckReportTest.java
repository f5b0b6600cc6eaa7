/*
 * Calls queryDiff on DiffCheckQueryHelper or DiffCheckInQueryHelper through Launcher, using
 * report/diffcheck.json and a JSON argument string. Each returned row is flattened into a
 * space-joined string of chosen fields, with amounts in plain form. The expected rows show the
 * layout: lines per material and difference type, a subtotal per material with difftype "0", and a
 * grand total first. For DiffCheckIn the total row has an empty cost object number and type "ZZ",
 * and "ALL" sums the types chosen for a cost object.
 */
package kd.macc.sca.algox.restore.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The difference check reports on report/diffcheck.json (period 202601). Purchase allocation: P001 order
 * 5 and invoice 2, P002 fee 3 (the end-of-period "01" bill is not counted); finish bill P001 quantity
 * difference 4; unabsorbed P002 fee 1; adjustment P001 order 5 and invoice 1.
 */
class DiffCheckReportTest {

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> run(String helper, String args) throws Throwable {
        String file = Paths.get(DiffCheckReportTest.class.getResource("/report/diffcheck.json").toURI()).toString();
        // The helper class name and the method name "queryDiff" go to Launcher after "method"; the
        // untyped result is cast to rows of field maps, hence the suppressed warning.
        return (List<Map<String, Object>>) Launcher.run(file, "method", helper, "queryDiff", args);
    }

    private static String row(Map<String, Object> r, String... fields) {
        StringJoiner sj = new StringJoiner(" ");
        for (String f : fields) {
            Object v = r.get(f);
            // Trailing zeros are stripped and plain notation is used, so 5.00 prints "5" and 1E+1
            // prints "10"; other values go through String.valueOf, so null prints "null" and an
            // empty string leaves only the separator, as in the " ZZ" row.
            sj.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return sj.toString();
    }

    @Test
    void diffCheckSumsTheSourcesLessTheAdjustmentsPerMaterial() throws Throwable {
        List<Map<String, Object>> rows = run(DiffCheckQueryHelper.class.getName(),
                "{\"orgId\":1,\"costaccountId\":11,\"period\":31,\"diffTypes\":[\"G\",\"H\",\"K\",\"P\"]}");
        String[] f = {"material", "difftype", "allocamt", "finishamt", "unabsamt", "adjustamt", "diffamount"};
        // P001's order difference 5 - 5 is zero and left out
        assertEquals(6, rows.size());
        // In every row diffamount = allocamt + finishamt + unabsamt - adjustamt: the total 5 + 4 +
        // 1 - 1 = 9, material 51's subtotal 2 + 4 - 1 = 5, material 52's 3 + 1 = 4.
        assertEquals("0 1 5 4 1 1 9", row(rows.get(0), f));
        assertEquals("51 P 0 4 0 0 4", row(rows.get(1), f));
        assertEquals("51 H 2 0 0 1 1", row(rows.get(2), f));
        assertEquals("51 0 2 4 0 1 5", row(rows.get(3), f));
        assertEquals("52 K 3 0 1 0 4", row(rows.get(4), f));
        assertEquals("52 0 3 0 1 0 4", row(rows.get(5), f));
    }

    @Test
    void hiddenUnallocatedDifferencesKeepTheCalculatedCostObjectsOnly() throws Throwable {
        List<Map<String, Object>> rows = run(DiffCheckQueryHelper.class.getName(), "{\"orgId\":1,\"costaccountId\":11,\"period\":31,"
                + "\"diffTypes\":[\"H\"],\"displayunallocdiff\":false,\"products\":[51]}");
        // Only the H line of material 51 is returned (1), while its subtotal and the total both
        // come out at 5, the same as material 51's subtotal above.
        assertEquals(3, rows.size());
        assertEquals("1 5", row(rows.get(0), "difftype", "diffamount"));
        assertEquals("H 1", row(rows.get(1), "difftype", "diffamount"));
        assertEquals("0 5", row(rows.get(2), "difftype", "diffamount"));
    }

    @Test
    void diffCheckInComparesIssuedDifferencesWithTheReceivedOnes() throws Throwable {
        List<Map<String, Object>> rows = run(DiffCheckInQueryHelper.class.getName(),
                "{\"orgId\":1,\"costaccountId\":11,\"period\":31,\"diffTypes\":[\"G\",\"Q\"]}");
        String[] f = {"costobjectnum", "difftype", "srcamt", "taramt", "diffamt"};
        // the order difference 6 issued = 6 received is left out; ALL sums the chosen types
        assertEquals(3, rows.size());
        // diffamt = taramt - srcamt: 7 - 8 = -1 overall, and for Q 1 - 2 = -1; "ALL" combines G 6
        // + Q 2 issued with 6 + 1 received.
        assertEquals(" ZZ 8 7 -1", row(rows.get(0), f));
        assertEquals("CO-001 ALL 8 7 -1", row(rows.get(1), f));
        assertEquals("CO-001 Q 2 1 -1", row(rows.get(2), f));
        List<Map<String, Object>> all = run(DiffCheckInQueryHelper.class.getName(),
                "{\"orgId\":1,\"costaccountId\":11,\"period\":31,\"diffTypes\":[\"\"]}");
        // no type chosen: the bill's whole difference 8 against the received 107 - 100
        assertEquals("CO-001 ALL 8 7 -1", row(all.get(1), f));
    }
}
