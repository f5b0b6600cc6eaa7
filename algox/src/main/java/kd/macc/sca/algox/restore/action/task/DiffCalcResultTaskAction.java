/*
 * Runs one batch of result document generation as a scheduled task. Like DiffAllocTaskAction, it
 * loads a JSON DiffCalcResultParam either from the param_tag of the sca_parparam row named by
 * "paramId" or from the "param" entry. It sets args, batch size and the result id map on a new
 * DiffCalcContext, hands that context to a new DiffCalcResultAction, and calls calResultDeal with
 * the batch's materials, cost objects, handler and index.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.action.DiffCalcResultAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;

public class DiffCalcResultTaskAction extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DiffCalcResultTaskAction.class);

	@Override
	public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
		DiffCalcResultParam originParam = null;
		try {
			String json = null;
			// The stored row wins over an inline "param" value when both are given.
			if (paramMap.containsKey("paramId")) {
				Long paramId = (Long) paramMap.get("paramId");
				DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam", "type,param_tag",
						new QFilter("id", "=", paramId).toArray());
				if (!dyns.isEmpty()) {
					json = ((DynamicObject) dyns.get(0)).getString("param_tag");
				}
			} else {
				json = (String) paramMap.get("param");
			}
			originParam = JSON.parseObject(json, DiffCalcResultParam.class);
		} catch (Exception err) {
			throw new KDBizException(err.getMessage());
		}
		try {
 
			DiffCalcResultAction action = new DiffCalcResultAction();
			DiffCalcContext context = new DiffCalcContext();
			context.setInputArgs(originParam.getArgs());
			context.setBatchExecuteSize(originParam.getBatchExecuteSize());
			// Entries are copied into the context's existing map, so the context never holds the
			// parameter's map itself.
			context.getCostobjectDiffCalcResultIdMap().putAll(originParam.getCostobjectDiffCalcResultIdMap());
			action.setContext(context);
			action.calResultDeal(originParam.getArgs(), originParam.getCurCalMatIds(),originParam.getCostobjectIds(), originParam.getMsgHander(),originParam.getBatchIndex());
		} catch (Throwable e) {
			logger.error("差异分摊-生成计算结果单并行任务异常", e);
			// The caught throwable itself is passed to KDBizException, unlike the load phase
			// above, which keeps only the message.
			throw new KDBizException(e, null, new Object[0]);
		}

	}

}
