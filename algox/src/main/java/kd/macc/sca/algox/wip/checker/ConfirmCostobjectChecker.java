/*
 * Blocks calculation when a cost object confirmation in bizstatus "B" exists for a period after
 * the current one. The query is limited to the context's org and cost account, and also to its
 * cost centers and manufacturing orgs when those are given. Each hit adds a detail with the cost
 * object's bill number and cost center, and the check then fails with one summary message.
 */
package kd.macc.sca.algox.wip.checker;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class ConfirmCostobjectChecker extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        QFilter filter = new QFilter("org", "=", getContext().getOrgId());
        filter.and(new QFilter("costaccount", "=", getContext().getCostAccountId()));
        // 确认状态
        filter.and(new QFilter("bizstatus", "=", "B"));
        // 成本中心
        if (!CadEmptyUtils.isEmpty(getContext().getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", getContext().getCostCenterIds()));
        }
        // 生产组织
        if (!CadEmptyUtils.isEmpty(getContext().getManuOrgIds())) {
            filter.and(new QFilter("costobject.manuorg", "in", getContext().getManuOrgIds()));
        }
        // 本期之后
        filter.and(new QFilter("period", ">", getContext().getPeriodId()));
        DataSet resultDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "sca_costconfirm", "costobject,costcenter,costobject.billno billno",
            filter.toArray(), null);
        // With no matching rows the check returns at once, leaving the result and pass flag as the
        // context already holds them.
        if (resultDs.isEmpty()) {
            resultDs.close();
            return;
        }
        // 【存在未来期间结算的成本核算对象】
        String checkDesc = ResManager.loadKDString("存在未来期间结算的成本核算对象。",
            "CalcCompleteCheck_2", "macc-sca-algox");
        // 成本对象【%s】已结算，请反确认后再进行计算。
        String detailDesc = ResManager.loadKDString("成本对象【%s】已结算，请反确认后再进行计算。",
            "CalcCompleteCheck_4", "macc-sca-algox");
        // One detail line is added per confirmation row, so a cost object confirmed in several
        // later periods is reported once for each of them.
        for (Row row : resultDs) {
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            // 成本对象【%s】已结算，请反确认后再进行计算。
            info.setCheckDetailResult(String.format(detailDesc, row.getString("billno")));
            info.setCostCenter(row.getLong("costcenter"));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }
        resultDs.close();
        // The summary message and the failed state are set only after every detail line has been
        // added.
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);
    }

}
