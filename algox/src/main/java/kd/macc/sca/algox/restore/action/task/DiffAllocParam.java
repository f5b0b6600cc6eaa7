/*
 * Holds the inputs for one parallel difference allocation batch. DiffAllocTaskAction rebuilds it
 * from JSON with fastjson, so the getters and setters are the fields that carry across. That task
 * copies most of these values into a fresh DiffCalcContext and passes level, args, the decoded
 * materials, the message handler and the batch number to DiffCalcAction.diffallocDeal.
 */
package kd.macc.sca.algox.restore.action.task;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

public class DiffAllocParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private DiffCalcDataArgs args;
	/**
	 * Cost object ids mapped to result ids. The task copies them into the context's own map with
	 * putAll rather than handing this map over.
	 */
	private Map<Long, Long> costobjectDiffCalcResultIdMap = Maps.newHashMapWithExpectedSize(16);
	private int level;

	/**
	 * Default batch size when the serialized value omits it. The task passes it to the context
	 * unchanged.
	 */
	private int batchExecuteSize = 5000;
	/**
	 * Each entry is a material key in string form. The task turns each one into a MaterialCodeDto
	 * with DiffCalcHelper.getDiffMaterialDtoFromString, so it must be in the form that helper
	 * reads.
	 */
	private List<String> curCalMats;

	private DebugInfoMsgHandler msgHander;
	private int batchNo;
	/**
	 * Stays null unless it is set or serialized. The task passes it to the context as is, with no
	 * empty default put in its place.
	 */
	private Set<String> diffMatLvlDim = null;
	private Map<String, String> diffProAllocStdMap = null;
	/**
	 * Default of 1000 when unset. The task hands it to context.setDiffAllocMatQuSize.
	 */
	private int diffAllocMatQuSize = 1000;
	private boolean diffCostadjBatch = false;

	
	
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

	public List<String> getCurCalMats() {
		return curCalMats;
	}

	public void setCurCalMats(List<String> curCalMats) {
		this.curCalMats = curCalMats;
	}

	public DebugInfoMsgHandler getMsgHander() {
		return msgHander;
	}

	public void setMsgHander(DebugInfoMsgHandler msgHander) {
		this.msgHander = msgHander;
	}

	public int getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(int batchNo) {
		this.batchNo = batchNo;
	}

	public Set<String> getDiffMatLvlDim() {
		return diffMatLvlDim;
	}

	public void setDiffMatLvlDim(Set<String> diffMatLvlDim) {
		this.diffMatLvlDim = diffMatLvlDim;
	}

	public Map<String, String> getDiffProAllocStdMap() {
		return diffProAllocStdMap;
	}

	public void setDiffProAllocStdMap(Map<String, String> diffProAllocStdMap) {
		this.diffProAllocStdMap = diffProAllocStdMap;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getDiffAllocMatQuSize() {
		return diffAllocMatQuSize;
	}

	public void setDiffAllocMatQuSize(int diffAllocMatQuSize) {
		this.diffAllocMatQuSize = diffAllocMatQuSize;
	}

	public boolean isDiffCostadjBatch() {
		return diffCostadjBatch;
	}

	public void setDiffCostadjBatch(boolean diffCostadjBatch) {
		this.diffCostadjBatch = diffCostadjBatch;
	}
}
