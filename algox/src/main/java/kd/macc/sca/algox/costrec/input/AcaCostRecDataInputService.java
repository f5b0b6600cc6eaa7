/*
 * Builds the input data for a cost recovery run from the aca calculation result bill
 * (aca_calcresult). getMatLvlList works out the order in which materials are recovered: it reads
 * parent and sub-material pairs from the calculation result, has MaterialLevelHelper split them
 * into levels and loop groups, then folds in this period's finished products and half-product
 * structure materials. buildFinishDataSet returns, per product, sub-material and cost element, the
 * finished quantity and amount together with the product's inbound quantity. It joins the
 * inventory entries and detail entries of the calculation result in one AlgoX session. When the
 * calculation dimension is org plus manufacturing org, it also splits the result by storage org,
 * taken from cost records. Every query reads its org, account, period and manufacturing org from
 * the shared getCrParams().
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.MaterialLevelHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 *	作用：初始化成本还原作业的数据（aca_calcresult 计算结果单）
 *	aca_calcresult aca模块的计算结果单
 */
public class AcaCostRecDataInputService extends CostRecBaseDataInputService{
	private static final String ALGOKEY = AcaCostRecDataInputService.class.getSimpleName();
	private static final Log logger = LogFactory.getLog(AcaCostRecDataInputService.class);
	/**
	 * 获取物料计算顺序
	 */
	@Override
	public List<Set<Long>> getMatLvlList(List<List<Long>> nestMatGroupsIds, Map<String, String> nestMatTreePaths) {
		//构建成本还原需要的参数集合
		CostRecoveryParams args = this.getCrParams();
		//=================================取出aca_calcresult计算结果单数据的子项产品=====================================
		//获取计算表基本数据（aca_calcresult计算结果单）
		DataSet allocDataSet = buildCalcResultDataSet(args).distinct();
		//投料层级计算
		List<List<String>> nestMatGroups = new ArrayList<>(10);
		// A null map is replaced only by a local one so the helper has somewhere to write tree
		// paths. Paths written there never reach the caller, who still holds null.
		if (nestMatTreePaths == null) {
			nestMatTreePaths = Maps.newHashMapWithExpectedSize(10);
		}
		// The last argument is true only when the caller passed a list for loop ids. The levels
		// come back as lists of LevelMatCode, and the loop groups are read from nestMatGroups
		// afterwards.
		List<List<LevelMatCode>> materlvl = MaterialLevelHelper.getMatLevelList(allocDataSet, null, null, null, nestMatGroups, nestMatTreePaths, nestMatGroupsIds != null);
		//======获取纯本期入库物料集合=======
		Set<Long> prodIds = buildCurrentFactMatSet(args);
		// ================ 组装半成品物料列表=====================
		//获取半成品结构中的物料列表
		Set<Long> preProdIds = buildPreProductList(args);
		//将半成品列表合并到产品集合中
		prodIds.addAll(preProdIds);
		//=============================组装闭环和空进度环节==============


		//遍历闭环组
		for (List<String> matGroup : nestMatGroups) {
			// Each loop group is turned into material ids. Those ids are removed from prodIds so
			// loop members are not placed in any plain level. Any loop group found requires
			// nestMatGroupsIds to be non-null.
			List<Long> nestMatGroupId = new ArrayList<>(10);
			//组装闭环物料
			for (String mat : matGroup) {
				// Each loop entry is a string whose text before the first "@" is the material id.
				nestMatGroupId.add(getMaterialIdFromNestGroup(mat));
			}
			nestMatGroupsIds.add(nestMatGroupId);
			//从入库集合中移除闭环组的
			prodIds.removeAll(nestMatGroupId);
		}

		//返回的结果
		List<Set<Long>> lvlMatList = new ArrayList<>(10);

		// A null result from the helper is treated as no levels, so the output is then built from
		// prodIds alone.
		if (materlvl == null){
			materlvl = new ArrayList<>(10);
		}

		// Only the sub-material of each LevelMatCode is kept, and level order is preserved. Ids
		// already placed in a level are removed from prodIds so no product is counted twice.
		for (List<LevelMatCode> curCalcMat : materlvl) {
			if (curCalcMat.isEmpty()) {
				continue;
			}
			// A set removes duplicates within one level when several parents share a sub-material.
			Set<Long> curCalcMatIdSet = Sets.newHashSetWithExpectedSize(curCalcMat.size());
			//遍历当前层级
			for (LevelMatCode actCalcMaterial : curCalcMat) {
				//存放子项产品
				curCalcMatIdSet.add(actCalcMaterial.getSubmaterial());
			}
			if (!curCalcMatIdSet.isEmpty()) {
				lvlMatList.add(curCalcMatIdSet);
				prodIds.removeAll(curCalcMatIdSet);
			}
		}

		//把剩余的prodIds添加到lvlMatList最后一层中
		if (!prodIds.isEmpty()) {
			// Products left over that belong to no level are recovered last. For example, with
			// prodIds {X, Y, B} and levels {B}, {C}, the result is [{B}, {C, X, Y}]. With no
			// levels at all, the result is [{X, Y, B}].
			if (lvlMatList.isEmpty()) {
				lvlMatList.add(prodIds);
			} else {
				// Adds into the last level's own set object, which is a set built above and not
				// prodIds.
				lvlMatList.get(lvlMatList.size() - 1).addAll(prodIds);
			}
		}

		return lvlMatList;
	}

	private Long getMaterialIdFromNestGroup(String nestGroup) {
		// A string without a numeric prefix before "@" makes parseLong throw
		// NumberFormatException.
		String[] keyArr = nestGroup.split("@");
		return Long.parseLong(keyArr[0]);
	}

	/**
	 * 查询半成品结构单中的物料
	 *
	 * @param args
	 * @return
	 */
	private Set<Long> buildPreProductList(CostRecoveryParams args) {
		// Selects audited (status C) half-product structure bills for the calc org, cost account
		// and period. The manufacturing org is added only when it is set.
		QFilter prdStructureFilter = new QFilter("org", "=", args.getCalOrgId());
		prdStructureFilter.and("costaccount", "=", args.getCostAccountId());
		prdStructureFilter.and("period", "=", args.getPeriodId());
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			prdStructureFilter.and("prdorg", "=", args.getManuOrgId());
		}
		prdStructureFilter.and("billstatus","=","C");
		DataSet prdStructure = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService4",
				"sca_halfprdstructure", "material.id as material", prdStructureFilter.toArray(), null);
		// Returns the distinct material ids of those structure bills. These are added to the
		// products that must appear in some level.
		return ScaCalcHelper.getLongIdSetFromDs(prdStructure, "material", false);
	}

	/**
	 * 获取本期入库产品id集合
	 * @return
	 */
	public Set<Long> buildCurrentFactMatSet(CostRecoveryParams args) {
		// ========================按核算组织、记账日期查询本期已审核的完工产出单=========================
		QFilter filter = new QFilter("org", "=", args.getCalOrgId());
		//来源应用固定值
		filter.and("appnum", "=", "aca");
		// Book date bounds are inclusive on both ends, covering the whole costing period.
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		// Only audited finished-output bills whose source app is aca are counted.
		filter.and("billstatus", "=", "C");
		//制造组织非空，过滤
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("manuorg", "=", args.getManuOrgId());
		}
		String selectFields = "entryentity.costobject.material material";
		DataSet factned = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService", "cad_factnedoutputbill",
				selectFields, filter.toArray(), null);
		// Rows are collected into a set, so a product appearing on several bills is kept once.
		Set<Long> currentFactMatSet = Sets.newHashSetWithExpectedSize(32);
		for (Row row : factned) {
			currentFactMatSet.add(row.getLong("material"));
		}
		return currentFactMatSet;
	}

	/**
	 * 查询aca的计算结果单数据，用于计算投料层级
	 * @param args
	 * @return
	 */
	private DataSet buildCalcResultDataSet(CostRecoveryParams args) {
		// Reads the calculation result entries that have a sub-material and whose related cost
		// object's product type is not B. These are used only to build the feed levels.
		QFilter filter = new QFilter("period", "=", args.getPeriodId());
		filter.and("org", "=", args.getCalOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("costobject.manuorg.id", "=", args.getManuOrgId());
		}
		filter.and("entryentity.submaterial", ">", 0L);
		filter.and("entryentity.relacostobject.producttype","!=","B");
		// Aux property and version are queried as constant 0, so the levels are keyed on material
		// alone. Rows whose finished quantity and finished amount are both zero are filtered out
		// afterwards, and those two columns are then dropped.
		DataSet calcResult = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService", "aca_calcresult",
				"entryentity.relacostobject.material AS material,entryentity.relacostobject.material.number AS materialnumber,"
						+ "0L AS auxpty,0L AS matversion,entryentity.submaterial AS submaterial,entryentity.submaterial.number AS submaterialnumber,"
						+ "0L AS subauxpty,0L AS submatversion,entryentity.currcomqty as pdFinQty,entryentity.currcomamount as pdFinAmt",
						filter.toArray(),
				null);
		//过滤出 产品完工数量 != 0 或者  产品实耗生产成本不为0的数据
		return calcResult.filter("pdFinQty!=0 or pdFinAmt!=0").removeFields("pdFinQty","pdFinAmt");
	}

	/**
	 * Takes the finished data from getFinishDsFromFact and replaces the three sub-material
	 * columns. Where subMaterialId is not positive, the product's own material, version and aux
	 * property are used instead. The replaced columns move to the end of the row, so callers must
	 * read them by name.
	 */
	@Override
	public DataSet buildFinishDataSet(Long orgId, Long costaccountId, Set<Long> materialSet,IInfoMsgHandler inMsgHandler) {
		//获取完工数据
		DataSet finDataDs = getFinishDsFromFact(orgId, costaccountId, materialSet,inMsgHandler);
		//子项物料字段移到末尾，子项物料为空时取产品物料
		List<String> fieldNames = new ArrayList<>(Arrays.asList(finDataDs.getRowMeta().getFieldNames()));
		fieldNames.remove("subMaterialId");
		fieldNames.remove("subMertialVerId");
		fieldNames.remove("subMerialAuxPropId");
		// For example, a row with subMaterialId 0 and materialId 100 comes out with subMaterialId
		// 100.
		fieldNames.add("case when subMaterialId>0 then subMaterialId else materialId end subMaterialId");
		fieldNames.add("case when subMaterialId>0 then subMertialVerId else materialVerId end subMertialVerId");
		fieldNames.add("case when subMaterialId>0 then subMerialAuxPropId else materialAuxPropId end subMerialAuxPropId");
		finDataDs = finDataDs.select(fieldNames.toArray(new String[0]));
		return finDataDs;
	}
	
	/**
	 * Builds the finished data in one AlgoX session. All DataSetX steps are lazy and only run at
	 * commit. The output must be registered before commit and is read back by its id afterwards.
	 */
	private DataSet getFinishDsFromFact(Long orgId, Long costaccountId, Set<Long> materialSet,IInfoMsgHandler inMsgHandler) {
		// Inventory entries are queried with columns prefixed h so they do not collide with the
		// detail columns in later joins.
		DataSet invDs = getCalResultFactDs(orgId, costaccountId, materialSet);
		DataSet detailDs = getCalResultDetailDs(orgId, costaccountId, materialSet);
		JobSession session = AlgoX.createSession("CostRec-FinishDs");
		DataSetX invDsX = session.fromInput(new DataSetInput(invDs));
		DataSetX detailDsX = session.fromInput(new DataSetInput(detailDs));
		// For the org plus manufacturing org dimension, each inventory row gets its storage org
		// from the matching cost record. The match is sourcebillentry to bizbillentryid. Because
		// it is a left join, rows without a record keep a null invOrgId.
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(this.getCrParams().getCalDimension())) {
			DataSet invStInfoDs = getCalCostRecordInfoByMaterialId(orgId, costaccountId, materialSet);
			DataSetX invStInfoDsX = session.fromInput(new DataSetInput(invStInfoDs));		
			invDsX  = invDsX.leftJoin(invStInfoDsX).on("sourcebillentry", "bizbillentryid")
					.select(invDsX.getRowMeta().getFieldNames(), new String[] { "invOrgId" });
			// Per header, cost object and storage org, picks one representative source entry and
			// sets every row's productQty to the total over distinct source entries.
			invDsX = invDsX.groupBy(new String[] { "hid","hcostobject","invOrgId"}).reduceGroup(new GroupReduceFunction() {
				private static final long serialVersionUID = 1L;
				@Override
				public RowMeta getResultRowMeta() {
					return this.sourceRowMeta;
				}
				@Override
				public void reduce(Iterable<RowX> iterable, Collector collector) {
					List<RowX> rowXList = DataSetXLogUtil.getListFromIterable(iterable);
					Object[] sumObj = null;
					Set<Long> entryIds = new HashSet<>(10);
					for (RowX row : rowXList) {
						// A source entry is counted only on its first row, so an entry repeated
						// across subelements is not summed twice. A null quantity counts as zero.
						Long srcEntryId = row.getLong(sourceRowMeta.getFieldIndex("sourcebillentry"));
						BigDecimal proFinQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("productQty"));
						if (proFinQty == null) {
							proFinQty = BigDecimal.ZERO;
						}
						if (entryIds.add(srcEntryId)) {
							if (sumObj == null) {
								sumObj = new Object[] { srcEntryId, proFinQty, proFinQty };
								continue;
							}
							sumObj[2] = proFinQty.add((BigDecimal) sumObj[2]);	
							// The strict comparison keeps the earlier entry on ties. For example,
							// with E1 qty 5 (seen twice) and E2 qty 3: the totals go 5, then 8,
							// and every row gets E1 with productQty 8.
							if (proFinQty.compareTo((BigDecimal) sumObj[1]) > 0) {
								sumObj[0] = srcEntryId;
								sumObj[1] = proFinQty;
							}
						}
					}	
					for (RowX row : rowXList) {
						if (sumObj != null) {
							row.set(sourceRowMeta.getFieldIndex("sourcebillentry"), sumObj[0]);
							row.set(sourceRowMeta.getFieldIndex("productQty"), sumObj[2]);
						}
						collector.collect(row);
					}
				}

			});
			// All rows of a group now carry the same productQty, so max keeps that total.
			// pdFinAmount is summed over rows of the same subelement.
			invDsX = invDsX
					.groupBy(new String[] { "hid", "hcostobject", "hmaterialId", "hmaterialVerId",
							"hmaterialAuxPropId", "sourcebillentry", "hsubElementId", "invOrgId" })
					.max("productQty").sum("pdFinAmount");
			
			// Maps each subelement to its type and cost element. A left join keeps inventory rows
			// whose subelement has no element detail.
			DataSet elementDs = getElementDs();
			elementDs = elementDs.select("subelement,subelementType hsubElementType, element helementId");
			DataSetX elementDsX = session.fromInput(new DataSetInput(elementDs));
			invDsX = invDsX.leftJoin(elementDsX).on("hsubElementId", "subelement")
				.select(invDsX.getRowMeta().getFieldNames(),new String[]{"hsubElementType","helementId"});
		} else {
			// In the other dimension every row gets storage org 0, so grouping by invOrgId later
			// yields a single org bucket.
			invDsX = invDsX.addFields(new Field[]{new Field("invOrgId", DataType.LongType)}, new Object[]{0L});
		}
		DataSetX finResultDsx = null;
		DataSetX productQtyDsx = null;
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(this.getCrParams().getCalDimension())) {
			// Detail quantity and amount are summed per calc result, cost object, product,
			// sub-material and subelement before joining.
			detailDsX = detailDsX.groupBy(new String[] { "id", "costobject", "materialId", "materialVerId",
					"materialAuxPropId", "subMaterialId", "subMatUnitPrecision", "subMertialVerId", "subMerialAuxPropId",
					"elementId", "subElementId", "subElementType" }).sum("finishQty").sum("finishAmount");
			invDsX = invDsX.groupBy(new String[] { "hid", "hcostobject", "hmaterialId", "hmaterialVerId",
					"hmaterialAuxPropId", "sourcebillentry", "helementId", "hsubElementId", "hsubElementType","invOrgId" }).max("productQty")
					.sum("pdFinAmount");
			// Inventory rows are matched to detail rows on header id, cost object and subelement.
			// An inventory subelement with no detail row keeps null detail columns.
			DataSetX resultDsx = invDsX.leftJoin(detailDsX).on("hid", "id").on("hcostobject", "costobject").on("hsubElementId","subElementId")
					.select(invDsX.getRowMeta().getFieldNames(), detailDsX.getRowMeta().getFieldNames());
			resultDsx = DataSetXLogUtil.logDataSetX(resultDsx, this.getCrParams().getDebugColName(), this.getCrParams().getDebugColValue(),
					ResManager.loadKDString("入库数据与完工数据关联：", "AcaCostRecDataInputService_0", "macc-sca-algox", new Object[0]), inMsgHandler);
			// When no detail matched, the keys are copied from the inventory side so the row still
			// carries its product and element. The sub-material and quantity columns stay as the
			// join left them.
			resultDsx = resultDsx.map(new MapFunction() {
				private static final long serialVersionUID = 1L;
				@Override
				public RowMeta getResultRowMeta() {
					return this.sourceRowMeta; 
				}
				@Override
				public RowX map(RowX row) {
					Long materialId = row.getLong(this.sourceRowMeta.getFieldIndex("materialId"));
					if (!CadEmptyUtils.isEmpty(materialId)) {
						return row;
					} else {
						row.set(this.sourceRowMeta.getFieldIndex("id"), row.get(this.sourceRowMeta.getFieldIndex("hid")));
						row.set(this.sourceRowMeta.getFieldIndex("costobject"), row.get(this.sourceRowMeta.getFieldIndex("hcostobject")));
						row.set(this.sourceRowMeta.getFieldIndex("materialId"), row.get(this.sourceRowMeta.getFieldIndex("hmaterialId")));
						row.set(this.sourceRowMeta.getFieldIndex("materialVerId"), row.get(this.sourceRowMeta.getFieldIndex("hmaterialVerId")));
						row.set(this.sourceRowMeta.getFieldIndex("materialAuxPropId"), row.get(this.sourceRowMeta.getFieldIndex("hmaterialAuxPropId")));
						row.set(this.sourceRowMeta.getFieldIndex("elementId"), row.get(this.sourceRowMeta.getFieldIndex("helementId")));
						row.set(this.sourceRowMeta.getFieldIndex("subElementId"), row.get(this.sourceRowMeta.getFieldIndex("hsubElementId")));
						row.set(this.sourceRowMeta.getFieldIndex("subElementType"), row.get(this.sourceRowMeta.getFieldIndex("hsubElementType")));
						return row;
					}

				}
			});
			resultDsx = DataSetXLogUtil.logDataSetX(resultDsx, this.getCrParams().getDebugColName(), this.getCrParams().getDebugColValue(),
					ResManager.loadKDString("按入库单折算前数据：", "AcaCostRecDataInputService_1", "macc-sca-algox", new Object[0]), inMsgHandler);
			// Each calc result, cost object and subelement group is passed to
			// ActCalcFinishConvFunction together with the amount scale.
			resultDsx = resultDsx.groupBy(new String[] { "id", "costobject", "subElementId"}).reduceGroup(new ActCalcFinishConvFunction(this.getCrParams().getAmtScale()));
			resultDsx = DataSetXLogUtil.logDataSetX(resultDsx, this.getCrParams().getDebugColName(), this.getCrParams().getDebugColValue(),
					ResManager.loadKDString("按入库单折算后数据：", "AcaCostRecDataInputService_2", "macc-sca-algox", new Object[0]), inMsgHandler);
			// Every row of one source entry carries the same productQty. Max per entry takes it
			// once, and the sum adds distinct entries per product and storage org. For example,
			// entries of 8 and 4 give 12.
			productQtyDsx = resultDsx
					.groupBy(new String[] { "id", "materialId", "materialVerId", "materialAuxPropId", "invOrgId", "sourcebillentry" })
					.max("productQty");
			productQtyDsx = productQtyDsx
					.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId", "invOrgId" })
					.sum("productQty");
			// Finished quantity and amount are summed across calc results per storage org,
			// product, sub-material and element. The product quantity is then attached by a left
			// join.
			finResultDsx = resultDsx
					.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
							"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId", "subElementId",
							"subElementType" })
					.sum("finishQty").sum("finishAmount");
			finResultDsx = finResultDsx.leftJoin(productQtyDsx).on("invOrgId", "invOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
					.select(finResultDsx.getRowMeta().getFieldNames(), new String[] { "productQty" });
		} else {
			// Without the manufacturing org dimension, detail rows are summed across all calc
			// result bills, since id and cost object are not part of the key.
			detailDsX = detailDsX.groupBy(new String[] { "materialId", "materialVerId",
					"materialAuxPropId", "subMaterialId", "subMatUnitPrecision", "subMertialVerId", "subMerialAuxPropId",
					"elementId", "subElementId", "subElementType" }).sum("finishQty").sum("finishAmount");
			// Max per product and source entry removes the repeats of one entry's quantity before
			// it is summed per product.
			invDsX = invDsX.groupBy(
					new String[] {  "hmaterialId", "hmaterialVerId",
							"hmaterialAuxPropId", "sourcebillentry","invOrgId" })
					.max("productQty");
			invDsX = DataSetXLogUtil.logDataSetX(invDsX, this.getCrParams().getDebugColName(), this.getCrParams().getDebugColValue(),
					ResManager.loadKDString("入库单完工数量：", "AcaCostRecDataInputService_3", "macc-sca-algox", new Object[0]), inMsgHandler);
			productQtyDsx = invDsX.groupBy(new String[] {  "hmaterialId",
					"hmaterialVerId", "hmaterialAuxPropId", "invOrgId" }).sum("productQty");
			// A left join from product quantity keeps products that have inbound quantity but no
			// detail rows. For those rows the detail columns are null and are filled in below.
			finResultDsx = productQtyDsx.leftJoin(detailDsX).on("hmaterialId", "materialId").on("hmaterialVerId", "materialVerId").on("hmaterialAuxPropId", "materialAuxPropId")
					.select(new String[] {  "hmaterialId", "hmaterialVerId", "hmaterialAuxPropId", "invOrgId", "productQty"}, detailDsX.getRowMeta().getFieldNames());
			finResultDsx = DataSetXLogUtil.logDataSetX(finResultDsx, this.getCrParams().getDebugColName(), this.getCrParams().getDebugColValue(),
					ResManager.loadKDString("关联产品数量：", "AcaCostRecDataInputService_4", "macc-sca-algox", new Object[0]), inMsgHandler);
			
			// Copied to local variables because the anonymous MapFunction can capture only
			// effectively final locals.
			Long elementId = this.getCrParams().getDefaultElementId();
			Long subelementId = this.getCrParams().getDefaultSubElementId();
			
			finResultDsx = finResultDsx.map(new MapFunction() {

				private static final long serialVersionUID = 1L;
				@Override
				public RowMeta getResultRowMeta() {
					return this.sourceRowMeta; 
				}
				@Override
				public RowX map(RowX row) {
					Long materialId = row.getLong(this.sourceRowMeta.getFieldIndex("materialId"));
					if (!CadEmptyUtils.isEmpty(materialId)) {
						return row;
					} else {
						// A product with no detail gets the default element and subelement, with
						// subelement type "001", so it still has an element row to recover into.
						row.set(this.sourceRowMeta.getFieldIndex("materialId"), row.get(this.sourceRowMeta.getFieldIndex("hmaterialId")));
						row.set(this.sourceRowMeta.getFieldIndex("materialVerId"), row.get(this.sourceRowMeta.getFieldIndex("hmaterialVerId")));
						row.set(this.sourceRowMeta.getFieldIndex("materialAuxPropId"), row.get(this.sourceRowMeta.getFieldIndex("hmaterialAuxPropId")));
						row.set(this.sourceRowMeta.getFieldIndex("elementId"), elementId);
						row.set(this.sourceRowMeta.getFieldIndex("subElementId"), subelementId);
						row.set(this.sourceRowMeta.getFieldIndex("subElementType"), "001");
						return row;
					}

				}
			});
		}
		// Every output row gets isUnAbsorbd set to "A".
		finResultDsx = finResultDsx.addFields(new Field[] { new Field("isUnAbsorbd", DataType.StringType)},
				new Object[] { "A" });
		DataSetOutput resultSet = new DataSetOutput(finResultDsx.getRowMeta());
		finResultDsx.output(resultSet);
		try {
			long start = System.currentTimeMillis();
			// Runs the whole session, waiting at most 20 minutes. Any failure is logged and
			// rethrown rather than returning partial data.
			session.commit(20, TimeUnit.MINUTES);
			logger.info("生成计算结果单耗时：{}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("生成计算结果单出错：", e);
			throw e;
		}	
		return session.readDataSet(resultSet.getId());
	}
	
	/**
	 * Reads the calculation result entries of type detail whose related product type is not B, for
	 * the given materials. The manufacturing org filter applies only when it is non-zero.
	 */
	private DataSet getCalResultDetailDs(Long orgId, Long costaccountId, Set<Long> materialSet) {
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("costaccount.id", "=", costaccountId);
		if (this.getCrParams().getManuOrgId() != 0) {
			filter.and("entryentity.relacostobject.manuorg.id", "=", this.getCrParams().getManuOrgId());
		}
		filter.and("period.id", "=", this.getCrParams().getPeriodId());
		filter.and("entryentity.relacostobject.material.id", "in", materialSet);
		filter.and("entryentity.type","=","detail");
		filter.and("entryentity.relaproducttype","!=","B");
		DataSet detailDs = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService", "aca_calcresult",
				"id,entryentity.relacostobject costobject,"
				+ "entryentity.relacostobject.material materialId,entryentity.relacostobject.bomversion  materialVerId,entryentity.relacostobject.auxpty  materialAuxPropId,"
				+ "entryentity.submaterial  subMaterialId,entryentity.submaterial.baseunit.precision as subMatUnitPrecision,entryentity.submatversion  subMertialVerId,entryentity.subauxpty  subMerialAuxPropId,"
				+ "entryentity.element  elementId,entryentity.subelement  subElementId,entryentity.subelement.type  subElementType,"
				+ "entryentity.currcomqty finishQty,entryentity.currcomamount finishAmount",
				filter.toArray(), null);

		return detailDs;
	}
	
	/**
	 * Reads the inventory entries of the calculation result for the given materials, excluding
	 * carry type B and product type B. sourcebillentry is kept so quantities can be deduplicated
	 * per inbound entry.
	 */
	private DataSet getCalResultFactDs(Long orgId, Long costaccountId, Set<Long> materialSet) {
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("costaccount.id", "=", costaccountId);
		if (this.getCrParams().getManuOrgId() != 0) {
			filter.and("inventoryentryentity.invcostobject.manuorg.id", "=", this.getCrParams().getManuOrgId());
		}
		filter.and("period.id", "=", this.getCrParams().getPeriodId());
		filter.and("inventoryentryentity.invcostobject.material.id", "in", materialSet);		
		filter.and("inventoryentryentity.carrytype","!=","B");
		filter.and("inventoryentryentity.invproducttype","!=","B");
		filter.and("inventoryentryentity.carrytype","!=","B");
		DataSet factDs = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService", "aca_calcresult",
				"id hid,"
				+ "inventoryentryentity.invcostobject hcostobject,"
				+ "inventoryentryentity.invcostobject.material hmaterialId,inventoryentryentity.invcostobject.bomversion  hmaterialVerId,inventoryentryentity.invcostobject.auxpty  hmaterialAuxPropId,"
				+ "inventoryentryentity.sourcebillentry sourcebillentry,inventoryentryentity.inventorysubelement  hsubElementId,"
				+ "inventoryentryentity.inventoryqty  productQty,"
				+ "inventoryentryentity.inventoryamount  pdFinAmount",
				filter.toArray(), null);
		return factDs;
	}
	
	/**
	 * Reads every cost element detail row without a filter, giving subelement, its type and its
	 * element.
	 */
	public static DataSet getElementDs() {
		return QueryServiceHelper.queryDataSet("AcaCostRecDataInputServicegetElement",
				"cad_elementdetail",
			    "subelement,subelement.type subelementType, element",
			    null,null);
	}
	
	/**
	 * Reads inbound (calbilltype IN) cost records for the given materials in the calc org, account
	 * and period. storageorgunit becomes invOrgId, keyed by bizbillentryid.
	 */
	private DataSet getCalCostRecordInfoByMaterialId(Long orgId,Long costaccountId, Set<Long> materialIds){
		QFilter qFilter = new QFilter("calorg", "=", orgId);
		qFilter.and("costaccount", "=", costaccountId);
		qFilter.and("period", "=", this.getCrParams().getPeriodId());
		qFilter.and("entry.material.id","in",materialIds);
		qFilter.and("calbilltype","=","IN");
		return QueryServiceHelper.queryDataSet("getCalCostRecord",
				"cal_costrecord_subentity", "id AS recordid,entry.bizbillentryid AS bizbillentryid,storageorgunit invOrgId",
				qFilter.toArray(), null);
	}
	/**
	 * Builds the same finished data as getFinishDsFromFact, but from the calc result's converted
	 * sub-material entries using plain DataSets instead of an AlgoX session.
	 */
	@SuppressWarnings("unused")
	private DataSet getFinishDsFromThird(Long orgId, Long costaccountId, Set<Long> materialSet) {
		logger.info("{}@{}:****factnedDataSet start****", this.getCrParams().getCalcReportId(), costaccountId);
		//总耗时
		long start = System.currentTimeMillis();
		DataSet calResultDs = getCalResultDs(orgId, costaccountId, materialSet);
		
		logger.info("{}@{}:****factnedDataSet 获取数据****{}", this.getCrParams().getCalcReportId(), 
				 costaccountId, System.currentTimeMillis() - start);
		//子项物料字段移到末尾，子项物料为空时取产品物料
		List<String> fieldNames = new ArrayList<>(Arrays.asList(calResultDs.getRowMeta().getFieldNames()));
		// Applies the same sub-material fallback to the product as buildFinishDataSet does.
		fieldNames.remove("subMaterialId");
		fieldNames.remove("subMertialVerId");
		fieldNames.remove("subMerialAuxPropId");
		fieldNames.add("case when subMaterialId>0 then subMaterialId else materialId end subMaterialId");
		fieldNames.add("case when subMaterialId>0 then subMertialVerId else materialVerId end subMertialVerId");
		fieldNames.add("case when subMaterialId>0 then subMerialAuxPropId else materialAuxPropId end subMerialAuxPropId");
		calResultDs = calResultDs.select(fieldNames.toArray(new String[0]));
		// Collects the distinct inbound entry ids, then looks up their storage org in three
		// inbound bill types combined by union. The inner join drops calc rows whose bill and
		// entry match none of them.
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(this.getCrParams().getCalDimension())) {
			List<Long> sourceBillEntryId = new ArrayList<>();
			DataSet calResultEntryDs = calResultDs.copy().select("invEntryId").distinct();
			for (Row row : calResultEntryDs) {
				sourceBillEntryId.add(row.getLong("invEntryId"));
			}
			QFilter invQfilter = new QFilter("billentry.id", "in", sourceBillEntryId);
			String invField = "org.id as invOrgId,id as invBillId,billentry.id as sourceBillEntryId";
			DataSet invDataSet = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService",
					"im_mdc_mftmanuinbill", invField, invQfilter.toArray(), null);
			DataSet invOvDataSet = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService",
					"im_mdc_omcmplinbill", invField, invQfilter.toArray(), null);
			DataSet prodinDataSet = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService",
					"im_productinbill", invField, invQfilter.toArray(), null);
			invDataSet = invDataSet.union(new DataSet[] {invOvDataSet, prodinDataSet});
			calResultDs = calResultDs.join(invDataSet).on("invBillId", "invBillId").on("invEntryId", "sourceBillEntryId").select(new String[] { "invEntryId",
					"materialId", "materialVerId","materialAuxPropId","subMaterialId", "subMertialVerId", "subMerialAuxPropId","elementId",
					"subElementId", "subElementType","finishQty", "finishAmount", "productQty" }, new String[] { "invOrgId" }).finish();
			logger.info("{}@{}:****factnedDataSet 获取数据****{}", this.getCrParams().getCalcReportId(), 
					 costaccountId, System.currentTimeMillis() - start);
		}		
		// Takes the max per storage org, entry and product, then sums per storage org and product,
		// so each inbound entry's quantity counts once.
		DataSet productDs = calResultDs.copy().groupBy(new String[] { "invOrgId", "invEntryId",
				"materialId", "materialVerId","materialAuxPropId"}).max("productQty").finish().groupBy(new String[] {"invOrgId",
						"materialId", "materialVerId","materialAuxPropId" }).sum("productQty").finish();		
		DataSet subMaterialDs = calResultDs.groupBy(new String[] { "invOrgId","materialId",
				"materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
				"elementId", "subElementId", "subElementType" }).sum("finishQty").sum("finishAmount").finish();

		// An inner join, so sub-material rows whose product has no quantity row are dropped.
		subMaterialDs = subMaterialDs.join(productDs).on("invOrgId", "invOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId",
				"materialAuxPropId").select(new String[] { "invOrgId",
						"materialId", "materialVerId","materialAuxPropId","subMaterialId", "subMertialVerId", 
						"subMerialAuxPropId",
						"elementId", "subElementId", "subElementType", "finishQty", "finishAmount" }, new String[] { "productQty" }).finish();

		subMaterialDs = subMaterialDs.addField("'A'", "isUnAbsorbd");
		logger.info("{}@{}:****factnedDataSet end****{}", this.getCrParams().getCalcReportId(), costaccountId,
				System.currentTimeMillis() - start);
		return subMaterialDs;
	}
	
	/**
	 * Reads converted sub-material entries, excluding product type B. invOrgId is a constant 0
	 * until it is replaced in the org plus manufacturing org dimension.
	 */
	private DataSet getCalResultDs(Long orgId, Long costaccountId, Set<Long> materialSet) {
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("costaccount.id", "=", costaccountId);
		if (this.getCrParams().getManuOrgId() != 0) {
			filter.and("convsubmatentryentity.convcostobject.manuorg.id", "=", this.getCrParams().getManuOrgId());
		}
		filter.and("period.id", "=", this.getCrParams().getPeriodId());
		filter.and("convsubmatentryentity.convcostobject.material.id", "in", materialSet);
		filter.and("convsubmatentryentity.convproducttype","!=","B");
		DataSet calResultDs = QueryServiceHelper.queryDataSet("AcaCostRecDataInputService", "aca_calcresult",
				"convsubmatentryentity.convcostobject.material materialId,convsubmatentryentity.convcostobject.bomversion  materialVerId,convsubmatentryentity.convcostobject.auxpty  materialAuxPropId,"
				+ "convsubmatentryentity.convsubmat  subMaterialId,convsubmatentryentity.convsubmatver  subMertialVerId,convsubmatentryentity.convsubauxpty  subMerialAuxPropId,"
				+ "convsubmatentryentity.convelement  elementId,convsubmatentryentity.convsubelement  subElementId,convsubmatentryentity.convsubelement.type  subElementType,"
				+ "convsubmatentryentity.convproqty productQty,convsubmatentryentity.convqty finishQty,"
				+ "convsubmatentryentity.convamt finishAmount,convsubmatentryentity.convsrcbill invBillId,"
				+ "convsubmatentryentity.convsrcbillentry invEntryId,0L invOrgId,"
				+ "convsubmatentryentity.convcostobject costobject,billno",
				filter.toArray(), null);
		return calResultDs;
	}
}
