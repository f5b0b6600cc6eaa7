/*
 * Builds the queries that feed a difference-rate calculation. Each static method filters one
 * business entity by organization, cost account, period or booking-date window, and by material or
 * cost-object ids taken from DiffCalcDataArgs. It then returns a DataSet, a DataSetX, an OrmInput
 * or an Input array for later joins. Some methods also reshape the result: they negate and split
 * difference columns by business type, normalize result types, or cast id columns to Long. Large
 * id sets are cut into batches with getBatchAvgSize or splitLists, and the pieces are unioned.
 * Besides the logger and the algo-key prefix, the methods share no state.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.JsonEntryServiceHelper;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 差异率数据dataset获取类
 */
public class DiffCalcDataInputFactory {

    /**
     * Only getFallPrice writes to this logger, to record whether the extension form exists and
     * which filter it used.
     */
    private static final Log logger = LogFactory.getLog(DiffCalcDataInputFactory.class);


    /**
     * Prefix for the algo keys passed to the query helpers. Both getCurMatUseCollectData overloads
     * use a fixed key of their own instead.
     */
    private static final String ALGOKEY_PRE = "DiffCalc-";


    /**
     * 得到多选字段信息名称
     */
    public static Map<String, String> getMaterialInfoMap(Collection<MaterialCodeDto> lvlmats, Set<String> diffMatLvlDim) {
        // Groups the requested ids by dimension name, so that each dimension is queried once for
        // the whole collection rather than once per dto.
        Map<String, Set<Object>> dimMatMap = DiffCalcHelper.getDimMatMapFromLvl(lvlmats, diffMatLvlDim);
        // Material numbers are always loaded whenever a "material" entry exists. The other lookup
        // maps below start as null and stay null when their dimension is absent or holds only the
        // 0L id.
        Map<Long, String> curCalMatNumbers = Maps.newHashMapWithExpectedSize(10);
        // A null map means "no lookup possible". The label loop checks for null before calling
        // get, so these maps never need to be non-null.
        Map<Long, String> auxptyMap = null;
        Map<Long, String> configuredcodeMap = null;
        Map<Long, String> tracknumberMap = null;
        Map<Long, String> projectMap = null;
        for (Map.Entry<String, Set<Object>> entry : dimMatMap.entrySet()) {
            // Material ids are queried as given. Zero is not removed here, unlike the other
            // dimensions, because an id with no match simply produces no row.
            if (entry.getKey().equals("material")) {
                DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo",
                        "bd_material", "id,number", new QFilter("id", "in", entry.getValue()).toArray(),
                        "number");
                // Iterating the DataSet consumes it, so each id/number pair is copied into a plain
                // map for the repeated lookups in the label loop.
                for (Row row : materialInfoDs) {
                    curCalMatNumbers.put(row.getLong("id"), row.getString("number"));
                }
            } else if (entry.getKey().equals("auxpty")) {
                Set<Object> valIds = entry.getValue();
                // Drops the 0L id before querying, so no lookup is spent on it. The set belongs to
                // the map built at the top of the method, so the removal changes only that local
                // map.
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    // Auxiliary property names come from DiffCalcHelper instead of a direct entity
                    // query. The map is left null when no non-zero id remains.
                    auxptyMap = DiffCalcHelper.getAuxValueNameMap(valIds);
                }
            } else if (entry.getKey().equals("configuredcode")) {
                Set<Object> valIds = entry.getValue();
                // Same zero-id removal as for auxpty. A dto whose configured code is 0 gets an
                // empty slot in its label rather than a lookup.
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    configuredcodeMap = Maps.newHashMapWithExpectedSize(10);
                    DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "configuredcode",
                            "bd_configuredcode", "id,number", new QFilter("id", "in", valIds).toArray(), "number");
                    for (Row row : resultDs) {
                        configuredcodeMap.put(row.getLong("id"),row.getString("number"));
                    }
                }
            } else if (entry.getKey().equals("tracknumber")) {
                Set<Object> valIds = entry.getValue();
                // Same pattern for track numbers: a non-empty id set triggers one query, and an
                // empty set keeps the map null.
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    tracknumberMap = Maps.newHashMapWithExpectedSize(10);
                    DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "tracknumber",
                            "bd_tracknumber", "id,number", new QFilter("id", "in", valIds).toArray(), "number");
                    for (Row row : resultDs) {
                        tracknumberMap.put(row.getLong("id"),row.getString("number"));
                    }
                }
            } else if (entry.getKey().equals("project")) {
                Set<Object> valIds = entry.getValue();
                // Same pattern for projects, queried from bd_project by id.
                valIds.remove(0L);
                if (!valIds.isEmpty()) {
                    projectMap = Maps.newHashMapWithExpectedSize(10);
                    DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "project",
                            "bd_project", "id,number", new QFilter("id", "in", valIds).toArray(), "number");
                    for (Row row : resultDs) {
                        projectMap.put(row.getLong("id"),row.getString("number"));
                    }
                }
            }
        }
        // Builds one label per dto. Each selected dimension adds one slot, and slots are separated
        // by "@". Empty slots are kept, so positions stay aligned across labels.
        Map<String, String> matToNames = Maps.newHashMapWithExpectedSize(10);
        for (MaterialCodeDto matData : lvlmats) {
            StringBuilder sb = new StringBuilder();
            // Counts down the selected dimensions. An "@" is added after a slot only while the
            // counter is still non-zero. Example: with dimensions {material, auxpty, lot}, the
            // counter goes 3→2, 1, 0, giving "M01@Red@L7".
            int i = diffMatLvlDim.size();
            String matNumber = curCalMatNumbers.get(matData.getMaterial());
            // The material number is always written first and always takes one step from the
            // counter, whether or not "material" is in diffMatLvlDim. An unknown material id
            // leaves the slot empty.
            sb.append(matNumber != null ? matNumber : "");
            i--;
            if (i != 0) {
                sb.append("@");
            }
            if (diffMatLvlDim.contains("auxpty")) {
                String valStr = null;
                // A zero id or a missing lookup map both yield an empty slot. Example: auxpty 0
                // with material M01 and dimensions {material, auxpty, lot} gives "M01@@L7".
                if (matData.getAuxpty() != 0 && auxptyMap != null) {
                    valStr = auxptyMap.get(matData.getAuxpty());
                }
                sb.append(valStr != null ? valStr : "");
                i--;
                if (i != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("configuredcode")) {
                String valStr = null;
                if (matData.getConfiguredcode() != 0 && configuredcodeMap != null) {
                    valStr = configuredcodeMap.get(matData.getConfiguredcode());
                }
                sb.append(valStr != null ? valStr : "");
                i--;
                if (i != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("tracknumber")) {
                String valStr = null;
                // The track number is resolved only when the id is non-zero and the map was built.
                // Otherwise the slot is empty but the separator logic still runs.
                if (matData.getTracknumber() != 0 && tracknumberMap != null) {
                    valStr = tracknumberMap.get(matData.getTracknumber());
                }
                sb.append(valStr != null ? valStr : "");
                i--;
                if (i != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("project")) {
                String valStr = null;
                // The project is resolved the same way. The counter still decreases, so later
                // slots keep their positions.
                if (matData.getProject() != 0 && projectMap != null) {
                    valStr = projectMap.get(matData.getProject());
                }
                sb.append(valStr != null ? valStr : "");
                i--;
                if (i != 0) {
                    sb.append("@");
                }
            }
            if (diffMatLvlDim.contains("lot")) {
                // Lot is a plain string on the dto, so no query is needed. A null or empty lot
                // becomes an empty slot.
                String valStr = matData.getLot();
                sb.append(!StringUtils.isEmpty(valStr) ? valStr : "");
                i--;
                if (i != 0) {
                    sb.append("@");
                }
            }
            // The key is the dto's material key. Dtos that share a key overwrite each other, and
            // the last label wins.
            matToNames.put(matData.getMaterialKey(), sb.toString());
        }
        return matToNames;
    }

    /**
     * 得到多选字段信息名称
     */
    public static String getMaterialInfo(Collection<MaterialCodeDto> lvlmats, Set<String> diffMatLvlDim) {
        // Builds the per-dto labels and then merges them into one comma-separated message.
        Map<String, String> matToNames = getMaterialInfoMap(lvlmats, diffMatLvlDim);
        // Removes duplicate labels. Because this is a HashSet, the order of the joined result is
        // not defined.
        Set<String> values = new HashSet<>(matToNames.values());
        StringBuilder sb = new StringBuilder();
        // The flag puts a comma before every label except the first, so the output has no leading
        // or trailing comma.
        boolean flag = false;
        for (String msg : values) {
            if (flag) {
                sb.append(",");
            } else {
                flag = true;
            }
            // Trailing "@" separators left by empty final slots are removed. Example: "M01@@"
            // becomes "M01" and "M01@Red@" becomes "M01@Red", while an inner "@@" is kept.
            sb.append(org.apache.commons.lang3.StringUtils.stripEnd(msg, "@"));
        }
        return sb.toString();
    }

    /**
     * 得到物料编码信息
     */
    public static Map<Long, String> getMaterialInfoMap(Set<Long> lvlmats) {
        // Loads number and name for the given material ids, for display as "number/name".
        DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo",
                "bd_material", "id,number,name", new QFilter("id", "in", lvlmats).toArray(),
                "number");
        // Sized from the input set. Ids with no bd_material row are simply missing from the
        // result.
        Map<Long, String> curCalMatNumbers = Maps.newHashMapWithExpectedSize(lvlmats.size());
        for (Row row : materialInfoDs) {
            // Example: id 5 with number M01 and name Steel maps to "M01/Steel". A null part is
            // formatted as the text "null".
            curCalMatNumbers.put(row.getLong("id"), String.format("%s/%s",
                    row.getString("number"),
                    row.getString("name")));
        }
        return curCalMatNumbers;
    }

    public static OrmInput getMaterialDs(Set<Long> lvlmats) {
        // Returns an unexecuted OrmInput that selects each material's base unit and that unit's
        // precision, with the precision aliased as "precision" for later rounding joins.
        return new OrmInput(ALGOKEY_PRE + "getMaterialInfo",
                "bd_material", "id,baseunit,baseunit.precision precision",
                new QFilter("id", "in", lvlmats).toArray());
    }

    //检测未审核的标准成本调整单
    public static Set<String> checkCostAdjustAudit(DiffCalcDataArgs args, Set<Long> calcedMat) {
        // Finds cal_stdcostdiffbill bills in this organization, cost account and booking window
        // whose status is not 'C', whose isupdatecost flag is "1", and whose entries touch any of
        // the calculated materials.
        QFilter qfCostAdjust = new QFilter("calorg.id", "=", args.getOrgId());
        qfCostAdjust.and("costaccount.id", "=", args.getCostaccountId());
        qfCostAdjust.and("bookdate", ">=", args.getStartDate());
        qfCostAdjust.and("bookdate", "<=", args.getEndDate());
        // The status is compared as a Character, as in getCurMatUseCollectData, while the other
        // filters in this class compare billstatus with the String "C".
        qfCostAdjust.and("billstatus", "!=", Character.valueOf('C'));
        qfCostAdjust.and("entryentity.material.id", "in", calcedMat);
        qfCostAdjust.and("isupdatecost", "=", "1");
        DataSet exceptionDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "loopCheckData",
                "cal_stdcostdiffbill", "billno",
                qfCostAdjust.toArray(), null);
        // Only bill numbers are kept. A bill with several matching entries is listed once because
        // the result is a set. An empty set means no bill matched.
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : exceptionDs) {
            billNoSet.add(row.getString("billno"));
        }
        return billNoSet;
    }


    /**
     * 获取存货完工种类
     */
    public static DataSet getCostobjectFact(DiffCalcDataArgs args, Set<Long> costobjectIds) {
        // Selects quantities from cad_factnedoutputbill entries in status "C" that fall in the
        // booking window and whose entry cost object is among the given ids. Each matching entry
        // gives one row.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("entryentity.costobject", "in", costobjectIds);
        String selectcoField = "id,material material,sourcebillentry, entryentity.qty qty";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCostobjectFact",
                "cad_factnedoutputbill",
                selectcoField, qFilter.toArray(), null);
    }

    /**
     * 根据物品，可选包括按计划跟踪号、项目
     */
    public static DataSet getTransOutMatFactDs(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Same entity and status as getCostobjectFact, but matched through the material of each
        // entry's cost object, for materials that are transferred out.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("entryentity.costobject.material.id", "in", materialIds);
        // The cost object's dimensions are aliased material, auxpty, configuredcode, tracknumber,
        // project and lot, the same names the other datasets in this class use, so rows can be
        // joined on them.
        String selectcoField = "id,org,costcenter,entryentity.costobject costobject,sourcebill,sourcebillentry, entryentity.qty qty,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,entryentity.costobject.configuredcode configuredcode,entryentity.costobject.tracknumber tracknumber,entryentity.costobject.projectnumber project,entryentity.costobject.lot lot";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "TransOutMatCostObjects",
                "cad_factnedoutputbill",
                selectcoField, qFilter.toArray(), null);
    }

    /**
     * 本期分配的未吸收差异
     */
    public static DataSet getPurchDiffAllocElementInfo(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Current-period purchase difference allocations with business type "00", matched through
        // the material of becostobject.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("becostobject.material", "in", materialIds);
        qFilter.and("biztype", "=", "00");
        // Two sets of dimensions are returned. The becostobject dimensions use plain names. The
        // header's own material dimensions are prefixed with "sub", so both can be compared in one
        // row.
        String selectFields = "id,becostobject.costcenter costcenter,becostobject costobject,becostobject.material product,entryentity.element element,entryentity.subelement subelement," +
                "entryentity.orddiff orddiff,entryentity.invoicediff invoicediff,entryentity.feediff feediff," +
                "entryentity.diffqty diffqty,entryentity.madediff madediff,entryentity.unjoindiffamt unjoindiffamt,entryentity.stdcostupamt stdcostupamt,entryentity.madeupamt madeupamt," +
                "entryentity.otherdiff otherdiff,entryentity.falldiff falldiff,entryentity.reservediffx reservediffx,entryentity.reservediffw reservediffw,entryentity.reservediffy reservediffy,"
                + "becostobject.material material,becostobject.auxpty auxpty,becostobject.configuredcode configuredcode," +
                "becostobject.tracknumber tracknumber,becostobject.projectnumber project,becostobject.lot lot," +
                "material submaterial,auxpty subauxpty,configuredcode subconfiguredcode,tracknumber subtracknumber,project subproject,lot sublot";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
                "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }


    /**
     * 得到上期最后的采购差异分配表，期初数（适用本期发出、完工、子项领料、配方）
     * 业务类型为本期更新的差异金额、物料、辅助属性、期间、核算组织、核算成本核算对象
     */
    public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Previous-period allocations with business type "01" and at least one entry. They supply
        // the opening difference balances for the current period.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("biztype", "=", "01");
        qFilter.and("entryentity.id", ">", 0L);
        // The manuorg column is always present. It is a constant 0L when the factory option is
        // off, so the row layout is the same in both modes and downstream joins do not change.
        String selectFields = "becostobject.costcenter costcenter,becostobject costobject," +
                (args.isEnableFactory() ? "becostobject.manuorg manuorg," : "0L manuorg,") +
                "becostobject.material product," +
                "material,version mversion,auxpty,configuredcode,tracknumber,project,lot,keycol,keycolid,difftype," +
                "entryentity.element costelement,entryentity.subelement costsubelement," +
                "entryentity.orddiff startorddiff,entryentity.invoicediff startinvoicediff,entryentity.feediff startfeediff," +
                "entryentity.diffqty startdiffqty,entryentity.madediff startmadediff,entryentity.unjoindiffamt startunjoindiffamt," +
                "entryentity.stdcostupamt startstdcostupamt,entryentity.madeupamt startmadeupamt,entryentity.otherdiff startotherdiff," +
                "entryentity.falldiff startfalldiff,entryentity.reservediffx startreservediffx,entryentity.reservediffw startreservediffw," +
                "entryentity.reservediffy startreservediffy";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
                "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * 得到上期最后的采购差异分配表，期初数（适用本期发出、完工、子项领料、配方）
     * 业务类型为本期更新的差异金额、物料、辅助属性、期间、核算组织、核算成本核算对象
     */
    public static DataSet getEndPurchDiffAllocDsId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Same filter as getEndPurchDiffAllocDs, but only the cost object and dimension keys are
        // selected. This suits callers that need only the key set.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("biztype", "=", "01");
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "becostobject costobject,material,version mversion,auxpty,configuredcode,tracknumber,project,lot";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
                "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }


    /**
     * 根据物品，可选包括按计划跟踪号、项目
     * 得到本期的采购差异分配表，本期发生的（适用完工、转出、领料）
     */
    public static DataSet getCurPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Current-period allocations of every business type, with at least one entry. The
        // difference amounts are split into end and comp columns after the query.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "material,version mversion,auxpty,configuredcode,tracknumber,project,lot,keycol,keycolid,maincostobject costobject,becostobject relacostobject," +
                "entryentity.element costelement,entryentity.subelement costsubelement,biztype," +
                "entryentity.orddiff orddiff,entryentity.invoicediff invoicediff,entryentity.feediff feediff," +
                "entryentity.diffqty diffqty,entryentity.madediff madediff,entryentity.unjoindiffamt unjoindiffamt,entryentity.stdcostupamt stdcostupamt," +
                "entryentity.madeupamt madeupamt,entryentity.otherdiff otherdiff,entryentity.falldiff falldiff," +
                "entryentity.reservediffx reservediffx,entryentity.reservediffw reservediffw,entryentity.reservediffy reservediffy";
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
                "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
        // Copies the column list so it can be edited. The raw difference columns are replaced by
        // the derived columns added below.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            // Each name in DIFF_FIELD_ARR that matches a selected alias is removed once. Names
            // that do not match leave the list unchanged.
            fieldNames.remove(field);
        }
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            // Each difference field becomes two negated columns split by biztype. Example: orddiff
            // 100 with biztype '01' gives endorddiff -100 and comporddiff 0. With biztype '00' it
            // gives endorddiff 0 and comporddiff -100.
            fieldNames.add(String.format("case when biztype='01' then -%s else 0 end end%s", field, field));//期末
            fieldNames.add(String.format("case when biztype<>'01' then -%s else 0 end comp%s", field, field));//完工产品
        }
        // The select runs on the already-queried DataSet. It returns the key columns plus the
        // end/comp pairs in place of the raw amounts.
        return ds.select(fieldNames.toArray(new String[0]));
    }

    /**
     * 根据物品，可选包括按计划跟踪号、项目
     * 得到本期的采购差异分配表，本期发生的（适用完工、转出、领料）
     */
    public static DataSet getCurPurchDiffAllocDsId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Current-period key columns only, with the main cost object aliased costobject. Unlike
        // getCurPurchDiffAllocDs, business type is neither selected nor split.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "material,version mversion,auxpty,configuredcode,tracknumber,project,lot,keycol,keycolid,maincostobject costobject";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
                "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * 完工差异分配表
     *
     * @return id,costobject,costobject.material, entryentity.subelement,entryentity.element, entryentity.amount amount,entryentity.difftype
     */
    public static OrmInput getFinishDiffElementInfo(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Finished-product difference entries for the current period, matched through the cost
        // object's material.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("costobject.material", "in", materialIds);
        // Entries whose amount is null or zero are excluded when the query runs, so the returned
        // rows carry only real differences.
        qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));
        String selectFields = "id,costobject,costobject.material product, entryentity.subelement subelement,entryentity.element element, entryentity.amount amount,entryentity.difftype difftype, "
                + "costobject.material material,costobject.auxpty auxpty,costobject.configuredcode configuredcode,costobject.tracknumber tracknumber,costobject.projectnumber project,costobject.lot lot";
        // Returned as an OrmInput, so nothing is queried until the caller's algo job reads it.
        return new OrmInput(ALGOKEY_PRE + "FinishDiff", "sca_finishdiffbill",
                selectFields, qFilter.toArray());
    }

    /**
     * 未吸收差异表
     *
     * @return id,costobject,costobject.material, entryentity.subelement,entryentity.element, entryentity.amount amount,difftype
     */
    public static OrmInput getUnAbsorbDiffElementInfo(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Same period and material scope as getFinishDiffElementInfo, but from sca_unabsorbdiff,
        // where the difference type is a header column instead of an entry column.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("costobject.material", "in", materialIds);
        // Zero and null amounts are excluded here as well, so callers never receive empty
        // difference rows.
        qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));
        String selectFields = "id,costobject,costobject.material product,difftype,entryentity.element element," +
                "entryentity.subelement subelement,entryentity.amount amount,costobject.material material,costobject.auxpty auxpty," +
                "costobject.configuredcode configuredcode,costobject.tracknumber tracknumber," +
                "costobject.projectnumber project,costobject.lot lot";
        return new OrmInput(ALGOKEY_PRE + "UnAbsorbDiff",
                "sca_unabsorbdiff",
                selectFields, qFilter.toArray());
    }

    /**
     * 存货调整额度按照本期发生为条件得到对应的id
     */
    public static DataSet getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> costRecordEntryIds, String field) {
        // Cost-record rows whose entry bizbillentryid is in the given set, within the cost account
        // and booking window. Neither period nor organization is filtered here.
        QFilter filter = new QFilter("entry.bizbillentryid", "in", costRecordEntryIds);
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        // The caller's field string is added directly after the alias, so it must be empty or
        // start with a comma. Example: ",entry.id rid" yields "entry.bizbillentryid as
        // srcbillentryid,entry.id rid".
        String selectField = "entry.bizbillentryid as srcbillentryid" + field;
        // Adds the optional ynzy_costcenter column when the entity defines it. Otherwise it adds
        // only a space, which leaves the select list valid.
        selectField = selectField + getCostRecordbillExFileds();
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCalCostRecordInfoByBizEntryId",
                "cal_costrecord_subentity", selectField, filter.toArray(), null);
    }

    /**
     * 存货调整额度按照本期发生为条件得到对应的id
     */
    public static OrmInput getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> costRecordEntryIds) {
        // Narrower than the DataSet overload. It also requires the current period, the calculating
        // organization and calbilltype "IN", and it returns a lazy OrmInput.
        QFilter filter = new QFilter("entry.bizbillentryid", "in", costRecordEntryIds);
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("calorg", "=", args.getOrgId());
        filter.and("calbilltype", "=", "IN");
        String selectField = "id,billnumber billno,billtype,storageorgunit,biztype," +
                "entry.id as entryid,entry.seq seq,entry.bizbillentryid as srcbillentryid,entry.project project," +
                "entry.owner owner,entry.ownertype ownertype,entry.invstatus invstatus,entry.invtype invtype," +
                "entry.location location,entry.warehouse warehouse,entry.baseunit baseunit," +
                "entry.lot lot,entry.assist auxpty,entry.mversion mversion," +
                "entry.material.masterid material,entry.configuredcode configuredcode,entry.tracknumber tracknumber," +
                "adminorg,entry.ecostcenter ecostcenter," +
                "entry.noupdatecalfields noupdatecalfields";
        // The optional cost-center column is added after the fixed list, so callers can look it up
        // by its own property name.
        selectField = selectField + getCostRecordbillExFileds();
        return new OrmInput(ALGOKEY_PRE + "getCalCostRecord",
                "cal_costrecord_subentity", selectField, filter.toArray());
    }

    /**
     * 存货调整得到本期发出的所有数据
     */
    public static Input[] getCalCostRecordInfoByMaterialId(DiffCalcDataArgs args, Set<Long> materialIds, int diffAllocMatSize) {
        // Outgoing cost records ("OUT") for the organization, cost account, period and booking
        // window. Materials are matched through the entry material id.
        QFilter qFilter = new QFilter("calorg", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("calbilltype", "=", "OUT");
        String field = "id AS recordid,entry.id rentryid,bizbillid AS bizbillid,"
                + "entry.bizbillentryid AS bizbillentryid,entry.assist hauxpty,entry.mversion hmversion,"
                + "entry.material.masterid hmaterial,entry.baseunit baseunit";
        // Collects one or more Inputs. Callers read all returned Inputs, and each covers a
        // disjoint slice of the material ids.
        List<Input> inputs = new ArrayList<>(10);
        // Batches only when the id count is above diffAllocMatSize. Example: 2500 ids with a limit
        // of 1000 give a batch size of 834, and so three inputs of 834, 834 and 832 ids.
        if (materialIds.size() > diffAllocMatSize) {
            int batch = getBatchAvgSize(diffAllocMatSize, materialIds.size());
            List<List<Long>> lists = Lists.partition(new ArrayList<>(materialIds), batch);
            for (List<Long> list : lists) {
                // The partition is a view over the copied list. Copying each slice keeps the
                // filter independent of that view.
                QFilter materialFilter = new QFilter("entry.material.id", "in", new ArrayList<>(list));
                // Each batch reuses the shared period filter and adds its own material filter. The
                // array of QFilters is combined as separate conditions.
                inputs.add(new OrmInput(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity",
                        field, new QFilter[]{qFilter, materialFilter}));
            }
        } else {
            // A single input covers all ids when the count is within the limit.
            QFilter materialFilter = new QFilter("entry.material.id", "in", materialIds);
            inputs.add(new OrmInput(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity",
                    field, new QFilter[]{qFilter, materialFilter}));
        }
        return inputs.toArray(new Input[0]);
    }

    /**
     * Returns a chunk size that splits totalSize into as few chunks as a limit of batch allows,
     * with chunk sizes kept close to each other. A non-positive limit gives 1.
     */
    protected static int getBatchAvgSize(int batch, int totalSize) {
        if (batch <= 0) {
            return 1;
        }
        // Integer division. Example: total 2500 with limit 1000 gives 2. Exact multiples return
        // the limit itself, for example 3000 with limit 1000 gives 1000.
        int patchSize = totalSize / batch;
        if (totalSize == patchSize * batch) {
            return batch;
        }
        // patchSize now counts the chunks needed. Example: 2 becomes 3 chunks for 2500 ids.
        patchSize++;
        // When the chunks divide total evenly, each holds total/patchSize. Example: 2400 with
        // limit 1000 gives 3 chunks of 800.
        if (totalSize % patchSize == 0) {
            return totalSize / patchSize;
        }
        // Rounds up so that patchSize chunks cover everything. Example: 2500/3 = 833, plus 1 gives
        // 834.
        return totalSize / patchSize + 1;
    }

    private static String getCostRecordbillExFileds() {

        // Reads entity metadata on every call to see whether the cost record entity defines
        // ynzy_costcenter.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
        if (property == null) {
            // A single space, not an empty string, is returned when the property is missing. Both
            // forms leave the concatenated select list unchanged in effect.
            return " ";
        }
        IDataEntityType parentProp = property.getParent();
        // Properties defined on an entry must be qualified with the entry name in the select
        // string. Header properties are not qualified.
        boolean isEntryProp = parentProp instanceof EntryType;
        StringBuilder exFileds = new StringBuilder();
        exFileds.append(",");
        if (isEntryProp) {
            // Example: a property on entry "entry" yields ",entry.ynzy_costcenter as
            // ynzy_costcenter". A header property yields ",ynzy_costcenter as ynzy_costcenter".
            exFileds.append(parentProp.getName());
            exFileds.append('.');
        }
        exFileds.append(property.getName());
        exFileds.append(" as ");
        exFileds.append(property.getName());

        return exFileds.toString();
    }

    /**
     * 得到整理的标准成本调整单分录字段,根据物品
     * 业务类型为期末结余调整、物料、辅助属性、期间、核算组织、核算成本核算对象
     */
    public static DataSetX getCostAdjustCollData(DiffCalcDataArgs args, Set<Long> materialIds, JobSession session, int diffAllocMatSize, boolean isCon) {
        //期末结余调整
        QFilter billType = new QFilter("biztype", "=", "B");
        // The filters are kept separate and passed as an array, so each batch below can add its
        // own material filter without copying the others.
        QFilter orgId = new QFilter("calorg", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", args.getCostaccountId());
        QFilter period = new QFilter("bookdate", ">=", args.getStartDate());
        period.and("bookdate", "<=", args.getEndDate());
        List<DataSetX> inputs = new ArrayList<>(10);
        // Each subentry difference column ddiff_* is aliased to a "curr" name, matching the curr*
        // names used for current-period differences elsewhere in the calculation.
        final String selectFields = "id AS costadjustid,billno AS adjuestbillno,entryentity.id AS costadjustentryid,entryentity.seq AS costadjustseq," +
                "entryentity.adjustamt AS adjustamt,entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid," +
                "entryentity.material.id AS material,entryentity.mversion.id AS mversion,entryentity.assist.id AS auxpty," +
                "entryentity.subentryentity.id AS costadjustdetailId," +
                "entryentity.subentryentity.costelement.id AS costelement," +
                "entryentity.subentryentity.costsubelement.id AS costsubelement," +
                "entryentity.subentryentity.ddiff_g AS currorddiff," +
                "entryentity.subentryentity.ddiff_h AS currinvoicediff," +
                "entryentity.subentryentity.ddiff_k AS currfeediff," +
                "entryentity.subentryentity.ddiff_p AS currdiffqty," +
                "entryentity.subentryentity.ddiff_q AS currmadediff," +
                "entryentity.subentryentity.ddiff_r AS currunjoindiffamt," +
                "entryentity.subentryentity.ddiff_m AS currstdcostupamt," +
                "entryentity.subentryentity.ddiff_s AS currmadeupamt," +
                "entryentity.subentryentity.ddiff_t AS currotherdiff," +
                "entryentity.subentryentity.ddiff_c AS currfalldiff," +
                "entryentity.subentryentity.ddiff_x AS currreservediffx," +
                "entryentity.subentryentity.ddiff_w AS currreservediffw," +
                "entryentity.subentryentity.ddiff_y AS currreservediffy";
        // Splits by material only when isCon is true and the id count is above the limit.
        // Otherwise one query covers every material.
        if (materialIds.size() > diffAllocMatSize && isCon) {
            int batch = getBatchAvgSize(diffAllocMatSize, materialIds.size());
            // Batch sizes come from getBatchAvgSize, so the material slices are nearly equal.
            List<List<Long>> lists = Lists.partition(new ArrayList<>(materialIds), batch);
            for (List<Long> list : lists) {
                QFilter material = new QFilter("entryentity.material.id", "in", new ArrayList<>(list));
                // Each batch becomes a DataSetX bound to the same JobSession, which is required to
                // union them inside that job.
                inputs.add(JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl", "cal_stdcostdiffbill",
                        selectFields, "entryentity.subentryentity",
                        new QFilter[]{qfCostAccount, billType, orgId, period, material}, session));
            }
            DataSetX resultDs = null;
            List<DataSetX> datas = new ArrayList<>();
            // The first batch becomes the base and the rest are queued for union. The result is
            // null only if the partition produced no batch.
            for (DataSetX input : inputs) {
                if (resultDs == null) {
                    resultDs = input;
                } else {
                    datas.add(input);
                }
            }
            if (!datas.isEmpty() && resultDs != null) {
                for (DataSetX data : datas) {
                    // Unions are chained one batch at a time, and every batch has the same
                    // selected columns.
                    resultDs = resultDs.union(data);
                }
            }
            return resultDs;
        } else {
            QFilter material = new QFilter("entryentity.material.id", "in", materialIds);
            return JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl", "cal_stdcostdiffbill",
                    selectFields, "entryentity.subentryentity",
                    new QFilter[]{qfCostAccount, billType, orgId, period, material}, session);
        }
    }

    /**
     * 得到整理的标准成本调整单分录字段,根据物品
     * 业务类型为配方展开调整、物料、辅助属性、期间、核算组织、核算成本核算对象
     */
    public static DataSetX getCostAdjustTranoutData(DiffCalcDataArgs args, Set<Long> materialIds, JobSession session) {
        // Recipe-expansion adjustments use business type "A" and creation type "W", and cover
        // every material in one query with no batching.
        QFilter billType = new QFilter("biztype", "=", "A");
        QFilter orgId = new QFilter("calorg", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", args.getCostaccountId());
        QFilter period = new QFilter("bookdate", ">=", args.getStartDate());
        period.and("bookdate", "<=", args.getEndDate());
        QFilter material = new QFilter("entryentity.material.id", "in", materialIds);
        QFilter createType = new QFilter("createtype", "=", "W");

        // Subentry differences are aliased with an "excomp" prefix, and the element columns become
        // relement and rsubelement. This keeps them apart from the curr* columns of
        // getCostAdjustCollData when both reach the same job.
        final String selectFields = "id AS costadjustid,billno AS adjuestbillno,entryentity.id AS costadjustentryid,entryentity.seq AS costadjustseq," +
                "entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid," +
                "entryentity.srcbillid AS costobjectId," +
                "entryentity.subentryentity.id AS costadjustdetailId," +
                "entryentity.subentryentity.costelement.id AS relement," +
                "entryentity.subentryentity.costsubelement.id AS rsubelement," +
                "entryentity.subentryentity.ddiff_g AS excomporddiff," +
                "entryentity.subentryentity.ddiff_h AS excompinvoicediff," +
                "entryentity.subentryentity.ddiff_k AS excompfeediff," +
                "entryentity.subentryentity.ddiff_p AS excompdiffqty," +
                "entryentity.subentryentity.ddiff_q AS excompmadediff," +
                "entryentity.subentryentity.ddiff_r AS excompunjoindiffamt," +
                "entryentity.subentryentity.ddiff_m AS excompstdcostupamt," +
                "entryentity.subentryentity.ddiff_s AS excompmadeupamt," +
                "entryentity.subentryentity.ddiff_t AS excompotherdiff," +
                "entryentity.subentryentity.ddiff_c AS excompfalldiff," +
                "entryentity.subentryentity.ddiff_x AS excompreservediffx," +
                "entryentity.subentryentity.ddiff_w AS excompreservediffw," +
                "entryentity.subentryentity.ddiff_y AS excompreservediffy";

        // The extra true argument is passed through to JsonEntryServiceHelper. Its meaning is
        // defined there.
        return JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl", "cal_stdcostdiffbill",
                selectFields, "entryentity.subentryentity",
                new QFilter[]{qfCostAccount, billType, orgId, period, material, createType}, session, true);
    }

    public static DataSet getFallPrice(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Checks whether form metadata numbered ynzy_cal_price_revbil_ext exists before querying
        // cal_price_revbill.
        QFilter metaFilter = new QFilter("number", "=", "ynzy_cal_price_revbil_ext");
        boolean exist = QueryServiceHelper.exists("bos_formmeta", metaFilter.toArray());
        logger.info("跌价冲回单是否存在：{}", exist);
        if (!exist) {
            // Returns null, not an empty DataSet, when the extension form is absent. Callers must
            // check for null before using the result.
            return null;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("periodid.id", "=", args.getPeriodId());
        filter.and("billstatus", "=", "C");
        // Restricts the issue entries to two business bill-type ids that are fixed in the code.
        Set<Long> bizBilltypes = new HashSet<>(16);
        bizBilltypes.add(1051649321084129280L);
        bizBilltypes.add(1055789466989421568L);
        filter.and("entry.ynzy_issueentry.ynzy_bizbilltype", "in", bizBilltypes);
        filter.and("entry.material", "in", materialIds);
        logger.info("跌价数据查询过滤条件：{}", filter.toString());
        // Column names mirror those of getCostAdjustCollData. mversion and costadjustdetailId are
        // constant 0L, and the element and sub-element are fixed ids, so these rows line up with
        // the cost-adjustment rows.
        String fallPriceField = "id costadjustid,billno adjuestbillno,entry.ynzy_issueentry.ynzy_bizbillentryid AS costadjustentryid," +
                "entry.ynzy_issueentry.ynzy_bizbillentryseq AS costadjustseq,entry.material.id AS material," +
                "0L AS mversion,entry.assist.id AS auxpty,entry.ynzy_issueentry.ynzy_bizbillid as bizbillid," +
                "entry.ynzy_issueentry.ynzy_bizbillentryid as bizbillentryid,0L costadjustdetailId," +
                "773126985240072192L AS costelement," +
                "773175233367685120L AS costsubelement," +
                "0-entry.ynzy_issueentry.ynzy_issueamount AS currfalldiff";
        DataSet fallPriceData = QueryServiceHelper.queryDataSet(ALGOKEY_PRE +
                        "getFallPrice", "cal_price_revbill",
                fallPriceField, filter.toArray(), null);
        // The three id columns read from the extension entry are cast to Long, so their type
        // matches the Long id columns they are joined with.
        fallPriceData = changFiledDataType(fallPriceData, "bizbillid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "bizbillentryid", Long.class);
        fallPriceData = changFiledDataType(fallPriceData, "costadjustentryid", Long.class);
        return fallPriceData;
    }

    /**
     * 修改datset字段类型
     *
     * @param <T> 转换后的类型
     */
    public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> clazz) {
        // Rebuilds the select list without the field and appends a cast of it. Example: fields [a,
        // b] with b cast to Long select "a, cast(b as Long)as b". The cast column moves to the
        // end.
        dataSet = dataSet.select(arraysToString(addFileds(removeFiled(dataSet.getRowMeta().getFieldNames(), filedName),
                "cast(" + filedName + " as " + clazz.getSimpleName() + ")as " + filedName + "")));
        return dataSet;
    }

    /**
     * 将一组字符串转:","分割
     */
    public static String arraysToString(String[] sourceFileds) {
        // Arrays.toString gives "[a, b]". Removing the brackets leaves "a, b", which
        // DataSet.select accepts. An empty array gives an empty string.
        String arrayS = Arrays.toString(sourceFileds);
        return arrayS.substring(1, arrayS.length() - 1);
    }

    /**
     * 在一组字符串上追加新的字符串
     */
    public static String[] addFileds(String[] source, String... addFiled) {
        // Concatenates the extra names after the source names and keeps their order.
        return (String[]) ArrayUtils.addAll(source, addFiled);
    }

    /**
     * 在一组字符串上删除指定的字符串
     */
    public static String[] removeFiled(String[] source, String... removeFileds) {
        // A set makes each membership test a hash lookup rather than a scan of the names to
        // remove.
        Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
        for (String removeFiled : removeFileds) {
            removeFiledSet.add(removeFiled);
        }
        List<String> fileds = new ArrayList<>(source.length);
        for (String string : source) {
            // Every occurrence of a removed name is dropped, and the surviving names keep their
            // original order. Example: removing "b" from [a, b, c, b] gives [a, c].
            if (!removeFiledSet.contains(string)) {
                fileds.add(string);
            }
        }
        return fileds.toArray(new String[fileds.size()]);
    }

    /**
     * 当前物料的材料分配单对应成本对象无子项的情况
     */
    public static DataSet getCurMatAllocDataNotSub(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Allocated material-allocation bills (appnum "sca", allocstatus "2") for the current
        // period and materials. This query reads only the header and the cost object.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("appnum", "=", "sca");
        qFilter.and("allocstatus", "=", "2");
        qFilter.and("material", "in", curMaterialIds);
        // The cost object's dimensions use plain names, and the bill's own dimensions use a "sub"
        // prefix. lotcoderule is aliased as sublot.
        String selectFields = "id,costobject,costobject.material material,costobject.auxpty auxpty," +
                "costobject.configuredcode configuredcode,costobject.tracknumber tracknumber,costobject.projectnumber project," +
                "costobject.lot lot,material submaterial,auxpty subauxpty,configuredcode subconfiguredcode," +
                "tracknumber subtracknumber,project subproject,lotcoderule sublot";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc",
                "sca_matalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * 当前物料的材料分配单
     */
    public static DataSet getCurMatAllocData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Same bill filter as getCurMatAllocDataNotSub, but it goes down to the subentries, so
        // each element/sub-element row of an allocation entry is a separate result row.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("appnum", "=", "sca");
        qFilter.and("allocstatus", "=", "2");
        qFilter.and("material", "in", curMaterialIds);
        String selectFields = "id matallocid,costobject relacostobject,matcollect matcollectid,material,matversion mversion,auxpty,configuredcode,tracknumber,"
                + "project,lotcoderule lot,keycol,keycolid,useqty totalqty,"
                + "entryentity.id matallocentryid,entryentity.costobejctentry.costcenter costcenter,"
                + "entryentity.costobejctentry costobject,"
                + (args.isEnableFactory() ? "entryentity.costobejctentry.manuorg manuorg," : "0L manuorg,")
                + "entryentity.qty qty,entryentity.price standardcost,"
                + "entryentity.amount standardamt,"
                + "matcostinfo matcostid,"
                + "entryentity.subentryentity.id subentryid,"
                + "entryentity.subentryentity.element costelement,"
                + "entryentity.subentryentity.subelement costsubelement,"
                + "entryentity.subentryentity.standardcost substandardcost,"
                + "entryentity.subentryentity.standardamt substandardamt";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc",
                "sca_matalloc",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * 当前物料的材料分配单
     */
    public static DataSet getCurMatAllocDataId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("appnum", "=", "sca");
        qFilter.and("allocstatus", "=", "2");
        qFilter.and("material", "in", curMaterialIds);
        // Key columns only, with each entry's cost object aliased costobject, for callers that
        // need only the identifiers.
        String selectFields = "entryentity.costobejctentry costobject,material,matversion mversion,auxpty,configuredcode,tracknumber,project,lotcoderule lot";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc",
                "sca_matalloc",
                selectFields, qFilter.toArray(), null);
    }

    public static DataSet getSubItemStdDataSet(DiffCalcDataArgs args, List<Long> matCostIds) {
        // First looks for effective calculation results, then falls back to material cost info for
        // any ids that have none.
        QFilter matCostIdFilter = new QFilter("matcostid", "in", matCostIds);
        // The cost types come from the values of args' manufacturing-organization map, so only
        // results for configured cost types match.
        QFilter costtypeFilter = new QFilter("costtype", "in", args.getManuorgToCosttypeMap().values());
        // Only entry data types "2" and "3" and main-data rows are accepted as effective results.
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "3"});
        QFilter stdIsMainDataFilter = new QFilter("ismaindata","=",1);
        //有效期内的有效核算结果作为参考标准
        DataSet effDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubItemStdDataSet",
                "cad_calceffectiveresult",
                "id eid,keycol,keycolid,matcostid,entryentity.id subentryid," +
                        "entryentity.element.masterid costelement,entryentity.subelement.masterid costsubelement," +
                        "entryentity.stdprice substandardcost", new QFilter[]{matCostIdFilter, calcTypeFilter,stdIsMainDataFilter, costtypeFilter}, null);
        // Collects the matcostid values that already have effective data.
        Set<Long> effIds = ScaCalcHelper.getLongIdSetFromDs(effDataSet, "matcostid", true);
        // Removes those ids from the caller's list in place. After this call the list holds only
        // the ids that need the fallback query.
        matCostIds.removeAll(effIds);
        if (matCostIds.isEmpty()) {
            // When every id was found, the effective results are returned alone and no second
            // query runs.
            return effDataSet;
        }
        QFilter idFilter = new QFilter("id", "in", matCostIds);
        // The fallback uses the material cost info's own id as both eid and matcostid, and aliases
        // its columns the same way as the effective query, so the union lines up.
        DataSet purDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubItemStdDataSet",
                "cad_matcostinfo",
                "id eid,keycol,keycolid,id matcostid,entryentity.id subentryid," +
                        "entryentity.element.masterid costelement," +
                        "entryentity.subelement.masterid costsubelement," +
                        "entryentity.standardcost substandardcost", new QFilter[]{idFilter}, null);
        return effDataSet.union(purDataSet);
    }

    public static DataSet getCostTypeMaterialSubElementMap(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Calls the cad SubElementAndMatService with the organization, the materials, the current
        // date and false. The result is cast unchecked to a map from material id to a Long array.
        Map<Long, Long[]> matIdToPairMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc",
                "cad", "SubElementAndMatService",
                "getSubElementByOrg", new Object[]{args.getOrgId(), curMaterialIds, new Date(), false});
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("material", DataType.LongType),
                new Field("subelement", DataType.LongType)});
        List<Object[]> array = new ArrayList<>(10);
        for (Map.Entry<Long, Long[]> entry : matIdToPairMap.entrySet()) {
            // Only index 1 of each value array is kept, as the sub-element. Example: 101 → [x,
            // 202] gives row (101, 202).
            array.add(new Object[]{entry.getKey(), entry.getValue()[1]});
        }
        // Builds an in-memory DataSet from the collected rows with two Long columns, so it can be
        // joined like a queried DataSet.
        return Algo.create("dataset").createDataSet(array.iterator(), rowMeta);
    }


    /**
     * 得到子项的对应的要素
     */
    public static OrmInput getElementDs() {
        // No filter is passed, so every cad_elementdetail row is returned, mapping each
        // sub-element and its number to an element and its number.
        return new OrmInput(ALGOKEY_PRE + "getProCostDataSetInfo",
                "cad_elementdetail",
                "subelement,subelement.number subelementnum, element,element.number elementnum", null);
    }


    /**
     * 物料的领料汇总信息
     */
    public static OrmInput getCurMatUseCollectData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // Uses a fixed algo key instead of ALGOKEY_PRE. This overload filters by material and
        // returns a lazy OrmInput.
        String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
        String selectFields = "entryentity.id AS matusecolectentryid,entryentity.sourcebillentryid AS sourcebillentryid";
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("billstatus", "=", Character.valueOf('C'));
        qFilter.and("entryentity.material", "in", curMaterialIds);
        return new OrmInput(algoKey, "sca_matusecollect",
                selectFields, qFilter.toArray());
    }

    /**
     * 物料的领料汇总信息
     */
    public static DataSet getCurMatUseCollectData(DiffCalcDataArgs args, List<Long> bizBillentryIds) {
        // Returns null, not an empty DataSet, for an empty id list, so callers must handle null.
        if (bizBillentryIds.isEmpty()) {
            return null;
        }
        // Queries in slices of 100000 source entry ids. Example: 250000 ids give three queries of
        // 100000, 100000 and 50000.
        List<List<Long>> splitList = splitLists(bizBillentryIds, 100000);
        DataSet result = null;
        for (List<Long> list : splitList) {
            String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
            String selectFields = "entryentity.id AS matusecolectentryid,entryentity.sourcebillentryid AS sourcebillentryid";
            QFilter qFilter = new QFilter("org", "=", args.getOrgId());
            qFilter.and("bookdate", ">=", args.getStartDate());
            qFilter.and("bookdate", "<=", args.getEndDate());
            qFilter.and("billstatus", "=", Character.valueOf('C'));
            qFilter.and("entryentity.sourcebillentryid", "in", list);
            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_matusecollect",
                    selectFields, qFilter.toArray(), null);
            // The first slice becomes the base and later slices are unioned onto it. All slices
            // select the same two columns.
            if (result == null) {
                result = ds;
            } else {
                result = result.union(ds);
            }
        }
        return result;
    }

    /**
     * 当前结果数据结果
     */
    public static DataSet getCurDiffCalcResult(DiffCalcDataArgs args, Set<Long> materialIds) {
        // Current-period result headers for products in materialIds, with the cost object's
        // dimensions as plain columns.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryproduct", "in", materialIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult",
                "sca_diffcalcresult", "id,costobject,costobject.material material," +
                        "costobject.auxpty auxpty,costobject.configuredcode configuredcode," +
                        "costobject.tracknumber tracknumber,costobject.projectnumber project" +
                        ",costobject.lot lot", qFilter.toArray(), null);
    }

    /**
     * 当前结果表id
     */
    public static Map<Long, Long> getCurDiffCalcResultId(DiffCalcDataArgs args) {
        // Maps each cost object to its current-period result id.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult",
                "sca_diffcalcresult", "id,costobject", qFilter.toArray(), null);
        // If two rows share a cost object, the later row overwrites the earlier one.
        Map<Long, Long> map = Maps.newHashMapWithExpectedSize(1024);
        for (Row row : ds) {
            map.put(row.getLong("costobject"), row.getLong("id"));
        }
        return map;
    }

    /**
     * 当前子项结果表id
     */
    public static DataSet getCurSubDiffCalcResultIds(DiffCalcDataArgs args, List<Long> calResultIds, Set<Long> materialIds) {
        // Sub-item result entries (entryentity2) for the given result ids, restricted to the given
        // sub-materials. The entry suffix "2" is removed from the aliases.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("id", "in", calResultIds);
        qFilter.and("entryentity2.material2", "in", materialIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult",
                "sca_diffcalcresult", "id,entryentity2.id entryId,entryentity2.material2 material," +
                        "entryentity2.auxpty2 auxpty,entryentity2.configuredcode2 configuredcode," +
                        "entryentity2.tracknumber2 tracknumber,entryentity2.project2 project,entryentity2.lot2 lot", qFilter.toArray(), null);
    }

    /**
     * 上期最后的结果数据结果
     */
    public static DataSet getPreDiffCalcResult(DiffCalcDataArgs args, Set<Long> costobjectIds, Set<Long> materialIds) {
        // Previous-period results for the given cost objects and sub-materials. Entry columns drop
        // the "2" suffix to fit the current calculation's names.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("costobject", "in", costobjectIds);
        qFilter.and("entryentity2.material2", "in", materialIds);
        String selectFields = "id,costobject,costobject.costcenter costcenter" + (args.isEnableFactory() ? ",costobject.manuorg manuorg" : ",0L manuorg") +
                ",entryentity2.type2 type,entryentity2.relacostobject2 relacostobject,entryentity2.material2 material,entryentity2.auxpty2 auxpty," +
                "entryentity2.matversion2 mversion,entryentity2.configuredcode2 configuredcode," +
                "entryentity2.tracknumber2 tracknumber,entryentity2.project2 project,entryentity2.lot2 lot,entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid," +
                "entryentity2.element2 costelement,entryentity2.subelement2 costsubelement," +
                //期末数期初化
                "entryentity2.endqty2 startqty,entryentity2.endamt2 startamt," +
                "entryentity2.totalqty2 totalqty,entryentity2.totalamt2 totalamt," +
                "entryentity2.totaldiffqty2 totaldiffqty,entryentity2.totalmadediff2 totalmadediff,entryentity2.totalmadeupamt2 totalmadeupamt," +
                "entryentity2.totalunjoindiffamt2 totalunjoindiffamt,entryentity2.totalstdcostupamt2 totalstdcostupamt,entryentity2.totalorddiff2 totalorddiff,entryentity2.totalinvoicediff2 totalinvoicediff," +
                "entryentity2.totalfeediff2 totalfeediff,entryentity2.totalotherdiff2 totalotherdiff,entryentity2.totalfalldiff2 totalfalldiff," +
                "entryentity2.totalreservediffx2 totalreservediffx,entryentity2.totalreservediffw2 totalreservediffw,entryentity2.totalreservediffy2 totalreservediffy";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getPreDiffResult",
                "sca_diffcalcresult",
                selectFields, qFilter.toArray(), null);
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        // Replaces the raw type with a normalized one. The new column goes to the end of the
        // column list.
        fieldNames.remove("type");
        // Types '1' and '5' are kept, and any other type becomes '1'. Example: type '3' is read as
        // '1'.
        fieldNames.add("case when type in('1','5') then type else '1' end type");//保留子项期初
        return resultDs.select(fieldNames.toArray(new String[0]));
    }

    /**
     * 完工结果
     */
    public static DataSet getCalcResultCostobjectDs(DiffCalcDataArgs args) {
        // Selects only the cost object ids that have a finished-product result in this period.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFinishProInfo",
                "sca_calcresult", "costobject", qFilter.toArray(), null);
    }

    /**
     * @param dataType 数据类型：本期数、全年累计数
     */
    public static OrmInput getCalcResultCompDs(DiffCalcDataArgs args, String dataType, Collection<Long> costobjectIds) {
        // The data type argument picks one kind of figure per call, so each call returns a single
        // kind.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity.datatype", "=", dataType);
        qFilter.and("costobject", "in", costobjectIds);
        // Period amounts are renamed to start/curr/comp/end and total qty/amt, so they match the
        // difference-result columns.
        final String decimalFields = "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt, entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt, "
                + "entryentity.pdcompqty compqty,entryentity.pdcompanount compamt, entryentity.pdendqty endqty,entryentity.pdendamount endamt, entryentity.diff diff, "
                + "entryentity.stdqty totalqty,entryentity.stdamount totalamt";
        final String selectFields = "costobject,entryentity.obj relacostobject,entryentity.difftype difftype,entryentity.element element,entryentity.subelement subelement,entryentity.material material,"
                + "entryentity.matversion mversion,entryentity.auxpty auxpty,entryentity.keycol keycol,entryentity.keycolid keycolid," + decimalFields;
        return new OrmInput(ALGOKEY_PRE + "getFinishProInfo",
                "sca_calcresult", selectFields, qFilter.toArray());
    }


    /**
     * 得到完工汇总
     */
    public static OrmInput getCalcResultSumDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        // Data types "98" and "99" select the summary entries.
        qFilter.and("entryentity.datatype", "in", new String[]{"98", "99"});//对应选择汇总数
        qFilter.and("costobject", "in", costobjectIds);
        // The type ('5'), element, sub-element, keycol and keycolid are constants. The material,
        // version and auxpty come from the entry's cost object.
        String selectFields = "'5' type,costobject,entryentity.obj relacostobject,"
                + "0L element,0L subelement,entryentity.obj.material material,entryentity.obj.bomversion mversion,entryentity.obj.auxpty auxpty,'' keycol,0L keycolid,"
                + "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt, "
                + "entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt, "
                + "entryentity.pdcompqty compqty,entryentity.pdcompanount compamt, "
                + "entryentity.pdendqty endqty,entryentity.pdendamount endamt, "
                + "entryentity.stdqty totalqty,entryentity.stdamount totalamt";
        // An explicit RowMeta fixes the type of every column, including the constants. Its 20
        // fields must stay in the same order as the select list above.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("type", DataType.StringType),
                new Field("costobject", DataType.LongType),
                new Field("relacostobject", DataType.LongType),
                new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType),
                new Field("material", DataType.LongType),
                new Field("mversion", DataType.LongType),
                new Field("auxpty", DataType.LongType),
                new Field("keycol", DataType.StringType),
                new Field("keycolid", DataType.LongType),
                new Field("startqty", DataType.BigDecimalType),
                new Field("startamt", DataType.BigDecimalType),
                new Field("currqty", DataType.BigDecimalType),
                new Field("curramt", DataType.BigDecimalType),
                new Field("compqty", DataType.BigDecimalType),
                new Field("compamt", DataType.BigDecimalType),
                new Field("endqty", DataType.BigDecimalType),
                new Field("endamt", DataType.BigDecimalType),
                new Field("totalqty", DataType.BigDecimalType),
                new Field("totalamt", DataType.BigDecimalType)});
        return new OrmInput(ALGOKEY_PRE + "getFinishProInfo",
                "sca_calcresult", selectFields, qFilter.toArray(), rowMeta);
    }

    /**
     * 未吸收差异
     */
    public static OrmInput getCalcResultUnabsoubDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        // Unabsorbed entries with a positive sub-element, mfgtype "1" and mfgprotype other than
        // "B", for the current period and cost objects.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("unabsorbentry.mfgsubelement", ">", 0L);
        qFilter.and("unabsorbentry.mfgtype", "=", "1");
        qFilter.and("unabsorbentry.mfgprotype", "!=", "B");//非联副产品
        qFilter.and("costobject", "in", costobjectIds);
        // The mfg period amounts become end/comp/curr/start unjoindiffamt columns. The version,
        // auxpty and key columns are constants.
        String selectFields = "costobject,unabsorbentry.mfgobj relacostobject,"
                + "unabsorbentry.mfgelement element,unabsorbentry.mfgelement.type elementType,unabsorbentry.mfgsubelement subelement,"
                + "unabsorbentry.mfgobj.material as material,0L as mversion,0L as auxpty,'' as keycol,0L as keycolid,"
                + "unabsorbentry.mfgpdendamt endunjoindiffamt,unabsorbentry.mfgpddiffamt compunjoindiffamt,"
                + "unabsorbentry.mfgpdcurramt currunjoindiffamt,unabsorbentry.mfgpdstartamt startunjoindiffamt";
        // Its 14 fields follow the select order, including the elementType string, so the constant
        // columns get fixed types.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("costobject", DataType.LongType),
                new Field("relacostobject", DataType.LongType),
                new Field("element", DataType.LongType),
                new Field("elementType", DataType.StringType),
                new Field("subelement", DataType.LongType),
                new Field("material", DataType.LongType),
                new Field("mversion", DataType.LongType),
                new Field("auxpty", DataType.LongType),
                new Field("keycol", DataType.StringType),
                new Field("keycolid", DataType.LongType),
                new Field("endunjoindiffamt", DataType.BigDecimalType),
                new Field("compunjoindiffamt", DataType.BigDecimalType),
                new Field("currunjoindiffamt", DataType.BigDecimalType),
                new Field("startunjoindiffamt", DataType.BigDecimalType)});
        return new OrmInput(ALGOKEY_PRE + "getFinishProInfo",
                "sca_calcresult", selectFields, qFilter.toArray(), rowMeta);
    }

    /**
     * 查询差异率核算结果（上期数据）
     */
    public static OrmInput getPreDiffCalcResultCompDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        // Previous-period difference-result rows of type1 "1". Cumulative total* columns are read
        // from entryentity1 with the "1" suffix removed.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("entryentity1.type1", "=", "1");
        qFilter.and("costobject", "in", costobjectIds);
        final String selectFields = "costobject,entryentity1.relacostobject1 relacostobject,entryentity1.element1 element,entryentity1.subelement1 subelement,"
                + "entryentity1.material1 material,entryentity1.auxpty1 auxpty,entryentity1.matversion1 mversion,entryentity1.keycol1 keycol,entryentity1.keycol1id keycolid,"
                + "entryentity1.totaldiffqty1 totaldiffqty,entryentity1.totalmadediff1 totalmadediff,entryentity1.totalmadeupamt1 totalmadeupamt,entryentity1.totalunjoindiffamt1 totalunjoindiffamt,"
                + "entryentity1.totalstdcostupamt1 totalstdcostupamt,entryentity1.totalorddiff1 totalorddiff,entryentity1.totalinvoicediff1 totalinvoicediff,"
                + "entryentity1.totalfeediff1 totalfeediff,entryentity1.totalfalldiff1 totalfalldiff,"
                + "entryentity1.totalotherdiff1 totalotherdiff,entryentity1.totalreservediffx1 totalreservediffx,entryentity1.totalreservediffw1 totalreservediffw,entryentity1.totalreservediffy1 totalreservediffy";
        return new OrmInput(ALGOKEY_PRE + "getDiffCalcResult",
                "sca_diffcalcresult", selectFields, qFilter.toArray());
    }


    /**
     * 查询原材料 半成品差异率核算结果
     */
    public static OrmInput getDiffCalcResultSubDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
        // Current-period sub-item rows of type2 "5" that have an entry. Their start/curr/comp/end
        // amounts are read with the "2" suffix removed.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity2.id", ">", 0L);
        qFilter.and("entryentity2.type2", "=", "5");
        qFilter.and("costobject", "in", costobjectIds);
        final String selectFields = "costobject,entryentity2.relacostobject2 relacostobject,entryentity2.material2 material,entryentity2.auxpty2 auxpty,"
                + "entryentity2.matversion2 mversion,entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid,"
                + "entryentity2.element2 element,entryentity2.subelement2 subelement,"
                + "entryentity2.startdiffqty2 startdiffqty,entryentity2.startmadediff2 startmadediff,entryentity2.startmadeupamt2 startmadeupamt,entryentity2.startunjoindiffamt2 startunjoindiffamt,entryentity2.startstdcostupamt2 startstdcostupamt,entryentity2.startorddiff2 startorddiff,entryentity2.startinvoicediff2 startinvoicediff,"
                + "entryentity2.startfeediff2 startfeediff,entryentity2.startotherdiff2 startotherdiff,entryentity2.startfalldiff2 startfalldiff,"
                + "entryentity2.startreservediffx2 startreservediffx,entryentity2.startreservediffw2 startreservediffw,entryentity2.startreservediffy2 startreservediffy,"
                + "entryentity2.currdiffqty2 currdiffqty,entryentity2.currmadediff2 currmadediff,entryentity2.currmadeupamt2 currmadeupamt,entryentity2.currunjoindiffamt2 currunjoindiffamt,entryentity2.currstdcostupamt2 currstdcostupamt,entryentity2.currorddiff2 currorddiff,entryentity2.currinvoicediff2 currinvoicediff,"
                + "entryentity2.currfeediff2 currfeediff,entryentity2.currotherdiff2 currotherdiff,entryentity2.currfalldiff2 currfalldiff,"
                + "entryentity2.currreservediffx2 currreservediffx,entryentity2.currreservediffw2 currreservediffw,entryentity2.currreservediffy2 currreservediffy,"
                + "entryentity2.compdiffqty2 compdiffqty,entryentity2.compmadediff2 compmadediff,entryentity2.compmadeupamt2 compmadeupamt,entryentity2.compunjoindiffamt2 compunjoindiffamt,entryentity2.compstdcostupamt2 compstdcostupamt,entryentity2.comporddiff2 comporddiff,entryentity2.compinvoicediff2 compinvoicediff,"
                + "entryentity2.compfeediff2 compfeediff,entryentity2.compotherdiff2 compotherdiff,entryentity2.compfalldiff2 compfalldiff,"
                + "entryentity2.compreservediffx2 compreservediffx,entryentity2.compreservediffw2 compreservediffw,entryentity2.compreservediffy2 compreservediffy,"
                + "entryentity2.enddiffqty2 enddiffqty,entryentity2.endmadediff2 endmadediff,entryentity2.endmadeupamt2 endmadeupamt,entryentity2.endunjoindiffamt2 endunjoindiffamt,entryentity2.endstdcostupamt2 endstdcostupamt,entryentity2.endorddiff2 endorddiff,entryentity2.endinvoicediff2 endinvoicediff,"
                + "entryentity2.endfeediff2 endfeediff,entryentity2.endotherdiff2 endotherdiff,"
                + "entryentity2.endfalldiff2 endfalldiff,"
                + "entryentity2.endreservediffx2 endreservediffx,entryentity2.endreservediffw2 endreservediffw,entryentity2.endreservediffy2 endreservediffy";
        return new OrmInput(ALGOKEY_PRE + "getDiffCalcResult",
                "sca_diffcalcresult", selectFields, qFilter.toArray());
    }

    /**
     * cad_costobject的信息
     */
    public static DataSet getCostobjectDs(Set<Long> costobjectIds) {
        // Cost object master data, with bomversion aliased mversion and projectnumber aliased
        // project to match the dimension names.
        QFilter qFilter = new QFilter("id", "in", costobjectIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getDiffCalcResult",
                "cad_costobject", "id,billno,costcenter,manuorg,probill,material,bomversion mversion,auxpty,"
                        + "material.baseunit baseunit,configuredcode,tracknumber,projectnumber project,lot,srcbillnumber,srcbillrow",
                qFilter.toArray(), null);
    }

    /**
     * 生产信息
     */
    public static DataSet getMftOrder(Set<Long> proIds) {
        // Production order entries, looked up by entry id in both pom_mftorder and om_mftorder.
        final String selectFields = "billtype,treeentryentity.id entryid,"
                + "treeentryentity.inwardept inwardept,treeentryentity.warehouse warehouse,treeentryentity.location location";
        QFilter qFilter = new QFilter("treeentryentity.id", "in", proIds);
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder",
                "pom_mftorder", selectFields, qFilter.toArray(), null);

        DataSet omResultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder",
                "om_mftorder", selectFields, qFilter.toArray(), null);

        // Both queries use the same select string, so the union lines up column for column. Ids
        // found in neither entity give no row.
        return resultDs.union(omResultDs);
    }

    /**
     * 仓库信息
     */
    public static DataSet getStWarehouse(Collection<Long> stOrgs) {
        // Warehouse setups of the given stock organizations.
        QFilter qFilter = new QFilter("org", "in", stOrgs);
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder",
                "im_warehousesetup", "org,warehouse.number num,warehouse", qFilter.toArray(), null);
        // Sorted by warehouse number ascending, so callers that scan the rows see the warehouses
        // in number order.
        return ds.orderBy(new String[]{"num asc"});
    }

    public static DataSet getCostcenterAndCostobjectDs(Set<Long> costobjectIds) {
        // Cost object id to cost center, for the given ids.
        QFilter qFilter = new QFilter("id", "in", costobjectIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCostcenterAndCostobjectDs",
                "cad_costobject", "id,costcenter", qFilter.toArray(), null);
    }

    public static List<List<Long>> splitLists(List<Long> sourceList, int groupSize) {
        // Splits a list into consecutive slices of at most groupSize.
        int length = sourceList.size();

        // 计算可以分成多少组
        int num = (length + groupSize - 1) / groupSize;
        // The count is a ceiling division. Example: 250001 ids with groupSize 100000 give 3
        // groups.
        List<List<Long>> newList = new ArrayList<>(num);
        for (int i = 0; i < num; i++) {
            // 开始位置
            int fromIndex = i * groupSize;
            // 结束位置
            int toIndex = (i + 1) * groupSize < length ? (i + 1) * groupSize : length;
            // Each slice is a subList view backed by sourceList, so sourceList must not change in
            // structure while the slices are in use.
            newList.add(sourceList.subList(fromIndex, toIndex));

        }
        return newList;
    }

}
