/*
 * Reports sca_purchdiffalloc bills of the context's org, cost account and period whose vouchernum
 * differs from a single space, treating each as already carrying a voucher. Each row becomes a
 * detail entry with its cost center. The message wording depends on biztype: completed or
 * in-process. If any entry exists, the summary shows the entry count and the check fails.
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

public class DiffAllocVoucherCheck extends AbstractSingleCalcCheckAction
{



    @Override
    protected void doCheck()
    {
        CalcCheckContext context = getContext();

        QFilter selfilter = new QFilter("org.id", QCP.equals, context.getOrgId());
        selfilter.and(new QFilter("costaccount.id", QCP.equals, context.getCostAccountId()));
        selfilter.and(new QFilter("period.id", QCP.equals, context.getPeriodId()));
        // Rows whose vouchernum equals a single space are excluded. Every other value, including
        // any other blank form, counts as having a voucher.
        selfilter.and(new QFilter("vouchernum", QCP.not_equals, " "));
        // Ordering by biztype and then billno groups the completed and in-process messages in the
        // detail list.
        DataSet resultDs =  QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "sca_purchdiffalloc", "biztype,billno,costcenter", selfilter.toArray(), "biztype,billno");
        // An empty result returns before any text is set, so the check keeps its default pass
        // state.
        if(resultDs.isEmpty()){
            return;
        }

        String checkDesc = ResManager.loadKDString("%s张单据已生成凭证，请检查",
                "DiffAllocVoucherCheck_0", "macc-sca-algox");

        String factDetailDesc = ResManager.loadKDString("差异分配单（完工）单据【编号：%s】已生成凭证。",
                "DiffAllocVoucherCheck_1", "macc-sca-algox");

        String inDetailDesc = ResManager.loadKDString("差异分配单（在制）单据【编号：%s】已生成凭证。",
                "DiffAllocVoucherCheck_2", "macc-sca-algox");

        while(resultDs.hasNext()){
            Row row = resultDs.next();
            String billno = row.getString("billno");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            // Only biztype "00" uses the completed wording. Any other value, null included, falls
            // to the in-process wording.
            if(("00").equals(row.getString("biztype"))){
                info.setCheckDetailResult(String.format(factDetailDesc, billno));
            }else{
                info.setCheckDetailResult(String.format(inDetailDesc, billno));
            }
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return ;
        }
        // The summary count is the size of the detail list, so with 3 matching bills it reads that
        // 3 bills have vouchers.
        this.getSingleCheckContext().setCheckResult(String.format(checkDesc,this.getSingleCheckContext().getCheckDetailResult().size()));
        this.getSingleCheckContext().setPass(false);
    }
}
