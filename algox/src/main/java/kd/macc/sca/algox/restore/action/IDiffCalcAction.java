/*
 * Builds the ordered list of steps for one difference allocation run and declares the contract
 * every step follows. create always puts DiffInitializeAction first and then appends the steps for
 * the requested task type, in the order they are meant to run. Each step gets the shared
 * DiffCalcContext and CostCalcResultManager through the two setters, and execute then runs the
 * step.
 */
package kd.macc.sca.algox.restore.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;

/**
 * 差异分摊计算任务，任务接口
 */
public interface IDiffCalcAction {

	public static List<IDiffCalcAction> create(DiffCalcTaskType calcModel) {
		List<IDiffCalcAction> actions = new ArrayList<>(10);
		// 差异初始化准备数据
		actions.add(new DiffInitializeAction());
		switch (calcModel) {
		case DiffCalcCheck:
			// 创建一个新的计算记录(单据)
			actions.add(new CreateCalcRecordAction());
			// 核算验证
			actions.add(new DiffCalcCheckAction());
			break;
		case DiffCalc:
			// 核算
			// 创建一个新的计算记录(单据)
			actions.add(new CreateCalcRecordAction());
			// 创建计算报告表头
			actions.add(new CreateCalcReportHeaderAction());
			// 核算验证
			actions.add(new DiffCalcCheckAction());
			// 差异物料层次表
			actions.add(new DiffMaterialLvlCalcAction());
			// 相关数据清理
			actions.add(new DiffCalcClearDataAction());
			// 核心算法，核算
			actions.add(new DiffCalcAction());
			// 生成结果
			actions.add(new DiffCalcResultAction());
			// 分摊结果校验
			actions.add(new DiffResultCheckAction());
			break;
		// Any task type other than DiffCalcCheck and DiffCalc gets a list holding only the
		// initialize step.
		default:
			break;
		}
		return actions;
	}

	/**
	 * 设置上下文
	 * 
	 * @param context
	 */
	public void setContext(DiffCalcContext context);

	/**
	 * 设置计算结果管理器
	 * 
	 * @param resultManager
	 */
	public void setResultManager(CostCalcResultManager resultManager);

	public void execute();

}
