/*
 * Builds two inputs for cost recovery: the material levels that set the order in which products
 * are handled, and the finished-product data set of sub-material quantities and amounts.
 * getMatLvlList levels the materials found in cost calculation results. It then adds produced and
 * half-product materials that fall in no level, and takes out materials in nested groups.
 * buildFinishDataSet must read inbound product rows first, because they fill the cost object id
 * set that the two cost-result queries filter on. It then merges quantity and amount rows in an
 * AlgoX session and converts them by inventory organization when the restore dimension asks for
 * it.
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.MaterialLevelHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

public class ScaCostRecDataInputService extends CostRecBaseDataInputService {

	/**
	 * Prefix for the query keys of this service's data set queries.
	 */
	private static final String ALGOKEY_PRE = "ScaCRecDI";
	private static final Log logger = LogFactory.getLog(ScaCostRecDataInputService.class);

	@Override
	public List<Set<Long>> getMatLvlList(List<List<Long>> nestMatGroupsIds, Map<String, String> nestMatTreePaths) {
		// Levels come from material consumption rows in this period's cost results, and distinct
		// merges rows that repeat once the value columns are dropped.
		CostRecoveryParams args = this.getCrParams();
		DataSet lvlDataSet = getLvlDataSource(args).distinct();
		List<List<String>> nestMatGroups = new ArrayList<>(10);
		// A map created here is local, so tree paths the helper writes into it are not visible to
		// the caller.
		if (nestMatTreePaths == null) {
			nestMatTreePaths = Maps.newHashMapWithExpectedSize(10);
		}

		// Nested groups are written into nestMatGroups as strings keyed by material id; the last
		// flag asks the helper for nest handling only when the caller passed a list to receive
		// group ids.
		List<List<LevelMatCode>> materlvl = MaterialLevelHelper.getMatLevelList(lvlDataSet, null, null, null,
				nestMatGroups, nestMatTreePaths, nestMatGroupsIds != null);
		Set<Long> prodIds = buildCurrentFactMatSet(args);
		Set<Long> preProdIds = buildPreProductList(args);

		// Candidates are materials with inbound production this period plus materials in the
		// half-product structure table; each is removed below once it is placed, so only unplaced
		// ones remain.
		prodIds.addAll(preProdIds);

		// 删除套件中的物料
		for (List<String> matGroup : nestMatGroups) {

			List<Long> nestMatGroupId = new ArrayList<>(10);
			for (String mat : matGroup) {
				nestMatGroupId.add(getMaterialIdFromNestGroup(mat));
			}
			// Group ids are appended to the caller's list, and nested materials are kept out of
			// the leftover set.
			nestMatGroupsIds.add(nestMatGroupId);
			prodIds.removeAll(nestMatGroupId);
		}

		List<Set<Long>> lvlMatList = new ArrayList<>(10);
		if (materlvl == null) {
			materlvl = new ArrayList<>(10);
		}

		// 物料分层后，按层收集子物料
		for (List<LevelMatCode> curCalcMat : materlvl) {
			// Empty levels are skipped, so no empty set ever enters lvlMatList.
			if (curCalcMat.isEmpty()) {
				continue;
			}
			Set<Long> curCalcMatIdSet = Sets.newHashSetWithExpectedSize(curCalcMat.size());
			for (LevelMatCode actCalcMaterial : curCalcMat) {
				curCalcMatIdSet.add(actCalcMaterial.getSubmaterial());
			}
			if (!curCalcMatIdSet.isEmpty()) {
				lvlMatList.add(curCalcMatIdSet);
				// A material placed in a level is no longer a leftover.
				prodIds.removeAll(curCalcMatIdSet);
			}
		}

		// 当前产品在成本计算表中没有，但是在成本计算半成品结构表中存在，直接加入到lvlMatList的最后，一次执行
		if (!prodIds.isEmpty()) {
			// Leftovers join the deepest level so they run in one pass after everything else; for
			// example levels [{A,B},{C}] with leftovers {D} give [{A,B},{C,D}], and with no levels
			// the result is [{D}].
			if (lvlMatList.isEmpty()) {
				lvlMatList.add(prodIds);
			} else {
				lvlMatList.get(lvlMatList.size() - 1).addAll(prodIds);
			}
		}

		return lvlMatList;
	}

	/**
	 * Reads parent and child material pairs from cost result material rows, limited to product
	 * types A and C and sub-element type 001.
	 */
	private DataSet getLvlDataSource(CostRecoveryParams args) {
		QFilter filter = new QFilter("org", QCP.in, args.getRelationCalOrgIds());
		filter.and("costaccount", QCP.in, args.getRelationCostAccountIds());
		filter.and("period", QCP.equals, args.getPeriodId());
		filter.and("entryentity.datatype", QCP.equals, "1"); // 材料
		filter.and("entryentity.material", QCP.large_than, 0); // 剔除物料为0的记录
		filter.and("entryentity.producttype", QCP.in, new String[] { "A", "C" });
		filter.and("entryentity.subelement.type", QCP.in, new String[] { "001" });
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("costobject.manuorg.id", QCP.equals, args.getManuOrgId());
		}
		
		// Auxiliary property and version columns are fixed at 0, so levels are built on material
		// ids alone.
		String selectFields = "entryentity.material AS submaterial,"
				+ "entryentity.material.number AS submaterialnumber,"
				+ "0L AS subauxpty,"
				+ "0L AS submatversion,"
				+ "entryentity.obj.material AS material,"
				+ "entryentity.obj.material.number AS materialnumber,"
				+ "0L AS auxpty,"
				+ "0L AS matversion,"
				+ "entryentity.pdcompqty pdcompqty,"
				+ "entryentity.pdcompanount pdcompanount,"
				+ "entryentity.diffqty diffqty,"
				+ "entryentity.diff diff";

		DataSet calcResult = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcresult", "sca_calcresult", selectFields,
				filter.toArray(), null);
		
		// Keeps only rows with any nonzero completed quantity, completed amount, difference
		// quantity or difference, then drops those four columns so only the structure columns
		// reach the levelling helper.
		return calcResult.filter("pdcompqty!=0 or pdcompanount!=0 or diffqty!=0 or diff!=0").removeFields(new String[] {"pdcompqty","pdcompanount","diffqty","diff"});
	}

	/**
	 * 从嵌套组的Key中获取物料id，Key以@分隔，第一段为物料id
	 * @param nestGroup 嵌套键值
	 * @return 物料ID
	 */
	private Long getMaterialIdFromNestGroup(String nestGroup) {
		// A key "1001@x@y" gives 1001; a first segment that is not a number makes parseLong throw
		// NumberFormatException.
		String[] keyArr = nestGroup.split("@");
		return Long.parseLong(keyArr[0]);
	}

	/**
	 * 查询半成品结构表
	 * @param args 成本计算参数
	 * @return Set<Long> 物料ID所有物料ID的Set集合
	 */
	private Set<Long> buildPreProductList(CostRecoveryParams args) {
		// Same organization, cost account, period and optional manufacturing organization scope as
		// the level query, limited to half-product structures with billstatus "C".
		QFilter prdStructureFilter = new QFilter("org", QCP.in, args.getRelationCalOrgIds());
		prdStructureFilter.and("costaccount", QCP.in, args.getRelationCostAccountIds());
		prdStructureFilter.and("period", QCP.equals, args.getPeriodId());
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			prdStructureFilter.and("prdorg", QCP.equals, args.getManuOrgId());
		}
		prdStructureFilter.and("billstatus", QCP.equals, "C");

		DataSet prdStructure = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "prdstructure",
				"sca_halfprdstructure", "material.id as material", prdStructureFilter.toArray(), null);
		return ScaCalcHelper.getLongIdSetFromDs(prdStructure, "material", false);
	}

	/**
	 * 获取本期实际生产入库的成本计算对象物料
	 */
	public Set<Long> buildCurrentFactMatSet(CostRecoveryParams args) {
		// Scoped by the period's start and end dates on bookdate rather than by period id, for
		// inbound bills of application "sca" with billstatus "C".
		QFilter filter = new QFilter("org", QCP.in, args.getRelationCalOrgIds());
		filter.and("appnum", QCP.equals, "sca");
		filter.and("bookdate", QCP.large_equals, args.getStartDate());
		filter.and("bookdate", QCP.less_equals, args.getEndDate());
		filter.and("billstatus", QCP.equals, "C");
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("manuorg", QCP.equals, args.getManuOrgId());
		}
		String selectFields = "entryentity.costobject.material material";

		DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "factedout", "cad_factnedoutputbill",
				selectFields, filter.toArray(), null);
		Set<Long> currentFactMatSet = Sets.newHashSetWithExpectedSize(32);
		// Each row's cost object material goes into the set, and duplicates collapse.
		for (Row row : factned) {
			currentFactMatSet.add(row.getLong("material"));
		}
		return currentFactMatSet;
	}
	
	@Override
	public DataSet buildFinishDataSet(Long orgId, Long costaccountId, Set<Long> materialSet, IInfoMsgHandler inMsgHandler) {
		// Filled as a side effect of getCurrentFactDs; the two cost-result queries below depend on
		// it, so that call must come first.
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(128);
		DataSet factDs = getCurrentFactDs(orgId, costaccountId, materialSet, costobjectIds);
		DataSetXLogUtil.logDataSet(factDs, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工产品数量：", "AcaCostRecDataInputService_4", "macc-sca-algox"), inMsgHandler);
		
		DataSet calcResultFactQtyDs = getSubMatFactQty(orgId, costaccountId, costobjectIds);
		DataSetXLogUtil.logDataSet(calcResultFactQtyDs, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工明细数量：", "AcaCostRecDataInputService_4", "macc-sca-algox"), inMsgHandler);
		
		DataSet calcResultFactAmtDs = getSubMatFactAmt(orgId, costaccountId, costobjectIds);
		DataSetXLogUtil.logDataSet(calcResultFactAmtDs, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工明细实际成本：", "AcaCostRecDataInputService_4", "macc-sca-algox"), inMsgHandler);
		
		// The three plain data sets are fed into one AlgoX session, and nothing runs until commit.
		JobSession session = AlgoX.createSession("CostRec-FinishDs");
		DataSetX calcResultFactQtyDsX = session.fromInput(new DataSetInput(calcResultFactQtyDs));
		DataSetX calcResultFactAmtDsX = session.fromInput(new DataSetInput(calcResultFactAmtDs));
		DataSetX factDsX = session.fromInput(new DataSetInput(factDs));
		//字段统一
		calcResultFactQtyDsX = calcResultFactQtyDsX.addFields(new Field[] { new Field("finishAmount", DataType.BigDecimalType)}, new Object[] { BigDecimal.ZERO });
		DataSetX calcResultFactDsX = DataSetXHelper.unionIfRowDiff(calcResultFactQtyDsX, calcResultFactAmtDsX);
		
		//非材料或子物料为空时，以产品物料替换子物料
		calcResultFactDsX = calcResultFactDsX.map(new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				String subElementType = row.getString(sourceRowMeta.getFieldIndex("subElementType"));
				Long subMaterialId = row.getLong(sourceRowMeta.getFieldIndex("subMaterialId"));
				// A row keeps its own sub-material only when it has one and its sub-element type
				// is not 003, 004 or 005; otherwise it is charged to the product itself.
				if(!CadEmptyUtils.isEmpty(subMaterialId) && !("003".equals(subElementType) || "004".equals(subElementType) || "005".equals(subElementType))) {
					return row;
				}
				
				// Sub-material id, version and auxiliary property are all replaced, so the later
				// grouping keys stay consistent.
				row.set(sourceRowMeta.getFieldIndex("subMaterialId"), row.getLong(sourceRowMeta.getFieldIndex("materialId")));
				row.set(sourceRowMeta.getFieldIndex("subMertialVerId"), row.getLong(sourceRowMeta.getFieldIndex("materialVerId")));
				row.set(sourceRowMeta.getFieldIndex("subMerialAuxPropId"), row.getLong(sourceRowMeta.getFieldIndex("materialAuxPropId")));
				return row;
			}
		});
		
		// Grouping on the full key merges a quantity row and an amount row for the same item into
		// one row with both sums.
		calcResultFactDsX = calcResultFactDsX.groupBy(new String[] { "calOrgId", "materialId",
				"materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
				"costObjectId", "elementId", "subElementId", "subElementType" }).max("subMatUnitPrecision").sum("finishQty").sum("finishAmount");
		calcResultFactDsX = DataSetXLogUtil.logDataSetX(calcResultFactDsX, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工明细数量和金额合并：", "AcaCostRecDataInputService_4", "macc-sca-algox"), inMsgHandler);
		
		// In the organization-plus-manufacturing-organization dimension, figures are split by the
		// inventory organization that received the product.
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension())) {
			// Produced quantity per cost object and inventory organization; a cost object received
			// into two inventory organizations gives two rows, so the join below repeats each
			// detail row per organization.
			factDsX = factDsX.groupBy(new String[] { "invOrgId", "costObjectId", "materialId", "materialVerId", "materialAuxPropId" })
					.sum("productQty");
			//完工明细子物料关联完工产品成本计算对象，带出入库产品数量、入库库存组织
			calcResultFactDsX = calcResultFactDsX.join(factDsX).on("costObjectId", "costObjectId")
					.select(calcResultFactDsX.getRowMeta().getFieldNames(), new String[]{ "productQty", "invOrgId" } );

			//按库存组织折算
			calcResultFactDsX = calcResultFactDsX.groupBy(new String[] { "costObjectId", "subMaterialId",
					"subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId" })
					.reduceGroup(new ScaCalcFinishConvFunction(getCrParams().getAmtScale()));
			
			calcResultFactDsX = DataSetXLogUtil.logDataSetX(calcResultFactDsX, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
					ResManager.loadKDString("按库存组织折算：", "AcaCostRecDataInputService_4", "macc-sca-algox"), inMsgHandler);
			
			// productQty repeats on every sub-material row of a cost object, so max takes one
			// value per cost object before the sum across cost objects; for example cost object X
			// with three rows of 50 and cost object Y with 30 for the same material give 50 + 30 =
			// 80.
			DataSetX productDs = calcResultFactDsX.groupBy(new String[] { "invOrgId", "costObjectId", "materialId", "materialVerId", "materialAuxPropId" })
					.max("productQty").groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId" })
					.sum("productQty");

			// Detail quantities and amounts are summed across cost objects, so the result no
			// longer carries costObjectId or calOrgId.
			DataSetX subMaterialDs = calcResultFactDsX.groupBy(new String[] { "invOrgId", "materialId", "materialVerId",
					"materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",	"elementId", "subElementId", "subElementType" })
					.sum("finishQty").sum("finishAmount");
			calcResultFactDsX = subMaterialDs.join(productDs).on("invOrgId", "invOrgId")
					.on("materialId", "materialId").on("materialVerId", "materialVerId")
					.on("materialAuxPropId", "materialAuxPropId")
					.select(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
							"subMaterialId", "subMertialVerId", "subMerialAuxPropId",
							"elementId", "subElementId", "subElementType", "finishQty", "finishAmount" }, new String[] { "productQty" });

		} else {
			// Here invOrgId is the constant 0 set in getCurrentFactDs, so this sums produced
			// quantity per product across all cost objects.
			factDsX = factDsX.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId" })
					.sum("productQty");
			calcResultFactDsX = calcResultFactDsX.join(factDsX).on("materialId", "materialId")
					.on("materialVerId", "materialVerId")
					.on("materialAuxPropId", "materialAuxPropId")
					.select(calcResultFactDsX.getRowMeta().getFieldNames(), new String[]{ "productQty", "invOrgId" } );
		}

		// Rows where all three values are zero are dropped.
		calcResultFactDsX = calcResultFactDsX.filter("finishQty<>0 or finishAmount<>0 or productQty<>0");
		calcResultFactDsX = calcResultFactDsX.addFields(new Field[] { new Field("isUnAbsorbd", DataType.StringType)}, new Object[] { "A" });
		DataSetOutput resultSet = new DataSetOutput(calcResultFactDsX.getRowMeta());
		calcResultFactDsX.output(resultSet);
		
		try{
			// 提交作业，参数1为超时时间，参数2为超时时间单位
			long start = System.currentTimeMillis();
			// Blocks until the job ends and fails if it runs past 20 minutes; the exception is
			// logged and rethrown to the caller.
			session.commit(20, TimeUnit.MINUTES); // 阻塞执行，除非发生超时异常
			logger.info("生成计算结果单耗时：{}", System.currentTimeMillis() - start);
		} catch(Exception e){
			logger.error("生成计算结果单出错：", e);
			throw e;
		}

		// 读取结果输出，读取结果步骤不触发AlgoX作业执行
		return session.readDataSet(resultSet.getId());
	}

	/**
	 * Reads this period's inbound product rows for the given organization and materials and
	 * returns them with an invOrgId column; costobjectIds is an output parameter.
	 */
	private DataSet getCurrentFactDs(Long orgId, Long costaccountId, Set<Long> materialSet, Set<Long> costobjectIds) {
		CostRecoveryParams args = getCrParams();
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and("appnum", QCP.equals, "sca");
		filter.and("bookdate", QCP.large_equals, args.getStartDate());
		filter.and("bookdate", QCP.less_equals, args.getEndDate());
		filter.and("billstatus", QCP.equals, "C");
		// The material set must not be null because it is used directly in an in filter.
		filter.and("material", QCP.in, materialSet);

		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("manuorg", QCP.equals, args.getManuOrgId());
		}
		String selectFields = "org.id as calOrgId,"
				+ "entryentity.costobject.id as costObjectId,"
				+ "entryentity.qty as productQty,"
				+ "sourcebill as sourceBillId,"
				+ "sourcebillentry as sourceBillEntryId,"
				+ "entryentity.costobject.material.id as materialId,"
				+ "entryentity.costobject.bomversion.id as materialVerId,"
				+ "entryentity.costobject.auxpty.id as materialAuxPropId";

		DataSet factned = QueryServiceHelper.queryDataSet("factedoutputbill", "cad_factnedoutputbill",
				selectFields, filter.toArray(), null);
		// 收集来源分录id和成本计算对象id
		Set<Long> factEntryIdSet = Sets.newHashSetWithExpectedSize(32);
		// Iterating a DataSet consumes it, so the copy is read here and the original is kept for
		// the join or return.
		DataSet factnedCopy = factned.copy();
		for (Row row : factnedCopy) {
			factEntryIdSet.add(row.getLong("sourceBillEntryId"));
			costobjectIds.add(row.getLong("costObjectId"));
		}
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension())) {
			// 查询入库分录对应的库存组织
			QFilter qFilter = new QFilter("calorg", QCP.equals, orgId);
			qFilter.and("costaccount", QCP.equals, costaccountId);
			qFilter.and("period", QCP.equals, args.getPeriodId());
			qFilter.and("entry.bizbillentryid", QCP.in, factEntryIdSet);
			qFilter.and("calbilltype", QCP.equals, "IN");
			DataSet costrecordDs = QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity",
					"entry.bizbillentryid AS bizbillentryid,storageorgunit invOrgId", qFilter.toArray(), null);
			
			// A left join keeps inbound rows that have no matching cost record; their invOrgId is
			// then null.
			factned = factned.leftJoin(costrecordDs).on("sourceBillEntryId","bizbillentryid").
				select(factned.getRowMeta().getFieldNames(), new String[]{ "invOrgId" }).finish();
		} else {
			// Without the inventory organization dimension every row gets inventory organization
			// 0, which the grouping and join in buildFinishDataSet then use.
			factned = factned.addField("0L", "invOrgId");
		}
		
		return factned;
	}
	
	/**
	 * Gives finished sub-material quantity from material rows of the cost result, as completed
	 * quantity plus difference quantity, for the collected cost objects only.
	 */
	private DataSet getSubMatFactQty(Long orgId,Long costaccountId, Set<Long> costobjectIds) {
		CostRecoveryParams args = this.getCrParams();
		QFilter filter = new QFilter("org.id", QCP.equals, orgId);
		filter.and("period.id", QCP.equals, args.getPeriodId());
		filter.and("costaccount.id", QCP.equals, costaccountId);
		filter.and("entryentity.obj.id", QCP.in, costobjectIds);
		filter.and("entryentity.datatype", QCP.equals, "1");
		// Column names must match getSubMatFactAmt and the grouping keys in buildFinishDataSet,
		// including their existing spelling.
		String selectField = "org.id as calOrgId,entryentity.obj.material.id as materialId,"
				+ "entryentity.obj.bomversion.id as materialVerId,"
				+ "entryentity.obj.auxpty.id as materialAuxPropId, "
				+ "entryentity.material.id  as subMaterialId, "
				+ "entryentity.matversion.id as subMertialVerId, "
				+ "entryentity.auxpty.id as subMerialAuxPropId,"
				+ "entryentity.material.baseunit.precision as subMatUnitPrecision,"
				+ "entryentity.obj.id as costObjectId,entryentity.element.id as elementId,"
				+ "entryentity.subelement.id as subElementId,"
				+ "entryentity.subelement.type as subElementType,"
				+ "entryentity.pdcompqty+entryentity.diffqty as finishQty";
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcresult", "sca_calcresult", selectField,
				filter.toArray(), null);
	}

	/**
	 * Gives finished actual cost per sub-material from the difference cost result for the
	 * collected cost objects; this data set has no finishQty column.
	 */
	private DataSet getSubMatFactAmt(Long orgId, Long costaccountId, Set<Long> costobjectIds) {
		CostRecoveryParams args = this.getCrParams();
		
		QFilter filter = new QFilter("org.id", QCP.equals, orgId);
		filter.and("period.id",QCP.equals, args.getPeriodId());
		filter.and("costaccount.id", QCP.equals, costaccountId);
		filter.and("entryentity1.relacostobject1.id", QCP.in, costobjectIds);
		filter.and("entryentity1.type1", QCP.equals, "1");
		String selectField = "org.id as calOrgId,entryentity1.relacostobject1.material.id as materialId,"
				+ "entryentity1.relacostobject1.bomversion.id as materialVerId,"
				+ "entryentity1.relacostobject1.auxpty.id as materialAuxPropId, "
				+ "entryentity1.material1.id  as subMaterialId, "
				+ "entryentity1.matversion1.id as subMertialVerId, "
				+ "entryentity1.auxpty1.id as subMerialAuxPropId,"
				+ "entryentity1.relacostobject1.id as costObjectId,"
				+ "entryentity1.element1.id as elementId,"
				+ "entryentity1.subelement1.id as subElementId,"
				+ "entryentity1.subelement1.type as subElementType,"
				+ "entryentity1.compactcostupamt1 as finishAmount,"
				+ "entryentity1.relacostobject1.producttype producttype,"
				+ "isunallocdiff";
		
		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcresult", "sca_diffcalcresult", selectField,
				filter.toArray(), null);
		
		// Unallocated difference rows are dropped except for product type B, which keeps all its
		// rows; the two helper columns are then removed.
		return ds.filter("isunallocdiff=false or producttype='B'").removeFields(new String[] {"producttype", "isunallocdiff"});
	}

}
