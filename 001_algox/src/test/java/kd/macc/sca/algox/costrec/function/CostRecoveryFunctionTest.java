package kd.macc.sca.algox.costrec.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.costrec.input.ActCalcFinishConvFunction;
import kd.macc.sca.algox.costrec.input.ScaCalcFinishConvFunction;

/**
 * The rules the cost recovery functions implement, each run as the job runs it (grouped rows of a
 * data set session).
 */
class CostRecoveryFunctionTest {

    private static final BigDecimal Z = BigDecimal.ZERO;

    /** Fields named "xxxId"/"level"/"isXxx"(int flags) are typed by name; text fields are listed. */
    private static RowMeta meta(String... names) {
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            types[i] = n.endsWith("Id") || n.equals("costobject") || n.equals("sourcebillentry") || n.equals("id") ? DataType.LongType
                    : n.equals("level") || n.startsWith("isLeaf") || n.equals("isFlagEquation") || n.equals("subMatUnitPrecision") ? DataType.IntegerType
                    : n.equals("treepath") || n.equals("isUnAbsorbd") ? DataType.StringType : DataType.BigDecimalType;
        }
        return new RowMeta(names, types);
    }

    private static Object[] row(Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Double) {
                values[i] = BigDecimal.valueOf((Double) values[i]);
            }
        }
        return values;
    }

    private static List<Row> run(RowMeta meta, List<Object[]> rows, String[] groupBy, GroupReduceFunction fn) {
        DataSet ds = Algo.create("costrec-test").createDataSet(rows.iterator(), meta);
        JobSession session = AlgoX.createSession("costrec-test");
        DataSetX x = session.fromInput(new DataSetInput(ds)).groupBy(groupBy).reduceGroup(fn);
        DataSetOutput out = new DataSetOutput(x.getRowMeta());
        x.output(out);
        session.commit(1, TimeUnit.MINUTES);
        List<Row> result = new ArrayList<>();
        for (Row r : session.readDataSet(out.getId())) {
            result.add(r);
        }
        return result;
    }

    private static Map<String, Row> byText(List<Row> rows, String... keys) {
        Map<String, Row> map = new HashMap<>();
        for (Row r : rows) {
            StringBuilder k = new StringBuilder();
            for (String key : keys) {
                k.append(k.length() == 0 ? "" : "|").append(r.get(key));
            }
            map.put(k.toString(), r);
        }
        return map;
    }

    private static void eq(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
    }

    private static CostRecoveryParams params() {
        CostRecoveryParams p = new CostRecoveryParams();
        p.setAmtScale(2);
        return p;
    }

    @Test
    void calculateSpreadsActualsOverProductQuantityAndLevelOneAmount() {
        RowMeta meta = meta("invOrgId", "materialId", "materialVerId", "materialAuxPropId", "level", "treepath", "preQty", "preAmount",
                "finQty", "finAmount", "preProQty", "proQty", "unitQty", "unitAmt", "amountCoeff", "actQtyForFinish",
                "actAmountForFinish", "proActQty", "proActAmt");
        List<Object[]> rows = Arrays.asList(
                row(0L, 1L, 0L, 0L, 1, "1@2", 2.0, 20.0, 8.0, 80.0, 1.0, 4.0, Z, Z, Z, Z, Z, Z, Z),
                row(0L, 1L, 0L, 0L, 1, "1@0", Z, Z, Z, 100.0, 1.0, 4.0, Z, Z, Z, Z, Z, Z, Z),
                row(0L, 1L, 0L, 0L, 2, "1@2@3", Z, Z, 16.0, 60.0, 1.0, 4.0, Z, Z, Z, Z, Z, Z, Z));
        Map<String, Row> out = byText(run(meta, rows, new String[]{"invOrgId", "materialId"},
                new CostRecoveryCalculateFunction(meta, params())), "treepath");
        Row part = out.get("1@2");
        eq("10", part.get("actQtyForFinish"));
        eq("100", part.get("actAmountForFinish"));
        eq("5", part.get("proActQty"));
        eq("200", part.get("proActAmt"));
        eq("2", part.get("unitQty"));
        eq("20", part.get("unitAmt"));
        eq("0.5", part.get("amountCoeff"));
        eq("0.3", out.get("1@2@3").get("amountCoeff"));
    }

    @Test
    void subMaterialTreeIsHungUnderTheProductThatConsumedIt() {
        RowMeta meta = meta("invOrgId", "level", "treepath", "materialId", "materialVerId", "materialAuxPropId", "qty", "amountCoeff",
                "tmpQty", "tmpAmount", "tmpMaterialId", "tmpMaterialVerId", "tmpMaterialAuxPropId", "finQty", "finAmount");
        List<Object[]> rows = Arrays.asList(
                row(0L, 1, "2@3", 2L, 0L, 0L, 2.0, 0.8, 8.0, 200.0, 1L, 0L, 0L, Z, Z),
                row(0L, 1, "9@3", 9L, 0L, 0L, 2.0, 0.8, null, null, null, null, null, Z, Z));
        List<Row> out = run(meta, rows, new String[]{"invOrgId", "tmpMaterialId", "materialId"},
                new CostRecoverySubMatAmtProcessFunction(meta, params()));
        assertEquals(1, out.size());
        Row r = out.get(0);
        assertEquals(1L, r.getLong("materialId").longValue());
        assertEquals(2, r.getInteger("level").intValue());
        assertEquals("1@2@3", r.getString("treepath"));
        eq("16", r.get("finQty"));
        eq("160", r.get("finAmount"));
    }

    @Test
    void productQuantityAndAmountAreSplitByUnitUsageAndCoefficient() {
        RowMeta meta = meta("invOrgId", "materialId", "preProQty", "balanceAmount", "qty", "amountCoeff", "preQty", "preAmount");
        Map<String, String> keys = new HashMap<>();
        keys.put("proQtyKey", "preProQty");
        keys.put("proAmtKey", "balanceAmount");
        keys.put("unitQtyKey", "qty");
        keys.put("unitAmountCoeffKey", "amountCoeff");
        keys.put("saveQtyKey", "preQty");
        keys.put("saveAmtKey", "preAmount");
        Row r = run(meta, Collections.singletonList(row(0L, 1L, 3.0, 100.0, 1.6, 0.3333333333, Z, Z)),
                new String[]{"invOrgId", "materialId"}, new CostRecoveryProMatAmtProcessFunction(meta, params(), keys)).get(0);
        eq("4.8", r.get("preQty"));
        eq("33.33", r.get("preAmount"));
    }

    @Test
    void transferredStructureIsWeightedIntoTheReceivingOrgsAlongTheChain() {
        RowMeta meta = meta("invOrgId", "materialId", "materialVerId", "materialAuxPropId", "treepath", "unitQty", "amountCoeff",
                "proActQty", "proActAmt", "isFlagEquation");
        List<Object[]> rows = Arrays.asList(
                row(10L, 1L, 0L, 0L, "1@2", 2.0, 0.5, 10.0, 100.0, 1),
                row(20L, 1L, 0L, 0L, "1@2", 1.0, 0.25, 5.0, 40.0, 1),
                row(30L, 1L, 0L, 0L, "1@2", Z, Z, Z, Z, 0));
        Map<String, Map<Long, BigDecimal[]>> relation = new HashMap<>();
        relation.put("20@1@0@0", Collections.singletonMap(10L, new BigDecimal[]{new BigDecimal(5), new BigDecimal(60)}));
        relation.put("30@1@0@0", Collections.singletonMap(20L, new BigDecimal[]{new BigDecimal(3), new BigDecimal(30)}));
        Map<String, Row> out = byText(run(meta, rows, new String[]{"treepath"},
                new CostRecoveryTransCalcFunction(meta, relation, false)), "invOrgId");
        eq("2", out.get("10").get("unitQty"));
        eq("1.5", out.get("20").get("unitQty"));
        eq("0.4", out.get("20").get("amountCoeff"));
        eq("1.5", out.get("30").get("unitQty"));
        eq("0.4", out.get("30").get("amountCoeff"));
    }

    @Test
    void structureMissingInTheReceivingOrgIsCopiedWithZeroAmounts() {
        RowMeta meta = meta("invOrgId", "materialId", "materialVerId", "materialAuxPropId", "level", "treepath", "finAmount", "proQty");
        List<Object[]> rows = Arrays.asList(
                row(10L, 1L, 0L, 0L, 1, "1@2", 80.0, 4.0),
                row(10L, 1L, 0L, 0L, 1, "1@0", 20.0, 4.0),
                row(20L, 1L, 0L, 0L, 1, "1@2", 50.0, 5.0));
        Map<String, java.util.Set<Long>> outOrgs = new HashMap<>();
        outOrgs.put("10@1@0@0", Collections.singleton(20L));
        List<Row> out = run(meta, rows, new String[]{"materialId"}, new CostRecoveryStructMergeFunction(meta, outOrgs, false));
        assertEquals(4, out.size());
        Row copied = byText(out, "invOrgId", "treepath").get("20|1@0");
        eq("0", copied.get("finAmount"));
        eq("5", copied.get("proQty"));
    }

    @Test
    void productsAndSubMaterialsMarkedNotToRecoverAreLeftOut() {
        RowMeta meta = meta("calOrgId", "invOrgId", "materialId", "treepath");
        List<Object[]> rows = Arrays.asList(
                row(100L, 0L, 1L, "1@2"), row(100L, 0L, 5L, "5@2@3"), row(100L, 0L, 5L, "5@2"), row(100L, 0L, 5L, "5@0"));
        Map<String, java.util.Set<Long>> notRec = Collections.singletonMap("100@0", Collections.singleton(1L));
        Map<String, java.util.Set<String>> notRecSub = Collections.singletonMap("100@0", Collections.singleton("@2@"));
        Map<String, Row> out = byText(run(meta, rows, new String[]{"calOrgId", "invOrgId", "materialId"},
                new CostRecoveryNotRecFunction(notRec, notRecSub)), "treepath");
        assertEquals(2, out.size());
        assertEquals(true, out.containsKey("5@2") && out.containsKey("5@0"));
    }

    @Test
    void finishedDetailIsSplitOverInventoryOrgsWithTheTailOnTheLargestRow() {
        RowMeta meta = meta("id", "costobject", "subElementId", "invOrgId", "productQty", "sourcebillentry", "finishQty",
                "finishAmount", "subMatUnitPrecision");
        List<Object[]> rows = new ArrayList<>();
        for (long inv = 1; inv <= 3; inv++) {
            rows.add(row(1L, 2L, 3L, inv, 1.0, 10L + inv, 10.0, 100.0, 2));
        }
        List<Row> out = run(meta, rows, new String[]{"id", "costobject", "subElementId"}, new ActCalcFinishConvFunction(2));
        assertEquals(3, out.size());
        BigDecimal qty = Z, amt = Z;
        for (Row r : out) {
            qty = qty.add(r.getBigDecimal("finishQty"));
            amt = amt.add(r.getBigDecimal("finishAmount"));
            eq("1", r.get("productQty"));
            assertEquals(10L + r.getLong("invOrgId"), r.getLong("sourcebillentry").longValue());
        }
        eq("10", qty);
        eq("100", amt);
    }

    @Test
    void splitRowsKeepTheirOrgsProductQuantity() {
        RowMeta meta = meta("costObjectId", "subElementId", "invOrgId", "productQty", "finishQty", "finishAmount", "subMatUnitPrecision");
        List<Object[]> rows = Arrays.asList(row(2L, 3L, 1L, 30.0, 10.0, 100.0, 2), row(2L, 3L, 2L, 70.0, 10.0, 100.0, 2));
        Map<String, Row> out = byText(run(meta, rows, new String[]{"costObjectId", "subElementId"},
                new ScaCalcFinishConvFunction(2)), "invOrgId");
        eq("30", out.get("1").get("productQty"));
        eq("70", out.get("2").get("productQty"));
        eq("3", out.get("1").get("finishQty"));
        eq("70", out.get("2").get("finishAmount"));
    }
}
