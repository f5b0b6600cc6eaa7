/*
 * Holds the inputs for one parallel batch that generates calculation result documents.
 * DiffCalcResultTaskAction restores it from JSON, copies args, batch size and the cost object to
 * result id map into a new context, and passes the rest to DiffCalcResultAction.calResultDeal.
 */
package kd.macc.sca.algox.restore.action.task;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

public class DiffCalcResultParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private DiffCalcDataArgs args;
	/**
	 * Starts empty, and the task merges it into the context's own map with putAll.
	 */
	private Map<Long, Long> costobjectDiffCalcResultIdMap = Maps.newHashMapWithExpectedSize(16);

	private int batchExecuteSize = 5000;
	/**
	 * Material ids for this batch, which the task passes straight to calResultDeal.
	 */
	private Set<Long> curCalMatIds;
	private List<Long> costobjectIds;
	private DebugInfoMsgHandler msgHander;
	/**
	 * Starts at 0 when the serialized value omits it, and the task passes it to calResultDeal as
	 * the last argument.
	 */
	private int batchIndex = 0;

	public DiffCalcDataArgs getArgs() {
		return args;
	}

	public void setArgs(DiffCalcDataArgs args) {
		this.args = args;
	}

	public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
		return costobjectDiffCalcResultIdMap;
	}

	public void setCostobjectDiffCalcResultIdMap(Map<Long, Long> costobjectDiffCalcResultIdMap) {
		this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
	}

	public int getBatchExecuteSize() {
		return batchExecuteSize;
	}

	public void setBatchExecuteSize(int batchExecuteSize) {
		this.batchExecuteSize = batchExecuteSize;
	}

	public Set<Long> getCurCalMatIds() {
		return curCalMatIds;
	}

	public void setCurCalMatIds(Set<Long> curCalMatIds) {
		this.curCalMatIds = curCalMatIds;
	}

	public List<Long> getCostobjectIds() {
		return costobjectIds;
	}

	public void setCostobjectIds(List<Long> costobjectIds) {
		this.costobjectIds = costobjectIds;
	}

	public DebugInfoMsgHandler getMsgHander() {
		return msgHander;
	}

	public void setMsgHander(DebugInfoMsgHandler msgHander) {
		this.msgHander = msgHander;
	}

	public int getBatchIndex() {
		return batchIndex;
	}

	public void setBatchIndex(int batchIndex) {
		this.batchIndex = batchIndex;
	}

}
