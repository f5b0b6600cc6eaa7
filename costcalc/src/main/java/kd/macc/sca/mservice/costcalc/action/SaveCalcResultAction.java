/*
 * Saves every calculation result in the current batch's result manager: headers, their entry rows
 * and their manufacturing entry rows. doExecute first walks the result map once. For each header
 * it sets the modifier and the modify time, records the id in the shared result manager and
 * numbers the entry rows, collecting all three kinds into lists. It then saves the headers through
 * the entity save service. It inserts both row kinds with parameterised SQL in chunks of 1000,
 * under a sharding hint on the period.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultMfgEntryRow;

class SaveCalcResultAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(SaveCalcResultAction.class);

    @Override
    protected void doExecute() {
        logger.info("保存计算结果：开始");
        List<CalcResultHeader> saveCalcResultHeaders = new ArrayList<>(10);
        List<CalcResultEntryRow> saveCalcResultEntryRows = new ArrayList<>(10);
        List<CalcResultMfgEntryRow> saveCalcMfgEntryRows = new ArrayList<>(10);
        Map<Long, CalcResultHeader> calcResults = getSingleBatchResultManager().getCalcResults();
        // The modifier falls back to 0 when the request context has a blank user id; a non-numeric
        // id would make parseLong throw.
        Long userId = 0L;
        if (StringUtils.isNotBlank(RequestContext.get().getUserId())) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }

        // One timestamp is taken for the whole save, so every header in the batch gets the same
        // modify time.
        Date modifyTime = TimeServiceHelper.now();
        for (Map.Entry<Long, CalcResultHeader> calcResultEntryItem : calcResults.entrySet()) {
            CalcResultHeader calcResult = calcResultEntryItem.getValue();
            saveCalcResultHeaders.add(calcResultEntryItem.getValue());
            //记录计算结果ID到Manager
            getResultManager().getCalcResultIds().add(calcResult.getId());
            calcResult.setModifier(userId);
            calcResult.setModifyTime(modifyTime);
            for (int i = 0; i < calcResult.getEntryRows().size(); i++) {
                CalcResultEntryRow entryRow = calcResult.getEntryRows().get(i);
                // Seq is the row's 1-based position in its header's entry list; for example, the
                // third row gets 3.
                entryRow.setSeq(i + 1);
                saveCalcResultEntryRows.add(entryRow);
            }
            // Manufacturing entry rows keep whatever seq they already carry; only entry rows are
            // renumbered here.
            for (CalcResultMfgEntryRow mfgEntryRow : calcResult.getMfgEntryRows()) {
                saveCalcMfgEntryRows.add(mfgEntryRow);
            }
        }

        // 1 分录头,使用实体接口保存
        if (!saveCalcResultHeaders.isEmpty()) {
            SaveServiceHelper.save(CalcResultHeader.getDataEntityType(), saveCalcResultHeaders.toArray());
        }

        // 2 分录行,手动拼接sql 保存
        if (!saveCalcResultEntryRows.isEmpty()) {
            // There is one placeholder per listed column, and the parameter array built below must
            // give the values in the same order, so a column change means editing both.
            String entryInsertSql = "insert into t_sca_calcresultentry(fentryid,fid,fseq,fdatatype,fcaltype,fdifftype,felementid,fsubelementid,fresourceid,fcalcbasis,fcostlevel,fcostobjectid,fproducttype,fmaterialid,fauxpty,fmatversionid,fkeycol,fkeycolid,fpdstartqty,fpdstartamount,fpdcurrtqty,fpdcurramount,fpdcompqty,fpdcompanount,fpdendqty,fpdendamount,ftotalqty,ftotalamount,fstdqty,fstdamount,fdiffqty,fdiff,fcostupdatediff,fcostupdatediffamt,fsourceinfo) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Rows are sent in partitions of at most 1000; for example, 2500 rows give batches of
            // 1000, 1000 and 500.
            List<List<CalcResultEntryRow>> splitLists = Lists.partition(saveCalcResultEntryRows, 1000);
            List<Object[]> paramList = new ArrayList<>(10);
            for (List<CalcResultEntryRow> list : splitLists) {
                for (CalcResultEntryRow row : list) {
                    // 数据类型为空的行暂不保存，继续保存后续数据
                    if (row.getDataType() == null) {
                        continue;
                    }

                    // Diff type, calc basis, cost level and keycol go through getDbStr, so a null
                    // becomes a single space; other null fields are passed as they are.
                    Object[] paramArr = new Object[]{row.getEntryId(), row.getId(), row.getSeq(), row.getDataType(), row.getCalType(),
                            getDbStr(row.getDiffType()), row.getElement(), row.getSubElement(), row.getResource(), getDbStr(row.getCalcbasis()),
                            getDbStr(row.getCostLevel()), row.getCostObject(), row.getProductType(), row.getMaterial(), row.getAuxpty(), row.getMatVersion(),
                            getDbStr(row.getKeycol()), row.getKeycolId(), row.getPdStartQty(), row.getPdStartAmount(), row.getPdCurrQty(),
                            row.getPdCurrAmount(), row.getPdCompQty(), row.getPdCompAmount(), row.getPdEndQty(), row.getPdEndAmount(),
                            row.getTotalQty(), row.getTotalAmount(), row.getStdQty(), row.getStdAmount(),
                            row.getDiffQty(), row.getDiffAmount(), row.getCostUpdateDiffQty(), row.getCostUpdateDiffAmount(), row.getSourceInfo()};
                    paramList.add(paramArr);
                }
                // The hint names the header table and the input period, so each batch is routed by
                // period; try-with-resources closes it once the batch has run.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
                        new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId()))) {
                    executeBatch(entryInsertSql, paramList);
                }
                // Clearing after each partition stops earlier partitions' rows from being sent
                // again with the next batch.
                paramList.clear();
            }
        }

        // 3 制造费用分录,手动拼接sql 保存
        if (!saveCalcMfgEntryRows.isEmpty()) {
            // Uses the same partition and hint scheme as the entry rows, but no row is skipped
            // here; the last two values are the cost object id and the product type.
            String absobEntrySql = "insert into T_SCA_UNABSORBENTRY(fentryid,fid,fseq,ftype,felementid,fsubelementid,fpdstartqty,fpdstartamt,fpdcurrqty,fpdcurramt,fpdendqty,fpdendamt,fpddiffqty,fpddiffamt,ftotaldiffqty,ftotaldiffamt,fsourceinfo,fmfgobjid,fmfgprotype) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            List<List<CalcResultMfgEntryRow>> splitLists = Lists.partition(saveCalcMfgEntryRows, 1000);
            List<Object[]> paramList = new ArrayList<>(10);
            for (List<CalcResultMfgEntryRow> list : splitLists) {
                for (CalcResultMfgEntryRow row : list) {
                    Object[] paramArr = new Object[]{row.getEntryId(), row.getId(), row.getSeq(), row.getType(), row.getMfgElement(),
                            row.getMfgSubElement(), row.getMfgPdStartQty(), row.getMfgPdStartAmt(), row.getMfgPdCurrQty(), row.getMfgPdCurrAmt(),
                            row.getMfgPdEndQty(), row.getMfgPdEndAmt(), row.getMfgPdDiffQty(), row.getMfgPdDiffAmt(), row.getMfgTotalDiffQty(), row.getMfgTotalDiffAmt(),
                            row.getMfgSourceInfo(), row.getCostObjectId(), row.getProductType()};
                    paramList.add(paramArr);
                }
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult",
                        new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId()))) {
                    executeBatch(absobEntrySql, paramList);
                }
                paramList.clear();
            }
        }
        // The row count is the size of the collected entry list, manufacturing rows not included.
        logger.info(String.format("保存计算结果：结束，共保存 %s 张, %s 行",
                saveCalcResultHeaders.size(), saveCalcResultEntryRows.size()));
    }

    /**
     * 空值转为空格
     */
    private String getDbStr(String key) {
        // Only null maps to a space; an empty string is returned unchanged.
        if (key == null) {
            return " ";
        }
        return key;
    }

    // 批量执行SQL
    protected void executeBatch(String sql, List<Object[]> entrys) {
        // Every SQL batch in this action goes to the "cal" database route.
        DB.executeBatch(DBRoute.of("cal"), sql, entrys);
    }
}
