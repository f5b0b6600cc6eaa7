/*
 * Splits each cost object's completed quantity and amount between its main and joint products,
 * then rolls completion into the type "5" rows. reduce buffers the whole group and drops it unless
 * the constructor's map has an entry for the group's cost object. When allocation applies,
 * calcMainJoinProductCost runs first, rewriting main rows and building one copied row per
 * joint-product share. setCompRows then sums each row list. Output keeps the input layout, since
 * getResultRowMeta returns sourceRowMeta.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 主联产分配
 */
public class DiffAllocStdMainJoinAllocFunction extends GroupReduceFunction{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by cost object id. Each inner value supplies the product type, finish quantity, weight
	 * and cost object id used in allocation.
	 */
	private Map<Long,Map<Long,CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap = null;
	private DiffCalcDataArgs calcDataArgs;
	
	public DiffAllocStdMainJoinAllocFunction(DiffCalcDataArgs args,Map<Long,Map<Long,CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap){
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.calcDataArgs = args;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		List<RowX> mainRows = Lists.newArrayList();
		while(iterator.hasNext()){
			RowX curRow = iterator.next();
			mainRows.add(curRow);
		}
		// An empty group emits nothing.
		if (mainRows.isEmpty()) return;
		Long costObjectId = mainRows.get(0).getLong(sourceRowMeta.getFieldIndex("costobject"));
		// Groups whose cost object has no map entry are dropped entirely, not passed through.
		if (!mainJoinSideCostObjectInfoMap.containsKey(costObjectId)) return;
		for (RowX rowx : mainRows) {
			rowx.set(sourceRowMeta.getFieldIndex("relacostobject"), costObjectId);
		}
		Map<Long,CalcResultObjectInfo> resultVoMaps= mainJoinSideCostObjectInfoMap.get(costObjectId);

		// Allocation runs only when the inner map holds more than one entry and
		// ScaCalcHelper.isHasMainJoinFacted accepts it. Otherwise rows are only rolled up.
		if (resultVoMaps.size() != 1 && ScaCalcHelper.isHasMainJoinFacted(resultVoMaps)) {
			List<RowX> joinRows = calcMainJoinProductCost(mainRows, resultVoMaps);
			// Allocation must precede roll-up so the completed-row sums use the split amounts.
			// Main and joint rows are summed separately.
			setCompRows(mainRows);
			setCompRows(joinRows);
			
			for (RowX row : mainRows) {
				collector.collect(row);
			}
			for (RowX row : joinRows) {
				collector.collect(row);
			}
		} else {
			setCompRows(mainRows);
			for (RowX row : mainRows) {
				collector.collect(row);
			}
		}
	}
	
    /**
     * 汇总完工行
     * @param rows
     */
    private void setCompRows(List<RowX> rows){
        // Rows whose type is "5" are excluded from the sums. The last such row receives the
        // compamt and endamt totals of the others. Example: rows with compamt 10/endamt 2 and
        // compamt 5/endamt 1 give that row 15 and 3. Each non-"5" row is also passed to
        // totalAddCompAmt.
        RowX compRow = null;
        BigDecimal sumCompAmt = BigDecimal.ZERO;
        BigDecimal sumEndAmt = BigDecimal.ZERO;
        for (RowX rowX : rows) {
        	if("5".equals(rowX.getString(sourceRowMeta.getFieldIndex("type")))){
        		compRow = rowX;
        		continue;
        	}
        	sumCompAmt = sumCompAmt.add(getBigDecimalVal(rowX,"compamt"));
        	sumEndAmt = sumEndAmt.add(getBigDecimalVal(rowX,"endamt"));
        	totalAddCompAmt(rowX);
        }
        if(compRow !=null){
        	compRow.set(sourceRowMeta.getFieldIndex("compamt"), sumCompAmt);
        	compRow.set(sourceRowMeta.getFieldIndex("endamt"), sumEndAmt);
        	totalAddCompAmt(compRow);
        }
    }
    
    /**
     * Adds the row's compqty to totalqty and its compamt to the total amount. It is not
     * idempotent: a second call on the same row adds again.
     */
    private void  totalAddCompAmt(RowX rowX){
    	BigDecimal compAmt = getBigDecimalVal(rowX,"compamt");
    	BigDecimal totalQty = getBigDecimalVal(rowX,"totalqty");
    	BigDecimal compQty = getBigDecimalVal(rowX,"compqty");
    	BigDecimal totalAmt = getBigDecimalVal(rowX,"totalamt");

    	rowX.set(sourceRowMeta.getFieldIndex("totalqty"), totalQty.add(compQty));
		rowX.set(sourceRowMeta.getFieldIndex("totalAmt"), totalAmt.add(compAmt));
    }
    
	/**
     * 主联产品分摊完工成本，为联产品新建计算行并返回
     * @param mainRows
     * @param resultVoMaps
     * @return 联产品计算行
     */
    private List<RowX> calcMainJoinProductCost(List<RowX> mainRows,Map<Long,CalcResultObjectInfo> resultVoMaps) {
    	List<RowX> joinRows = Lists.newArrayList();
		// Without the "A" condition from isContainsProductFacted, no joint rows are made and main
		// rows stay unsplit.
		if (!ScaCalcHelper.isContainsProductFacted(resultVoMaps, "A")) {
			return joinRows;
		}
		
		int compqtyIndex = sourceRowMeta.getFieldIndex("compqty");
		int compamtIndex = sourceRowMeta.getFieldIndex("compamt");
		// Only a fallback. Each processed row overwrites it with its own precision field, which
		// then rounds the allocated quantities.
		int precision = 10;
		
		for (RowX mainRow : mainRows) {
			BigDecimal compamt = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(compamtIndex));
			BigDecimal compqty = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(compqtyIndex));
			// Rows with zero compamt and zero compqty are neither split nor copied.
			if(BigDecimal.ZERO.compareTo(compamt)==0 && BigDecimal.ZERO.compareTo(compqty)==0) continue;
			
			 precision = mainRow.getInteger(sourceRowMeta.getFieldIndex("precision"));
			//计算总的比例基数
			BigDecimal totalMuilt = BigDecimal.ZERO;
			BigDecimal maxMuilt = null;
			// The ratio base is the sum of finishQty*weight over products that are not type "B"
			// and have a non-zero finish quantity.
			for (Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {	
				if ("B".equals(entry.getValue().getProductType())) continue;
				BigDecimal qty = entry.getValue().getFinishQty();
				if (qty.compareTo(BigDecimal.ZERO) == 0) continue;
				BigDecimal weight = entry.getValue().getWeight();
				BigDecimal multi = qty.multiply(weight);
				totalMuilt = totalMuilt.add(multi);
				
				if (maxMuilt == null || maxMuilt.compareTo(multi.abs()) < 0) {
					maxMuilt = multi.abs();
				}
			}
			// When the products cancel out, for example +4 and -4, the base becomes the largest
			// absolute product, 4.
			if(totalMuilt.compareTo(BigDecimal.ZERO)==0 && maxMuilt != null){
				totalMuilt = maxMuilt;
			}
			// This is still zero when no product qualifies or every product is zero, and the group
			// then fails with a business exception.
			if(totalMuilt.compareTo(BigDecimal.ZERO)==0){
				String errStr = ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【】，成本对象【】，子要素【】。", "DiffAllocStdMainJoinAllocFunction_0",
						"macc-sca-algox", new Object[0]);
				throw new KDBizException(errStr);
			} 

			BigDecimal mainJoinCompQty = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(compqtyIndex));
			BigDecimal mainJoinCompAmt = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(compamtIndex));

			// The remainders start at the full amounts and lose each rounded share. What is left
			// is the rounding tail.
			BigDecimal diffFinQty = mainJoinCompQty;
			BigDecimal diffFinAmt = mainJoinCompAmt;
			RowX allocMaxRow = null;
			boolean isContainMainFact = false;
			boolean isContainJoinFact = false;
			//按比例分配完工金额和数量
			for (Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {	
				if ("B".equals(entry.getValue().getProductType())) continue;
				CalcResultObjectInfo costobjectInfo =entry.getValue();
				if (BigDecimal.ZERO.compareTo(costobjectInfo.getFinishQty()) == 0) continue;
				BigDecimal qty = costobjectInfo.getFinishQty();
				BigDecimal weight = costobjectInfo.getWeight();
				BigDecimal multi = qty.multiply(weight);
				
				BigDecimal radio = BigDecimal.ZERO;
				if( totalMuilt.compareTo(BigDecimal.ZERO)!=0){
					// The ratio keeps 10 decimals. Amounts round to the amount precision from
					// calcDataArgs and quantities to the row precision. Example: three equal
					// products give 0.3333333333 each, so 100 splits into 33.33 three times,
					// leaving 0.01.
					radio = multi.divide(totalMuilt, 10, RoundingMode.HALF_UP);
				}
				BigDecimal allocAmt = radio.multiply(mainJoinCompAmt).setScale(calcDataArgs.getAmtPrecision(),RoundingMode.HALF_UP);
				BigDecimal allocQty = radio.multiply(mainJoinCompQty).setScale(precision,RoundingMode.HALF_UP);
				
				diffFinAmt =  diffFinAmt.subtract(allocAmt);
				diffFinQty = diffFinQty.subtract(allocQty);

				// A type "C" share is written back onto the main row itself instead of a new row.
				if ("C".equals(entry.getValue().getProductType())) {
					mainRow.set(compqtyIndex, allocQty);
					mainRow.set(compamtIndex, allocAmt);
					if (allocMaxRow == null ||  allocMaxRow.getBigDecimal(compamtIndex).compareTo(allocAmt) < 0){
						allocMaxRow =  mainRow;
					}
					isContainMainFact = true;
					continue;
				} 
				
				// Other shares get a copy of the main row, zeroed and pointed at this entry's cost
				// object.
				RowX joinRow = getProductRow(mainRow,costobjectInfo.getCostObjectId());
				joinRow.set(compqtyIndex, allocQty);
				joinRow.set(compamtIndex, allocAmt);
				if (allocMaxRow == null ||  allocMaxRow.getBigDecimal(compamtIndex).compareTo(allocAmt) < 0){
					allocMaxRow =  joinRow;
				}
				joinRows.add(joinRow);
				isContainJoinFact = true;
				
			}

			//尾差补到分配金额最大的行；只有联产品完工时主产品完工清零
			if(diffFinAmt.compareTo(BigDecimal.ZERO)!=0 && allocMaxRow !=null){
				// The tail goes to the first row that reached the largest allocated amount, in map
				// iteration order. In the example, one row ends at 33.34.
				allocMaxRow.set(compamtIndex,allocMaxRow.getBigDecimal(compamtIndex).add(diffFinAmt));
			} 
			if ( diffFinQty.compareTo(BigDecimal.ZERO)!=0 && allocMaxRow !=null){
				allocMaxRow.set(compqtyIndex,allocMaxRow.getBigDecimal(compqtyIndex).add(diffFinQty));
			}
			// When only joint products received shares, all of the completion has moved to joint
			// rows, so the main row's completion is cleared.
			if (!isContainMainFact && isContainJoinFact){
				mainRow.set(compqtyIndex, BigDecimal.ZERO);
				mainRow.set(compamtIndex, BigDecimal.ZERO);
			} 
		}
		return joinRows;
	}
    
	private BigDecimal getBigDecimalVal(RowX rowx,String field){
		return BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
	}

	private RowX getProductRow(RowX baseRow, Long costobjectId) {
		// The copy keeps every dimension but zeroes the start, current, completed, end and total
		// balances, plus each total-prefixed field named in DiffCalcHelper.DIFF_FIELD_ARR. A new
		// row therefore carries only the share set afterwards.
		RowX newRow = baseRow.copy();
		newRow.set(sourceRowMeta.getFieldIndex("startqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("startamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("currqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("curramt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("compqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("compamt"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endqty"), BigDecimal.ZERO);
		newRow.set(sourceRowMeta.getFieldIndex("endamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("totalqty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("totalamt"), BigDecimal.ZERO);
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            newRow.set(sourceRowMeta.getFieldIndex("total"+field), BigDecimal.ZERO);
        }
        newRow.set(sourceRowMeta.getFieldIndex("relacostobject"), costobjectId);
		return newRow;
	}

}
