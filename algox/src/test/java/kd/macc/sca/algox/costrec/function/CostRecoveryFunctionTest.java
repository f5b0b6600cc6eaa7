/*
 * Feeds ScaCalcFinishConvFunction rows through an AlgoX session, grouped by cost object and
 * subelement with reduceGroup, and checks the rows it outputs.
 */
package kd.macc.sca.algox.costrec.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.sca.algox.costrec.input.ScaCalcFinishConvFunction;

/**
 * A rule of the cost recovery functions, run as the job runs it (grouped rows of a data set session).
 */
class CostRecoveryFunctionTest {

    /**
     * Parses the actual value's text as a BigDecimal and compares with compareTo, so any numeric
     * type and any scale match the same number.
     */
    private static void eq(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
    }

    /** A finished detail split over two inventory orgs keeps each org's product quantity, not its ratio. */
    @Test
    void splitRowsKeepTheirOrgsProductQuantity() {
        RowMeta meta = new RowMeta(new String[] {"costObjectId", "subElementId", "invOrgId", "productQty", "finishQty",
                "finishAmount", "subMatUnitPrecision"}, new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType,
                DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.IntegerType});
        // Both rows share cost object 2 and subelement 3 and so form one group; each repeats the
        // detail's finish quantity 10 and amount 100, and their product quantities 30 and 70 sum
        // to 100.
        List<Object[]> rows = Arrays.asList(
                new Object[] {2L, 3L, 1L, new BigDecimal("30"), BigDecimal.TEN, new BigDecimal("100"), 2},
                new Object[] {2L, 3L, 2L, new BigDecimal("70"), BigDecimal.TEN, new BigDecimal("100"), 2});
        DataSet ds = Algo.create("costrec-test").createDataSet(rows.iterator(), meta);
        JobSession session = AlgoX.createSession("costrec-test");
        DataSetX x = session.fromInput(new DataSetInput(ds)).groupBy(new String[] {"costObjectId", "subElementId"})
                .reduceGroup(new ScaCalcFinishConvFunction(2));
        DataSetOutput out = new DataSetOutput(x.getRowMeta());
        x.output(out);
        session.commit(1, TimeUnit.MINUTES);
        Map<Long, Row> byOrg = new HashMap<>();
        // Rows are keyed by inventory org so the checks do not depend on output order.
        for (Row r : session.readDataSet(out.getId())) {
            byOrg.put(r.getLong("invOrgId"), r);
        }
        eq("30", byOrg.get(1L).get("productQty"));
        eq("70", byOrg.get(2L).get("productQty"));
        // Each org keeps its own product quantity, and the split follows its share of 100: org 1
        // gets 10 × 30 / 100 = 3 and org 2 gets 100 × 70 / 100 = 70.
        eq("3", byOrg.get(1L).get("finishQty"));
        eq("70", byOrg.get(2L).get("finishAmount"));
    }
}
