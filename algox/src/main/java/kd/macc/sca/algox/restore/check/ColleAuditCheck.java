/*
 * Lists standard cost difference bills (cal_stdcostdiffbill) that block the check: bills of the
 * context's calculation org and cost account, booked within the period, whose billstatus is not
 * "C" and whose createtype is not "W". Each matching bill becomes one detail entry reporting it as
 * not audited. When the detail list is non-empty, the overall text shows the list size and the
 * check fails.
 */
package kd.macc.sca.algox.restore.check;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class ColleAuditCheck extends AbstractSingleCalcCheckAction
{


    @Override
    public void doCheck()
    {
        CalcCheckContext context = getContext();

        QFilter qfOrg = new QFilter("calorg", QCP.equals, context.getOrgId());
        QFilter qfCostAccount =
                new QFilter("costaccount", QCP.equals, context.getCostAccountId());
        // Both bounds are inclusive, so bills booked on the first or the last day of the period
        // are included.
        QFilter qfStartDate =
                new QFilter("bookdate", QCP.large_equals, context.getPeriodStartDate());
        QFilter qfEndDate =
                new QFilter("bookdate", QCP.less_equals, context.getPeriodEndDate());
        // Every billstatus except "C" is reported as not audited.
        QFilter qfBillStatus = new QFilter("billstatus", QCP.not_equals, "C");
        // Bills with createtype "W" are left out of this check.
        QFilter qfCreateType = new QFilter("createtype", QCP.not_equals, "W");

        // The query returns a constant 0L costcenter column, so every detail entry carries cost
        // center 0. Rows come back ordered by billno.
        DataSet data = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cal_stdcostdiffbill",
                "billno,0L as costcenter", new QFilter[] {qfOrg, qfCostAccount, qfStartDate, qfEndDate, qfBillStatus, qfCreateType}, "billno");

        String checkDesc = ResManager.loadKDString("%s张单据没有审核，请检查",
                "ColleAuditCheck_0", "macc-sca-algox");

        String detailDesc = ResManager.loadKDString("单据【编号：%s】没有审核。",
                "ColleAuditCheck_1", "macc-sca-algox");
        while(data.hasNext()){
            Row row = data.next();
            String billno = row.getString("billno");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return;
        }
        // The count in the summary is the size of the whole detail list held by the single check
        // context, not a separate row counter.
        this.getSingleCheckContext().setCheckResult(String.format(checkDesc, this.getSingleCheckContext().getCheckDetailResult().size()));
        this.getSingleCheckContext().setPass(false);
    }
}
