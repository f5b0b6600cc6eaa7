/*
 * Runs one difference allocation batch as a scheduled task. It reads a JSON DiffAllocParam either
 * from the sca_parparam row named by "paramId" (its param_tag field) or straight from the "param"
 * entry. It then builds a new DiffCalcContext from that parameter and calls
 * DiffCalcAction.diffallocDeal for the batch. Failures in either phase come back as
 * KDBizException.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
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
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.restore.action.DiffCalcAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

public class DiffAllocTaskAction extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DiffAllocTaskAction.class);

	@Override
	public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
		DiffAllocParam originParam = null;
		try {
			String json = null;
			// The "paramId" key takes precedence, so when both keys are present the stored row is
			// used and "param" is ignored.
			if (paramMap.containsKey("paramId")) {
				Long paramId = (Long) paramMap.get("paramId");
				DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam", "type,param_tag",
						new QFilter("id", "=", paramId).toArray());
				// If no row matches the id, json stays null.
				if (!dyns.isEmpty()) {
					json = ((DynamicObject) dyns.get(0)).getString("param_tag");
				}
			} else {
				json = (String) paramMap.get("param");
			}
			originParam = JSON.parseObject(json, DiffAllocParam.class);
		} catch (Exception err) {
			throw new KDBizException(err.getMessage());
		}
		try {

			DiffCalcAction action = new DiffCalcAction();
			DiffCalcContext context = new DiffCalcContext();
			context.setInputArgs(originParam.getArgs());
			context.setBatchExecuteSize(originParam.getBatchExecuteSize());
			// Entries are added to the map the new context already owns, rather than replacing
			// that map.
			context.getCostobjectDiffCalcResultIdMap().putAll(originParam.getCostobjectDiffCalcResultIdMap());
			context.setDiffProAllocStdMap(originParam.getDiffProAllocStdMap());
			context.setDiffMatLvlDim(originParam.getDiffMatLvlDim());
			context.setDiffAllocMatQuSize(originParam.getDiffAllocMatQuSize());
			context.setDiffCostadjBatch(originParam.isDiffCostadjBatch());
			List<MaterialCodeDto> curCalMats = new ArrayList<>(10);
			// Each serialized material string is decoded in order into a MaterialCodeDto.
			for (String matDim : originParam.getCurCalMats()) {
				curCalMats.add(DiffCalcHelper.getDiffMaterialDtoFromString(matDim));
			}
			action.setContext(context);
			action.diffallocDeal(originParam.getLevel(), originParam.getArgs(), curCalMats, originParam.getMsgHander(),
					originParam.getBatchNo(), true);

		} catch (Throwable e) {
			logger.error("差异分摊-差异分配并行任务异常", e);
			throw new KDBizException(e.getMessage());
		}
	}

}
