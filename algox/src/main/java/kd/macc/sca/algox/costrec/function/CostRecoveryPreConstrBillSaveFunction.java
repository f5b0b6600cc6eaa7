/*
 * Turns one group of cost-recovery rows for one product into three saved bills: a prefab
 * maintenance bill (sca_halfprdhide), a prefab balance bill (sca_halfprdstructure) and a cost
 * recovery result bill (sca_costrecovry). reduce first copies the group into a list. A first pass
 * then splits the rows by subEntryType: type 0 rows are tree entries whose level-1 amounts feed
 * the header totals, and types 1, 2, 11 and 22 are parked in a map, keyed by path or by product,
 * for later sub-entries. A second pass over the type 0 rows builds the entries of all three bills
 * and collects per-parent child sums that later decide the leaf flags. Unit precision lookups are
 * cached per sub-material on the instance, and the header values come from the group's first row.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.EntityHelper;

/**
 * 预制件余额及成本还原结果生成
 */
public class CostRecoveryPreConstrBillSaveFunction extends GroupReduceFunction {
	
	private static final long serialVersionUID = -1956456673757226285L;
	
	/**
	 * Column layout of the input rows. Every field read in this class resolves its position
	 * through it, and the rows copied in reduce have exactly its field count.
	 */
	private RowMeta srcMeta;
	
	/**
	 * Run parameters read here: calc report id, amount, price and material precision,
	 * manufacturing org, and the current and next period.
	 */
	private CostRecoveryParams crParams;
	
	// 基本单位精度、主计量单位
	private Map<Long, Tuple2<Long,Integer>> matToBaseUnitMap = Maps.newHashMapWithExpectedSize(10);
	
	// 用户修改过的物料
	private Map<Long, Set<Long>> userModifyMaterialIdSetMap;
	
	/**
	 * Maps a calculation org id to its cost account id. reduce looks up the group's org here, and
	 * the currency and amount scale are derived from the result.
	 */
	private Map<Long, Long> keyCalOrgIdValCostAccountIdMap;
	
	/**
	 * Keeps the given maps as passed; reduce only reads them.
	 */
	public CostRecoveryPreConstrBillSaveFunction(RowMeta srcMeta, CostRecoveryParams crParams, Map<Long, Set<Long>> userModifyMaterialIdSetMap, Map<Long,Long> keyCalOrgIdValCostAccountIdMap) {
		this.srcMeta = srcMeta;
		this.crParams = crParams;
		this.userModifyMaterialIdSetMap = userModifyMaterialIdSetMap;
		this.keyCalOrgIdValCostAccountIdMap = keyCalOrgIdValCostAccountIdMap;
	}

	
	
	public RowMeta getSrcMeta() {
		return srcMeta;
	}



	public void setSrcMeta(RowMeta srcMeta) {
		this.srcMeta = srcMeta;
	}



	/**
	 * Reports the input layout as the output layout.
	 */
	public RowMeta getResultRowMeta() {
		// 依据实际字段返回
		return srcMeta;
	}

	/**
	 * Stamps status C on one bill, plus the current request user as creator, modifier and auditor
	 * (parsed from its string id) and the create, audit and modify times. Each call reads the
	 * clock again, so the three bills in reduce can carry slightly different times.
	 */
	public void setCommonFields(DynamicObject dyo) {
		Date date = TimeServiceHelper.now();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		dyo.set("billstatus", "C");
		dyo.set("createtime", date);
		dyo.set("auditdate", date);
		dyo.set("modifytime", date);
		dyo.set("creator_id", userId);
		dyo.set("modifier_id", userId);
		dyo.set("auditor_id", userId);
	}
	
	/**
	 * Builds and saves the three bills for one group in two passes over its rows. The order of
	 * steps matters because the second pass reads maps and totals filled by the first.
	 */
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Rebuilds the group as a DataSet, handing the listed fields to the helper. The path
		// exclusion further down needs each parent path to be seen before its descendants.
		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[] {"subEntryType","materialId","level","treepath","subMaterialId","elementId","subElementId"}, srcMeta);
		List<RowX> rowxs = new ArrayList<RowX>(64);
		while(dataset.hasNext()) {
			Row row = dataset.next();
			// Copies each Row into a fresh RowX of the full field count so that actAmount can be
			// written back onto it later.
			RowX rowx = new RowX(srcMeta.getFieldCount());
			for(int i=0;i < srcMeta.getFieldCount(); i++) {
				rowx.set(i, row.get(i));
			}
			rowxs.add(rowx);
		}
		// 按照同个产品，同个材料，同个要素，层级自上而下遍历
		Iterator<RowX> it = rowxs.iterator();
		// 存储 预制件维护 树形中不需要显示的路径
		Set<String> preHalfNotContainsPath = Sets.newHashSetWithExpectedSize(10);
		
		// 预制件维护单据
		DynamicObject preHalfbill = BusinessDataServiceHelper.newDynamicObject("sca_halfprdhide");
		// 预制件余额单据
		DynamicObject preHalfbillFront = BusinessDataServiceHelper.newDynamicObject("sca_halfprdstructure");
		// 成本还原结果
		DynamicObject costRecoveryBill = BusinessDataServiceHelper.newDynamicObject("sca_costrecovry");
		// Only the balance bill gets a generated business number; the other two get a plain
		// generated string id below.
		preHalfbillFront.set("billno", EntityHelper.getBillNumber("sca_halfprdstructure"));
		
		// 设置公共字段：创建时间、修改时间、创建人、修改人、审批人、审批日期
		setCommonFields(preHalfbill);
		setCommonFields(costRecoveryBill);
		setCommonFields(preHalfbillFront);
		
		costRecoveryBill.set("billno", ID.genStringId());
		preHalfbill.set("billno", ID.genStringId());
		costRecoveryBill.set("calcreport", crParams.getCalcReportId());
		
		// Header totals are summed only from level-1 type 0 rows, so deeper levels never add to
		// them.
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalFinAmount = BigDecimal.ZERO;
		BigDecimal totalPreAmount = BigDecimal.ZERO;
		BigDecimal totalTransInAmount = BigDecimal.ZERO;
		BigDecimal totalPursInAmount = BigDecimal.ZERO;
		
		// Sum of the unit amounts of level-1 entries; it becomes totalamount on both prefab bills.
		BigDecimal unitTotalAmount = BigDecimal.ZERO;
		// 头信息
		Long materialId = 0L;
		Long materialVerId = 0L;
		Long materialAuxPropId = 0L;
		Long calOrgId = 0L;
		Long invOrgId = 0L;
		
		// Product quantities (previous, finished, transferred in, purchased in) are read from the
		// first row only. Their sum is the divisor for every unit quantity and unit amount.
		BigDecimal preProQty = BigDecimal.ZERO;
		BigDecimal proQty = BigDecimal.ZERO;
		BigDecimal proTransInQty = BigDecimal.ZERO;
		BigDecimal proPursInQty = BigDecimal.ZERO;
		// Type 0 rows kept in arrival order; the second pass walks this list.
		List<RowX> allRowX = Lists.newArrayList();
		// 子分录数据：转入、采购
		Map<String, List<RowX>> subEntryMap = Maps.newHashMapWithExpectedSize(64);
		RowX row = null;
		int index = 0;
		while(it.hasNext()) {
			row = it.next();
			// Header identifiers and product quantities come from the first row, so all rows of a
			// group are expected to share them. An empty group leaves them at zero.
			if(index == 0) {
				materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
				materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
				materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
				calOrgId = row.getLong(srcMeta.getFieldIndex("calOrgId"));
				invOrgId = row.getLong(srcMeta.getFieldIndex("invOrgId"));
				
				preProQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preProQty")));
				proQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proQty")));
				proTransInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
				proPursInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")));
			}
			// subEntryType 0-上步半成品、1-转入、2-采购入库、11-产品转入、22-产品采购入库
			int subEntryType = row.getInteger(srcMeta.getFieldIndex("subEntryType"));
			if(subEntryType == 0) {
				// 上步半成品
				// 计算金额相关（上步成本、本期完工、转入、采购、实际耗用）
				BigDecimal preAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preAmount"))).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
				BigDecimal finAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount"))).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
				BigDecimal transInAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInAmt"))).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
				BigDecimal pursInAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pursInAmt"))).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
				// The chosen actual amount is written back into the row. The second pass
				// recomputes it from the same three columns in the same way.
				BigDecimal actAmount = getActAmount(row);
				row.set(srcMeta.getFieldIndex("actAmount"), actAmount);
				// 第一层级汇总到单据头
				int level = row.getInteger(srcMeta.getFieldIndex("level"));
				if(level==1) {
					totalAmount = totalAmount.add(actAmount);
					totalFinAmount = totalFinAmount.add(finAmount);
					totalPreAmount = totalPreAmount.add(preAmount);
					totalTransInAmount = totalTransInAmount.add(transInAmt);
					totalPursInAmount = totalPursInAmount.add(pursInAmt);
				}
				allRowX.add(row);
			}else if(subEntryType == 11 || subEntryType == 22){
				// 产品的转入、采购入库，按 物料@版本@辅助属性 生成子分录数据
				String key = row.getLong(srcMeta.getFieldIndex("materialId"))+"@"+row.getLong(srcMeta.getFieldIndex("materialVerId"))+"@"+row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
				List<RowX> list = subEntryMap.computeIfAbsent(key,p -> Lists.newArrayList());
				list.add(row);
			}else if(subEntryType == 1 || subEntryType == 2) {
				// 生成子分录 subEntryMap 数据
				// 树形路径@要素@是否独有/非独有
				String treePath = row.getString(srcMeta.getFieldIndex("treePath"));
				String subElementId = row.getString(srcMeta.getFieldIndex("subElementId"));
				String isUnAbsorbd = row.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
				// Same pattern as the key rebuilt for each written type 0 entry in the second
				// pass; for example, path A@B, element 9 and flag 1 give A@B@9@1. Rows whose key
				// matches no written entry are not written.
				String key = treePath+"@"+subElementId+"@"+isUnAbsorbd;
				List<RowX> list = subEntryMap.computeIfAbsent(key,p -> Lists.newArrayList());
				list.add(row);
			}
			index ++;
		}
		// 核算组织对应的成本账簿
		Long costAccountId = keyCalOrgIdValCostAccountIdMap.get(calOrgId);
		// 根据成本账簿获取币别
		Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costAccountId);
		
		int amtScale =  CurrencyHelper.getAmtSacleByCurrencyId(currencyId);
		
		preHalfbill.set("costaccount_id", costAccountId);
		preHalfbillFront.set("costaccount_id", costAccountId);
		costRecoveryBill.set("costaccount_id", costAccountId);
		
		preHalfbill.set("org_id", calOrgId);
		preHalfbillFront.set("org_id", calOrgId);
		costRecoveryBill.set("org_id", calOrgId);
		
		// 生产组织
		if(crParams.getManuOrgId()!=0L){
			preHalfbill.set("prdorg_id",crParams.getManuOrgId());
			preHalfbillFront.set("prdorg_id",crParams.getManuOrgId());
			costRecoveryBill.set("manuorg_id",crParams.getManuOrgId());
		}
		
		preHalfbill.set("currency_id", currencyId);
		preHalfbillFront.set("currency_id", currencyId);
		costRecoveryBill.set("currency_id", currencyId);
		
		// 会计期间
		preHalfbill.set("period_id", crParams.getNextPeriodId());
		// Both prefab bills are filed in the next period, while the result bill uses the current
		// one.
		preHalfbillFront.set("period_id", crParams.getNextPeriodId());
		costRecoveryBill.set("period_id", crParams.getPeriodId());
		
		// 成本计算时间
		costRecoveryBill.set("caltime", TimeServiceHelper.now());
		
		// 遍历所有的上步半成品分录，构造预制件和成本还原的数据
		Map<String, BigDecimal[]> parentSetMap = Maps.newHashMapWithExpectedSize(16);
		// index now counts only written entries, so result entry seq runs 1, 2, 3 without gaps
		// even when rows are skipped.
		index = 0;
		for(RowX r : allRowX) {
			BigDecimal preQty = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("preQty")));
			BigDecimal finQty = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("finQty")));
			BigDecimal transInQty = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("transInQty")));
			BigDecimal pursInQty = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("pursInQty")));
			BigDecimal actQty = getActQty(r);
			
			BigDecimal preAmount = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("preAmount"))).setScale(amtScale, RoundingMode.HALF_UP);
			BigDecimal finAmount = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("finAmount"))).setScale(amtScale, RoundingMode.HALF_UP);
			BigDecimal transInAmt = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("transInAmt"))).setScale(amtScale, RoundingMode.HALF_UP);
			BigDecimal pursInAmt = BigDecimalUtils.getBigDecimalOrZero(r.getBigDecimal(srcMeta.getFieldIndex("pursInAmt"))).setScale(amtScale, RoundingMode.HALF_UP);
			BigDecimal actAmount = getActAmount(r);
			
			// 如果实际耗用数量==0 且 实际耗用金额 == 0 则不生成分录
			if(BigDecimal.ZERO.compareTo(actQty) == 0 && BigDecimal.ZERO.compareTo(actAmount) == 0) {
			   continue;
			}
			
			Long subMaterialId = r.getLong(srcMeta.getFieldIndex("subMaterialId"));
			// Supplies the base unit id for the balance entry and the precision used to round the
			// usage coefficient.
			Tuple2<Long, Integer> matbaseUnit = getMatUnitPrecision(r,subMaterialId);
			// 构造预制件及成本还原数据  以实际耗用为准
			BigDecimal preTotalQty = preProQty.add(proQty).add(proTransInQty).add(proPursInQty);
			BigDecimal unitQty = BigDecimal.ZERO;
			BigDecimal unitAmt = BigDecimal.ZERO;
			// When the product quantity sum is zero, both unit values stay zero and the entry
			// counts as zero-coefficient below.
			if(preTotalQty.compareTo(BigDecimal.ZERO)!=0) {
				// 耗用系数，按照基本计量单位精度保留
				unitQty = actQty.divide(preTotalQty, matbaseUnit.t2, RoundingMode.HALF_UP);
				unitQty = unitQty.compareTo(BigDecimal.ZERO)<0 ? BigDecimal.ZERO:unitQty;
				// 耗用单位金额
				unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP).setScale(crParams.getPriceScale(), RoundingMode.HALF_UP);
			}
			DynamicObject costRecoveryEntry = costRecoveryBill.getDynamicObjectCollection("entryentity").addNew();
			costRecoveryEntry.set("element_id", r.getLong(srcMeta.getFieldIndex("elementId")));
			Long subElementId = r.getLong(srcMeta.getFieldIndex("subElementId"));
			costRecoveryEntry.set("subelement_id", subElementId);
			int level = r.getInteger(srcMeta.getFieldIndex("level"));
			costRecoveryEntry.set("level", r.getInteger(srcMeta.getFieldIndex("level")));
			String treePath = r.getString(srcMeta.getFieldIndex("treepath"));
			costRecoveryEntry.set("treePath", treePath);
			costRecoveryEntry.set("submaterial_id", subMaterialId);
			costRecoveryEntry.set("submaterialver_id", r.getLong(srcMeta.getFieldIndex("subMertialVerId")));
			costRecoveryEntry.set("submaterialauxprop_id", r.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));
			String isUnAbsorbd = r.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
			costRecoveryEntry.set("isunabsorb", isUnAbsorbd);
			
			// This entry's share of the header actual total; for example, 30 over 120 gives
			// 0.2500000000. It stays zero when the total is zero.
			BigDecimal amountCoeff = BigDecimal.ZERO;
			if(totalAmount.compareTo(BigDecimal.ZERO)!=0)
				amountCoeff = actAmount.divide(totalAmount, 10, RoundingMode.HALF_UP);
			
			if(BigDecimal.ZERO.compareTo(unitQty)==0 && BigDecimal.ZERO.compareTo(unitAmt)==0) {
				// 耗用系数、耗用单位金额都为0的，其下级路径不再生成预制件维护分录
				preHalfNotContainsPath.add(treePath+"@");
			}else{
				// 上级路径已排除的不生成到预制件维护中
				boolean isNotAdd = false;
				// Any excluded ancestor prefix suppresses the entry. This relies on ancestors
				// having been processed before their descendants.
				for(String path: preHalfNotContainsPath) {
					if(treePath.startsWith(path)) {
						isNotAdd = true;
						break;
					}
				}
				if(isNotAdd == false) {
					// 预制件维护分录生成
					DynamicObject preHalfEntry = preHalfbill.getDynamicObjectCollection("entryentity").addNew();
					preHalfEntry.set("qty", unitQty);
					preHalfEntry.set("amount", unitAmt);
					// seq reuses the shared index, so entries left out of this bill leave gaps in
					// its numbering.
					preHalfEntry.set("seq", index + 1);
					preHalfEntry.set("element_id", r.getLong(srcMeta.getFieldIndex("elementId")));
					preHalfEntry.set("subelement_id", subElementId);
					preHalfEntry.set("level", level);
					preHalfEntry.set("treePath", treePath);
					preHalfEntry.set("submaterial_id", subMaterialId);
					preHalfEntry.set("submaterialversion_id", r.getLong(srcMeta.getFieldIndex("subMertialVerId")));
					preHalfEntry.set("submaterialauxprop_id", r.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));
					preHalfEntry.set("isunabsorb", isUnAbsorbd);
					preHalfEntry.set("amountcoeff", amountCoeff);
				}
			}
			// Only level-1 unit amounts form the prefab header total.
			if(level==1) {
				unitTotalAmount = unitTotalAmount.add(unitAmt);
			}
			
			// 成本还原结果分录生成
			costRecoveryEntry.set("preQty", preQty);
			costRecoveryEntry.set("preAmount", preAmount.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("qty", finQty);
			costRecoveryEntry.set("amount", finAmount.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("transinqty", transInQty);
			costRecoveryEntry.set("transinamount", transInAmt.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("purqty", pursInQty);
			costRecoveryEntry.set("puramount", pursInAmt.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("actqty", actQty);
			costRecoveryEntry.set("actamount", actAmount.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("seq", index + 1);
			
			// 生成预制件反写单据 耗用系数或者耗用单位成本不为0 都生成预制件构件结构
			if(level == 1 && (BigDecimal.ZERO.compareTo(unitQty)!=0 || BigDecimal.ZERO.compareTo(unitAmt)!=0)) {
				DynamicObject preHalfFrontEntry = preHalfbillFront.getDynamicObjectCollection("entryentity").addNew();
				preHalfFrontEntry.set("element_id", r.getLong(srcMeta.getFieldIndex("elementId")));
				preHalfFrontEntry.set("subelement_id", r.getLong(srcMeta.getFieldIndex("subElementId")));
				preHalfFrontEntry.set("submaterial_id", subMaterialId);
				preHalfFrontEntry.set("materielunit_id", matbaseUnit.t1);
				preHalfFrontEntry.set("submaterialversion_id", r.getLong(srcMeta.getFieldIndex("subMertialVerId")));
				preHalfFrontEntry.set("submaterialauxprop_id", r.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));
				preHalfFrontEntry.set("isunabsorb", isUnAbsorbd);
				preHalfFrontEntry.set("qty", unitQty);
				preHalfFrontEntry.set("amount", unitAmt);
				// 实际耗用金额
				preHalfFrontEntry.set("tmptotalamt", actAmount);
				preHalfFrontEntry.set("seq", index + 1);
			}
			if(level>1) {
				// 汇总下级的完工、转入、采购金额到上级路径
				String tmpTree = treePath.substring(0, treePath.lastIndexOf("@"));
				// Creates the zero triple the first time a parent is seen, so bgs is never null
				// afterwards.
				if(parentSetMap.get(tmpTree) == null) {
					parentSetMap.put(tmpTree,new BigDecimal[]{BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
				}
				BigDecimal[] bgs = parentSetMap.get(tmpTree);
				if(bgs != null) {
					bgs[0] = bgs[0].add(finAmount);
					bgs[1] = bgs[1].add(transInAmt);
					bgs[2] = bgs[2].add(pursInAmt);
					parentSetMap.put(tmpTree, bgs);
				}
			}
			// Incremented only after an entry is written and after all three seq assignments
			// above.
			index ++;
			
			// Rebuilds the key used for type 1 and 2 rows in the first pass, so only sub-rows
			// matching a written entry are attached.
			String key = treePath + "@" + subElementId + "@" + isUnAbsorbd;
			List<RowX> subEntryList = subEntryMap.get(key);
			if (subEntryList != null && subEntryList.size() > 0) {
				RowX subRow = null;
				for (int j = 0; j < subEntryList.size(); j++) {
					subRow = subEntryList.get(j);
					int subEntryType = subRow.getInteger(srcMeta.getFieldIndex("subEntryType"));
					DynamicObject subEntry = costRecoveryEntry.getDynamicObjectCollection("subentryentity").addNew();
					// 1-转入、2-采购入库
					if (subEntryType == 1) {
						// 转入来源 核算组织
						subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("transOutOrgId")));
						subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("transInQty")));
						subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("transInAmt")));
						// 会计期间
						subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
						subEntry.set("subtranstype", "A");
					} else if (subEntryType == 2) {
						// 采购来源 核算组织
						subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("salesCalOrgId")));
						subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("pursInQty")));
						subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("pursInAmt")));
						// 会计期间
						subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
						subEntry.set("subtranstype", "B");
					}
				}
			}
		}
		// 单据头赋值
		BigDecimal headActQty = preProQty.add(proQty).add(proTransInQty).add(proPursInQty);
		preHalfbill.set("material_id", materialId);
		preHalfbillFront.set("material_id", materialId);
		costRecoveryBill.set("material_id", materialId);
		
		preHalfbill.set("storageorgunit_id", invOrgId);
		preHalfbillFront.set("storageorgunit_id", invOrgId);
		costRecoveryBill.set("storageorgunit_id", invOrgId);
		
		// When no manufacturing org was passed and an inventory org exists, the first org returned
		// for it becomes the production org on all three bills. An empty result leaves it unset.
		if(!CadEmptyUtils.isEmpty(invOrgId) && crParams.getManuOrgId()==0L){
		     List<Long> produceLists = OrgUnitServiceHelper.getFromOrgs("05", invOrgId, "04", true);
		     if(!CollectionUtils.isEmpty(produceLists)){
		      preHalfbill.set("prdorg_id",produceLists.get(0));
		   	  preHalfbillFront.set("prdorg_id",produceLists.get(0));
		   	  costRecoveryBill.set("manuorg_id",produceLists.get(0));
		     }
		}
		
		preHalfbill.set("materialversion_id", materialVerId);
		preHalfbillFront.set("materialversion_id", materialVerId);
		costRecoveryBill.set("materialver_id", materialVerId);
		
		preHalfbill.set("auxprop_id", materialAuxPropId);
		preHalfbillFront.set("auxprop_id", materialAuxPropId);
		costRecoveryBill.set("auxprop_id", materialAuxPropId);
		
		costRecoveryBill.set("headpreqty", preProQty);
		costRecoveryBill.set("headqty", proQty);
		costRecoveryBill.set("headtotalqty", headActQty);
		costRecoveryBill.set("headtransinqty", proTransInQty);
		costRecoveryBill.set("headpurqty", proPursInQty);
		
		costRecoveryBill.set("headamount", totalFinAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headpreamt", totalPreAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headtotalamt", totalAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headtransinamt", totalTransInAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headpuramt", totalPursInAmount.setScale(amtScale, RoundingMode.HALF_UP));
		
		// 计算预制件单据头
		preHalfbill.set("totalamount", unitTotalAmount);
		preHalfbillFront.set("totalamount", unitTotalAmount);
		
		// 设置预制件维护分录是否叶子
		if(preHalfbill.getDynamicObjectCollection("entryentity").size()>0) {
			DynamicObjectCollection doColl = preHalfbill.getDynamicObjectCollection("entryentity");
			for(DynamicObject dynamicObject : doColl) {
				String treePath = dynamicObject.getString("treePath");
				if(parentSetMap.containsKey(treePath)) {
					// 非叶子
					dynamicObject.set("isleaf", '0');
				}else {
					// 叶子
					dynamicObject.set("isleaf", '1');
				}
			}
			// 保存预制件维护
   	        SaveServiceHelper.save(new DynamicObject[] {preHalfbill});
		}
		
		// 用户未修改过该物料时才写入预制件反写单据，保证用户数据不被覆盖
		Set<Long> userModifyMaterialIdSet = userModifyMaterialIdSetMap.get(calOrgId);
		// The balance bill is written only when it has entries and its product is not in that set.
		if ((preHalfbillFront.getDynamicObjectCollection("entryentity")).size() > 0 && (userModifyMaterialIdSet == null || !userModifyMaterialIdSet.contains(preHalfbillFront.getLong("material_id")))) {
			// 保存预制件反写单据
			preHalfbillFront.set("ismodify", '0');
	        SaveServiceHelper.save(new DynamicObject[] {preHalfbillFront});
		}

		// 保存成本还原结果单据
        if(costRecoveryBill.getDynamicObjectCollection("entryentity").size()>0) {
           // 写一层产品级别的分录
		   DynamicObject costRecoveryProductEntry = costRecoveryBill.getDynamicObjectCollection("entryentity").addNew();
		   // seq 0 and level 0 mark the product root. Its amounts are the raw sums, not the
		   // amtScale-rounded header values set earlier.
		   costRecoveryProductEntry.set("seq", 0);
		   costRecoveryProductEntry.set("level", 0);
		   // The product id serves as the root path.
		   costRecoveryProductEntry.set("treePath", materialId);
		   costRecoveryProductEntry.set("submaterial_id",materialId);
		   costRecoveryProductEntry.set("submaterialver_id",materialVerId);
		   costRecoveryProductEntry.set("submaterialauxprop_id",materialAuxPropId);
		   
		   costRecoveryProductEntry.set("preQty", preProQty);
		   costRecoveryProductEntry.set("preAmount", totalPreAmount);
		   
		   costRecoveryProductEntry.set("qty", proQty);
		   costRecoveryProductEntry.set("amount", totalFinAmount);
		   
		   costRecoveryProductEntry.set("transinqty", proTransInQty);
		   costRecoveryProductEntry.set("transinamount", totalTransInAmount);
		   
		   costRecoveryProductEntry.set("purqty", proPursInQty);
		   costRecoveryProductEntry.set("puramount", totalPursInAmount);
		   
		   costRecoveryProductEntry.set("actqty", headActQty);
		   costRecoveryProductEntry.set("actamount", totalAmount);
		   
		   String key = materialId+"@"+materialVerId+"@"+materialAuxPropId;
		   // Product transfer and purchase rows hang under the root, keyed by material, version
		   // and aux property.
		   if (subEntryMap.get(key) != null && subEntryMap.get(key).size() > 0) {
					List<RowX> subEntryList = subEntryMap.get(key);
					RowX subRow = null;
					for (int j = 0; j < subEntryList.size(); j++) {
						subRow = subEntryList.get(j);
						int subEntryType = subRow.getInteger(srcMeta.getFieldIndex("subEntryType"));
						DynamicObject subEntry = costRecoveryProductEntry.getDynamicObjectCollection("subentryentity").addNew();
						// 11-产品转入、22-产品采购入库
						if (subEntryType == 11) {
							// 转入来源 核算组织
							subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("transOutOrgId")));
							subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
							subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("proTransInAmt")));
							// 会计期间
							subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
							subEntry.set("subtranstype", "A");
						} else if (subEntryType == 22) {
							// 采购来源 核算组织
							subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("salesCalOrgId")));
							subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")));
							subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("proPursInAmt")));
							// 会计期间
							subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
							subEntry.set("subtranstype", "B");
						}
					}
		   }
			
		   // 计算成本还原结果单据叶子判断
		   DynamicObjectCollection doColl = costRecoveryBill.getDynamicObjectCollection("entryentity");
		   // The root is always non-leaf. Other entries use the parentSetMap keys, and a non-leaf
		   // whose children sum to zero in one column is flagged as a leaf for that column only;
		   // for example, children with finished 0 but transfer 5 give isleaf 1 and transleaf 0.
		   for(DynamicObject dynamicObject : doColl) {
			   if(dynamicObject.getInt("level")==0) {
				   // 产品级分录
				   dynamicObject.set("isleaf", '0');
			   }else {
					String treePath = dynamicObject.getString("treePath");
					if(parentSetMap.containsKey(treePath)) {
						// 非叶子
						dynamicObject.set("isleaf", '0');
						
						dynamicObject.set("transleaf", '0');
						dynamicObject.set("pursleaf", '0');
						 
						// 下级金额合计为0时按叶子处理
						BigDecimal[] bgs = parentSetMap.get(treePath);
						BigDecimal subFinSum = bgs[0];
						if(subFinSum != null && BigDecimal.ZERO.compareTo(subFinSum)==0) {
							dynamicObject.set("isleaf", '1');
						}
						BigDecimal subTransSum = bgs[1];
						if(subTransSum != null && BigDecimal.ZERO.compareTo(subTransSum)==0) {
							dynamicObject.set("transleaf", '1');
						}
						BigDecimal subPursSum = bgs[2];
						if(subPursSum != null && BigDecimal.ZERO.compareTo(subPursSum)==0) {
							dynamicObject.set("pursleaf", '1');
						}
					}else {
						// 叶子
						dynamicObject.set("isleaf", '1');
						dynamicObject.set("transleaf", '1');
						dynamicObject.set("pursleaf", '1');
					}
			   }
			}
		   
		   // Saved last, after the two prefab bills.
		   SaveServiceHelper.save(new DynamicObject[] {costRecoveryBill});
        }
		
	}
	
	 /**
	  * Returns the base unit id and precision for a sub-material, caching each result, misses
	  * included. Precision is crParams' material precision when set; otherwise it starts at 10 and
	  * is replaced by the unit's own precision. The row's baseunit column is tried first (its
	  * index must be above 0 and hold a non-empty id), with precision read from the same layout;
	  * otherwise the material is loaded from cache. An unknown material is cached as unit 0 with
	  * the current precision, so later calls skip the load.
	  */
	 private Tuple2<Long,Integer> getMatUnitPrecision(RowX row,Long subMaterialId) {
		 if(matToBaseUnitMap.containsKey(subMaterialId)) {
			 return matToBaseUnitMap.get(subMaterialId);
		 }else {
			 // 默认 10
			 int pricise = 10;
			 if(crParams.getMatPricise()!=null) {
				 pricise = crParams.getMatPricise();
			 }
			 
			 int baseunitIndex = sourceRowMeta.getFieldIndex("baseunit", false);
			 if(baseunitIndex > 0 && !CadEmptyUtils.isEmpty(row.getLong(baseunitIndex))){
				 Long baseUnit = row.getLong(baseunitIndex);
				 if(!CadEmptyUtils.isEmpty(baseUnit)) {
					 // 未设置统一精度时按基本单位精度
					 if(crParams.getMatPricise()==null) {
						 pricise = row.getInteger(sourceRowMeta.getFieldIndex("precision"));
					 }
					 Tuple2<Long, Integer> matPrici = new Tuple2<Long, Integer>(baseUnit, pricise);
					 matToBaseUnitMap.put(subMaterialId, matPrici);
					 return matPrici;
				 }
			 }
			
			 DynamicObject subMaterialObj = BusinessDataServiceHelper.loadSingleFromCache(subMaterialId,"bd_material");
			 
			 if(subMaterialObj!=null) {
				 // 未设置统一精度时按基本单位精度
				 if(crParams.getMatPricise()==null) {
					 pricise = subMaterialObj.getInt("baseunit.precision");
				 }
				 Tuple2<Long, Integer> matPrici = new Tuple2<Long, Integer>(subMaterialObj.getLong("baseunit.id"), pricise);
				 matToBaseUnitMap.put(subMaterialId, matPrici);
				 return matPrici;
			 }else {
				// 缓存未找到的物料，让后续不需要重复加载
				 matToBaseUnitMap.put(subMaterialId, new Tuple2<Long, Integer>(0L, pricise));
			 }
		 }
		 return matToBaseUnitMap.get(subMaterialId);
	 }
	 
	 
	 /**
	  * Picks the first non-zero of the purchase, transfer and finish actual amounts; for example,
	  * 0, 50 and 80 give 50. If all are zero or null, the result is zero.
	  */
	 private BigDecimal getActAmount(RowX row) {
		 BigDecimal actAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs")));
		 if(actAmount.compareTo(BigDecimal.ZERO)!=0)
			 return actAmount;
		 
		 actAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
		 if(actAmount.compareTo(BigDecimal.ZERO)!=0)
			 return actAmount;
		 
		 actAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish")));
		 return actAmount;
	 }
	 
	 
	 /**
	  * Same order for quantities: purchase, then transfer, then finish; for example, 0, 0 and 6
	  * give 6.
	  */
	 private BigDecimal getActQty(RowX row) {
		 BigDecimal actQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForPurs")));
		 if(actQty.compareTo(BigDecimal.ZERO)!=0)
			 return actQty;
		 
		 actQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")));
		 if(actQty.compareTo(BigDecimal.ZERO)!=0)
			 return actQty;

		 actQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish")));
		 return actQty;
	 }
	 
	 
}
