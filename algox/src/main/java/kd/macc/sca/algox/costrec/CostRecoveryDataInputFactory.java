/*
 * Builds the input DataSets for cost recovery for one calculation org and cost account. The
 * sources are finished-product output quantities, cost calculation results, purchase difference
 * allocations, half-product structure rows, inventory balances, unabsorbed differences and
 * transfer-in records. Each builder queries entities through QueryServiceHelper, filtered by
 * CostRecoveryParams and the org and account given to the constructor, then reshapes and groups
 * the rows around material, version, auxiliary property and, where present, sub-material and cost
 * element columns. buildFactnedInputDataSet fills costObjectIdSet, which the calc-result,
 * purchase-difference and unabsorbed-difference builders use as an "in" filter, so it must run
 * first on the same instance. Until it has run, those filters use an empty set.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * 成本还原数据集构建工厂
 *
 */
public class CostRecoveryDataInputFactory {
	/**
	 * Used only by buildTransInDataSet, to log distributed transfer-in bills whose transfer-out
	 * falls in another period.
	 */
	private static final Log logger = LogFactory.getLog(CostRecoveryDataInputFactory.class);
	/**
	 * Algo key passed to every QueryServiceHelper.queryDataSet call in this class.
	 */
	private static final String ALGOKEY = "kd.macc.sca.algox.CostRecoveryDataInputFactory";
	/**
	 * Supplies the date range, period, manufacturing org, default element and sub-element ids and
	 * the recovery dimension read by the builders.
	 */
	private CostRecoveryParams costRecoveryParams;

	private Long calOrgId;
	private Long costAccountId;

	/**
	 * The set of collected cost object ids starts empty and is only filled by
	 * buildFactnedInputDataSet.
	 */
	public CostRecoveryDataInputFactory(CostRecoveryParams crParams, Long costAccountId, Long calOrgId) {
		this.costRecoveryParams = crParams;
		this.calOrgId = calOrgId;
		this.costAccountId = costAccountId;
	}

	/**
	 * Nonzero cost object ids from the finished-output rows; duplicates collapse, and the set is
	 * never cleared, so repeated calls on one instance keep adding to it.
	 */
	private Set<Long> costObjectIdSet = new HashSet<Long>();

	/**
	 * Description 构造完工产品入库数据集，并收集成本对象
	 * 
	 * @return DataSet
	 */
	public DataSet buildFactnedInputDataSet(Set<Long> materialIdSet) {
		// Selects output bills of this org with a bizdate inside the inclusive start and end
		// dates, application "sca" and bill status "C".
		QFilter filter = new QFilter("org.id", QCP.equals, calOrgId);
		filter.and("bizdate", QCP.large_equals, costRecoveryParams.getStartDate());
		filter.and("bizdate", QCP.less_equals, costRecoveryParams.getEndDate());
		filter.and("appnum", QCP.equals, "sca");
		filter.and("billstatus", QCP.equals, "C");
		// A manufacturing org id of 0 means no restriction on the cost object's manufacturing org.
		if (costRecoveryParams.getManuOrgId() != 0L) {
			filter.and("entryentity.costobject.manuorg.id", QCP.equals, costRecoveryParams.getManuOrgId());
		}
		// A null material set leaves materials unrestricted.
		if (materialIdSet != null) {
			filter.and("material.id", QCP.in, materialIdSet);
		}
		// 产品入库数量
		DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_factnedoutputbill",
				"org.id as calOrgId," + "material.id as materialId," + "version.id as materialVerId,"
						+ "auxpty.id as materialAuxPropId," + "entryentity.costobject.id as costObjectId,"
						+ "entryentity.qty as qty," + "sourcebill as sourceBillId,"
						+ "sourcebillentry as sourceBillEntryId",
				filter.toArray(), null);
		// Gathers the source bill entry ids so the inventory org can be read from the matching
		// manufacturing inbound bill entries.
		Set<Long> sourceBillEntryId = Sets.newHashSet();
		// Iterates a copy so the original DataSet stays available for the join below.
		for (Row row : dataSet.copy()) {
			sourceBillEntryId.add(row.getLong("sourceBillEntryId"));
		}
		QFilter invQfilter = new QFilter("billentry.id", QCP.in, sourceBillEntryId);
		DataSet invDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "im_mdc_mftmanuinbill",
				"org.id as invOrgId," + "billentry.id as sourceBillEntryId", invQfilter.toArray(), null);
		// Inner join: output rows whose source entry has no matching inbound bill entry are
		// dropped; the rest gain invOrgId.
		dataSet = dataSet.join(invDataSet).on("sourceBillEntryId", "sourceBillEntryId")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "invOrgId" }).finish();

		// A second copy is walked here because dataSet is still needed for the grouping below.
		DataSet forDataSet = dataSet.copy();
		for (Row row : forDataSet) {
			Long tmpCostObjectId = row.getLong("costObjectId");
			// A cost object id of 0 is not added, so rows without a cost object never widen the
			// later filters.
			if (tmpCostObjectId != 0L) {
				costObjectIdSet.add(tmpCostObjectId);
			}
		}
		// Drops costObjectId and source columns and sums quantity, e.g. two rows of 3 and 5 for
		// the same org, inventory org, material, version and aux property give one row of 8.
		DataSet factnedDataSet = dataSet
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId" })
				.sum("qty").finish();
		return factnedDataSet;
	}

	/**
	 * Description 构造成本计算结果的DataSet
	 * 
	 * @return DataSet
	 */
	public DataSet buildCalcresultDataSet(Set<Long> materialIdSet) {
		/**
		 * 单据id,成本中心,产品,材料,数量,金额,差异,核算成本项目,核算费用
		 */
		QFilter filter = new QFilter("org.id", QCP.equals, calOrgId);
		// Restricts results to the run's period, this cost account, the cost objects collected
		// earlier, entry data type "1" and the given products.
		filter.and("period.id", QCP.equals, costRecoveryParams.getPeriodId());
		filter.and("costaccount.id", QCP.equals, costAccountId);
		filter.and("costobject.id", QCP.in, costObjectIdSet);
		filter.and("entryentity.datatype", QCP.equals, "1");
		filter.and("costobject.material.id", QCP.in, materialIdSet);
		DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_calcresult", getCalcresultBizField(),
				filter.toArray(), null);
		// Sub-element types 001 and 002 keep the entry's own material, version and aux property as
		// sub-material.
		DataSet materialPropArrDataSet = dataSet.filter("subElementType in ( '001','002')");
		// Types 003 to 005 carry no material of their own here.
		DataSet otherPropArrDataSet = dataSet.filter("subElementType in ('003','004','005')");
		// For those types the product's material, version and aux property are copied into the
		// sub-material columns.
		otherPropArrDataSet = otherPropArrDataSet.select(
				"calOrgId,manuOrgId,materialId,materialVerId,materialAuxPropId,materialId as subMaterialId,materialVerId as subMertialVerId,materialAuxPropId as subMerialAuxPropId,"
						+ "costObjectId,elementId,subElementId,subElementType,qty,amount,diffAmount,sourceInfo");
		// The union recombines both parts; rows of any other sub-element type are left out.
		dataSet = materialPropArrDataSet.union(otherPropArrDataSet);
		// A zero subMaterialId also falls back to the product columns, e.g. a 001 row with
		// sub-material 0 is booked against the product itself.
		dataSet = dataSet.select("calOrgId,manuOrgId,materialId,materialVerId,materialAuxPropId,"
				+ "case when subMaterialId=0 then materialId else subMaterialId end as subMaterialId,"
				+ "case when subMaterialId=0 then materialVerId else subMertialVerId end  as subMertialVerId,"
				+ "case when subMaterialId=0 then materialAuxPropId else subMerialAuxPropId end as subMerialAuxPropId,"
				+ "costObjectId,elementId,subElementId,subElementType,qty,amount,diffAmount,sourceInfo");
		// Drops costObjectId and sourceInfo and sums quantity, amount and difference per product,
		// sub-material and element key.
		DataSet calcresultDataSet = dataSet
				.groupBy(new String[] { "calOrgId", "manuOrgId", "materialId", "materialVerId", "materialAuxPropId",
						"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId",
						"subElementType" })
				.sum("qty").sum("amount").sum("diffAmount").finish();

		return calcresultDataSet;
	}

	/**
	 * Quantity is opening plus current-period quantity; sourceInfo records "sca_calcresult."
	 * followed by the bill id.
	 */
	private String getCalcresultBizField() {
		return "org.id as calOrgId,costobject.manuorg.id as manuOrgId,costobject.material.id as materialId,costobject.bomversion.id as materialVerId,costobject.auxpty.id as materialAuxPropId,"
				+ " entryentity.material.id  as subMaterialId, entryentity.matversion.id as subMertialVerId, entryentity.auxpty.id as subMerialAuxPropId,"
				+ "costobject.id as costObjectId,entryentity.element.id as elementId,entryentity.subelement.id as subElementId,"
				+ "entryentity.subelement.type as subElementType,entryentity.pdstartqty+entryentity.pdcurrqty as qty,entryentity.pdcompanount as amount,"
				+ "entryentity.diff as diffAmount,"
				+ "concat('sca_calcresult.',id) as sourceInfo";
	}

	/**
	 * Description 构造采购差异分配的DataSet
	 * 
	 * @return DataSet
	 */
	public DataSet buildPurchdiffallocDataSet() {
		// Takes approved allocation bills (status "C", biz type "00") for the run's period, this
		// account and the collected cost objects.
		QFilter filter = new QFilter("org.id", QCP.equals, calOrgId);
		filter.and("period.id", QCP.equals, costRecoveryParams.getPeriodId());
		filter.and("billstatus", QCP.equals, "C");
		filter.and("costaccount.id", QCP.equals, costAccountId);
		filter.and("becostobject.id", QCP.in, costObjectIdSet);
		filter.and("biztype", QCP.equals, "00");

		// Element and sub-element come from the default ids spliced into the select as constants,
		// and subElementType is fixed to '001'. No quantity column is produced, only amount.
		DataSet purchdiffallocDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_purchdiffalloc",
				"org.id as calOrgId,becostobject.manuorg.id as manuOrgId,period.id as periodId,"
						+ "becostobject.material as materialId,becostobject.bomversion as materialVerId,becostobject.auxpty as materialAuxPropId,"
						+ "material.id  as subMaterialId,version.id as subMertialVerId,auxpty as subMerialAuxPropId,"
						+ "becostobject.id as costObjectId,"
						+ costRecoveryParams.getDefaultElementId() + " as elementId,"
						+ costRecoveryParams.getDefaultSubElementId() + " as subElementId,'001' as subElementType,"

						+ "entryentity.amount as amount,"
						+ "concat('sca_purchdiffalloc.',id) as sourceInfo",
				filter.toArray(), null);

		// Sums amount per key, and maxP keeps a single sourceInfo per group chosen by amount.
		purchdiffallocDataSet = purchdiffallocDataSet.groupBy(new String[] { "calOrgId", "manuOrgId", "materialId",
				"materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
				"elementId", "subElementId", "subElementType" }).sum("amount").maxP("amount", "sourceInfo").finish();
		return purchdiffallocDataSet;
	}

	/**
	 * Reads half-product structure entries for the given period rather than the run's period,
	 * optionally limited to the manufacturing org. Rows are returned ungrouped with level, tree
	 * path, quantity, amount coefficient and unabsorbed flag.
	 */
	public DataSet buildPreConstrDataSet(Set materialIdSet, Long periodId) {
		QFilter filter = new QFilter("org.id", QCP.equals, calOrgId);
		filter.and("billstatus", QCP.equals, "C");
		filter.and("costaccount.id", QCP.equals, costAccountId);
		if (costRecoveryParams.getManuOrgId() != 0L) {
			filter.and("prdorg.id", QCP.equals, costRecoveryParams.getManuOrgId());
		}
		filter.and("period.id", QCP.equals, periodId);
		filter.and("material.id", QCP.in, materialIdSet);
		DataSet preConstrDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide",
				"storageorgunit.id as invOrgId," + "entryentity.level as level," + "entryentity.treepath as treepath,"
						+ "material.id as materialId," + "materialversion.id as materialVerId,"
						+ "auxprop.id as materialAuxPropId," + "entryentity.submaterial.id  as subMaterialId,"
						+ "entryentity.submaterialversion.id as subMertialVerId,"
						+ "entryentity.submaterialauxprop.id as subMerialAuxPropId,"
						+ "entryentity.element.id as elementId," + "entryentity.subelement.id as subElementId,"
						+ "entryentity.subelement.type as subElementType," + "entryentity.qty as qty,"
						+ "entryentity.amountCoeff as amountCoeff," + "entryentity.isunabsorb as isUnAbsorbd",
				filter.toArray(), null);
		return preConstrDataSet;
	}

	/**
	 * Returns inventory balance quantity and amount as at the start of the run's period, grouped
	 * by inventory org, material, version, aux property and flag.
	 */
	public DataSet buildBalanceDataSet(Set<Long> materialIdSet) {
		// 判断是否使用新余额表
		boolean isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal",
				"CalBalanceService", "isNewPeriodBal", new Object[0]);
		if (isNewPeriodBal) {
			return getNewBalanceDataSet(materialIdSet);
		}

		QFilter balfilter = new QFilter("calorg.id", QCP.equals, calOrgId);
		balfilter.and("costaccount.id", QCP.equals, costAccountId);
		if (costRecoveryParams.getManuOrgId() != 0L) {
			// With a manufacturing org set, only storage orgs that OrgUnitServiceHelper relates to
			// it (relation codes "04" and "05") are read.
			List<Long> invLists = OrgUnitServiceHelper.getAllToOrg("04", "05",
					costRecoveryParams.getManuOrgId());
			balfilter.and("storageorgunit.id", QCP.in, invLists);
		}
		DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(costRecoveryParams.getPeriodId(), "bd_period");
		// Encodes the period as year times 100 plus period number, e.g. period 7 of a year gives
		// year*100+7, so periods compare in order as integers.
		int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
		// A balance row applies when it starts at or before the current period and ends after it.
		balfilter.and("period", QCP.less_equals, periodNum);
		balfilter.and("endperiod", QCP.large_than, periodNum);
		balfilter.and("material.id", QCP.in, materialIdSet);
		DataSet balDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance",
				"calorg.id as calOrgId," + getBalanceInvOrgField() + ",material.id as materialId,"
						+ "mversion.id as materialVerId,assist.id as materialAuxPropId,"
						+ "period,"
						+ "case when period = " + periodNum + " then periodbeginqty else periodendqty end as qty,"
						+ "case when period = " + periodNum
						+ " then periodbeginactualcost else periodendactualcost end as amount,"
						+ "'A' as isUnAbsorbd",
				balfilter.toArray(), null);
		// Every balance row is flagged 'A'; groups whose summed quantity is 0 are dropped even if
		// their amount is not.
		balDataSet = balDataSet
				.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "isUnAbsorbd" })
				.sum("qty").sum("amount").finish().filter("qty<>0");
		return balDataSet;
	}

	// In the org dimension the finished and structure rows carry inventory org 0, so balances do too.
	private String getBalanceInvOrgField() {
		// The dimension is matched by its string value; any other dimension keeps one row per
		// storage org.
		return SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(costRecoveryParams.getCalDimension()) ? "0L as invOrgId"
				: "storageorgunit.id as invOrgId";
	}

	/**
	 * Same filters and opening-balance rule as the old table, but cal_bal holds a row per cost
	 * sub-element.
	 */
	private DataSet getNewBalanceDataSet(Set<Long> materialIdSet) {
		QFilter balfilter = new QFilter("calorg.id", QCP.equals, calOrgId);
		balfilter.and("costaccount.id", QCP.equals, costAccountId);
		// 按生产组织对应的库存组织过滤
		if (costRecoveryParams.getManuOrgId() != 0L) {
			List<Long> invLists = OrgUnitServiceHelper.getAllToOrg("04", "05", costRecoveryParams.getManuOrgId());
			balfilter.and("storageorgunit.id", QCP.in, invLists);
		}
		// 获取当前期间
		DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(costRecoveryParams.getPeriodId(), "bd_period");
		int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
		balfilter.and("period", QCP.less_equals, periodNum);
		balfilter.and("endperiod", QCP.large_than, periodNum);
		balfilter.and("material.id", QCP.in, materialIdSet);
		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_bal",
				"calorg.id as calOrgId," + getBalanceInvOrgField() + ",material.id as materialId," +
						"mversion.id as materialVerId,assist.id as materialAuxPropId," +
						"period,costsubelement," +
						"case when period = " + periodNum + " then baseqty else baseqty_bal end as qty," +
						"case when period = " + periodNum
						+ " then actualcost else actualcost_bal end as amount," + "'A' as isUnAbsorbd",
				balfilter.toArray(), null);
		// Quantity is taken only from the default sub-element's rows, so it is not counted once
		// per sub-element.
		DataSet qtyDs = ds.copy()
				.filter("costsubelement=" + costRecoveryParams.getDefaultSubElementId())
				.select("invOrgId,materialId,materialVerId,materialAuxPropId,isUnAbsorbd,qty,0 as amount");
		// Amounts come from every sub-element row with quantity 0, then both parts are summed,
		// e.g. three sub-element rows of 10 units each give quantity 10 and the total of their
		// costs.
		return ds.select("invOrgId,materialId,materialVerId,materialAuxPropId,isUnAbsorbd,0 as qty,amount")
				.union(qtyDs)
				.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "isUnAbsorbd" })
				.sum("qty").sum("amount").finish();
	}

	/**
	 * Unlike the other builders, no bill status filter is applied here.
	 */
	public DataSet buildUnabsorbdiffDataSet() {
		QFilter filter = new QFilter("org.id", QCP.equals, calOrgId);
		filter.and("period.id", QCP.equals, costRecoveryParams.getPeriodId());
		filter.and("costaccount.id", QCP.equals, costAccountId);
		filter.and("costobject.id", QCP.in, costObjectIdSet);

		// Sub-material columns repeat the cost object's own material, version and aux property.
		DataSet unabsorbdiffDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_unabsorbdiff",
				"org.id as calOrgId,costobject.manuorg.id as manuOrgId,period.id as periodId,"
						+ "costobject.material as materialId,costobject.bomversion as materialVerId,costobject.auxpty as materialAuxPropId,"
						+ "costobject.material  as subMaterialId,costobject.bomversion as subMertialVerId,costobject.auxpty as subMerialAuxPropId,"
						+ "costobject.id as costObjectId,"
						+ "entryentity.element.id as elementId,entryentity.subelement.id as subElementId,entryentity.subelement.type as subElementType,"
						+ "entryentity.amount as amount,"
						+ "case when entryentity.subelement.type='001' then 'B' else 'A' end as isUnAbsorbd,"
						+ "concat('sca_unabsorbdiff.',id) as sourceInfo",
				filter.toArray(), null);

		// Sums amount per key, and maxP keeps a single sourceInfo per group chosen by amount.
		unabsorbdiffDataSet = unabsorbdiffDataSet.groupBy(new String[] { "calOrgId", "manuOrgId", "materialId",
				"materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
				"elementId", "subElementId", "subElementType", "isUnAbsorbd" }).sum("amount").maxP("amount", "sourceInfo")
				.finish();
		return unabsorbdiffDataSet;
	}
	
	/**
	 * 
	 * @Description: 获取本期调入数据集
	 * @param crParams
	 *            参数
	 * @param costaccountId
	 *            成本核算账簿
	 * @param calOrgId
	 *            核算组织
	 * @param materialIdSet
	 *            产品Id集合
	 */
	public DataSet buildTransInDataSet(CostRecoveryParams crParams, Long costaccountId,
			Long calOrgId, Set<Long> materialIdSet) {
		// Cost record filter built from the parameters rather than the instance fields: org,
		// account, period, status 'C' and the given materials.
		QFilter calFilter = new QFilter("calorg", QCP.equals, calOrgId);
		calFilter.and("costaccount", QCP.equals, costaccountId);
		calFilter.and("period", QCP.equals, crParams.getPeriodId());
		calFilter.and("billstatus", QCP.equals, Character.valueOf('C'));
		calFilter.and("entry.material", QCP.in, materialIdSet);

		// 核算成本差异单条件过滤
	    QFilter coadjFilter = new QFilter("calorg", QCP.equals, calOrgId);
	    // Same scope for the cost difference bills read below.
	    coadjFilter.and("costaccount", QCP.equals, costaccountId);
	    coadjFilter.and("period", QCP.equals, crParams.getPeriodId());
	    coadjFilter.and("billstatus", QCP.equals, Character.valueOf('C'));
	    coadjFilter.and("entryentity.material", QCP.in, materialIdSet);
		// 直接调拨
		QFilter transFilter = new QFilter("bizentityobject", QCP.equals, "im_transdirbill");
		// Direct transfer bills of type 'B'; calBillType IN keeps only the receiving side.
		transFilter.and("transtype", QCP.equals, Character.valueOf('B'));
		QFilter transInFilter = new QFilter("calBillType", QCP.equals, "IN");
		// 调拨单据集合
		DataSet transInBillIdDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity",
				"entry.id as costRecordEntryId,bizbillid", new QFilter[] { calFilter, transFilter, transInFilter },
				null);
        // Entry ids match cost difference bills; bill ids locate the matching cost records and
        // transfer bills.
        Set<Long> costRecordEntryIdSet = Sets.newHashSetWithExpectedSize(160);
		Set<Long> transDirBillIdSet = Sets.newHashSetWithExpectedSize(160);
		for (Row row : transInBillIdDs) {
            costRecordEntryIdSet.add(row.getLong("costRecordEntryId"));
			transDirBillIdSet.add(row.getLong("bizbillid"));
		}
		// 直接调拨成本表数据
		String commonFilter = "costaccount.id as costaccountId,calorg.id as calOrgId,"
				+ "period.id as periodId,period.id as outPeriodId,0 as getHalfHidePeriodId,"
				+ "entry.id as entryId,entry.material.id as materialId,0L as materialVerId,0L as materialAuxPropId";
		// A difference adds to the cost, e.g. cost 100 with adjustment -5 gives 95, and no
		// difference bill leaves 100.
		String commonSelect = "costaccountId,calOrgId,periodId,outPeriodId,getHalfHidePeriodId,materialId,"
				+ "materialVerId,materialAuxPropId,transInOrgId,transInQty,bizBillId,"
				+ "case when adjustamt is null then standardCost else standardCost+adjustamt end as transInAmt";
		// Rows are selected only by bill id and the IN side. Accounting type 'D' uses standard
		// cost, others actual cost; outPeriodId is the current period and getHalfHidePeriodId 0.
		DataSet transInCostRecordDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity",
				commonFilter + ",storageorgunit.id as transInOrgId," + "entry.baseqty as transInQty,"
						+ "case when entry.accounttype=='D' then entry.standardcost else entry.actualcost end as standardCost,"
						+ "bizbillid as bizBillId",
				new QFilter[] { new QFilter("bizbillid", QCP.in, transDirBillIdSet), transInFilter }, null);
		// 核算成本差异单
	    QFilter caFilter = new QFilter("entryentity.invbillentryid", QCP.in, costRecordEntryIdSet);
        // Only difference bills with create type 'W' within the same org, account and period
        // count.
        caFilter.and("createtype", QCP.equals, 'W');
	    DataSet caDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_stdcostdiffbill",
	            "entryentity.invbillentryid as invbillentryid,entryentity.adjustamt as adjustamt", 
	            new QFilter[]{caFilter, coadjFilter}, null);
	    // Summing per entry keeps the left join from multiplying cost record rows.
	    caDs = caDs.groupBy(new String[] {"invbillentryid"}).sum("adjustamt").finish();
	    // The left join keeps entries with no difference bill; their adjustamt is null, which
	    // commonSelect handles.
	    transInCostRecordDs = transInCostRecordDs.leftJoin(caDs).on("entryId", "invbillentryid")
	            .select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] {"adjustamt"}).finish(); 
        transInCostRecordDs = transInCostRecordDs.select(commonSelect);
		// 获取调出组织
		DataSet invTransOutOrgDs = QueryServiceHelper.queryDataSet(ALGOKEY, "im_transdirbill",
				"outorg.id as transOutOrgId,id as bizBillId", new QFilter[] { new QFilter("id", QCP.in, transDirBillIdSet) },
				null);
		// Grouping without sums deduplicates bill and out-org pairs, so the join below does not
		// repeat cost rows.
		invTransOutOrgDs = invTransOutOrgDs.groupBy(new String[] { "transOutOrgId", "bizBillId" }).finish();
		// Inner join: cost rows whose bill is not found lose their row; the rest gain
		// transOutOrgId.
		DataSet transInDataSet = transInCostRecordDs.join(invTransOutOrgDs).on("bizBillId", "bizBillId")
				.select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] { "transOutOrgId" }).finish();

		// 分布调入
		transFilter = new QFilter("bizentityobject", QCP.equals, "im_transinbill");
		// Same lookup for distributed transfer-in bills.
		transFilter.and("transtype", QCP.equals, Character.valueOf('B'));
		transInBillIdDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity",
				"entry.id as costRecordEntryId,bizbillid", new QFilter[] { calFilter, transFilter, transInFilter },
				null);
		Set<Long> transInBillIdSet = Sets.newHashSetWithExpectedSize(160);
		// The entry set is cleared so only these bills' entries match difference bills below.
		costRecordEntryIdSet.clear();
		for (Row row : transInBillIdDs) {
            costRecordEntryIdSet.add(row.getLong("costRecordEntryId"));
			transInBillIdSet.add(row.getLong("bizbillid"));
		}

		// The distributed branch runs only when such bills exist; otherwise only direct transfers
		// are returned.
		if (transInBillIdSet.size() > 0) {
			// Transfer-out dates are formatted as year and month digits to be matched against
			// bd_period numbers below.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");

			// 分布调入成本表数据
			transInCostRecordDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity",
					commonFilter + ",storageorgunit.id as transInOrgId," + "entry.baseqty as transInQty,"
							+ "case when entry.accounttype=='D' then entry.standardcost else entry.actualcost end as standardCost,"
							+ "bizbillid as bizBillId",
					new QFilter[] { new QFilter("bizbillid", QCP.in, transInBillIdSet), transInFilter }, null);
		    // 核算成本差异单
		    caFilter = new QFilter("entryentity.invbillentryid", QCP.in, costRecordEntryIdSet);
	        // Same create type and scope rules as for direct transfers.
	        caFilter.and("createtype", QCP.equals, 'W');
		    caDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_stdcostdiffbill",
		            "entryentity.invbillentryid as invbillentryid,entryentity.adjustamt as adjustamt", 
		            new QFilter[]{caFilter, coadjFilter}, null);
		    // One summed adjustment per entry before joining.
		    caDs = caDs.groupBy(new String[] {"invbillentryid"}).sum("adjustamt").finish();
	        // Entries without a difference keep a null adjustamt.
	        transInCostRecordDs = transInCostRecordDs.leftJoin(caDs).on("entryId", "invbillentryid")
	            .select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] {"adjustamt"}).finish(); 
			// Reduces to the common column layout.
			transInCostRecordDs = transInCostRecordDs.select(commonSelect);
			// 分布调入源单
			invTransOutOrgDs = QueryServiceHelper.queryDataSet(ALGOKEY, "im_transinbill",
					"id as bizBillId,outorg.id as transOutOrgId,billentry.srcbillId as srcbillId,billentry.srcbillentity as srcbillentity",
					new QFilter[]{new QFilter("id", QCP.in, transInBillIdSet)}, null);
			// Entries whose source is directly a transfer-out bill.
			DataSet relTransOutDs = invTransOutOrgDs.copy().filter("srcbillentity='im_transoutbill'");// 出关联出
			// Entries whose source is an earlier transfer-in bill.
			DataSet relTransInDs = invTransOutOrgDs.copy().filter("srcbillentity='im_transinbill'");// 入关联出
			// Collects the upstream transfer-in bill ids.
			Set<Long> srcbillidSet = Sets.newLinkedHashSetWithExpectedSize(16);
			for (Row row : relTransInDs.copy()) {// 入关联出-通过上级入单取调出单
				srcbillidSet.add(Long.parseLong(row.getString("srcbillId")));
			}
			// Reads the source ids of those upstream transfer-in bills.
			DataSet tmpTransInBillDs = QueryServiceHelper.queryDataSet(ALGOKEY, "im_transinbill",
					"id as bizBillId,billentry.srcbillId as srcbillId",
					new QFilter[] { new QFilter("id", QCP.in, srcbillidSet) }, null);
			//分布调拨后跨期，需要找到分布调入的上级单据，用于查询半成品消耗
			relTransInDs = relTransInDs.join(tmpTransInBillDs).on("srcbillId", "bizBillId").select(new String[]{"bizBillId","transOutOrgId"},new String[]{"srcbillId"}).finish();//入关联出-取得调出单
			// Drops srcbillentity so both parts share columns for the union.
			relTransOutDs = relTransOutDs.removeFields(new String[]{"srcbillentity"});
			// Both parts now point from the transfer-in bill to a transfer-out bill id.
			invTransOutOrgDs = DataSetHelper.union(relTransOutDs,relTransInDs);//出关联出+入关联
			// Collects the transfer-out bill ids.
			srcbillidSet.clear();
			for (Row row : invTransOutOrgDs.copy()) {
				srcbillidSet.add(Long.parseLong(row.getString("srcbillId")));
			}
			// Reads each transfer-out bill's business time to find its period.
			DataSet transOutBillDs = QueryServiceHelper.queryDataSet(ALGOKEY, "im_transoutbill",
					"id as bizBillId,biztime as bizDate", new QFilter[] { new QFilter("id", QCP.in, srcbillidSet) },
					null);

			// Builds (bill id, year-month string) rows; a null biztime would fail in format.
			List<Object[]> newValues = Lists.newArrayList();
			for (Row row : transOutBillDs.copy()) {
				Object[] values = new Object[2];
				values[0] = row.getLong("bizBillId");
				Date bizDate = row.getDate("bizDate");
				values[1] = sdf.format(bizDate);
				newValues.add(values);
			}
			RowMeta rm = new RowMeta(new String[] { "bizBillId", "periodNumber" },
					new DataType[] { DataType.LongType, DataType.StringType });
			// In-memory DataSet so the period strings can be joined.
			DataSet periodIdDs = Algo.create("kd.macc.sca.algox.costrec.CostRecoveryDataInputFactory.buildTransInDataSet")
					.createDataSet(newValues.iterator(), rm);
			// Candidate periods are limited to the period type of the run's period.
			DataSet periodDs = QueryServiceHelper.queryDataSet(ALGOKEY, "bd_period",
					"id as periodId,number as periodNumber", new QFilter[] { new QFilter("periodtype", QCP.equals,
							BusinessDataServiceHelper.loadSingle(crParams.getPeriodId(), "bd_period").getLong("periodtype.id")) }, null);
			// Periods are matched by number within the current period's type, so each bill gets one
			// period.
			periodIdDs = periodIdDs.join(periodDs).on("periodNumber", "periodNumber")
					.select(new String[] { "bizBillId", "periodId" }).finish();
			// Rebuilds rows with the transfer-out period and the period to read half-product
			// consumption from.
			newValues = Lists.newArrayList();
			for (Row row : periodIdDs) {
				Object[] values = new Object[3];
				values[0] = row.getLong("bizBillId");
				Long periodId = row.getLong("periodId");
				values[1] = periodId;
				// When the transfer-out period differs from the run's period, the bill is logged
				// and the period after the transfer-out period is used; otherwise 0.
				if (periodId != crParams.getPeriodId()) {
					logger.info("存在跨期的分布调入单：" + row.getLong("bizBillId"));
					values[2] = PeriodHelper.getNextPeriodId(periodId);
				} else {
					values[2] = 0L;
				}
				newValues.add(values);
			}
			// In-memory DataSet for the join back to the bills.
			rm = new RowMeta(new String[] { "bizBillId", "periodId", "getHalfHidePeriodId" },
					new DataType[] { DataType.LongType, DataType.LongType, DataType.LongType });
			periodIdDs = Algo.create("kd.macc.sca.algox.costrec.CostRecoveryDataInputFactory.buildTransInDataSet")
					.createDataSet(newValues.iterator(), rm);
			// Left join on the transfer-out id; bills whose date found no period get nulls.
			invTransOutOrgDs = invTransOutOrgDs.leftJoin(periodIdDs).on("srcbillId", "bizBillId")
					.select(invTransOutOrgDs.getRowMeta().getFieldNames(),
							new String[] { "periodId", "getHalfHidePeriodId" })
					.finish();
			// Nulls default to the run's period, spliced in as a long literal, and to 0.
			invTransOutOrgDs = invTransOutOrgDs.select(new String[] { "bizBillId", "transOutOrgId", "srcbillId",
					"case when periodId is null then " + crParams.getPeriodId() + "L else periodId end as periodId",
					"case when getHalfHidePeriodId is null then 0L else getHalfHidePeriodId end as getHalfHidePeriodId" });
			// Grouping without sums removes duplicate entry rows per bill.
			invTransOutOrgDs = invTransOutOrgDs
					.groupBy(new String[] { "bizBillId", "transOutOrgId", "srcbillId", "periodId", "getHalfHidePeriodId" })
					.finish();

			// Keeps the cost record's periodId and takes the transfer-out period as outPeriodId.
			transInCostRecordDs = transInCostRecordDs.join(invTransOutOrgDs).on("bizBillId", "bizBillId")
					.select(new String[] { "costaccountId", "calOrgId", "periodId", "bizBillId", "materialId",
							"materialVerId", "materialAuxPropId", "transInOrgId", "transInQty", "transInAmt" },
							new String[] { "transOutOrgId", "periodId outPeriodId", "getHalfHidePeriodId" })
					.finish();
			// Adds the distributed rows to the direct transfer rows.
			transInDataSet = DataSetHelper.union(transInDataSet, transInCostRecordDs);
		}
		// Sums quantity and amount per org, periods, material and the in and out orgs; bill ids
		// are dropped.
		transInDataSet = transInDataSet.groupBy(new String[] { "calOrgId", "periodId", "outPeriodId",
				"getHalfHidePeriodId", "materialId", "materialVerId", "materialAuxPropId", "transInOrgId", "transOutOrgId" })
				.sum("transInQty").sum("transInAmt").finish();

		return transInDataSet;
	}

}
