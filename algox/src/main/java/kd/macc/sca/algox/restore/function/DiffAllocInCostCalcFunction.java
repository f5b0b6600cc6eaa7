/*
 * Groups the rows for one cost object and splits each opening-plus-current quantity, amount and
 * difference figure into a completed part ("comp" column) and an ending work-in-process part
 * ("end" column). reduce buffers the group, aligns the quantities and fills in a default
 * subelement. It then looks up the cost object info and calls map once for "qty", once for "amt"
 * and once for each entry in DiffCalcHelper.DIFF_FIELD_ARR. map picks the split from the
 * settlement status, the main/joint completion state and the difference allocation standard. When
 * data is missing, an error is recorded through DiffCalcHelper and the row or the whole group is
 * skipped.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

@SuppressWarnings("rawtypes")
public class DiffAllocInCostCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	private DiffCalcDataArgs calcDataArgs;
	
	/**
	 * The outer key is the cost object id. The inner map holds the cost object's own info under
	 * its own id, plus the infos it is read together with as main/joint products; the completion
	 * checks and quantity sums run over that inner map.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
	
	/**
	 * This map is resolved through ProAllocStdHelper by cost account, cost center and subelement,
	 * and yields a code string such as "0", "1", "2" or "5".
	 */
	private Map<String, String> diffProAllocStdMap;  // 差异分摊标准
	
	/**
	 * This map is read through ScaCalcHelper.getCostobjectEquivalent by cost center, cost object
	 * and subelement, and only when the allocation standard is "2".
	 */
	private Map<String, BigDecimal> equivalentMap; // 约当系数MAP
	
	private DebugInfoMsgHandler msgHander = null;
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
	
	/**
	 * The function keeps the caller's maps and handler as they are passed in, so it reads whatever
	 * those objects hold when reduce runs.
	 */
	public DiffAllocInCostCalcFunction(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, Map<String, String> diffProAllocStdMap, Map<String, BigDecimal> equivalentMap, DebugInfoMsgHandler msgHander){
		this.calcDataArgs = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.diffProAllocStdMap = diffProAllocStdMap;
		this.equivalentMap = equivalentMap;
		this.msgHander = msgHander;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		// The rows are buffered because the iterable is walked more than once. For each quantity,
		// the last non-zero value in the group wins and is written to every row. For example,
		// currqty values 0, 50 and 0 become 50 on all three rows.
		List<RowX> rows = Lists.newArrayList();
		// 获取当前期间的期初、本期数量
		BigDecimal startqty = BigDecimal.ZERO;
		BigDecimal currqty = BigDecimal.ZERO;
		for (RowX row : iterable) {
			BigDecimal sqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("startqty"));
			if (sqty != null && sqty.compareTo(BigDecimal.ZERO) != 0) {
				startqty = sqty;
			}
			BigDecimal cqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("currqty"));
			if (cqty != null && cqty.compareTo(BigDecimal.ZERO) != 0) {
				currqty = cqty;
			}
			rows.add(row);
		}
		for (RowX row : rows) {
			row.set(sourceRowMeta.getFieldIndex("startqty"), startqty);
			row.set(sourceRowMeta.getFieldIndex("currqty"), currqty);
		}

		// An empty group emits nothing.
		if (rows.isEmpty()){
			return;
		}
		boolean isCostobjectDebug = false;
	    StringBuilder debugMsg = null;
		// The cost object, cost center and subelement ids come from the first row, so every row in
		// the group is treated as sharing them.
		Long costobjectId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("costobject"));
		Long costcenterId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("costcenter"));
		Long subelementId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("subelement"));
		// An empty subelement is replaced by the default one, both on the rows and in the local
		// id. The allocation standard and the equivalent lookups then use that default.
		if(CadEmptyUtils.isEmpty(subelementId)){
			for (RowX row : rows) {
				row.set(sourceRowMeta.getFieldIndex("subelement"), calcDataArgs.getDefSubElementId());
			}
			subelementId = calcDataArgs.getDefSubElementId();
		}
		
		// Debug text is built up only for the cost objects selected in calcDataArgs, and is handed
		// to msgHander once, after every row has been split.
		isCostobjectDebug = DiffCalcHelper.isCostobjectDebug(calcDataArgs, costobjectId);
		if(isCostobjectDebug){
			debugMsg = new StringBuilder();
			debugMsg.append( ResManager.loadKDString( "在产品计算：", "DiffAllocInCostCalcFunction_0",
                    "macc-sca-algox", new Object[0]));
			debugMsg.append(ResManager.loadKDString("物料=", "DiffAllocInCostCalcFunction_1",
                    "macc-sca-algox", new Object[0]));
			debugMsg.append(rows.get(0).getLong(sourceRowMeta.getFieldIndex("material")));
			debugMsg.append(ResManager.loadKDString("，子要素=", "DiffAllocInCostCalcFunction_2",
                    "macc-sca-algox", new Object[0]));
			debugMsg.append(subelementId).append("\n");
		}
		// If the cost object has no info, an error is recorded and the whole group is dropped, so
		// none of its rows reach the collector.
		if(!mainJoinSideCostObjectInfoMap.containsKey(costobjectId)){
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId, ResManager.loadKDString("未获取对应的成本对象实体。", "DiffAllocInCostCalcFunction_3",
					"macc-sca-algox", new Object[0]));
			return;
		}
		Map<Long, CalcResultObjectInfo> costOjbectInfoMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
		CalcResultObjectInfo costObjectInfo = costOjbectInfoMap.get(costobjectId);
		if(costObjectInfo == null){
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId, ResManager.loadKDString("未获取对应的成本对象实体。", "DiffAllocInCostCalcFunction_3",
					"macc-sca-algox", new Object[0]));
			return;
		}
		// Each call reads only its own "start"/"curr" columns and writes only its own "comp"/"end"
		// columns, so the fields do not depend on each other's results.
		for (RowX row: rows) {
			map(row, "qty", costcenterId, costobjectId, subelementId, costOjbectInfoMap, costObjectInfo, isCostobjectDebug, debugMsg);
			map(row, "amt", costcenterId, costobjectId, subelementId, costOjbectInfoMap, costObjectInfo, isCostobjectDebug, debugMsg);
			// 差异金额也存在到差异字段
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				map(row, field, costcenterId, costobjectId, subelementId, costOjbectInfoMap, costObjectInfo, isCostobjectDebug, debugMsg);
			}
		}
		if(isCostobjectDebug){
			msgHander.dealInfoMsg(debugMsg.toString());
		}
		for (RowX row : rows) {
			collector.collect(row);
		}
		
	}
	
	/**
	 * The split is chosen from "start"+field plus "curr"+field. When that total is zero, the row
	 * is returned without writing comp or end, so those columns keep their incoming values. The
	 * same happens on each error path below.
	 */
	public RowX map(RowX rowX, String field, Long costcenterId,Long costobjectId, Long subelementId, Map<Long, CalcResultObjectInfo> costOjbectInfoMap, CalcResultObjectInfo costObjectInfo, boolean isCostobjectDebug, StringBuilder debugMsg) {
		// 把期初+本期拆分为完工部分和期末部分
		BigDecimal comadjustamt = BigDecimal.ZERO;//完工分摊金额
		BigDecimal endadjustamt = BigDecimal.ZERO;//期末直接分摊金额
		
		// 期初、本期的金额或数量
		BigDecimal startadjustamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("start" + field)));
		BigDecimal curadjustamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("curr" + field)));
		BigDecimal curCalcAmt = startadjustamt.add(curadjustamt);// 期初+投入
		
		if(curCalcAmt.compareTo(BigDecimal.ZERO) == 0){
			return rowX;
		}
		
		// Amount fields use the task's amount precision, and "qty" uses the row's own precision.
		Integer precision = getPrecision(rowX, field);
		// 已结算
		if("B".equals(costObjectInfo.getBizStatus())){
			if(isCostobjectDebug && debugMsg != null){
				debugMsg.append( ResManager.loadKDString( "成本核算对象状态为已结算，完工=期初+投入=", "DiffAllocInCostCalcFunction_4",
	                    "macc-sca-algox", new Object[0]));
				debugMsg.append(curCalcAmt).append("\n");
			}
			comadjustamt = curCalcAmt;   // 完工分摊全部
			return setAllocAmt(rowX, field, comadjustamt ,endadjustamt);
		}
		// If no main/joint product has finished output, the whole total goes to ending WIP. If all
		// of them are finished, the whole total goes to completion.
		if(!ScaCalcHelper.isHasMainJoinFacted(costOjbectInfoMap)){
			endadjustamt = curCalcAmt;
			if(isCostobjectDebug && debugMsg != null){
				debugMsg.append( ResManager.loadKDString( "不存在完工，期末=期初+投入=", "DiffAllocInCostCalcFunction_5",
	                    "macc-sca-algox", new Object[0]));
				debugMsg.append(curCalcAmt).append("\n");
			}
			return setAllocAmt(rowX, field, comadjustamt ,endadjustamt);
		}else if(ScaCalcHelper.isMainJoinAllFacted(costOjbectInfoMap)){
			comadjustamt = curCalcAmt; 
			if(isCostobjectDebug && debugMsg != null){
				debugMsg.append( ResManager.loadKDString( "主联全部完工，完工=期初+投入=", "DiffAllocInCostCalcFunction_6",
	                    "macc-sca-algox", new Object[0]));
				debugMsg.append(curCalcAmt).append("\n");
			}
			return setAllocAmt(rowX, field, comadjustamt ,endadjustamt); 
		} else {
			// 获取 差异分摊标准
			String allocStd = ProAllocStdHelper.getProAllocStd(diffProAllocStdMap, calcDataArgs.getCostaccountId(), costcenterId, subelementId);
			if(StringUtils.isEmpty(allocStd)){
				DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId, ResManager.loadKDString("未获取差异分摊分配标准。", "DiffAllocInCostCalcFunction_7",
						"macc-sca-algox", new Object[0]));
				return rowX;
			}
			if(isCostobjectDebug && debugMsg != null){
				debugMsg.append( ResManager.loadKDString( "差异分摊分配标准：", "DiffAllocInCostCalcFunction_8",
	                    "macc-sca-algox", new Object[0]));
				debugMsg.append(allocStd).append("\n");
			}
			// Standard "0" sends everything to completion and "5" sends nothing, so the total goes
			// to ending WIP. Any other unlisted code also leaves comadjustamt at zero and gives
			// the total to ending WIP at the subtraction below.
			if("0".equals(allocStd)){
				comadjustamt = curCalcAmt;  //当前期初+当前投入
			} else if("5".equals(allocStd)){
				comadjustamt = BigDecimal.ZERO;
			} else if("2".equals(allocStd) || "1".equals(allocStd)){
				BigDecimal equivalent = BigDecimal.ONE; //当前约当系数
				BigDecimal proFinQty;       //主联完工数量
				BigDecimal proIntrQty;      //主联期末在产品数量
				if("2".equals(allocStd)){ //约当分摊
					equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap, costcenterId, costobjectId, subelementId);
					if(isCostobjectDebug && debugMsg != null){
						debugMsg.append( ResManager.loadKDString( "差异分摊约当系数：", "DiffAllocInCostCalcFunction_9",
			                    "macc-sca-algox", new Object[0]));
						debugMsg.append(equivalent).append("\n");
					}
					// Without an equivalent coefficient, no ratio can be built, so an error naming
					// the cost object is recorded and the row is left unsplit.
					if(equivalent == null){
						DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId, "cad_costobject",
								"costcenter,name");

						DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId, String.format(ResManager.loadKDString("未获取到成本对象【%s】对应的约当系数。", "DiffAllocInCostCalcFunction_10",
								"macc-sca-algox", new Object[0]), costObjectDyo == null ?"": costObjectDyo.getString("name")));
						return rowX;
					}
				}

				/**
				 * 1、约当分摊： 主联完工数量*1+主联期末在产品数量*约当系数
				 * 2、其他类型分摊： 主联完工数量*1+主联期末在产品数量*1
				 */
				proFinQty = ScaCalcHelper.getMainAndJoinProFinQty(costOjbectInfoMap);
				proIntrQty = ScaCalcHelper.getMainAndJoinProEndQty(costOjbectInfoMap); 
				// 联产品情况下
				if(ScaCalcHelper.isContainsJoinProduct(costOjbectInfoMap)){
					// 根据联产品权重，汇总 主联的完工数量，期末数量
					proFinQty = BigDecimal.ZERO;
					proIntrQty = BigDecimal.ZERO;
					for (Map.Entry<Long, CalcResultObjectInfo> entry : costOjbectInfoMap.entrySet()) {
						if(!"B".equals(entry.getValue().getProductType())){
							CalcResultObjectInfo costobjectInfo = entry.getValue();
							proFinQty = proFinQty.add(costobjectInfo.getFinishQty().multiply(costobjectInfo.getWeight()));
							proIntrQty = proIntrQty.add(costobjectInfo.getEndQty().multiply(costobjectInfo.getWeight()));
						}
					}
					if(isCostobjectDebug && debugMsg != null){
						debugMsg.append( ResManager.loadKDString( "主联完工数量：", "DiffAllocInCostCalcFunction_11",
			                    "macc-sca-algox", new Object[0]));
						debugMsg.append(proFinQty).append("\n");
						debugMsg.append( ResManager.loadKDString( "主联期末在产品数量：", "DiffAllocInCostCalcFunction_12",
			                    "macc-sca-algox", new Object[0]));
						debugMsg.append(proIntrQty).append("\n");
					}
				}
				// The denominator is finished quantity plus ending quantity times the equivalent
				// coefficient, which is 1 for standard "1". For example, finished 80, ending 40
				// and coefficient 0.5 give 100, a ratio of 0.8, and a total of 250 splits into
				// comp 200 and end 50.
				BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
				// A zero denominator would make the division fail, so an error naming the cost
				// object and subelement is recorded instead and the row is left unsplit.
				if(tmpA.compareTo(BigDecimal.ZERO) == 0){
					DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId, "cad_costobject",
							"costcenter,name");
					DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subelementId, "cad_subelement",
							"name");
						
					DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(),costcenterId,  String.format(ResManager.loadKDString(" 成本核算对象 ：【%1$s】，"
									+ " 子要素：【%2$s】，期末在产品数量*约当系数+完工入库数量=0。", "DiffAllocInCostCalcFunction_13",
							"macc-sca-algox", new Object[0]) , costObjectDyo == null ?"": costObjectDyo.getString("name"), subElementDyo== null ?"": subElementDyo.getString("name")));
					return rowX;
				}
				// The ratio is kept to 10 decimals, and only the completed part is rounded to the
				// field precision.
				BigDecimal ratio = proFinQty.divide(tmpA, 10, BigDecimal.ROUND_HALF_UP);
				if(isCostobjectDebug && debugMsg != null){
					debugMsg.append( ResManager.loadKDString( "完工比例：", "DiffAllocInCostCalcFunction_14",
		                    "macc-sca-algox", new Object[0]));
					debugMsg.append(ratio).append("\n");
				}
				
				comadjustamt = curCalcAmt.multiply(ratio).setScale(precision, BigDecimal.ROUND_HALF_UP);
				
				if(isCostobjectDebug && debugMsg != null){
					debugMsg.append( ResManager.loadKDString( "完工金额：", "DiffAllocInCostCalcFunction_15",
		                    "macc-sca-algox", new Object[0]));
					debugMsg.append(comadjustamt).append("\n");
				}
			}			
		}
		// The ending part is taken as the remainder, so comp plus end always equals the unrounded
		// total exactly.
		endadjustamt = curCalcAmt.subtract(comadjustamt);
		return setAllocAmt(rowX, field, comadjustamt ,endadjustamt);	
	}
	
	/**
	 * The two results go to the columns named "comp"+field and "end"+field, for example "compamt"
	 * and "endamt".
	 */
	private RowX setAllocAmt(RowX rowx, String field, BigDecimal comadjustamt, BigDecimal endadjustamt) {
		rowx.set(sourceRowMeta.getFieldIndex("comp" + field), comadjustamt);
		rowx.set(sourceRowMeta.getFieldIndex("end" + field), endadjustamt);
		return rowx;
	}

	private Integer getPrecision(RowX row, String field) {
		Integer precision = calcDataArgs.getAmtPrecision();
		if("qty".equals(field)){
			// A null row precision falls back to 0, which rounds the completed quantity to whole
			// units.
			precision = row.getInteger(sourceRowMeta.getFieldIndex("precision"));
            // 为了防止空指针 判空
            if(precision == null){
                precision = 0;    //数量精度
            }
		}
		return precision;
	}

}
