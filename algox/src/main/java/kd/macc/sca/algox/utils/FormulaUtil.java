/*
 * Expands and evaluates composite cost driver formulas. Formulas are split into operand tokens and
 * single-character operator tokens. getCompleteFormula replaces each composite driver id with its
 * bracketed formula, recursively, and analyticFormula reorders the tokens into postfix with an
 * operator stack. startCostObjectCalculate evaluates that postfix list on a value stack once per
 * cost object, taking driver values from the driver rows or from custom driver bills.
 * getDiyDsOnCostCenter reads cost-center driver values from the custom driver bills filtered by
 * org, account, driver, app and effective period.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;

/**
 * 复合成本驱动公式: a formula is made of cost driver ids, constants, + - * / and brackets, e.g.
 * "(1001+1002)*0.5"; a number that is no cost driver id is a constant. Complex drivers named in a
 * formula are replaced by their own formula.
 */
public class FormulaUtil {

    /**
     * Each of these characters is its own token and operands never contain one, so
     * OPERATOR.contains(token) picks out exactly the operator and bracket tokens.
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * The formula with every complex driver it names replaced by its bracketed formula, recursively.
     * Throws when the driver (number, name, id) refers to itself, directly or through others.
     */
    public static String getCompleteFormula(String formula, String number, String name, long costDriverId)
            throws Exception {
        // Expansion starts with an empty path of driver ids.
        return complete(formula, new HashSet<>(), costDriverId, number, name);
    }

    private static String complete(String formula, Set<Long> path, long id, String number, String name) {
        // path holds the ids on the current expansion chain, so finding id already there means the
        // formula reaches itself; it is removed again on return, so a driver used twice in
        // separate branches, as in B+B, is not taken for a cycle.
        if (!path.add(id)) {
            throw new KDBizException(String.format(ResManager.loadKDString("成本驱动“%1$s %2$s”的公式循环引用。",
                    "FormulaUtil_0", "macc-sca-algox"), number, name));
        }
        StringBuilder sb = new StringBuilder();
        for (String token : tokens(formula)) {
            // Only integer tokens are looked up as drivers, one query per token; other tokens are
            // copied through unchanged.
            DynamicObject driver = MatAllocHelper.isInteger(token) ? QueryServiceHelper.queryOne("cad_costdriver",
                    "id,iscomplexcd,formula", new QFilter("id", QCP.equals, Long.parseLong(token)).toArray()) : null;
            // A token equal to the driver being expanded is also expanded, which re-enters with
            // the same id and so hits the cycle check; for example driver 1001 with formula
            // "1001+5" throws.
            if (driver != null && (driver.getBoolean("iscomplexcd") || driver.getLong("id") == id)) {
                // The outer number and name are passed down, so a cycle found deep inside is
                // reported under the driver that started the expansion.
                sb.append('(').append(complete(driver.getString("formula"), path, driver.getLong("id"), number, name))
                        .append(')');
            } else {
                sb.append(token);
            }
        }
        path.remove(id);
        return sb.toString();
    }

    /** The formula's tokens in postfix order, e.g. "(1+2)*3" gives [1, 2, +, 3, *]. */
    public static List<String> analyticFormula(String formula) {
        // output receives the postfix sequence; ops holds pending operators and open brackets.
        List<String> output = new ArrayList<>();
        Deque<String> ops = new ArrayDeque<>();
        for (String token : tokens(formula)) {
            if ("(".equals(token)) {
                ops.push(token);
            } else if (")".equals(token)) {
                while (!ops.isEmpty() && !"(".equals(ops.peek())) {
                    output.add(ops.pop());
                }
                // Discards the matching "("; poll returns null instead of throwing when no "(" is
                // left.
                ops.poll();
            } else if (OPERATOR.contains(token)) {
                // Popping operators of equal or higher rank first makes same-rank operators
                // left-associative: "8-3-2" gives [8, 3, -, 2, -], which evaluates to (8-3)-2 = 3.
                while (!ops.isEmpty() && !"(".equals(ops.peek()) && rank(ops.peek()) >= rank(token)) {
                    output.add(ops.pop());
                }
                ops.push(token);
            } else {
                output.add(token);
            }
        }
        // Operators still pending are emitted last pushed first.
        while (!ops.isEmpty()) {
            output.add(ops.pop());
        }
        return output;
    }

    private static int rank(String op) {
        // * and / bind tighter than + and -.
        return "*".equals(op) || "/".equals(op) ? 2 : 1;
    }

    private static List<String> tokens(String formula) {
        List<String> tokens = new ArrayList<>();
        StringBuilder operand = new StringBuilder();
        // A null formula gives no tokens; whitespace only separates operands and is dropped, so
        // "(1001 + 2.5)*3" gives [(, 1001, +, 2.5, ), *, 3].
        for (char c : (formula == null ? "" : formula).toCharArray()) {
            if (OPERATOR.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                if (operand.length() > 0) {
                    tokens.add(operand.toString());
                    operand.setLength(0);
                }
                if (!Character.isWhitespace(c)) {
                    tokens.add(String.valueOf(c));
                }
            } else {
                operand.append(c);
            }
        }
        if (operand.length() > 0) {
            tokens.add(operand.toString());
        }
        return tokens;
    }

    /**
     * The values of a cost-center driver from the custom driver bills ("sca_diycostdriver") effective
     * in the period: org, costcenter, benefcostcenter, value.
     */
    public static DataSet getDiyDsOnCostCenter(long costDriverId, long orgId, long costAccountId, long periodId,
            String appnum) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costaccount", QCP.equals, costAccountId);
        filter.and("costdriver", QCP.equals, costDriverId);
        filter.and("appnum", QCP.equals, appnum);
        // Only custom driver bills effective in the period, as defined by MatAllocHelper, are
        // read.
        filter.and(MatAllocHelper.getEffectDateFilter(periodId));
        return QueryServiceHelper.queryDataSet("FormulaUtil.getDiyDsOnCostCenter", "sca_diycostdriver",
                "org,costcenter,entryentity.benefcostcenter benefcostcenter,entryentity.entryqty value",
                filter.toArray(), null);
    }

    /**
     * Evaluates the postfix expression ("exp") for every cost object of the driver rows (costdriver,
     * org, costcenter, benefcostcenter, costobject, material, value). A driver id stands for the value
     * of the cost object, or of its cost center for cost-center rows (costobject 0), or for the drivers
     * in "material" the custom driver quantity of the cost object's material (and aux property when
     * isConSiAux). Gives org, costcenter, costobject, material, value.
     */
    @SuppressWarnings("unchecked")
    public static DataSet startCostObjectCalculate(Map<String, Object> paramMap, DataSet totalDriverDs,
            boolean isConSiAux) {
        // Keys are "driver@coX" for cost-object rows and "driver@ccY" for cost-center rows
        // (costobject 0), Y being the benefiting cost center; repeated keys are summed, so driver
        // 7 rows for cost center 30 with values 2 and 3 give "7@cc30" = 5.
        Map<String, BigDecimal> driverValues = new HashMap<>(16);
        // One result row per distinct non-zero cost object, in first-seen order, with org, cost
        // center and material taken from its first row; slot 4 receives the computed value.
        Map<String, Object[]> costObjects = new LinkedHashMap<>(16);
        for (Row row : totalDriverDs) {
            long costObject = row.getLong("costobject");
            String target = costObject == 0L ? "cc" + row.getLong("benefcostcenter") : "co" + costObject;
            driverValues.merge(row.getLong("costdriver") + "@" + target, row.getBigDecimal("value"), BigDecimal::add);
            if (costObject != 0L) {
                costObjects.putIfAbsent(String.valueOf(costObject), new Object[] {row.getLong("org"),
                        row.getLong("costcenter"), costObject, row.getLong("material"), null});
            }
        }
        List<String> matDrivers = (List<String>) paramMap.get("material");
        Map<String, BigDecimal> matValues = getMaterialDriverValues(matDrivers, paramMap, isConSiAux);
        Map<Long, Long> auxptys = new HashMap<>(16);
        // Aux properties are loaded only when matching by aux property and cost objects exist; a
        // cost object without one falls back to 0 at lookup.
        if (isConSiAux && !costObjects.isEmpty()) {
            Set<Long> ids = new HashSet<>();
            costObjects.values().forEach(co -> ids.add((Long) co[2]));
            QueryServiceHelper.query("cad_costobject", "id,auxpty", new QFilter("id", QCP.in, ids).toArray())
                    .forEach(co -> auxptys.put(co.getLong("id"), co.getLong("auxpty")));
        }
        List<String> exp = (List<String>) paramMap.get("exp");
        Set<Long> tokenIds = new HashSet<>();
        // Integer tokens are kept as drivers only if they exist in cad_costdriver; any other
        // integer is evaluated as a constant.
        exp.stream().filter(MatAllocHelper::isInteger).forEach(t -> tokenIds.add(Long.parseLong(t)));
        Set<String> drivers = new HashSet<>();
        QueryServiceHelper.query("cad_costdriver", "id", new QFilter("id", QCP.in, tokenIds).toArray())
                .forEach(d -> drivers.add(d.getString("id")));
        List<Object[]> rows = new ArrayList<>(costObjects.size());
        for (Object[] co : costObjects.values()) {
            Deque<BigDecimal> stack = new ArrayDeque<>();
            for (String token : exp) {
                if (OPERATOR.contains(token)) {
                    // The right operand is popped first because the stack reverses order; [10, 4,
                    // -] gives 10 - 4 = 6.
                    BigDecimal right = stack.pop();
                    BigDecimal left = stack.pop();
                    stack.push(apply(token, left, right));
                } else if (matDrivers != null && matDrivers.contains(token)) {
                    String aux = isConSiAux ? "@" + auxptys.getOrDefault((Long) co[2], 0L) : "";
                    stack.push(matValues.getOrDefault(token + "@" + co[3] + aux, BigDecimal.ZERO));
                } else if (drivers.contains(token)) {
                    // The cost object's own value wins; otherwise the value for its cost center
                    // (the costcenter of its first row) is used, and 0 when neither exists.
                    BigDecimal value = driverValues.get(token + "@co" + co[2]);
                    stack.push(value != null ? value : driverValues.getOrDefault(token + "@cc" + co[1], BigDecimal.ZERO));
                } else {
                    // Any other token is read as a numeric constant; a token that is not a number
                    // makes the BigDecimal constructor throw NumberFormatException.
                    stack.push(new BigDecimal(token));
                }
            }
            // An empty expression yields 0; otherwise the top of the stack is the result.
            co[4] = stack.isEmpty() ? BigDecimal.ZERO : stack.pop();
            rows.add(co);
        }
        RowMeta meta = new RowMeta(new String[] {"org", "costcenter", "costobject", "material", "value"},
                new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
                        DataType.BigDecimalType});
        return Algo.create("FormulaUtil.startCostObjectCalculate").createDataSet(rows, meta);
    }

    private static BigDecimal apply(String op, BigDecimal left, BigDecimal right) {
        switch (op) {
            case "+":
                return left.add(right);
            case "-":
                return left.subtract(right);
            case "*":
                return left.multiply(right);
            default:
                // Division by zero yields 0 instead of throwing; other quotients are rounded to 16
                // significant digits, so 1/3 gives 0.3333333333333333.
                return right.signum() == 0 ? BigDecimal.ZERO : left.divide(right, MathContext.DECIMAL64);
        }
    }

    private static Map<String, BigDecimal> getMaterialDriverValues(List<String> drivers, Map<String, Object> paramMap,
            boolean isConSiAux) {
        Map<String, BigDecimal> values = new HashMap<>(16);
        // With no material drivers the map is empty, so any material token evaluates to 0.
        if (CadEmptyUtils.isEmpty(drivers)) {
            return values;
        }
        Set<Long> driverIds = new HashSet<>();
        // Driver ids arrive as strings and are parsed to long for the query filter.
        drivers.forEach(d -> driverIds.add(Long.parseLong(d)));
        QFilter filter = new QFilter("org", QCP.equals, paramMap.get("orgId"));
        filter.and("costaccount", QCP.equals, paramMap.get("costAccountId"));
        filter.and("appnum", QCP.equals, paramMap.get("appId"));
        filter.and("costdriver", QCP.in, driverIds);
        filter.and(MatAllocHelper.getEffectDateFilter((Long) paramMap.get("periodId")));
        for (DynamicObject row : QueryServiceHelper.query("sca_diycostdriver",
                "costdriver,entryentity.material material,entryentity.matauxpty matauxpty,entryentity.entryqty value",
                filter.toArray())) {
            // The key has the same shape as the lookup in startCostObjectCalculate,
            // driver@material plus @auxpty when matching by aux property; quantities under a
            // repeated key are summed.
            String key = row.getLong("costdriver") + "@" + row.getLong("material")
                    + (isConSiAux ? "@" + row.getLong("matauxpty") : "");
            values.merge(key, row.getBigDecimal("value"), BigDecimal::add);
        }
        return values;
    }
}
