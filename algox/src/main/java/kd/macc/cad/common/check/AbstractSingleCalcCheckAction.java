package kd.macc.cad.common.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A check item that fills its own SingleCalcCheckContext in doCheck(). After the check the item
 * is counted in the run's context when it did not pass, and its result is saved as one
 * cad_calccheckresult row under the run's check result id.
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    /**
     * One per item instance; it starts as passed, at level "0", with no detail lines, so an item
     * whose doCheck sets nothing saves a passing row.
     */
    private final SingleCalcCheckContext singleCheckContext = new SingleCalcCheckContext();

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    protected abstract void doCheck();

    @Override
    public void execute() {
        doCheck();
        // Counting comes before saving, so the run's counts include this item even if the save
        // below fails.
        if (!singleCheckContext.isPass()) {
            // Only level LEVEL_REMIND adds to the remind count; any other level, including the
            // default "0", adds to the fail count.
            getContext().countNotPassed(SingleCalcCheckContext.LEVEL_REMIND.equals(singleCheckContext.getCheckLevel()));
        }
        // Every item saves a result row, whether it passed or not.
        saveResult();
    }

    /**
     * Key for the data sets a check item queries, unique per item class.
     */
    protected String getAlgoKey(String key) {
        // For example, class a.b.MyCheck with key "mat" gives "a.b.MyCheck.mat".
        return getClass().getName() + "." + key;
    }

    private void saveResult() {
        CalcCheckContext context = getContext();
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
        result.set("checkresultid", context.getCheckResultId());
        result.set("taskid", context.getTaskId());
        result.set("tasktype", context.getTaskType());
        result.set("org", context.getOrgId());
        result.set("costaccount", context.getCostAccountId());
        result.set("period", context.getPeriodId());
        result.set("checkitem", singleCheckContext.getCheckItemId());
        result.set("checkitemname", singleCheckContext.getCheckItemName());
        result.set("checklevel", singleCheckContext.getCheckLevel());
        result.set("pass", singleCheckContext.isPass());
        result.set("checkresult", singleCheckContext.getCheckResult());
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        // One entry row per detail line, in list order; an item without detail lines saves a row
        // with no entries.
        for (CalcCheckDetailResultInfo info : singleCheckContext.getCheckDetailResult()) {
            DynamicObject entry = entries.addNew();
            entry.set("costcenter", info.getCostCenter());
            entry.set("checkdetail", info.getCheckDetailResult());
        }
        SaveServiceHelper.save(new DynamicObject[] {result});
    }
}
