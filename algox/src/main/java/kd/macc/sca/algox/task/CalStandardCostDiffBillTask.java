/*
 * Runs as a scheduled task that reads a batch of standard-cost difference bill data as JSON, turns
 * it into a set of maps and passes the whole set to the remote fi/cal service
 * CalStandardCostDiffBillService.buildDiffBill. The JSON comes either from the param_tag field of
 * the sca_parparam row whose id is the paramId entry, or directly from the currBatchDms entry.
 * Parsing failures and remote call failures are each logged and rethrown as KDBizException, and
 * batchInfo is used only in log text.
 */
package kd.macc.sca.algox.task;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.JsonUtils;

/**
 * 差异转出调用存货标准成本差异单生成接口异步任务
 */
public class CalStandardCostDiffBillTask extends AbstractTask{

    private static final Log logger = LogFactory.getLog(CalStandardCostDiffBillTask.class);

    @SuppressWarnings("unchecked")
	@Override
    public void execute(RequestContext ctx , Map<String, Object> paramMap) throws KDException {

        Set<Map<String,Object>> stdCostDiffBillSet = null;
        try {
            //解析参数：优先从参数表读取，否则取当前批次数据
            String json = null;
            // paramId takes precedence; when it is present, currBatchDms is not read at all.
            if (paramMap.containsKey("paramId")) {
                // The cast requires paramId to have been put into the map as a Long.
                Long paramId = (Long) paramMap.get("paramId");
                DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam", "type,param_tag", new QFilter[]{new QFilter("id", "=", paramId)});
                if (!dyns.isEmpty()) {
                    json = ((DynamicObject)dyns.get(0)).getString("param_tag");
                }
            }else {
                json = paramMap.get("currBatchDms").toString();
            }
            //转换数据结构 -> Set<Map<String,Object>>
            stdCostDiffBillSet = JsonUtils.jsonToObj(json,Set.class);
        } catch (Exception e) {
            logger.error("差异转出异步任务-失败", e);
            // Rethrowing here ends the task before any remote call is attempted.
            throw new KDBizException(e.getMessage());
        }
        String batchInfo = (String) paramMap.get("batchInfo");
        try {
            // An empty set skips the remote call but still falls through to the success log.
            if (!stdCostDiffBillSet.isEmpty()) {
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildDiffBill", new Object[]{stdCostDiffBillSet});
            }
            logger.info("差异转出调用存货标准成本差异单生成接口成功：当前批次：" + batchInfo);
        } catch (Exception e) {
            logger.error("差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。当前批次：" + batchInfo , e);
            // The localized message shown to the user leaves out the batch, which appears only in
            // the error log above.
            throw new KDBizException(ResManager.loadKDString("差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。", "CalStandardCostDiffBillTask_0", "macc-sca-algox", new Object[0]));
        }
    }

}
