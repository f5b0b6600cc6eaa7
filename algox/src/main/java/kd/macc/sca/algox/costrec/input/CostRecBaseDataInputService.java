/*
 * Gathers the input datasets for cost recovery: semi-finished hidden-cost rows, inventory
 * balances, inter-organisation transfer-ins and internal purchase receipts. Each public build
 * method reads the shared crParams for the manufacturing org, period, calculation dimension and
 * related org and account ids, then returns a grouped dataset. The balance path picks one of two
 * balance sources through a remote service flag and then clears version and auxiliary property ids
 * that do not matter for the material. crParams must be set through setCrParams before any build
 * method is called.
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * Abstract base whose build methods all depend on the crParams held here; the balance helpers and
 * the transfer-in method read it through both getCrParams() and the field directly.
 */
public abstract class CostRecBaseDataInputService implements CostRecDataInputService {

	private static final String ALGOKEY = CostRecBaseDataInputService.class.getSimpleName();
	private static final Log logger = LogFactory.getLog(CostRecBaseDataInputService.class);
	/**
	 * Stays null until setCrParams is called, so calling a build method first throws a
	 * NullPointerException on the first parameter read.
	 */
	private CostRecoveryParams crParams;

	public CostRecoveryParams getCrParams() {
		return crParams;
	}

	public void setCrParams(CostRecoveryParams crParams) {
		this.crParams = crParams;
	}

	@Override
	public DataSet buildPreConstrDataSet(Long orgId, Long costaccountId, Long periodId, Set<Long> materialIdSet) {
		// A manuOrgId of 0 means no production-org restriction; any other value adds a prdorg
		// filter, so only rows for that manufacturing org are returned.
		QFilter filter = new QFilter("org.id", QCP.equals, orgId);
		filter.and("billstatus", QCP.equals, "C");// 已审核
		filter.and("costaccount.id", QCP.equals, costaccountId);
		if (getCrParams().getManuOrgId() != 0) {
			filter.and("prdorg.id", QCP.equals, getCrParams().getManuOrgId());
		}
		filter.and("period.id", QCP.equals, periodId);
		filter.and("material.id", QCP.in, materialIdSet);
		// Returns one row per entry of each matching sca_halfprdhide bill, carrying the entry's
		// tree level and path together with sub-material, element and sub-element ids, quantity
		// and amount coefficient.
		DataSet salItemDs = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdhide",
				"storageorgunit.id as invOrgId,entryentity.level as level,entryentity.treepath as treepath,"
				+ "material.id as materialId,materialversion.id as materialVerId,auxprop.id as materialAuxPropId,"
				+ "entryentity.submaterial.id  as subMaterialId,entryentity.submaterialversion.id as subMertialVerId,"
				+ "entryentity.submaterialauxprop.id as subMerialAuxPropId,entryentity.element.id as elementId,"
				+ "entryentity.subelement.id as subElementId,entryentity.subelement.type as subElementType,"
				+ "entryentity.qty as qty,entryentity.amountCoeff as amountCoeff,entryentity.isunabsorb as isUnAbsorbd",
				filter.toArray(), null);
		return salItemDs;
	}

	@Override
	public DataSet buildBalanceDataSet(Long orgId, Long costaccountId, Set<Long> materialIdSet) {
		// The remote flag picks the balance table: cal_bal when true, cal_balance when false. The
		// cast unboxes the result, so a null reply would throw.
		boolean isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService",
				"isNewPeriodBal", new Object[0]);
		DataSet balDataSet = null;
		if (isNewPeriodBal) {
			balDataSet = getNewBalanceDataSet(orgId, costaccountId, materialIdSet);
		} else {
			balDataSet = getOldBalanceDataSet(orgId, costaccountId, materialIdSet);
		}
		// Each lookup is a left join on the material id. Rows with no match fall to the else
		// branch of the case and get 0, so the auxiliary property is kept only for materials where
		// it affects price, and the version only where versions are enabled.
		if (!balDataSet.isEmpty()) {
			DataSet matAuxDs = getAffectPriceDs(materialIdSet);
			balDataSet = balDataSet.leftJoin(matAuxDs).on("materialId", "effectpricemat")
					.select(new String[] { "invOrgId", "materialId", "qty", "amount", "materialVerId",
							"case when effectpricemat>0 then materialAuxPropId else 0L end materialAuxPropId" })
					.finish();
			DataSet matVerDs = getEnableMatVersionDs(materialIdSet);
			balDataSet = balDataSet.leftJoin(matVerDs).on("materialId", "effectvermat")
					.select(new String[] { "invOrgId", "materialId", "qty", "amount", "materialAuxPropId",
							"case when effectvermat>0 then materialVerId else 0L end materialVerId" })
					.finish();
		} else {
			// Only the old-balance query has isUnAbsorbd. It is removed here so that the addField
			// below does not add it twice. The non-empty branch drops it through its select lists.
			if (!isNewPeriodBal) {
				balDataSet = balDataSet.removeFields(new String[] { "isUnAbsorbd" });
			}
			// Rebuilds an empty dataset with the same row meta, so callers get a fresh, valid
			// empty input with the expected columns.
			balDataSet = Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), balDataSet.getRowMeta());
		}
		// Every row returned by either path ends with the constant isUnAbsorbd value 'A'.
		balDataSet = balDataSet.addField("'A'", "isUnAbsorbd");
		return balDataSet;
	}

	private DataSet getNewBalanceDataSet(Long orgId, Long costaccountId, Set<Long> materialIdSet) {
		QFilter balfilter = new QFilter("calorg.id", QCP.equals, orgId);
		balfilter.and("costaccount.id", QCP.equals, costaccountId);
		if (getCrParams().getManuOrgId() != 0) {
			// With a manufacturing org set, balances are limited to the storage orgs that
			// OrgUnitServiceHelper.getAllToOrg returns for it.
			List<Long> invLists = OrgUnitServiceHelper.getAllToOrg("04", "05", getCrParams().getManuOrgId());
			balfilter.and("storageorgunit.id", QCP.in, invLists);
		}
		DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(getCrParams().getPeriodId(), "bd_period");
		// Encodes year and period as one sortable integer. For example, year 2021 and period 3
		// give 2021*100+3 = 202103, which sorts after 202012, so the <= and > comparisons below
		// work while periodnumber stays below 100.
		int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
		// These two conditions keep balance rows whose range, from period inclusive to endperiod
		// exclusive, contains the current period.
		balfilter.and("period", QCP.less_equals, periodNum);
		balfilter.and("endperiod", QCP.large_than, periodNum);
		balfilter.and("material.id", QCP.in, materialIdSet);
		// Unless the calculation dimension is org plus manufacturing org, invOrgId is the constant
		// 0. Balances from all storage orgs then fall into one group per material key.
		String invOrgIdField = "0L invOrgId";
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension())) {
			invOrgIdField = "storageorgunit.id as invOrgId";
		}
		// A row stamped with exactly the current period uses its baseqty and actualcost. An older
		// row still in range uses the baseqty_bal and actualcost_bal columns instead.
		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY,
				"cal_bal",
				invOrgIdField + ",calorg.id as calOrgId,"
						+ "material.id as materialId,mversion.id as materialVerId,assist.id as materialAuxPropId,period,"
						+ "costsubelement,case when period = " + periodNum
						+ " then baseqty else baseqty_bal end as qty,case when period = " + periodNum
						+ " then actualcost else actualcost_bal end as amount",
				balfilter.toArray(), null);
		// 数量只取缺省子要素行，避免按子要素重复累计
		DataSet qtyDs = ds.copy().filter("costsubelement=" + crParams.getDefaultSubElementId())
				.select("invOrgId,materialId,materialVerId,materialAuxPropId,qty,0 as amount");
		// Amount is summed over every sub-element row, but qty comes only from the default
		// sub-element rows. For example, three sub-element rows, each with qty 10 and amounts 5, 6
		// and 7, give qty 10 and amount 18. Unlike the old path, rows with zero qty are kept.
		return ds.select("invOrgId,materialId,materialVerId,materialAuxPropId,0 as qty,amount").union(qtyDs)
				.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId" }).sum("qty")
				.sum("amount").finish();
	}

	private DataSet getOldBalanceDataSet(Long orgId, Long costaccountId, Set<Long> materialIdSet) {
		QFilter balfilter = new QFilter("calorg.id", QCP.equals, orgId);
		balfilter.and("costaccount.id", QCP.equals, costaccountId);
		if (getCrParams().getManuOrgId() != 0) {
			List<Long> invLists = OrgUnitServiceHelper.getAllToOrg("04", "05", getCrParams().getManuOrgId());
			balfilter.and("storageorgunit.id", QCP.in, invLists);
		}
		DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(getCrParams().getPeriodId(), "bd_period");
		int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
		balfilter.and("period", QCP.less_equals, periodNum);
		balfilter.and("endperiod", QCP.large_than, periodNum);
		balfilter.and("material.id", QCP.in, materialIdSet);
		String invOrgIdField = "0L invOrgId";
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension())) {
			invOrgIdField = "storageorgunit.id as invOrgId";
		}
		// Selects begin-of-period figures when the row's period is the current one and
		// end-of-period figures otherwise. There is no sub-element split, so qty is taken from
		// every row.
		DataSet balDataSet = QueryServiceHelper.queryDataSet(ALGOKEY,
				"cal_balance", 
				invOrgIdField
						+ ",calorg.id as calOrgId,"
						+ "material.id as materialId,mversion.id as materialVerId,assist.id as materialAuxPropId,period,"
						+ "case when period = " + periodNum
						+ " then periodbeginqty else periodendqty end as qty,case when period = " + periodNum
						+ " then periodbeginactualcost else periodendactualcost end as amount,'A' as isUnAbsorbd",
				balfilter.toArray(), null);
		// The qty<>0 filter runs after the sums. A key whose rows net to zero quantity is dropped
		// even when its amount is non-zero.
		return balDataSet
				.groupBy(
						new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "isUnAbsorbd" })
				.sum("qty").sum("amount").finish().filter("qty<>0");
	}

	/**
	 * 辅助属性影响价格的物料
	 * 
	 * @param materialIdSet
	 */
	private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
		QFilter filter = new QFilter("id", QCP.in, materialIdSet);
		filter.and("isuseauxpty", QCP.equals, true);
		filter.and("auxptyentry.isaffectprice", QCP.equals, true);
		// distinct() collapses the repeated material ids that the auxiliary-property entry filter
		// can produce, so the later left join does not multiply balance rows.
		DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY, "bd_material", "id as effectpricemat", new QFilter[] { filter }, null).distinct();
		return resultDs;
	}

	/**
	 * 启用物料版本的物料
	 * 
	 * @param materialIdSet
	 */
	private DataSet getEnableMatVersionDs(Set<Long> materialIdSet) {
		QFilter filter = new QFilter("id", QCP.in, materialIdSet);
		filter.and("isenablematerialversion",QCP.equals, true);
		// distinct() keeps one row per material, so the left join in buildBalanceDataSet adds at
		// most one match per balance row.
		DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY, "bd_material", "id as effectvermat", new QFilter[] { filter }, null).distinct();
		return resultDs;
	}

	@Override
	public DataSet buildTransInDataSet(Long costaccountId, Long calOrgId, Set<Long> materialIdSet) {
		// calFilter and coadjFilter share org, cost account, current period and billstatus. They
		// differ only in the entry path used for the material filter, because the cost record and
		// the diff bill name their entries differently.
		QFilter calFilter = new QFilter("calorg", QCP.equals, calOrgId);
		calFilter.and("costaccount", QCP.equals, costaccountId);
		calFilter.and("period", QCP.equals, crParams.getPeriodId());
		calFilter.and("billstatus", QCP.equals, 'C');
		calFilter.and("entry.material", QCP.in, materialIdSet);

		QFilter coadjFilter = new QFilter("calorg", QCP.equals, calOrgId);
		coadjFilter.and("costaccount", QCP.equals, costaccountId);
		coadjFilter.and("period", QCP.equals, crParams.getPeriodId());
		coadjFilter.and("billstatus", QCP.equals, 'C');
		coadjFilter.and("entryentity.material", QCP.in, materialIdSet);

		// 直接调拨单-调入核算
		QFilter transFilter = new QFilter("bizentityobject", QCP.equals, "im_transdirbill");
		transFilter.and("transtype", QCP.equals, 'B');
		QFilter transInFilter = new QFilter("calBillType", QCP.equals, "IN");
		// First pass over direct transfer bills: collects the inbound cost-record entry ids for
		// the adjustment lookup, and the bill ids for the detail query.
		DataSet transInBillIdDs = QueryServiceHelper
				.queryDataSet(ALGOKEY,
				"cal_costrecord_subentity", "entry.id as costRecordEntryId,bizbillid", new QFilter[] { calFilter, transFilter, transInFilter },
				null);
		Set<Long> costRecordEntryIdSet = Sets.newHashSetWithExpectedSize(160);
		Set<Long> transDirBillIdSet = Sets.newHashSetWithExpectedSize(160);
		for (Row row : transInBillIdDs) {
			costRecordEntryIdSet.add(row.getLong("costRecordEntryId"));
			transDirBillIdSet.add(row.getLong("bizbillid"));
		}
		String commonFilter = "costaccount.id as costaccountId,calorg.id as calOrgId,period.id as periodId,"
				+ "period.id as outPeriodId,"
				+ "0 as getHalfHidePeriodId,"
				+ "entry.id as entryId,entry.material.id as materialId,0L as materialVerId,0L as materialAuxPropId";
		String commonSelect = "costaccountId,calOrgId,periodId,outPeriodId,getHalfHidePeriodId,materialId,materialVerId,"
				+ "materialAuxPropId,transInOrgId,transInQty,bizBillId,"
				+ "case when adjustamt is null then standardCost else standardCost+adjustamt end as transInAmt";
		// This detail query filters only by bill id and the IN direction, not by calFilter, so
		// every inbound cost record of the collected bills is read. Cost is standardcost when
		// accounttype is 'D' and actualcost otherwise.
		DataSet transInCostRecordDs = QueryServiceHelper
				.queryDataSet(
						ALGOKEY,
						"cal_costrecord_subentity",
						commonFilter
								+ ",storageorgunit.id as transInOrgId,entry.baseqty as transInQty,"
								+ "case when entry.accounttype=='D' then entry.standardcost else entry.actualcost end as standardCost,bizbillid as bizBillId",
						new QFilter[] { new QFilter("bizbillid", QCP.in, transDirBillIdSet), transInFilter }, null);
		// 取组织间调拨的调整金额
		QFilter caFilter = new QFilter("entryentity.invbillentryid", QCP.in, costRecordEntryIdSet);
		caFilter.and("createtype", QCP.equals, 'W');
		DataSet caDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_stdcostdiffbill", "entryentity.invbillentryid as invbillentryid,entryentity.adjustamt as adjustamt",
				new QFilter[] { caFilter, coadjFilter},
				null);
		caDs = caDs.groupBy(new String[] { "invbillentryid" }).sum("adjustamt").finish();
		transInCostRecordDs = transInCostRecordDs.leftJoin(caDs).on("entryId", "invbillentryid")
				.select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] { "adjustamt" }).finish();
		transInCostRecordDs = transInCostRecordDs.select(commonSelect);

		DataSet invTransOutOrgDs = QueryServiceHelper
				.queryDataSet(ALGOKEY,
				"im_transdirbill", "outorg.id as transOutOrgId,id as bizBillId", new QFilter[] { new QFilter("id", QCP.in, transDirBillIdSet) },
				null);
		// A groupBy with no aggregates removes duplicate bill and out-org pairs, so the inner join
		// below cannot multiply cost-record rows.
		invTransOutOrgDs = invTransOutOrgDs.groupBy(new String[] { "transOutOrgId", "bizBillId" }).finish();
		// This is an inner join, so a cost record whose bill is not found in im_transdirbill is
		// dropped.
		DataSet transInDataSet = transInCostRecordDs.join(invTransOutOrgDs).on("bizBillId", "bizBillId")
				.select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] { "transOutOrgId" }).finish();

		// 分布调入单-调入核算
		transFilter = new QFilter("bizentityobject", QCP.equals, "im_transinbill");
		transFilter.and("transtype", QCP.equals, 'B');
		transInBillIdDs = QueryServiceHelper
				.queryDataSet(ALGOKEY,
				"cal_costrecord_subentity", "entry.id as costRecordEntryId,bizbillid",
				new QFilter[] { calFilter, transFilter, transInFilter }, null);
		Set<Long> transInBillIdSet = Sets.newHashSetWithExpectedSize(160);
		// The entry-id set is reused, so it is cleared before the transfer-in bill pass fills it
		// again.
		costRecordEntryIdSet.clear();
		for (Row row : transInBillIdDs) {
			costRecordEntryIdSet.add(row.getLong("costRecordEntryId"));
			transInBillIdSet.add(row.getLong("bizbillid"));
		}

		// The whole transfer-in branch is skipped when no such bills exist, and the
		// direct-transfer result is then grouped on its own.
		if (transInBillIdSet.size() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			transInCostRecordDs = QueryServiceHelper
					.queryDataSet(
							ALGOKEY, "cal_costrecord_subentity",
							commonFilter
									+ ",storageorgunit.id as transInOrgId,entry.baseqty as transInQty,"
									+ "case when entry.accounttype=='D' then entry.standardcost else entry.actualcost end as standardCost,bizbillid as bizBillId",
							new QFilter[] { new QFilter("bizbillid", QCP.in, transInBillIdSet), transInFilter },
							null);
		    // 取组织间调拨的调整金额
			caFilter = new QFilter("entryentity.invbillentryid", QCP.in, costRecordEntryIdSet);
			caFilter.and("createtype", QCP.equals, 'W');
			caDs = QueryServiceHelper.queryDataSet(ALGOKEY,
					"cal_stdcostdiffbill", "entryentity.invbillentryid as invbillentryid,entryentity.adjustamt as adjustamt",
					new QFilter[] { caFilter, coadjFilter}, null);
			caDs = caDs.groupBy(new String[] { "invbillentryid" }).sum("adjustamt").finish();
			transInCostRecordDs = transInCostRecordDs.leftJoin(caDs).on("entryId", "invbillentryid").select(transInCostRecordDs
					.getRowMeta().getFieldNames(), new String[] { "adjustamt" }).finish();
			transInCostRecordDs = transInCostRecordDs.select(commonSelect);
			invTransOutOrgDs = QueryServiceHelper.queryDataSet(ALGOKEY, "im_transinbill",
					"id as bizBillId,outorg.id as transOutOrgId,billentry.srcbillId as srcbillId,"
					+ "billentry.srcbillentity as srcbillentity",
					new QFilter[] { new QFilter("id", QCP.in, transInBillIdSet) },
					null);
			// 取分布调入的来源单据ID，分布调出单或分布调入单
			DataSet relTransOutDs = invTransOutOrgDs.copy().filter("srcbillentity='im_transoutbill'");
			DataSet relTransInDs = invTransOutOrgDs.copy().filter("srcbillentity='im_transinbill'");
			Set<Long> srcbillidSet = Sets.newLinkedHashSetWithExpectedSize(16);
			for (Row row : relTransInDs.copy()) {
				// srcbillId is read as a string and parsed, so a non-numeric value throws a
				// NumberFormatException.
				srcbillidSet.add(Long.parseLong(row.getString("srcbillId")));
			}
			DataSet tmpTransInBillDs = QueryServiceHelper.queryDataSet(ALGOKEY, "im_transinbill",
					"id as bizBillId,billentry.srcbillId as srcbillId",
					new QFilter[] { new QFilter("id", QCP.in, srcbillidSet) },
					null);
			// After this join, srcbillId for chained rows holds the earlier transfer-in bill's
			// source id, while bizBillId remains the current transfer-in bill.
			relTransInDs = relTransInDs.join(tmpTransInBillDs).on("srcbillId", "bizBillId").select(
					new String[] { "bizBillId", "transOutOrgId" }, 
					new String[] { "srcbillId" })
					.finish();
			// srcbillentity is removed so both parts have the same columns for the union.
			relTransOutDs = relTransOutDs.removeFields(new String[] { "srcbillentity" });
			invTransOutOrgDs = DataSetHelper.union(relTransOutDs, relTransInDs);
			// 取调出单的出库日期
			srcbillidSet.clear();
			for (Row row : invTransOutOrgDs.copy()) {
				srcbillidSet.add(Long.parseLong(row.getString("srcbillId")));
			}
			DataSet transOutBillDs = QueryServiceHelper.queryDataSet(ALGOKEY, "im_transoutbill",
					"id as bizBillId,biztime as bizDate",
					new QFilter[] { new QFilter("id", QCP.in, srcbillidSet) },  null);
			// Each transfer-out business time is turned into a yyyyMM string, for example a March
			// biztime becomes "YYYY03". It is then matched by exact string equality against
			// bd_period numbers of the current period's type. A bill whose string matches no
			// period drops out in the join at 328.
			List<Object[]> newValues = Lists.newArrayList();
			for (Row row : transOutBillDs.copy()) {
				Object values[] = new Object[2];
				values[0] = row.getLong("bizBillId");
				Date bizDate = row.getDate("bizDate");
				values[1] = sdf.format(bizDate);
				newValues.add(values);
			}
			RowMeta rm = new RowMeta(new String[] { "bizBillId", "periodNumber" },
					new DataType[] { DataType.LongType, DataType.StringType });
			DataSet periodIdDs = Algo.create("kd.macc.sca.algox.costrec.CostRecoveryDataInputFactory.buildTransInDataSet")
					.createDataSet(newValues.iterator(), rm);
			DataSet periodDs = QueryServiceHelper.queryDataSet(ALGOKEY, "bd_period",
					"id as periodId,number as periodNumber", new QFilter[] { new QFilter("periodtype", QCP.equals,
							BusinessDataServiceHelper.loadSingle(crParams.getPeriodId(), "bd_period").getLong("periodtype.id")) }, null);
			periodIdDs = periodIdDs.join(periodDs).on("periodNumber", "periodNumber")
					.select(new String[] { "bizBillId", "periodId" }).finish();
			// 如果存在跨期的分布调入单，则把分布调入的“记入接收的期间“修改为出库期间的下1期
			newValues = Lists.newArrayList();
			for (Row row : periodIdDs) {
				Object values[] = new Object[3];
				values[0] = row.getLong("bizBillId");
				Long periodId = row.getLong("periodId");
				values[1] = periodId;
				// When the outbound period differs from the current period, getHalfHidePeriodId is
				// set to the period after the outbound one. For the same period it is 0.
				if (periodId.longValue() != crParams.getPeriodId()) {
					logger.info("存在跨期的分布调入单：" + row.getLong("bizBillId"));
					values[2] = PeriodHelper.getNextPeriodId(periodId);
				} else {
					values[2] = 0L;
				}
				newValues.add(values);
			}
			rm = new RowMeta(new String[] { "bizBillId", "periodId", "getHalfHidePeriodId" },
					new DataType[] { DataType.LongType, DataType.LongType, DataType.LongType });
			periodIdDs = Algo.create("kd.macc.sca.algox.costrec.CostRecoveryDataInputFactory.buildTransInDataSet")
					.createDataSet(newValues.iterator(), rm);

			// The left join keeps sources with no resolved period. The select below fills them
			// with the current period id and getHalfHidePeriodId 0.
			invTransOutOrgDs = invTransOutOrgDs.leftJoin(periodIdDs).on("srcbillId", "bizBillId")
					.select(invTransOutOrgDs.getRowMeta().getFieldNames(), new String[] { "periodId", "getHalfHidePeriodId" })
					.finish();
			invTransOutOrgDs = invTransOutOrgDs.select(new String[] { "bizBillId", "transOutOrgId", "srcbillId",
					"case when periodId is null then " + crParams.getPeriodId() + "L else periodId end as periodId",
					"case when getHalfHidePeriodId is null then 0L else getHalfHidePeriodId end as getHalfHidePeriodId" });
			// Grouping on every column removes the duplicates that come from bills with several
			// entries.
			invTransOutOrgDs = invTransOutOrgDs
					.groupBy(
							new String[] { "bizBillId", "transOutOrgId", "srcbillId", "periodId", "getHalfHidePeriodId" })
					.finish();
			// periodId on the left side is the cost record's period. The joined periodId, the
			// outbound period, is renamed to outPeriodId.
			transInCostRecordDs = transInCostRecordDs.join(invTransOutOrgDs).on("bizBillId", "bizBillId")
					.select(new String[] {"costaccountId", "calOrgId", "periodId",
							"bizBillId", "materialId", "materialVerId", "materialAuxPropId", "transInOrgId",
							"transInQty", "transInAmt" }, new String[] {"transOutOrgId", "periodId outPeriodId", "getHalfHidePeriodId" })
					.finish();
			transInDataSet = DataSetHelper.union(transInDataSet, transInCostRecordDs);
		}
		// The final grouping drops costaccountId and bizBillId, summing quantity and amount per
		// org, period pair, material key and out and in org.
		transInDataSet = transInDataSet.groupBy(new String[] { "calOrgId", "periodId", "outPeriodId", "getHalfHidePeriodId",
				"materialId", "materialVerId", "materialAuxPropId", "transInOrgId", "transOutOrgId" })
				.sum("transInQty")
				.sum("transInAmt").finish();
		return transInDataSet;
	}

	@Override
	public DataSet buildPurInDataSet(Set<Long> materialIdSet) {
		QFilter supFilter = new QFilter("internal_company.id", QCP.in, crParams.getRelationCalOrgIds());
		DataSet supIdDs = QueryServiceHelper.queryDataSet(ALGOKEY+"supplier", "bd_supplier", "id",
				new QFilter[] { supFilter }, null);
		Set<Long> supIdSet = Sets.newHashSetWithExpectedSize(16);
		for (Row row : supIdDs) {
			supIdSet.add(row.getLong("id"));
		}
		QFilter calFilter = new QFilter("calorg", QCP.in, crParams.getRelationCalOrgIds());
		calFilter.and("costaccount", QCP.in, crParams.getRelationCostAccountIds());
		calFilter.and("period", QCP.equals, crParams.getPeriodId());
		calFilter.and("billstatus", QCP.equals, 'C');
		calFilter.and("issplitcreate",QCP.equals, false);
		calFilter.and("entry.material", QCP.in, materialIdSet);

		QFilter pursFilter = new QFilter("bizentityobject", QCP.equals, "im_purinbill");
		pursFilter.and(new QFilter("supplier.id", QCP.in, supIdSet));

		String commonFilter = "costaccount.id as costaccountId,calorg.id as calOrgId,period.id as periodId,"
				+ "calBillType,bizentityobject,entry.material.id as materialId,0L as materialVerId,0L as materialAuxPropId";
		DataSet transInCostRecordDs = QueryServiceHelper
				.queryDataSet(
						ALGOKEY+"costrecord",
						"cal_costrecord_subentity",
						commonFilter
								+ ",storageorgunit.id as invOrgId,entry.baseqty as pursInQty,entry.actualcost as pursInAmt,"
								+ "'P' as transType,supplier.internal_company.id as salesCalOrgId,bizbillid as bizBillId",
						new QFilter[] { calFilter, pursFilter }, null);
		// Grouping keys on salesCalOrgId, the supplier's internal company, and drops
		// costaccountId, bizBillId and the bill type fields. The result gives the received
		// quantity and cost per selling org and receiving storage org.
		transInCostRecordDs = transInCostRecordDs
				.groupBy(
						new String[] { "calOrgId", "periodId", "materialId", "materialVerId",
								"materialAuxPropId", "invOrgId", "salesCalOrgId" })
				.sum("pursInQty").sum("pursInAmt").finish();
		return transInCostRecordDs;
	}
}
