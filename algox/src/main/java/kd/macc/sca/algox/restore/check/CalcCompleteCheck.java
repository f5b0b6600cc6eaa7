/*
 * Checks, for each production organization in the context, whether the latest relevant calculation
 * report of the current period is an accepted calculation type with a successful status. For each
 * organization it filters sca_calcreport by accounting org, cost account and period, adding the
 * organization when its id counts as a factory. It reads up to 10 reports, newest first, and
 * judges only the first one not produced by a check task. Each failing organization adds one
 * detail message to the single check context. After the loop, one shared pass flag decides whether
 * the overall result text is set and the check is failed.
 */
package kd.macc.sca.algox.restore.check;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class CalcCompleteCheck extends AbstractSingleCalcCheckAction
{
    @Override
    public void doCheck()
    {
        CalcCheckContext context = getContext();
        // Starts true and is only ever cleared, so one failing organization is enough to fail the
        // whole check after the loop.
        boolean pass = true;
        // These texts, without an organization name, apply when the id does not count as a
        // factory. The loop replaces all four texts with organization-specific templates that take
        // the name through %s.
        String checkDesc = ResManager.loadKDString("本期未进行期末在产品计算",
                "CalcCompleteCheck_2", "macc-sca-algox");
        String detailDesc = ResManager
                .loadKDString(
                        "本期未进行期末在产品计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。",
                        "CalcCompleteCheck_4", "macc-sca-algox");
        String detailDesc1 = ResManager
                .loadKDString(
                        "本期最后一次核算不为期末成本计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。",
                        "CalcCompleteCheck_5", "macc-sca-algox");
        String detailDesc2 = ResManager.loadKDString(
                "本期期末成本计算未成功，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。",
                "CalcCompleteCheck_6", "macc-sca-algox");
        // Copying into a set collapses duplicate organization ids, so each organization is queried
        // and reported once.
        Set<Long> manuorgs = Sets.newHashSetWithExpectedSize(10);
        manuorgs.addAll(context.getManuOrgIds());
        // With no production organizations, 0L is added so the loop still runs once. Whether that
        // id is treated as a factory is decided by CadEmptyUtils.isEmpty.
        if (manuorgs.isEmpty())
        {
            manuorgs.add(0L);
        }

        // These message variables start as the texts without an organization name. They are only
        // reformatted inside the factory branch below.
        String detailMsg = detailDesc;
        String detailMsg1 = detailDesc1;
        String detailMsg2 = detailDesc2;
        // Localized marker text: reports whose task name contains it come from check runs and are
        // skipped when the latest report is chosen.
        String checkname = ResManager.loadKDString("检查", "CalcCompleteCheck_7",
                "macc-sca-algox");
        for (Long manuorg : manuorgs)
        {
            // Decides two things together: whether the organization-specific texts are loaded, and
            // whether the query is narrowed to this organization.
            boolean enableFactory = !CadEmptyUtils.isEmpty(manuorg);
            if (enableFactory)
            {
                checkDesc = ResManager.loadKDString("本期有生产组织未进行期末在产品计算",
                        "CalcCompleteCheck_0", "macc-sca-algox");
                detailDesc = ResManager.loadKDString(
                        "本期生产组织【%s】未进行期末在产品计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。",
                        "CalcCompleteCheck_1", "macc-sca-algox");
                detailDesc1 = ResManager.loadKDString(
                        "本期生产组织【%s】最后一次核算不为期末成本计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。",
                        "CalcCompleteCheck_2", "macc-sca-algox");
                detailDesc2 =
                        ResManager.loadKDString(
                                "本期生产组织【%s】期末成本计算未成功，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。",
                                "CalcCompleteCheck_3", "macc-sca-algox");
            }

            // Scopes the report query to the context's accounting org, cost account and period.
            // The same three conditions are rebuilt on every iteration.
            QFilter filter = new QFilter("accountorg", "=", context.getOrgId());
            filter.and("costaccount", "=", context.getCostAccountId());
            filter.and("period", "=", context.getPeriodId());
            if (enableFactory)
            {
                String manuOrgName = getOrgName(manuorg);
                // Adds the organization condition on the sub-field fbasedataid of manuorg. The
                // messages are formatted with the number/name returned by getOrgName.
                filter.and("manuorg.fbasedataid", "=", manuorg);
                detailMsg = String.format(detailDesc, manuOrgName);
                detailMsg1 = String.format(detailDesc1, manuOrgName);
                detailMsg2 = String.format(detailDesc2, manuOrgName);
            }
            // Sorting by starttime descending puts the newest report first. The limit of 10 caps
            // how far back the loop can look past check-task reports.
            DataSet resultDs = QueryServiceHelper.queryDataSet(getAlgoKey("report"), "sca_calcreport",
                    "id,type,taskname,reporttype,starttime",
                    filter.toArray(), "starttime desc", 10);
            // No report at all in scope yields the "not calculated" message, and the loop moves to
            // the next organization without inspecting rows.
            if (resultDs.isEmpty())
            {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(detailMsg);
                this.getSingleCheckContext().getCheckDetailResult().add(info);
                pass = false;
                continue;
            }
            // Set true only when the first qualifying report has reporttype "1" or "4". If every
            // row is skipped, it stays false and the "last calculation is not the expected type"
            // message is added.
            boolean exists = false;
            for (Row row : resultDs)
            {
                String reporttype = row.getString("reporttype");
                String status = row.getString("type");
                String taskname = row.getString("taskname");
                // 跳过检查任务产生的报告
                if (taskname == null || taskname.contains(checkname))
                {
                    continue;
                }
                // Only reporttype "1" or "4" counts as the expected calculation. For such a
                // report, a status in column type other than "4" or "5" adds the "not successful"
                // message, while exists remains true.
                if ("1".equals(reporttype)
                        || "4".equals(reporttype))
                {
                    exists = true;
                    if (!"4".equals(status)
                            && !"5".equals(status))
                    {
                        CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                        info.setCheckDetailResult(detailMsg2);
                        this.getSingleCheckContext().getCheckDetailResult().add(info);
                        pass = false;
                    }
                }
                else
                {
                    exists = false;
                }
                // Only the newest report that is not from a check task decides the result.
                // Example: rows newest first are a check-task report (skipped), then reporttype
                // "2" (exists false, so detailMsg1 is added). An older reporttype "1" is never
                // looked at.
                break;
            }
            if (!exists)
            {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(detailMsg1);
                this.getSingleCheckContext().getCheckDetailResult().add(info);
                pass = false;
            }
        }

        // Sets the overall text only on failure, using checkDesc as last assigned in the loop.
        if (!pass)
        {
            this.getSingleCheckContext().setCheckResult(checkDesc);
            this.getSingleCheckContext().setPass(false);
        }

    }

    /**
     * 生产组织名称，格式为 编码/名称
     */
    private String getOrgName(Long manuorgId)
    {
        // Loads the organization from the cache by id and formats it as number/name. If nothing is
        // found, an empty string is returned and the message shows an empty name in the brackets.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(manuorgId,
                "bos_org");
        if (obj != null)
        {
            return String.format("%s/%s", obj.getString("number"), obj.getString("name"));
        }
        return "";
    }
}
