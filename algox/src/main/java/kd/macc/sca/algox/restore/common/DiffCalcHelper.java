/*
 * Static helpers for the variance (difference) calculation. They turn material dimension records
 * into keys, datasets, filter maps and join conditions. Only the dimensions named in the level set
 * take part, and the other dimension columns are reset to 0 or an empty lot. The helpers also
 * write and read check-report detail rows: callers record failures with insertCalcErrorInfo, and
 * isHasCheckDetail later counts those rows and, when any exist, saves a header and aborts with an
 * exception. Other helpers create variance result records per cost object, map difference fields
 * to their type codes, and read typed row values with optional defaults.
 */
package kd.macc.sca.algox.restore.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

import org.apache.commons.lang3.StringUtils;

public class DiffCalcHelper {


    /**
     * Column order is header id, new entry id, cost center, message. FId links the entry to the
     * check-report header that createCheckDetailDyn saves with the same id.
     */
    private final static String INSERT_CHECKDETAIL_ENTRY_SQL = "INSERT INTO t_sca_ckreportdetailentry (FId,FEntryId,fcostcenterid,fcheckdetail) VALUES (?,?,?,?)";

    /**
     * Prefixes for field names. For example, fieldsAddPre(STD_FIELD_ARR, PRE_START) gives
     * startqty, startamt and startactcostupamt.
     */
    public static final String PRE_START = "start", PRE_CUR = "curr", PRE_END = "end", PRE_COM = "comp", PRE_TOTAL = "total";

    /**
     * Each of these 13 names has a type code in getDiffTypeField, so looping over this array with
     * that method never yields null.
     */
    public final static String[] DIFF_FIELD_ARR = new String[]{"diffqty", "madediff", "madeupamt", "unjoindiffamt", "stdcostupamt", "orddiff", "invoicediff", "feediff",
            "otherdiff", "falldiff", "reservediffx", "reservediffw", "reservediffy"};

    public final static String[] STD_FIELD_ARR = new String[]{"qty", "amt", "actcostupamt"};

    public final static String[] STD_AMT_FIELD_ARR = new String[]{"qty", "stdcost", "amt", "actcostupamt"};

    /**
     * The six dimension names. getDimStrFromLvl, getDimMatMapFromLvl and getDimMapParamFromLvl
     * compare the level set against these exact strings.
     */
    public final static String DIM_MATERIAL = "material";
    public final static String DIM_AUXPTY = "auxpty";
    public final static String DIM_CONFIGUREDCODE = "configuredcode";
    public final static String DIM_TRACKNUMBER = "tracknumber";
    public final static String DIM_PROJECT = "project";
    public final static String DIM_LOT = "lot";
    /**
     * Matched to CalServiceHelper.DIFFMATERIAL_DIM_COLS by position in getDynDimFieldMappingMap.
     * The fifth entry is projectnumber, whereas DIM_ROWMETA uses project.
     */
    public final static String[] COSTOBJECT_DIM_FIELD = new String[]{"material", "auxpty", "configuredcode", "tracknumber", "projectnumber", "lot"};
    /**
     * The field order here must match the Object[] layout built in getDimMatDsFromLvl and
     * getDimMatAndDealAuxptyDsFromLvl: material, auxpty, configuredcode, tracknumber, project,
     * lot. The lot field is the only string field.
     */
    public final static RowMeta DIM_ROWMETA = new RowMeta(new Field[]{
            new Field("material", DataType.LongType), new Field("auxpty", DataType.LongType),
            new Field("configuredcode", DataType.LongType), new Field("tracknumber", DataType.LongType),
            new Field("project", DataType.LongType), new Field("lot", DataType.StringType)
    });

    /**
     * 插入任务明细分录数据
     */
    public static void insertCalcErrorInfo(Long taskConfigDetailId, Long costcenter, String errorInfo) {
        // A null message is stored as empty text rather than skipped, so a detail row is always
        // written and isExistsCheckDetail will count it.
        if (errorInfo == null) {
            errorInfo = "";
        }
        // Messages longer than 255 characters are cut to their first 254 characters before the
        // insert.
        if (errorInfo.length() > 255) {
            errorInfo = errorInfo.substring(0, 254);
        }
        List<Object[]> entrys = new ArrayList<Object[]>();
        Object[] entry = new Object[4];
        entry[0] = taskConfigDetailId;
        // Each call generates a fresh entry id, so repeated calls for the same header and cost
        // center add separate rows instead of replacing one.
        entry[1] = ID.genLongId();
        entry[2] = costcenter;
        entry[3] = errorInfo;
        entrys.add(entry);
        DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
    }

    /**
     * Returns true only when the debug column is costobject and its value equals the id's decimal
     * text. For example, a debug value of 123 matches costobjectId 123L, and a null id matches
     * only the text null.
     */
    public static boolean isCostobjectDebug(DiffCalcDataArgs args, Long costobjectId) {
        if ("costobject".equals(args.getDebugColName())) {
            if (StringUtils.equals(args.getDebugColValue(), String.valueOf(costobjectId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fixed-width key with one slot per entry of CalServiceHelper.DIFFMATERIAL_COLS, in
     * that array's order, joined by "@". Slots for dimensions outside the set, or with null
     * values, get "0", or "" for lot. For example, if the columns were material, auxpty, lot and
     * the set held only material, a row with material 101 would give "101@0@".
     */
    public static String getRowDimString(Row row, Set<String> diffMatLvlDim, String keyPre) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < CalServiceHelper.DIFFMATERIAL_COLS.length; i++) {
            String dim = CalServiceHelper.DIFFMATERIAL_COLS[i];
            if (diffMatLvlDim.contains(dim)) {
                if (DIM_LOT.equals(dim)) {
                    // The field read is keyPre plus the dimension name, so with keyPre "sub" this
                    // reads sublot.
                    String val = row.getString(keyPre + dim) == null ? "" : row.getString(keyPre + dim);
                    key.append(val);
                } else {
                    Long val = row.getLong(keyPre + dim) == null ? 0L : row.getLong(keyPre + dim);
                    key.append(val);
                }
            } else {
                if (DIM_LOT.equals(dim)) {
                    key.append("");
                } else {
                    key.append("0");
                }
            }
            // No separator follows the last slot, so an empty lot in the last position leaves the
            // key ending in "@".
            if (i != CalServiceHelper.DIFFMATERIAL_COLS.length - 1) {
                key.append("@");
            }
        }
        return key.toString();
    }

    /**
     * Same layout as the prefixed variant, but every column is read directly by its bare name,
     * whatever the level set is.
     */
    public static String getRowDimString(Row row) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < CalServiceHelper.DIFFMATERIAL_COLS.length; i++) {
            String dim = CalServiceHelper.DIFFMATERIAL_COLS[i];
            if (DIM_LOT.equals(dim)) {
                String val = row.getString(dim) == null ? "" : row.getString(dim);
                key.append(val);
            } else {
                Long val = row.getLong(dim) == null ? 0L : row.getLong(dim);
                key.append(val);
            }
            if (i != CalServiceHelper.DIFFMATERIAL_COLS.length - 1) {
                key.append("@");
            }
        }
        return key.toString();
    }

    /**
     * Expects at least six "@"-separated numeric parts in the order material, matversion, auxpty,
     * configuredcode, tracknumber, project, with an optional seventh part for lot. Fewer parts
     * throw ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public static MaterialCodeDto getDiffMaterialDtoFromString(String materialData) {

        MaterialCodeDto dto = new MaterialCodeDto();
        String[] keyArr = materialData.split("@");
        dto.setMaterial(Long.parseLong(keyArr[0]));
        dto.setMatversion(Long.parseLong(keyArr[1]));
        dto.setAuxpty(Long.parseLong(keyArr[2]));
        dto.setConfiguredcode(Long.parseLong(keyArr[3]));
        dto.setTracknumber(Long.parseLong(keyArr[4]));
        dto.setProject(Long.parseLong(keyArr[5]));
        // split drops trailing empty strings, so a key ending in "@" with an empty lot gives six
        // parts and leaves lot unset.
        if (keyArr.length >= 7) {
            dto.setLot(keyArr[6]);
        }
        return dto;
    }

    /**
     * 收集物料ID集合
     */
    public static Set<Long> getDimMatIdMapFromLvl(Collection<MaterialCodeDto> matCodes) {

        // Duplicates collapse, so several dimension records of one material contribute a single
        // id.
        Set<Long> materialIds = new HashSet<>(16);
        for (MaterialCodeDto mat : matCodes) {
            materialIds.add(mat.getMaterial());
        }
        return materialIds;
    }

    /**
     * 将物料维度转换为算法数据集
     */
    public static DataSet getDimMatDsFromLvl(Collection<MaterialCodeDto> matCodes) {

        List<Object[]> array = new ArrayList<>(10);
        for (MaterialCodeDto mat : matCodes) {
            // matversion is not carried into the dataset. Values are placed in the same order as
            // the DIM_ROWMETA fields.
            array.add(new Object[]{mat.getMaterial(), mat.getAuxpty(), mat.getConfiguredcode(), mat.getTracknumber(), mat.getProject(), mat.getLot()});
        }
        return Algo.create("dataset").createDataSet(array.iterator(), DIM_ROWMETA);
    }

    /**
     * Same rows as getDimMatDsFromLvl, except that a material listed in matAuxptysMap is expanded
     * into one row per mapped auxiliary property id and its own auxpty is ignored. For example,
     * material 5 mapped to {7, 8} yields two rows that differ only in auxpty.
     */
    public static DataSet getDimMatAndDealAuxptyDsFromLvl(Collection<MaterialCodeDto> matCodes, Map<Long, Set<Long>> matAuxptysMap) {

        List<Object[]> array = new ArrayList<>(10);
        for (MaterialCodeDto mat : matCodes) {

            //下查辅助属性的话复制多行 建立笛卡尔积
            if (matAuxptysMap.containsKey(mat.getMaterial())) {
                for (Long auxptyId : matAuxptysMap.get(mat.getMaterial())) {
                    array.add(new Object[]{mat.getMaterial(), auxptyId, mat.getConfiguredcode(), mat.getTracknumber(), mat.getProject(), mat.getLot()});
                }
            } else {
                array.add(new Object[]{mat.getMaterial(), mat.getAuxpty(), mat.getConfiguredcode(), mat.getTracknumber(), mat.getProject(), mat.getLot()});
            }
        }
        return Algo.create("dataset").createDataSet(array.iterator(), DIM_ROWMETA);
    }

    /**
     * Joins on every dimension in the level set. The output keeps the source's non-dimension
     * fields and takes all dimension fields from dimDs, so the dimension values come from dimDs
     * rather than from the source rows.
     */
    public static DataSet joinDimMatDsToFilterDs(DataSet srcDs, DataSet dimDs, Set<String> diffMatLvlDim) {

        JoinDataSet joinDs = srcDs.join(dimDs);
        for (String dim : diffMatLvlDim) {
            joinDs.on(dim, dim);
        }
        Set<String> srcFieldNames = new HashSet<>(Arrays.asList(srcDs.getRowMeta().getFieldNames()));
        // The source's dimension columns are dropped before the select so they do not clash by
        // name with the same columns selected from dimDs.
        srcFieldNames.removeAll(Arrays.asList(CalServiceHelper.DIFFMATERIAL_DIM_COLS));
        // finish() turns the join definition into a DataSet.
        return joinDs.select(srcFieldNames.toArray(new String[]{}), dimDs.getRowMeta().getFieldNames()).finish();
    }

    public static DataSetX joinDimMatDsXToFilterDs(DataSetX srcDs, DataSetX dimDs, Set<String> diffMatLvlDim) {
        return joinDimMatDsXToFilterDs(srcDs, dimDs, diffMatLvlDim, null);
    }

    /**
     * The DataSetX form of the join. When selectFields is given it replaces the default field list
     * and is passed to select unchanged.
     */
    public static DataSetX joinDimMatDsXToFilterDs(DataSetX srcDs, DataSetX dimDs, Set<String> diffMatLvlDim, String[] selectFields) {

        JoinDataSetX joinDs = srcDs.join(dimDs);
        for (String dim : diffMatLvlDim) {
            joinDs.on(dim, dim);
        }
        Set<String> srcFieldNames = new HashSet<>(Arrays.asList(srcDs.getRowMeta().getFieldNames()));
        srcFieldNames.removeAll(Arrays.asList(CalServiceHelper.DIFFMATERIAL_DIM_COLS));
        if (selectFields == null) {
            return joinDs.select(srcFieldNames.toArray(new String[]{}), dimDs.getRowMeta().getFieldNames());
        } else {
            return joinDs.select(selectFields);
        }
    }

    /**
     * Gathers the distinct values of each level dimension across all records, keyed by dimension
     * name. Dimensions outside the set get no key, and an empty input gives an empty map.
     */
    public static Map<String, Set<Object>> getDimMatMapFromLvl(Collection<MaterialCodeDto> matCodes, Set<String> diffMatLvlDim) {

        Map<String, Set<Object>> dimMatMap = Maps.newHashMapWithExpectedSize(128);
        for (MaterialCodeDto mat : matCodes) {

            if (diffMatLvlDim.contains(DIM_MATERIAL)) {
                dimMatMap.computeIfAbsent(DIM_MATERIAL, t -> new HashSet<>(16)).add(mat.getMaterial());
            }
            if (diffMatLvlDim.contains(DIM_AUXPTY)) {
                dimMatMap.computeIfAbsent(DIM_AUXPTY, t -> new HashSet<>(16)).add(mat.getAuxpty());
            }
            if (diffMatLvlDim.contains(DIM_CONFIGUREDCODE)) {
                dimMatMap.computeIfAbsent(DIM_CONFIGUREDCODE, t -> new HashSet<>(16)).add(mat.getConfiguredcode());
            }
            if (diffMatLvlDim.contains(DIM_TRACKNUMBER)) {
                dimMatMap.computeIfAbsent(DIM_TRACKNUMBER, t -> new HashSet<>(16)).add(mat.getTracknumber());
            }
            if (diffMatLvlDim.contains(DIM_PROJECT)) {
                dimMatMap.computeIfAbsent(DIM_PROJECT, t -> new HashSet<>(16)).add(mat.getProject());
            }
            if (diffMatLvlDim.contains(DIM_LOT)) {
                dimMatMap.computeIfAbsent(DIM_LOT, t -> new HashSet<>(16)).add(mat.getLot());
            }
        }
        return dimMatMap;
    }

    /**
     * Builds one parameter map per record with only the level dimensions. Auxiliary property is
     * stored under the key "assist" rather than auxpty.
     */
    public static List<Map<String, Object>> getDimMapParamFromLvl(Collection<MaterialCodeDto> matCodes, Set<String> diffMatLvlDim, Map<Long, Set<Long>> matAuxptysMap) {

        List<Map<String, Object>> matParamList = new ArrayList<>(matCodes.size());
        for (MaterialCodeDto mat : matCodes) {

            //下查辅助属性的话复制多行 建立笛卡尔积
            if (diffMatLvlDim.contains(DIM_AUXPTY) && matAuxptysMap.containsKey(mat.getMaterial())) {
                for (Long auxptyId : matAuxptysMap.get(mat.getMaterial())) {

                    Map<String, Object> matParamMap = Maps.newHashMapWithExpectedSize(2);
                    if (diffMatLvlDim.contains(DIM_MATERIAL)) {
                        matParamMap.put(DIM_MATERIAL, mat.getMaterial());
                    }
                    if (diffMatLvlDim.contains(DIM_AUXPTY)) {
                        matParamMap.put("assist", auxptyId);
                    }
                    if (diffMatLvlDim.contains(DIM_CONFIGUREDCODE)) {
                        matParamMap.put(DIM_CONFIGUREDCODE, mat.getConfiguredcode());
                    }
                    if (diffMatLvlDim.contains(DIM_TRACKNUMBER)) {
                        matParamMap.put(DIM_TRACKNUMBER, mat.getTracknumber());
                    }
                    if (diffMatLvlDim.contains(DIM_PROJECT)) {
                        matParamMap.put(DIM_PROJECT, mat.getProject());
                    }
                    if (diffMatLvlDim.contains(DIM_LOT)) {
                        matParamMap.put(DIM_LOT, mat.getLot());
                    }
                    matParamList.add(matParamMap);
                }
            } else {

                Map<String, Object> matParamMap = Maps.newHashMapWithExpectedSize(2);
                if (diffMatLvlDim.contains(DIM_MATERIAL)) {
                    matParamMap.put(DIM_MATERIAL, mat.getMaterial());
                }
                if (diffMatLvlDim.contains(DIM_AUXPTY)) {
                    matParamMap.put("assist", mat.getAuxpty());
                }
                if (diffMatLvlDim.contains(DIM_CONFIGUREDCODE)) {
                    matParamMap.put(DIM_CONFIGUREDCODE, mat.getConfiguredcode());
                }
                if (diffMatLvlDim.contains(DIM_TRACKNUMBER)) {
                    matParamMap.put(DIM_TRACKNUMBER, mat.getTracknumber());
                }
                if (diffMatLvlDim.contains(DIM_PROJECT)) {
                    matParamMap.put(DIM_PROJECT, mat.getProject());
                }
                if (diffMatLvlDim.contains(DIM_LOT)) {
                    matParamMap.put(DIM_LOT, mat.getLot());
                }
                matParamList.add(matParamMap);

            }
        }
        return matParamList;
    }

    /**
     * Duplicate keys collapse in the set, so records that differ only outside the level dimensions
     * count once.
     */
    public static Set<String> getDimStrFromLvl(Collection<MaterialCodeDto> matCodes, Set<String> diffMatLvlDim) {

        Set<String> matParamList = new HashSet<>(matCodes.size());
        for (MaterialCodeDto mat : matCodes) {
            matParamList.add(getDimStrFromLvl(mat, diffMatLvlDim));
        }
        return matParamList;
    }

    /**
     * Joins the values of the level dimensions only, in the set's iteration order, with "@"
     * between them. Null values become 0, or "" for lot. Keys built from rows and from records
     * line up only when both are built with sets that iterate in the same order.
     */
    public static String getDimStrFromRow(RowX row, RowMeta sourceMeta, Set<String> diffMatLvlDim, String prefx) {

        StringBuilder sb = new StringBuilder();
        int i = diffMatLvlDim.size();
        for (String dim : diffMatLvlDim) {
            Object val = null;
            if (DIM_LOT.equals(dim)) {
                // The field index is looked up in sourceMeta by prefix plus dimension name, so
                // sourceMeta must describe the RowX being read.
                val = row.getString(sourceMeta.getFieldIndex(prefx + dim));
                if (val == null) {
                    val = "";
                }
            } else {
                val = row.getLong(sourceMeta.getFieldIndex(prefx + dim));
                if (val == null) {
                    val = 0L;
                }
            }
            sb.append(val);
            // The counter starts at the set size and is decremented once per dimension, so a
            // separator goes between values but never after the last one.
            if (--i != 0) {
                sb.append("@");
            }
        }
        return sb.toString();
    }

    /**
     * Same key rules as the RowX variant, reading the fields by name from the Row.
     */
    public static String getDimStrFromRow(Row row, Set<String> diffMatLvlDim, String prefx) {

        StringBuilder sb = new StringBuilder();
        int i = diffMatLvlDim.size();
        for (String dim : diffMatLvlDim) {
            Object val = null;
            if (DIM_LOT.equals(dim)) {
                val = row.getString(prefx + dim);
                if (val == null) {
                    val = "";
                }
            } else {
                val = row.getLong(prefx + dim);
                if (val == null) {
                    val = 0L;
                }
            }
            sb.append(val);
            if (--i != 0) {
                sb.append("@");
            }
        }
        return sb.toString();
    }

    /**
     * Record-side counterpart of getDimStrFromRow. Null dimension values are not replaced, and
     * StringBuilder appends them as the text null. A name in the set that matches none of the six
     * dimensions also yields null.
     */
    public static String getDimStrFromLvl(MaterialCodeDto mat, Set<String> diffMatLvlDim) {

        StringBuilder sb = new StringBuilder();
        int i = diffMatLvlDim.size();
        for (String dim : diffMatLvlDim) {
            Object val = null;
            if (DIM_MATERIAL.equals(dim)) {
                val = mat.getMaterial();
            } else if (DIM_AUXPTY.equals(dim)) {
                val = mat.getAuxpty();
            } else if (DIM_CONFIGUREDCODE.equals(dim)) {
                val = mat.getConfiguredcode();
            } else if (DIM_TRACKNUMBER.equals(dim)) {
                val = mat.getTracknumber();
            } else if (DIM_PROJECT.equals(dim)) {
                val = mat.getProject();
            } else if (DIM_LOT.equals(dim)) {
                val = mat.getLot();
            }
            sb.append(val);
            if (--i != 0) {
                sb.append("@");
            }
        }
        return sb.toString();
    }

    /**
     * For costobject, pairs each DIFFMATERIAL_DIM_COLS entry with the COSTOBJECT_DIM_FIELD entry
     * at the same position. For any other value, each column maps to itself. The positional
     * pairing requires DIFFMATERIAL_DIM_COLS to have no more entries than COSTOBJECT_DIM_FIELD.
     */
    public static Map<String, String> getDynDimFieldMappingMap(String dynNum) {

        Map<String, String> dynDimFieldMappingMap = Maps.newHashMapWithExpectedSize(10);
        if ("costobject".equals(dynNum)) {

            for (int i = 0; i < CalServiceHelper.DIFFMATERIAL_DIM_COLS.length; i++) {
                dynDimFieldMappingMap.put(CalServiceHelper.DIFFMATERIAL_DIM_COLS[i], COSTOBJECT_DIM_FIELD[i]);
            }
        } else {
            for (int i = 0; i < CalServiceHelper.DIFFMATERIAL_DIM_COLS.length; i++) {
                dynDimFieldMappingMap.put(CalServiceHelper.DIFFMATERIAL_DIM_COLS[i], CalServiceHelper.DIFFMATERIAL_DIM_COLS[i]);
            }
        }
        return dynDimFieldMappingMap;
    }

    /**
     * 获取辅助属性值ID与名称的映射关系
     */
    public static Map<Long, String> getAuxValueNameMap(Set auxptyIds) {
        // Loads the auxiliary property records for the given ids. Each value is parsed as a JSON
        // object whose keys are property types and whose values are ids of assistant data entries.
        final DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop",
                "id,value", new QFilter[]{new QFilter("id", "in", auxptyIds)});
        final Set<String> auxptyTypes = new HashSet<>(16);
        final Set<Long> auxptyValue = new HashSet<>(16);
        final Map<Long, String> auxptyMap = new HashMap<>(16);
        auxPropObj.forEach(aux -> {
            // Records with an empty value are skipped, so their ids contribute nothing to the
            // later lookups.
            if (CadEmptyUtils.isEmpty(aux.getString("value"))) {
                return;
            }
            JSONObject value = (JSONObject) JSON.parse(aux.getString("value"));
            for (Map.Entry<String, Object> val : value.entrySet()) {
                auxptyTypes.add(val.getKey());
                // Each JSON value must be numeric text, otherwise parseLong throws
                // NumberFormatException.
                auxptyValue.add(Long.parseLong(val.getValue().toString()));
            }
            auxptyMap.put(aux.getLong("id"), aux.getString("value"));
        });
        final DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty",
                "flexfield,name", new QFilter[]{new QFilter("flexfield", "in", auxptyTypes)});
        final Map<String, String> typeNameMap = new HashMap<>(16);
        auxProptys.forEach(aux -> {
            typeNameMap.put(aux.getString("flexfield"), aux.getString("name"));
        });
        // The result is keyed by the assistant data entry ids found inside the JSON values, not by
        // the auxiliary property ids passed in, and each key maps to that entry's name.
        final DynamicObjectCollection auxProptyValues = QueryServiceHelper.query("bos_assistantdata_detail",
                "id,name", new QFilter[]{new QFilter("id", "in", auxptyValue)});
        final Map<Long, String> auxpValueMap = new HashMap<>(16);
        auxProptyValues.forEach(aux -> {
            auxpValueMap.put(aux.getLong("id"), aux.getString("name"));
        });
        return auxpValueMap;
    }

    /**
     * 清理掉不在差异维度里的值为0（批号清为空串）
     */
    public static DataSet clearDiffDimValue(DataSet allocDataSet, Set<String> diffMatLvlDim, boolean isContainsSub) {

        // With six or more level dimensions nothing is rewritten. Otherwise each column outside
        // the set is dropped from the select list and re-added at the end as a constant, so the
        // column order of the returned dataset changes.
        if (diffMatLvlDim.size() < 6) {
            List<String> fieldNames = new ArrayList<>(Arrays.asList(allocDataSet.getRowMeta().getFieldNames()));
            for (String dim : CalServiceHelper.DIFFMATERIAL_COLS) {
                if (diffMatLvlDim.contains(dim)) {
                    continue;
                }
                // Removing a name that is not in the field list does nothing, but the constant
                // column below is still added.
                fieldNames.remove(dim);
                if (isContainsSub) {
                    fieldNames.remove("sub" + dim);
                }

                if (DIM_LOT.equals(dim)) {
                    // Lot is a string column, so it is cleared to an empty string literal; the
                    // other dimensions use a long zero literal to keep their long type.
                    fieldNames.add("'' as lot");
                    if (isContainsSub) {
                        fieldNames.add("'' as sublot");
                    }

                } else {
                    fieldNames.add("0L as " + dim);
                    if (isContainsSub) {
                        fieldNames.add("0L as sub" + dim);
                    }
                }
            }
            // select returns a new DataSet, so callers must use the returned value rather than the
            // argument.
            allocDataSet = allocDataSet.select(fieldNames.toArray(new String[]{}));
        }
        return allocDataSet;
    }

    /**
     * 清理掉不在差异维度里的值为0，包含sub前缀字段
     */
    public static DataSet clearDiffDimValue(DataSet allocDataSet, Set<String> diffMatLvlDim) {

        // Clears sub-prefixed columns too, so allocDataSet must contain both the plain and the sub
        // dimension fields.
        return clearDiffDimValue(allocDataSet, diffMatLvlDim, true);
    }

    /**
     * 存在不通过项时生成检查报告明细，并且抛出异常结束计算
     */
    public static void isHasCheckDetail(DiffCalcDataArgs inputArgs, long itemId, String curItem) {

        // Works with insertCalcErrorInfo: any entry rows written earlier under itemId cause a
        // header to be saved under the same id, and then calculation stops with an exception.
        if (DiffCalcHelper.isExistsCheckDetail(itemId)) {
            DiffCalcHelper.createCheckDetailDyn(inputArgs, itemId, curItem);
            throw new KDBizException(ResManager.loadKDString("计算过程中存在不通过项，请点击查看！", "DiffCalcHelper_0", "macc-sca-algox"));
        }
    }

    /**
     * 创建检查报告明细
     */
    public static void createCheckDetailDyn(DiffCalcDataArgs inputArgs, long itemId, String curItem) {

        // The header's id is set to itemId so that the entries inserted with FId = itemId belong
        // to it.
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
        checkDetail.set("id", itemId);
        checkDetail.set("org", inputArgs.getOrgId());
        checkDetail.set("costaccount", inputArgs.getCostaccountId());
        checkDetail.set("period", inputArgs.getPeriodId());
        checkDetail.set("currency", inputArgs.getCurrencyId());
        // The item text is the localized template with curItem placed in its %s slot.
        checkDetail.set("item", String.format(ResManager.loadKDString("%s-存在计算不通过项", "DiffCalcHelper_1", "macc-sca-algox"), curItem));
        checkDetail.set("calcdate", TimeServiceHelper.now());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkreportdetail");
        // Saves through the entity metadata of the check report type with a single-element array.
        SaveServiceHelper.save(mainEntityType, new DynamicObject[]{checkDetail});
    }

    /**
     * 存在检查明细报告
     */
    public static boolean isExistsCheckDetail(long taskDetailId) {

        int size = 0;
        // The count runs in its own new transaction, separate from any transaction the caller has
        // open.
        try (TXHandle hand = TX.requiresNew()) {
            String strSql = "SELECT count(1) value FROM t_sca_ckreportdetailentry WHERE FId = " + taskDetailId;
            try (DataSet batSizeData = DB.queryDataSet("TaskRecordGetEntrySize", CommonUtils.getCalDBRouteKey(), strSql)) {
                if (batSizeData.hasNext()) {
                    Row row = batSizeData.next();
                    // count(1) always returns one row; the value is read as text and parsed, so a
                    // numeric type from any database converts the same way.
                    size = Integer.parseInt(row.get("value").toString());
                }
            }
        }
        return size > 0;
    }

    /**
     * 按物料键获取物料信息，忽略不存在的键
     */
    public static List<MaterialCodeDto> getLvlMaterialList(Set<String> calMatIds, Map<String, MaterialCodeDto> materialCodeMap) {

        // Result order follows the set's iteration order, and keys missing from materialCodeMap
        // are dropped.
        List<MaterialCodeDto> curCalMats = new ArrayList<>(10);
        for (String matkey : calMatIds) {
            MaterialCodeDto mat = materialCodeMap.get(matkey);
            if (mat != null) {
                curCalMats.add(mat);
            }
        }
        return curCalMats;
    }

    /**
     * 按物料关系组中的物料键获取物料信息，忽略不存在的键
     */
    public static List<MaterialCodeDto> getLvlNestGroupMaterialList(List<List<String>> preNestMatGroups, Map<String, MaterialCodeDto> materialCodeMap) {

        // Flattens all groups into one list in group order. A key found in several groups is added
        // once per occurrence.
        List<MaterialCodeDto> curCalMats = new ArrayList<>(10);
        for (List<String> group : preNestMatGroups) {
            for (String matkey : group) {
                MaterialCodeDto mat = materialCodeMap.get(matkey);
                if (mat != null) {
                    curCalMats.add(mat);
                }
            }
        }
        return curCalMats;
    }

    /**
     * 将物料关系组转换为差异维度字符串组
     */
    public static List<List<String>> getLvlNestGroupDimList(List<List<String>> preNestMatGroups, Map<String, MaterialCodeDto> materialCodeMap, Set<String> diffMatLvlDim) {

        // One output group is added per input group even when none of its keys resolve, so output
        // groups stay aligned by position with the input groups.
        List<List<String>> preNestMatDimGroups = new ArrayList<>(10);
        for (List<String> group : preNestMatGroups) {
            List<String> dimGroup = new ArrayList<>(10);
            preNestMatDimGroups.add(dimGroup);
            for (String matkey : group) {
                MaterialCodeDto mat = materialCodeMap.get(matkey);
                if (mat != null) {
                    dimGroup.add(getDimStrFromLvl(mat, diffMatLvlDim));
                }
            }
        }
        return preNestMatDimGroups;
    }

    /**
     * 将物料关系组转换为差异维度参数组
     */
    public static List<List<Map<String, Object>>> getLvlNestGroupMapDimList(List<List<String>> preNestMatGroups, Map<String, MaterialCodeDto> materialCodeMap, Set<String> diffMatLvlDim, Map<Long, Set<Long>> matAuxptysMap) {

        // The first pass resolves keys to records per group, keeping empty groups. The second pass
        // expands each group into parameter maps, including the auxiliary property cross product.
        List<List<MaterialCodeDto>> preNestMatDimGroups = new ArrayList<>(preNestMatGroups.size());
        for (List<String> group : preNestMatGroups) {
            List<MaterialCodeDto> dimGroup = new ArrayList<>(group.size());
            preNestMatDimGroups.add(dimGroup);
            for (String matkey : group) {
                MaterialCodeDto mat = materialCodeMap.get(matkey);
                if (mat != null) {
                    dimGroup.add(mat);
                }
            }
        }
        List<List<Map<String, Object>>> nestMatGroups = new ArrayList<>(preNestMatDimGroups.size());
        for (List<MaterialCodeDto> matGroup : preNestMatDimGroups) {
            nestMatGroups.add(DiffCalcHelper.getDimMapParamFromLvl(matGroup, diffMatLvlDim, matAuxptysMap));
        }
        return nestMatGroups;
    }

    /**
     * Starts from the keys of the current records and makes one pass over the groups in list
     * order. Any group that shares a key with the set so far is merged in and also appended to
     * curNestMatGroups, which is an output parameter. For example, with current {A} and groups
     * [[A,B],[B,C]], both groups are added and the result is {A,B,C}. With the groups in reverse
     * order, only [A,B] is added.
     */
    public static Set<String> getCurrMaterialIds(List<MaterialCodeDto> curCalcMat, List<List<String>> nestMatGroups, List<List<String>> curNestMatGroups) {

        Set<String> lvlmats = Sets.newHashSetWithExpectedSize(10);
        for (MaterialCodeDto material : curCalcMat) {
            lvlmats.add(material.getMaterialKey());
        }
        for (List<String> nestGroup : nestMatGroups) {
            boolean isNeedAdd = false;
            for (String matId : nestGroup) {
                if (lvlmats.contains(matId)) {
                    isNeedAdd = true;
                    break;
                }
            }
            if (isNeedAdd) {
                lvlmats.addAll(nestGroup);
                curNestMatGroups.add(nestGroup);
            }
        }
        return lvlmats;
    }


    /**
     * 生成差异计算结果
     */
    public static int generateCostobjectDiffCalcResult(DiffCalcDataArgs args, Map<Long, Long> costobjectDiffCalcResultIdMap, Set<Long> costobjectIds, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {

        // Only cost objects that do not yet have a result id in costobjectDiffCalcResultIdMap are
        // processed, so calling again for the same ids creates nothing new.
        Set<Long> cbIds = Sets.newHashSetWithExpectedSize(10);
        cbIds.addAll(costobjectIds);
        cbIds.removeAll(costobjectDiffCalcResultIdMap.keySet());
        Date curDate = new Date();
        if (cbIds.isEmpty()) {
            return 0;
        }

        // The info map is loaded only when the caller passes null. The loaded map stays local and
        // does not reach the caller.
        if (mainJoinSideCostObjectInfoMap == null) {
            mainJoinSideCostObjectInfoMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(args.getOrgId(), args.getCostaccountId(), args.getPeriodId(), args.getPrePeriodId(),
                    cbIds, args.getStartDate(), args.getEndDate());
        }

        List<DynamicObject> diffCalcResultDyns = new ArrayList<>(10);
        for (Long costobjectId : cbIds) {

            // A cost object is skipped unless the info map holds an entry keyed by its own id
            // inside its own sub-map.
            if (!mainJoinSideCostObjectInfoMap.containsKey(costobjectId) || !mainJoinSideCostObjectInfoMap.get(costobjectId).containsKey(costobjectId)) {
                continue;
            }

            CalcResultObjectInfo resultObjectInfo = mainJoinSideCostObjectInfoMap.get(costobjectId).get(costobjectId);
            Long dynId = ID.genLongId();

            // The new id is stored in the caller's map before the batch is saved, so the map
            // already lists these cost objects while the save runs.
            costobjectDiffCalcResultIdMap.put(costobjectId, dynId);
            DynamicObject diffDto = BusinessDataServiceHelper.newDynamicObject("sca_diffcalcresult");

            diffCalcResultDyns.add(diffDto);
            diffDto.set("id", dynId);
            // Both id and billno are freshly generated. bizdate and createtime share the single
            // timestamp taken before the loop.
            diffDto.set("billno", ID.genStringId());
            diffDto.set("org", args.getOrgId());
            diffDto.set("costobject", costobjectId);
            diffDto.set("currency", args.getCurrencyId());
            diffDto.set("bizdate", curDate);
            diffDto.set("period", args.getPeriodId());
            diffDto.set("costaccount", args.getCostaccountId());
            diffDto.set("costcenter", resultObjectInfo.getCostCenterId());
            diffDto.set("bizstatus", resultObjectInfo.getBizStatus());
            diffDto.set("calcreport", args.getCalcReportId());
            diffDto.set("billstatus", "C");
            diffDto.set("createtime", curDate);
            diffDto.set("creator_id", RequestContext.get().getCurrUserId());
            //生产主要产品
            diffDto.set("entryproduct", resultObjectInfo.getMaterialId());
            diffDto.set("startqtys", resultObjectInfo.getStartQty());
            diffDto.set("currqtys", resultObjectInfo.getPlanQty());
            diffDto.set("compqtys", resultObjectInfo.getFinishQty());
            diffDto.set("endqtys", resultObjectInfo.getEndQty());
            // Total quantity adds the finished quantity to getTotalQty. For example, 100 plus 40
            // finished gives 140.
            diffDto.set("totalqtys", resultObjectInfo.getTotalQty().add(resultObjectInfo.getFinishQty()));
        }
        if (!diffCalcResultDyns.isEmpty()) {
            SaveServiceHelper.save(diffCalcResultDyns.toArray(new DynamicObject[0]));
            // Returns how many result records were built and saved. Cost objects skipped for
            // missing info are not counted.
            return diffCalcResultDyns.size();
        }
        return 0;
    }

    /**
     * Prefixes every name, keeping order and length. For example, {"qty","amt"} with "end" gives
     * {"endqty","endamt"}.
     */
    public static String[] fieldsAddPre(String[] fields, String keyPre) {
        String[] keyFields = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keyFields[i] = keyPre + fields[i];
        }
        return keyFields;
    }

    public static List<String> fieldsAddPreToList(String[] fields, String keyPre) {
        List<String> list = new ArrayList<String>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            list.add(keyPre + fields[i]);
        }
        return list;
    }

    /**
     * Merges all arrays and drops duplicates. The result order comes from the hash set, not from
     * the inputs.
     */
    public static String[] stringArrUnion(String[]... arrs) {

        Set<String> fields = Sets.newHashSetWithExpectedSize(10);
        for (String[] arr : arrs) {
            fields.addAll(Arrays.asList(arr));
        }
        return fields.toArray(new String[]{});
    }

    /**
     * Strips diffPre from the field name and maps the remaining base name to its type code.
     * Unknown names give null.
     */
    public static String getDiffTypeField(String difffield, String diffPre) {

        String field = null;
        if (!StringUtils.isEmpty(diffPre)) {
            // replace removes every occurrence of the prefix, not only a leading one. For example,
            // "currorddiff" with "curr" becomes "orddiff", which maps to "ddiff_g".
            difffield = difffield.replace(diffPre, "");
        }
        switch (difffield) {
            case "orddiff":
                field = "ddiff_g";//订单差异
                break;
            case "invoicediff":
                field = "ddiff_h";//发票差异
                break;
            case "feediff":
                field = "ddiff_k";//费用差异
                break;
            case "stdcostupamt":
                field = "ddiff_m";//标准成本更新差异
                break;
            case "diffqty" /* 数量差异 */:
                field = "ddiff_p";
                break;

            case "madediff" /*布产差异*/:
                field = "ddiff_q";
                break;
            case "unjoindiffamt" /*未参与差异*/:
                field = "ddiff_r";
                break;

            case "madeupamt":
                field = "ddiff_s";
                break;
            case "otherdiff":
                field = "ddiff_t";//其他差异
                break;
            case "falldiff":
                field = "ddiff_c";
                break;

            case "reservediffx":
                field = "ddiff_x";
                break;
            case "reservediffw":
                field = "ddiff_w";
                break;
            case "reservediffy":
                field = "ddiff_y";
                break;
            default:
                break;
        }
        return field;
    }

    /**
     * Reads a field by name and throws KDBizException when the field is absent. A null value is
     * returned as is, unless defaults are requested, in which case it is replaced by a type-based
     * default.
     */
    public static Object getAlgoRowVal(Row sourceRow, RowMeta rowmeta, String fieldName, boolean isSetDefaultVal) {

        // The lookup with false reports a missing field as a negative index instead of failing,
        // which lets the method raise its own error.
        int index = rowmeta.getFieldIndex(fieldName, false);
        if (index >= 0) {
            Object val = sourceRow.get(rowmeta.getFieldIndex(fieldName));
            if (val != null) {
                return val;
            }
            if (isSetDefaultVal) {
                DataType dt = rowmeta.getDataType(index);
                if (dt.equals(DataType.BigDecimalType)) {
                    return BigDecimal.ZERO;
                } else if (dt.equals(DataType.BooleanType)) {
                    return false;
                } else if (dt.equals(DataType.DoubleType)) {
                    return 0d;
                } else if (dt.equals(DataType.IntegerType)) {
                    return 0;
                } else if (dt.equals(DataType.LongType)) {
                    return 0L;
                } else if (dt.equals(DataType.StringType)) {
                    // Null strings default to a single space, not an empty string. Null timestamps
                    // default to the current time.
                    return " ";
                } else if (dt.equals(DataType.TimestampType)) {
                    return new Date();
                }
            }
            // Reached when the value is null and either no default was asked for or the column
            // type has no default listed above.
            return null;
        } else {
            throw new KDBizException("set field error:" + fieldName);
        }
    }

    /**
     * Same rules as getAlgoRowVal, but reads the value by index from a RowX.
     */
    public static Object getAlgoXRowVal(RowX sourceRow, RowMeta rowmeta, String fieldName, boolean isSetDefaultVal) {

        int index = rowmeta.getFieldIndex(fieldName, false);
        if (index >= 0) {
            Object val = sourceRow.get(rowmeta.getFieldIndex(fieldName));
            if (val != null) {
                return val;
            }
            if (isSetDefaultVal) {
                DataType dt = rowmeta.getDataType(index);
                if (dt.equals(DataType.BigDecimalType)) {
                    return BigDecimal.ZERO;
                } else if (dt.equals(DataType.BooleanType)) {
                    return false;
                } else if (dt.equals(DataType.DoubleType)) {
                    return 0d;
                } else if (dt.equals(DataType.IntegerType)) {
                    return 0;
                } else if (dt.equals(DataType.LongType)) {
                    return 0L;
                } else if (dt.equals(DataType.StringType)) {
                    return " ";
                } else if (dt.equals(DataType.TimestampType)) {
                    return new Date();
                }
            }
            return null;
        } else {
            throw new KDBizException("set field error:" + fieldName);
        }
    }
}
