/*
 * Splits each cost object's completed difference amounts, quantities and standard amounts between
 * the cost object itself and its joint products, as a grouped reduce step. reduce collects one
 * group of rows and tags them as the product's own rows. When the supplied map holds several
 * entries for the cost object and the helper reports main or joint products, reduce calls
 * calcMainJoinProductCost. That method computes the finish-quantity-times-weight total once, then
 * runs mainjoinAlloc on every comp field of every row. mainjoinAlloc rewrites the row's own share
 * and fills joint-product rows built by getProductRow, which are emitted after the original rows.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 主联产品完工入库分摊处理
 */
public class DiffAllocMainJoinAllocFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps a cost object id to its product entries keyed by id; each entry supplies product type,
	 * finish quantity, weight and cost object id. This class only reads it.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap = null;

	private DiffCalcDataArgs calcDataArgs;

	public DiffAllocMainJoinAllocFunction(DiffCalcDataArgs args,
			Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.calcDataArgs = args;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Output keeps the input layout, because generated joint rows are copies of input rows.
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> mainRows = Lists.newArrayList();
		for (RowX row : iterable) {
			mainRows.add(row);
		}
		if (mainRows.isEmpty()) {
			return;
		}

		// All rows of a group are assumed to share the first row's cost object; when the map has
		// no entry for it, the group emits nothing at all.
		Long costObjectId = mainRows.get(0).getLong(this.sourceRowMeta.getFieldIndex("costobject"));
		if (!this.mainJoinSideCostObjectInfoMap.containsKey(costObjectId)) {
			return;
		}

		// 赋本产品数据
		for (RowX rowx : mainRows) {
			// Type C marks the cost object's own rows, the same code mainjoinAlloc uses to
			// recognise the own-product entry; joint rows get A in getProductRow.
			rowx.set(this.sourceRowMeta.getFieldIndex("relacostobject"), costObjectId);
			rowx.set(this.sourceRowMeta.getFieldIndex("relaproducttype"), "C");
		}

		// 进行主联产品分摊计算
		Map<Long, CalcResultObjectInfo> resultVoMaps = this.mainJoinSideCostObjectInfoMap.get(costObjectId);
		// A single entry means the cost object has only itself, so rows pass through unchanged, as
		// in the else branch.
		if (resultVoMaps.size() != 1 && ScaCalcHelper.isHasMainJoinFacted(resultVoMaps)) { // 有联产品，有主产品(联产品概念)
			// mainRows are modified in place by the call, so emitting them afterwards outputs
			// their reduced shares.
			List<RowX> joinRows = calcMainJoinProductCost(mainRows, costObjectId, resultVoMaps);
			for (RowX row : mainRows) {
				collector.collect(row);
			}
			for (RowX row : joinRows) {
				collector.collect(row);
			}
		} else { // 无主联产品
			for (RowX row : mainRows) {
				collector.collect(row);
			}
		}

	}

	/**
	 * 联产品计算
	 */
	private List<RowX> calcMainJoinProductCost(List<RowX> mainRows, Long mainCostObjectId,
			Map<Long, CalcResultObjectInfo> resultVoMaps) {
		List<RowX> joinRows = Lists.newArrayList();
		// Without a type A entry there is nothing to split off, and the rows keep their full
		// amounts.
		if (!ScaCalcHelper.isContainsProductFacted(resultVoMaps, "A")) {
			return joinRows;
		}

		BigDecimal totalMuilt = getTotalMuilt(resultVoMaps);
		Long materialId = mainRows.get(0).getLong(this.sourceRowMeta.getFieldIndex("material"));

		// 完工数量*权重合计为0时报错提示
		if (totalMuilt.compareTo(BigDecimal.ZERO) == 0) {
			// Reached when no non-B entry has a nonzero finish quantity, or when every quantity
			// times weight is zero. The error is recorded against the task entry and the cost
			// center (0 when the cost object can't be loaded), and the rows stay unsplit.
			DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId,
					"cad_costobject", "costcenter,name,srcbillnumber");
			DynamicObject materialDyo = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "name");

			String mftNo = costObjectDyo != null ? costObjectDyo.getString("srcbillnumber") : "";
			String costobjectName = costObjectDyo != null ? costObjectDyo.getString("name") : "";
			String materialName = materialDyo != null ? materialDyo.getString("name") : "";

			String errStr = String.format(
					ResManager.loadKDString(
							"主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【%1$s】，成本对象【%2$s】，物料【%3$s】。",
							"DiffAllocMainJoinAllocFunction_1", "macc-sca-algox", new Object[0]),
					mftNo, costobjectName, materialName);
			DiffCalcHelper.insertCalcErrorInfo(this.calcDataArgs.getTaskEntryId(),
					costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L, errStr);

			return joinRows;
		}

		// Joint-product rows keyed by cost object and sub-element, shared across all fields and
		// main rows, so every field for one pair lands in one row.
		Map<String, RowX> costobjectRowMap = Maps.newHashMapWithExpectedSize(10);

		// 分摊差异的数量,金额等
		for (RowX mainRow : mainRows) {
			// Each field is split independently on its comp-prefixed column, so DIFF_FIELD_ARR
			// plus qty and amt cover every completed column.
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				// 分摊各差异字段
				mainjoinAlloc(mainRow, field, resultVoMaps, costobjectRowMap, totalMuilt);
			}
			// 差异数量分摊
			mainjoinAlloc(mainRow, "qty", resultVoMaps, costobjectRowMap, totalMuilt);
			// 标准成本分摊
			mainjoinAlloc(mainRow, "amt", resultVoMaps, costobjectRowMap, totalMuilt);
		}

		// 联产品关联行
		joinRows.addAll(costobjectRowMap.values());
		return joinRows;
	}

	/**
	 * 按完工数量*权重将完工字段分摊到本产品和联产品
	 */
	private void mainjoinAlloc(RowX mainRow, String field, Map<Long, CalcResultObjectInfo> resultVoMaps,
			Map<String, RowX> costobjectRowMap, BigDecimal totalMuilt) {

		// Ratio is this product's quantity times weight over totalMuilt at 10 decimals, and the
		// share is ratio times the completed value at amount precision. Example: three products of
		// quantity 1 and weight 1 and a value of 100 give ratios of 0.3333333333 and shares of
		// 33.33 each, leaving 0.01.
		int comadjustamtIndex = this.sourceRowMeta.getFieldIndex("comp" + field);
		Long costsubelementId = mainRow.getLong(this.sourceRowMeta.getFieldIndex("costsubelement"));

		BigDecimal comadjustamt = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(comadjustamtIndex));
		// A zero value needs no split and leaves every row unchanged for this field.
		if (BigDecimal.ZERO.compareTo(comadjustamt) == 0) { // 0跳过
			return;
		}

		BigDecimal mainJoinFinAmt = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(comadjustamtIndex));
		BigDecimal diffFinAmt = mainJoinFinAmt;
		RowX allocMaxRow = null;

		boolean isContainMainFact = false;
		boolean isContainJoinFact = false;
		for (Map.Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {
			// Type B entries take no share here, matching their exclusion from getTotalMuilt.
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			CalcResultObjectInfo costobjectInfo = entry.getValue();

			// Also skipped in getTotalMuilt, so a zero-quantity product gets neither a row nor a
			// share for this field.
			if (BigDecimal.ZERO.compareTo(costobjectInfo.getFinishQty()) == 0) { // 完工数量为0 不分摊
				continue;
			}

			BigDecimal qty = costobjectInfo.getFinishQty();
			BigDecimal weight = costobjectInfo.getWeight();
			// 完工数量*产品比重
			BigDecimal multi = qty.multiply(weight);
			// 累差分摊比例
			BigDecimal radio = BigDecimal.ZERO;
			if (totalMuilt.compareTo(BigDecimal.ZERO) != 0) {
				radio = multi.divide(totalMuilt, 10, RoundingMode.HALF_UP);
			}
			// Each share is rounded separately, so diffFinAmt collects the rounding residual.
			BigDecimal allocAmt = radio.multiply(mainJoinFinAmt).setScale(this.calcDataArgs.getAmtPrecision(), RoundingMode.HALF_UP);

			// 累减差异
			diffFinAmt = diffFinAmt.subtract(allocAmt);

			if ("C".equals(entry.getValue().getProductType())) {
				// 是本产品直接赋值
				mainRow.set(comadjustamtIndex, allocAmt);
				// Strict comparison keeps the first entry on ties, so map iteration order decides
				// which row takes the remainder.
				if (allocMaxRow == null || allocMaxRow.getBigDecimal(comadjustamtIndex).compareTo(allocAmt) < 0) {
					allocMaxRow = mainRow;
				}
				isContainMainFact = true;
			} else {
				// 联产品增加关联成本对象
				RowX joinRow = getProductRow(mainRow, costobjectRowMap, costobjectInfo.getCostObjectId(),
						costsubelementId);
				// The share is set, not added, so a later main row with the same sub-element
				// replaces the earlier value in this joint row.
				joinRow.set(comadjustamtIndex, allocAmt);
				// 找出最大金额，用于尾差分摊
				if (allocMaxRow == null || allocMaxRow.getBigDecimal(comadjustamtIndex).compareTo(allocAmt) < 0) {
					allocMaxRow = joinRow;
				}
				isContainJoinFact = true;
			}
		}

		// Adds the residual to the largest share, 0.01 in the example, so the shares sum exactly
		// to the original value.
		if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
			allocMaxRow.set(comadjustamtIndex, allocMaxRow.getBigDecimal(comadjustamtIndex).add(diffFinAmt));
		}

		// 存在联产品，不存在本产品，本产品的差异要置零
		if (!isContainMainFact && isContainJoinFact) {
			// If only joint products received shares, the main row would still hold the full
			// original value; zeroing it leaves the whole amount in the joint rows.
			mainRow.set(comadjustamtIndex, BigDecimal.ZERO);
		}

	}

	/**
	 * 联产品元素行
	 */
	private RowX getProductRow(RowX baseRow, Map<String, RowX> costobjectRowMap, Long costobjectId, Long subelementId) {
		// One row per cost object and sub-element pair, reused by every later field.
		String key = String.format("%s@%s", costobjectId, subelementId);
		if (costobjectRowMap.containsKey(key)) {
			return costobjectRowMap.get(key);
		}
		// Keeps the main row's dimensions, then clears every start, curr, comp and end value, so
		// only allocated shares appear on the joint row.
		RowX newRow = baseRow.copy();

		// 期初、本期、完工、期末置为0
		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			newRow.set(this.sourceRowMeta.getFieldIndex("start" + field), BigDecimal.ZERO);
			newRow.set(this.sourceRowMeta.getFieldIndex("curr" + field), BigDecimal.ZERO);
			newRow.set(this.sourceRowMeta.getFieldIndex("comp" + field), BigDecimal.ZERO);
			newRow.set(this.sourceRowMeta.getFieldIndex("end" + field), BigDecimal.ZERO);
		}

		String[] stdArr = { "qty", "amt" };
		for (String field : stdArr) {
			newRow.set(this.sourceRowMeta.getFieldIndex("start" + field), BigDecimal.ZERO);
			newRow.set(this.sourceRowMeta.getFieldIndex("curr" + field), BigDecimal.ZERO);
			newRow.set(this.sourceRowMeta.getFieldIndex("comp" + field), BigDecimal.ZERO);
			newRow.set(this.sourceRowMeta.getFieldIndex("end" + field), BigDecimal.ZERO);
		}

		// Points the joint row at the joint product's cost object with type A; the costobject
		// column keeps the copied value.
		newRow.set(this.sourceRowMeta.getFieldIndex("relacostobject"), costobjectId);
		newRow.set(this.sourceRowMeta.getFieldIndex("relaproducttype"), "A"); // 成本对象 本身= C,
																				// 联产品 本身=A, 主产品本身
																				// =B

		costobjectRowMap.put(key, newRow);
		return newRow;
	}

	/**
	 * Sums finish quantity times weight over non-B entries with nonzero quantity. Example:
	 * quantities 10 and 20 with weights 1 and 0.5 give 10 + 10 = 20. If the products cancel to
	 * zero, as with 5 and −5, the largest absolute product (5) is used instead, so zero is
	 * returned only when no entry qualifies or every product is zero.
	 */
	private BigDecimal getTotalMuilt(Map<Long, CalcResultObjectInfo> resultVoMaps) {

		BigDecimal totalMuilt = BigDecimal.ZERO;
		BigDecimal maxMuilt = null;

		for (Map.Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			BigDecimal qty = entry.getValue().getFinishQty();
			if (qty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			BigDecimal weight = entry.getValue().getWeight();

			BigDecimal multi = qty.multiply(weight);

			totalMuilt = totalMuilt.add(multi);
			if (maxMuilt == null || maxMuilt.compareTo(multi.abs()) < 0) {
				maxMuilt = multi.abs();
			}
		}

		// 如果完工数量*权重合计为0 用最大乘积
		if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && maxMuilt != null) {
			totalMuilt = maxMuilt;
		}

		return totalMuilt;
	}
}
