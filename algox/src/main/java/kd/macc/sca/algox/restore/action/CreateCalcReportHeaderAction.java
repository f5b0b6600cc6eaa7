/*
 * Makes sure the run has a calculation report and, for a run that is not a diff check, resets the
 * report's step entries. When the input args carry no report id, or 0, one is created from the
 * task config, input args and task type. The new id is written back to the args, so later actions
 * read it from there. The rows keyed by the CalcReportEntryEnum ids are then deleted from the step
 * table, and one fresh entry per enum value is added to the loaded report and saved.
 */
package kd.macc.sca.algox.restore.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

public class CreateCalcReportHeaderAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(CreateCalcReportHeaderAction.class);

    @Override
    protected void doExecute() {
        Long id = getContext().getInputArgs().getCalcReportId();
        if (id == null || Long.compare(0L, id) == 0) {
            id = RestoreCalcReportHelper.initDiffCalcReport(this.getContext().getTaskConfigId(), this.getContext().getInputArgs(), String.valueOf(this.getContext().getTaskType()));
            logger.info("【创建实际成本计算报告】：生成CalcReportId: {}", id);
            // The helper's result is stored only if it is not empty. Otherwise id stays empty and
            // the step reset below is skipped.
            if (!CadEmptyUtils.isEmpty(id)){
                getContext().getInputArgs().setCalcReportId(id);
            }
        }
        if(!CadEmptyUtils.isEmpty(id) && !getContext().isDiffCheck()) {
            CalcReportEntryEnum[] reportEnum = CalcReportEntryEnum.values();
            List<Long> ids = new ArrayList<>(16);
            for (CalcReportEntryEnum calcReportEntryEnum : reportEnum) {
                ids.add(calcReportEntryEnum.id);
            }
            // The new entries below reuse the same fixed enum ids, so rows already holding those
            // ids are removed first. With ids 1, 2 and 3 the statement ends in (1,2,3).
            StringBuilder sql = new StringBuilder("delete from t_sca_alloccountrpt_step where fentryid in").append(setToSql(ids));
            DB.execute(DBRoute.of("cal"), sql.toString());
            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(id, "sca_restore_calcreport");
            DynamicObjectCollection calcReportEntry = calcReport.getDynamicObjectCollection("entryentity");
            CalcReportEntryEnum[] values = CalcReportEntryEnum.values();
            for (CalcReportEntryEnum value : values) {
                DynamicObject dynamicObject = calcReportEntry.addNew();
                dynamicObject.set("id", value.id);
                dynamicObject.set("seq", value.seq);
                // Every step starts with result "1", and its label is the localized text of the
                // enum item.
                dynamicObject.set("result", "1");
                dynamicObject.set("item", value.itemDesc.loadKDString());
            }
            SaveServiceHelper.save(new DynamicObject[]{calcReport});
        }
    }


    /**
     * Joins the ids into a parenthesized, comma-separated list by dropping the last character
     * appended. For ids 7 and 9 it returns (7,9). With an empty collection the dropped character
     * is the opening parenthesis itself, so the result is just ")".
     */
    public static String setToSql(Collection<Long> ids) {
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        sql.deleteCharAt(sql.length()-1);
        sql.append(')');
        return sql.toString();
    }
}
