/*
 * Reports bills of the period that were created with createtype "W" and already have vouchers.
 * First, CalServiceHelper.isGroupDiffBill() chooses between querying standard cost difference
 * bills (cal_stdcostdiffbill) and combined difference bills (cal_costdiffgroupbill). Cost
 * adjustment bills (cal_costadjust_subentity) are then always queried as well. Both queries append
 * to the same detail list in the single check context. The final summary therefore counts bills
 * from both queries, and any entry fails the check.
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
import kd.macc.sca.algox.restore.CalServiceHelper;

public class ForwardVoucherCheck extends AbstractSingleCalcCheckAction
{

    @Override
    public void doCheck()
    {
        CalcCheckContext context = getContext();

        // Decides which difference bill entity is queried. The detail text and the filter shape
        // follow the same choice.
        boolean isGroupDiffBill = CalServiceHelper.isGroupDiffBill();
        DataSet data = null;
        String detailDesc = null;

        // 查询标准成本差异单据
        if (!isGroupDiffBill)
        {
            // In this branch the cost account must match and the bookdate must fall inclusively
            // within the period dates. isvoucher is compared with the string "1".
            QFilter filter = new QFilter("costaccount", QCP.equals, context.getCostAccountId());
            filter.and("bookdate", QCP.large_equals, context.getPeriodStartDate());
            filter.and("bookdate", QCP.less_equals, context.getPeriodEndDate());
            filter.and("isvoucher", QCP.equals, "1");
            filter.and("createtype", QCP.equals, "W");
            data = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cal_stdcostdiffbill",
                    "billno,0L as costcenter", filter.toArray(), "billno");
            detailDesc = ResManager.loadKDString("标准成本差异单【编号：%s】已生成凭证。",
                    "ForwardVoucherCheck_1", "macc-sca-algox");
        }
        else
        {
            // 查询成本差异合并单据
            QFilter filter = new QFilter("costaccount", QCP.in, context.getCostAccountId());
            // In the combined branch the period is matched by id instead of a date range. The cost
            // account uses QCP.in with the single context id, and isvoucher is compared with
            // boolean true.
            filter.and("period", QCP.equals, context.getPeriodId());
            filter.and("createtype", QCP.equals, "W");
            filter.and("isvoucher", QCP.equals, true);
            // A null order leaves the row order of combined bills to the query.
            data = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cal_costdiffgroupbill",
                    "billno,0L as costcenter", filter.toArray(), null);
            detailDesc = ResManager.loadKDString("合并单据【编号：%s】已生成凭证。",
                    "ForwardVoucherCheck_2", "macc-sca-algox");
        }
        // The first data set must be fully consumed here, because the variable is reassigned below
        // to the cost adjustment query.
        while (data.hasNext())
        {
            Row row = data.next();
            String billno = row.getString("billno");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        // 查询成本调整单
        QFilter filter = new QFilter("costaccount", QCP.equals, context.getCostAccountId());
        // The cost adjustment query uses the same conditions as the standard difference branch:
        // cost account, inclusive bookdate range, isvoucher "1" and createtype "W". It runs
        // whichever branch was taken above.
        filter.and("bookdate", QCP.large_equals, context.getPeriodStartDate());
        filter.and("bookdate", QCP.less_equals, context.getPeriodEndDate());
        filter.and("isvoucher", QCP.equals, "1");
        filter.and("createtype", QCP.equals, "W");
        data = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cal_costadjust_subentity",
            "billno,0L as costcenter", filter.toArray(), "billno");
        detailDesc =
            ResManager.loadKDString("成本调整单【编号：%s】已生成凭证。", "ForwardVoucherCheck_1", "macc-sca-algox");
        while (data.hasNext())
        {
            Row row = data.next();
            String billno = row.getString("billno");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(row.getLong("costcenter"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        String checkDesc = ResManager.loadKDString("%s张单据已生成凭证，请检查",
                "ForwardVoucherCheck_0", "macc-sca-algox");

        // The emptiness test and the count cover entries from both queries. Example: 2 difference
        // bills plus 1 adjustment bill give a summary count of 3.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult()))
        {
            return;
        }

        this.getSingleCheckContext()
                .setCheckResult(String.format(checkDesc,
                        this.getSingleCheckContext().getCheckDetailResult().size()));
        this.getSingleCheckContext().setPass(false);
    }
}
