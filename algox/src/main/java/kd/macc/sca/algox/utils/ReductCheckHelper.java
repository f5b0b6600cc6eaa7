/*
 * Checks the required parameters of a cost-reduction run, read from its JSON parameter string.
 * Each missing parameter becomes a failed entry of a check report, and
 * getCostReductCalcReportEntryFailInfo later reads those entries back as one message. doCheck
 * always sets the fail count on the params. Only when something failed does it save the report and
 * store the report's id as the check result id, the id the reader takes.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * 成本还原计算前检查：必填参数检查，未通过项写入检查报告（sca_reductreport，单据类型1）的分录
 */
public class ReductCheckHelper {

    /** 必填参数：参数名、名称 */
    private static final String[][] REQUIRED = {{"costAccountId", "成本账簿"}, {"calOrgId", "核算组织"},
            {"periodId", "会计期间"}, {"nextPeriodId", "下一会计期间"}, {"startDate", "期间开始日期"}, {"endDate", "期间结束日期"}};

    /**
     * 检查参数串；未通过数写入 checkNoPassCount，检查报告id写入 checkResultId（未给出时新建检查报告）
     */
    public static void doCheck(String param, CostRecoveryParams crParams) {
        JSONObject json = JSONObject.parseObject(param);
        List<String> failMsgs = new ArrayList<>();
        for (String[] required : REQUIRED) {
            Object value = json.get(required[0]);
            // A value counts as missing when it is absent, blank or the string "0", so an id of 0
            // fails; e.g. periodId 0 adds one message.
            if (value == null || "".equals(value.toString().trim()) || "0".equals(value.toString())) {
                failMsgs.add(String.format(ResManager.loadKDString("参数“%1$s”（%2$s）为空。", "ReductCheckHelper_0",
                        "macc-sca-algox"), required[1], required[0]));
            }
        }
        // The count is set even when it is 0, so a run that passes leaves 0 on the params.
        crParams.setCheckNoPassCount(failMsgs.size());
        if (failMsgs.isEmpty()) {
            return;
        }
        // A check result id already set takes precedence over the check report id, and the report
        // is loaded from whichever one is set.
        Long reportId = !CadEmptyUtils.isEmpty(crParams.getCheckResultId()) ? crParams.getCheckResultId() : crParams.getCheckReportId();
        DynamicObject report = CadEmptyUtils.isEmpty(reportId) ? null : BusinessDataServiceHelper.loadSingle(reportId, "sca_reductreport");
        if (report == null) {
            report = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
            // A report id that was given but not found is kept as the new report's id, so a caller
            // holding that id finds this report.
            report.set("id", CadEmptyUtils.isEmpty(reportId) ? DBServiceHelper.genGlobalLongId() : reportId);
            report.set("billtype", "1");
            report.set("taskname", ResManager.loadKDString("实际成本还原计算合法性检查", "FactCostReductTaskHelper_1", "macc-sca-algox"));
        }
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        for (String msg : failMsgs) {
            DynamicObject entry = entries.addNew();
            // The sequence is the entry count after adding, so numbering continues after any
            // entries a loaded report already has.
            entry.set("seq", entries.size());
            entry.set("item", ResManager.loadKDString("必填参数检查", "ReductCheckHelper_1", "macc-sca-algox"));
            entry.set("result", "3");
            // The detail keeps at most 50 characters, and the full text goes to checkdesc.
            entry.set("detail", msg.length() > 50 ? msg.substring(0, 50) : msg);
            entry.set("checkdesc", msg);
        }
        report.set("type", "3");
        SaveServiceHelper.save(new DynamicObject[]{report});
        crParams.setCheckResultId(report.getLong("id"));
    }

    /**
     * 检查报告中未通过项的说明，key 为 notPassMsg
     */
    public static Map<String, String> getCostReductCalcReportEntryFailInfo(Long checkResultId) {
        StringBuilder msg = new StringBuilder();
        DynamicObject report = CadEmptyUtils.isEmpty(checkResultId) ? null : BusinessDataServiceHelper.loadSingle(checkResultId, "sca_reductreport");
        if (report != null) {
            for (DynamicObject entry : report.getDynamicObjectCollection("entryentity")) {
                // Only entries with result "3", the failed result that doCheck writes, are joined,
                // one per line.
                if ("3".equals(entry.getString("result"))) {
                    msg.append(msg.length() == 0 ? "" : "\n").append(entry.getString("checkdesc"));
                }
            }
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("notPassMsg", msg.toString());
        return result;
    }
}
