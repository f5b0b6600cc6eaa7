/*
 * Builds the material level lists for difference allocation and stores them on the shared context
 * for the later steps. The lists are built from requisition edges, each of which pairs a parent
 * material's dimensions with a child's. These edges come from allocated material allocation bills,
 * expanded through joint-product and main-product cost objects. Edges from cost-record group
 * relations and from last period's purchase difference allocations are then unioned in. The merged
 * set goes to MaterialLevelHelper, and the levels it returns are turned into MaterialCodeDto
 * lists. A second level may be added for materials that carry differences. When auxpty is a
 * configured dimension, the context's material-to-auxpty map is filled.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffMaterialLvlDealGroupFunction;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.MaterialLevelHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 差异分摊低阶码计算(基于物料分配单)
 */
public class DiffMaterialLvlCalcAction extends AbstractDiffCalcAction {
	private static final Log logger = LogFactory.getLog(DiffMaterialLvlCalcAction.class);
	/**
	 * Prefix for the algo keys of the queries below. For example, buildMatAllocDataSet queries
	 * under the key prefix plus "matalloc".
	 */
	private static final String ALGO_KEY_PRE = "DiffMatLvl-";
	/**
	 * Sixteen columns that make up one requisition edge: eight parent dimension columns, then
	 * their sub-prefixed child counterparts. The source set is projected to these columns before
	 * the unions and grouped by them at the end, so each edge appears once.
	 */
	private static final String[] LVL_COL=new String[] {
			"material", "materialnumber", "auxpty", "matversion", "configuredcode", "tracknumber", "project", "lot",
			"submaterial", "submaterialnumber", "subauxpty", "submatversion", "subconfiguredcode", "subtracknumber", "subproject", "sublot" };

	/**
	 * Does nothing in diff-check mode or when the context is not calculating. Otherwise it marks
	 * the low-level-code report stage, runs materialLvlDeal, and then clears that report entry and
	 * updates the task detail and progress. These steps run in order, so the report stage stays
	 * marked while the work is in progress.
	 */
	@Override
	protected void doExecute() {
		if (getContext().isDiffCheck()) {
			return;
		}
		if (!getContext().isCalc()) {
			return;
		}
		// 更新低阶码计算阶段
		RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.lowLevelCodeCalc.id);
		logger.info("差异分摊-低阶码计算-开始");
		String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.MATERIAL_LVL_CALC.getValue());
		// The returned entry id goes into DebugInfoMsgHandler, so the debug messages written
		// during this step attach to this task record entry.
		long taskEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem,
				DiffReportItemEnum.MATERIAL_LVL_CALC.getValue(), "2");
		long time = System.currentTimeMillis();
		DiffCalcDataArgs args = getContext().getInputArgs();
		DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(),
				taskEntryId);
		materialLvlDeal(args, msgHander);
		RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.lowLevelCodeCalc.id);
		getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.MATERIAL_LVL_CALC.getValue(),
				"4");
		updateTaskRecordProcess(5, "2");
		logger.info("差异分摊-低阶码计算-结束：{}", System.currentTimeMillis() - time);
	}

	/**
	 * Turns allocation data into ordered levels and publishes them to the context through
	 * setMatLvlList, setNestMatGroups and setLegalCheckLvlMats. Group records are refreshed first
	 * because getMatLvlSourceDs reads them through dealCalMatGroup.
	 */
	private void materialLvlDeal(DiffCalcDataArgs args, DebugInfoMsgHandler msgHander) {
		long start = System.currentTimeMillis();
		// 刷新成组记录
		CalServiceHelper.refreshGroupRecord(args);
		logger.info("差异分摊-低阶码-刷新账薄成组耗时:{}", System.currentTimeMillis() - start);
		start = System.currentTimeMillis();
		// The configured dimension set decides what clearDiffDimValue keeps and whether the auxpty
		// steps run. It is put on the context because logNestMatGroup reads it back from there.
		Set<String> diffMatLvlDim = CalServiceHelper.getDiffMaterialCalcDim(args.getOrgId());
		getContext().setDiffMatLvlDim(diffMatLvlDim);
		// Filled by dealMainJoinDataSet with joint and main product dimension strings in both
		// directions. MaterialLevelHelper then reads it while building the levels.
		Map<String, String> relaMatMainJoinMap = Maps.newHashMapWithExpectedSize(10);

		DataSet allocDataSet = getMatLvlSourceDs(args, diffMatLvlDim, relaMatMainJoinMap, msgHander);

		logger.info("差异分摊-低阶码-获取低阶码数据源耗时:{}", System.currentTimeMillis() - start);
		start = System.currentTimeMillis();
		List<List<String>> nestMatGroups = new ArrayList<>(10);
		Map<String, String> nestMatTreePaths = Maps.newHashMapWithExpectedSize(10);
		Set<LevelMatCode> legalCheckLvlMats = null;// 差异分摊不处理
		// Besides returning the levels, this call fills nestMatGroups and nestMatTreePaths as
		// output parameters. Those two are used below for logging, the second-level handling and
		// the auxpty handling.
		List<List<LevelMatCode>> matLvlList = MaterialLevelHelper.getMatLevelList(allocDataSet, args.getSpecifyMatIds(),
				relaMatMainJoinMap, legalCheckLvlMats, nestMatGroups, nestMatTreePaths, true);
		StringBuilder infoMsg = new StringBuilder();
		infoMsg.append("\nCalcMatlvlSize:").append(matLvlList.size());
		// 转换为计算使用的低阶码实体
		List<List<MaterialCodeDto>> matCodeLvlList = transferMaterialCode(matLvlList);
		getContext().setNestMatGroups(nestMatGroups);
		getContext().setLegalCheckLvlMats(legalCheckLvlMats);
		if (!CadEmptyUtils.isEmpty(nestMatTreePaths)) {
			logNestMatGroup(nestMatTreePaths, nestMatGroups, msgHander);
		}
		logger.info("差异分摊-低阶码-计算低阶码层级:{}", System.currentTimeMillis() - start);
		start = System.currentTimeMillis();

		// Two empty levels give the list a shape that dealNeedCarryMatLevel can use. It reads
		// level 0 and inserts at index 1, which would fail on an empty list.
		if (matLvlList.isEmpty()) {
			logger.info("差异分摊-低阶码计算无层级数据，加入空的两层");
			matCodeLvlList.add(Lists.newArrayList());
			matCodeLvlList.add(Lists.newArrayList());
		}
		// 选择物料不需要处理二阶数据
		if (!args.isSpecifyMatCalc()) {
			// When it runs, this may insert a new level at index 1, shifting every deeper level
			// down by one.
			dealNeedCarryMatLevel(args, matCodeLvlList, nestMatGroups, diffMatLvlDim);
		}
		logger.info("差异分摊-低阶码-处理第2层数据耗时:{}", System.currentTimeMillis() - start);
		// 删除影响价格的辅助属性
		if (diffMatLvlDim.contains("auxpty")) {
			// Updates the context's material-to-auxpty map in place. Levels are not changed.
			dealMatLvlAuxpty(args, matCodeLvlList);
		}
		infoMsg.append(",MatFinalLvlSize:").append(matCodeLvlList.size());
		logger.info("差异分摊-低阶码层级：{}", matCodeLvlList.size());
		// Builds the debug summary per level: the DTO count and the size of the map from
		// getDimMatIdMapFromLvl. A level holding three DTOs appends ",lvl-1_matDim:3_mat:"
		// followed by that map's size.
		int i = 0;
		for (List<MaterialCodeDto> mats : matCodeLvlList) {
			i++;
			int matsize = DiffCalcHelper.getDimMatIdMapFromLvl(mats).size();
			infoMsg.append(",lvl-").append(i).append("_matDim:").append(mats.size()).append("_mat:").append(matsize);
		}
		msgHander.dealInfoMsg(infoMsg.toString());
		getContext().setMatLvlList(matCodeLvlList);
	}

	/**
	 * 获取低阶码数据源
	 * 
	 * @param args      参数
	 * @param msgHander 日志
	 */
	private DataSet getMatLvlSourceDs(DiffCalcDataArgs args, Set<String> diffMatLvlDim,
			Map<String, String> relaMatMainJoinMap, DebugInfoMsgHandler msgHander) {
		// Assembles the edge data set in stages. Allocation bill edges are deduplicated and
		// expanded for joint products, then reduced to LVL_COL. Group-record edges and last
		// period's purchase allocation edges are unioned in, non-configured dimensions are
		// handled, and the result is grouped to one row per distinct edge.
		long start = System.currentTimeMillis();
		DataSet allocDataSet = buildMatAllocDataSet(args);
		// Identical rows are dropped before dealMainJoinDataSet takes copies of this set, so they
		// are not expanded more than once.
		allocDataSet = allocDataSet.distinct();

		logger.info("差异分摊-低阶码-获取领料数据集耗时:{}", System.currentTimeMillis() - start);
		start = System.currentTimeMillis();
		logDataSet(allocDataSet, String.format(
				ResManager.loadKDString("%s【低阶码-材料分配单-领料数据】", "DiffMaterialLvlCalcAction_0", "macc-sca-algox"),
				args.getLogUniqueKey()), msgHander);

		// Must run before the select on the next line. It needs costobject, productgroup,
		// srcbillnumber and costcenter, which LVL_COL drops.
		allocDataSet = dealMainJoinDataSet(allocDataSet, args, relaMatMainJoinMap, diffMatLvlDim, msgHander);
		allocDataSet = allocDataSet.select(LVL_COL);
		logger.info("差异分摊-低阶码-处理主联领用耗时:{}", System.currentTimeMillis() - start);
		start = System.currentTimeMillis();
		// 成组关系数据集
		DataSet matGroupDataSet = dealCalMatGroup(args); // 成组数据
		if (matGroupDataSet != null && !matGroupDataSet.isEmpty()) {
			// For group edges whose materials do not affect price, dealMaterialAuxpty records the
			// auxpty in the context map and zeroes it. This makes such edges merge across auxpty
			// values.
			if (diffMatLvlDim.contains("auxpty")) {
				Map<Long, Set<Long>> matAuxptysMap = getContext().getMatAuxptysMap();
				matGroupDataSet = dealMaterialAuxpty(matGroupDataSet, matAuxptysMap);
			}
			allocDataSet = DataSetHelper.union(allocDataSet, matGroupDataSet);
			logDataSet(allocDataSet,
					String.format(ResManager.loadKDString("%s【低阶码-成组领料数据】", "DiffMaterialLvlCalcAction_1",
							"macc-sca-algox"), args.getLogUniqueKey()),
					msgHander);
		}
		logger.info("差异分摊-低阶码-处理成组关系耗时:{}", System.currentTimeMillis() - start);
		start = System.currentTimeMillis();
		// 合并差异分摊数据
		DataSet prePurDs = this.getEndPurchDiffAllocDs(args);
		// Adds edges from each allocated cost object's material to the allocated material. These
		// edges exist even when there was no current-period requisition.
		allocDataSet = DataSetHelper.union(allocDataSet, prePurDs);
		logger.info("差异分摊-低阶码-处理差异分摊单耗时:{}", System.currentTimeMillis() - start);

		start = System.currentTimeMillis();
		// 清除不需要的维度数据
		allocDataSet = DiffCalcHelper.clearDiffDimValue(allocDataSet, diffMatLvlDim);
		// Grouping on all sixteen columns with no aggregates leaves one row for each distinct
		// edge, including rows that clearDiffDimValue made identical.
		DataSet ds = allocDataSet.groupBy(LVL_COL).finish();
		logDataSet(ds,
				String.format(
						ResManager.loadKDString("%s【低阶码-领料数据】", "ActMaterialLvlCalcAction_12", "macc-sca-algox"),
						args.getLogUniqueKey()),
				msgHander);
		logger.info("差异分摊-低阶码-清理维度值耗时:{}", System.currentTimeMillis() - start);
		return ds;
	}

	// 补充额外需要计算的辅助属性
	private void dealMatLvlAuxpty(DiffCalcDataArgs args, List<List<MaterialCodeDto>> matCodeLvlList) {
		// 1.物料分配单中的物料的领用辅助属性
		DataSet matallocDs = this.buildMatAllocAuxDataSet(args, null);
		// Grouping leaves one row per material and auxpty pair, so each pair is added once. Rows
		// with a null srcauxpty are skipped below.
		matallocDs = matallocDs.groupBy(new String[] { "submaterial", "srcauxpty" }).finish();
		Map<Long, Set<Long>> matAuxptysMap = this.getContext().getMatAuxptysMap();
		for (Row row : matallocDs) {
			Long srcauxpty = row.getLong("srcauxpty");
			if (srcauxpty != null) {
				matAuxptysMap.computeIfAbsent(row.getLong("submaterial"), t -> new HashSet<>(16)).add(srcauxpty);
			}
		}
		// 低阶码层级中的物料
		Set<Long> materialIds = new HashSet<>(16);
		for (List<MaterialCodeDto> mats : matCodeLvlList) {
			for (MaterialCodeDto material : mats) {
				materialIds.add(material.getMaterial());
			}
		}
		// 嵌套组物料
		List<List<String>> nestMatGroups = this.getContext().getNestMatGroups();
		for (List<String> nestMatGroup : nestMatGroups) {
			for (String mat : nestMatGroup) {
				// Nested group members are dimension strings, so each one is parsed back into a
				// DTO to read its material id.
				MaterialCodeDto material = DiffCalcHelper.getDiffMaterialDtoFromString(mat);
				materialIds.add(material.getMaterial());
			}
		}
		DataSet affectAuxptyDs = getAffectPriceDs(materialIds);
		Set<Long> affectAuxptyMatIds = new HashSet<>(16);
		for (Row row : affectAuxptyDs) {
			affectAuxptyMatIds.add(row.getLong("effectpricemat"));
		}
		// Price-affecting materials are taken out here, so the output-bill lookup below only
		// covers materials whose auxpty does not affect price.
		materialIds.removeAll(affectAuxptyMatIds);
		// 删除影响价格的辅助属性，包括物料分配单中的领用辅助属性
		for (Long matId : affectAuxptyMatIds) {
			matAuxptysMap.remove(matId);
		}
		// 获取领用辅助属性(不影响价格的领用辅助属性)
		DataSet factDs = this.getTransOutMatFactDs(this.getContext().getInputArgs(), materialIds);
		Set<Long> sourceEntryIds = Sets.newHashSetWithExpectedSize(10);
		for (Row row : factDs) {
			Long sourcebillentryId = row.getLong("sourcebillentry");
			// Source entries that CadEmptyUtils treats as empty are not used to look up cost
			// records.
			if (!CadEmptyUtils.isEmpty(sourcebillentryId)) {
				sourceEntryIds.add(sourcebillentryId);
			}
		}

		DataSet costRecordDs = this.getCalCostRecordInfoByBizEntryId(this.getContext().getInputArgs(), sourceEntryIds);
		// Grouping leaves one material and auxpty pair per row, so repeated cost records add
		// nothing extra.
		costRecordDs = costRecordDs.groupBy(new String[] { "material", "auxpty" }).finish();
		for (Row row : costRecordDs) {
			Long srcauxpty = row.getLong("auxpty");
			if (srcauxpty != null) {
				matAuxptysMap.computeIfAbsent(row.getLong("material"), t -> new HashSet<>(16)).add(srcauxpty);
			}
		}
	}

	private List<List<MaterialCodeDto>> transferMaterialCode(List<List<LevelMatCode>> matLvlList) {
		// Builds one DTO list per level, in the same order. Only the sub-prefixed values of each
		// LevelMatCode are copied.
		List<List<MaterialCodeDto>> matCodeLvlDtos = new ArrayList<>(matLvlList.size());
		List<MaterialCodeDto> matCodeDtos;
		MaterialCodeDto matCodeDto;
		for (List<LevelMatCode> srcList : matLvlList) {
			matCodeDtos = new ArrayList<>(srcList.size());
			for (LevelMatCode resMat : srcList) {
				matCodeDto = new MaterialCodeDto();
				matCodeDto.setMaterial(resMat.getSubmaterial());
				matCodeDto.setMatversion(resMat.getSubmatversion());
				matCodeDto.setAuxpty(resMat.getSubauxpty());
				matCodeDto.setConfiguredcode(resMat.getSubconfiguredcode());
				matCodeDto.setTracknumber(resMat.getSubtracknumber());
				matCodeDto.setProject(resMat.getSubproject());
				matCodeDto.setLot(resMat.getSublot());
				matCodeDtos.add(matCodeDto);
			}
			matCodeLvlDtos.add(matCodeDtos);
		}
		return matCodeLvlDtos;
	}

	private DataSet dealMaterialAuxpty(DataSet matGroupDataSet,
			Map<Long, Set<Long>> matAuxptysMap) {

		// The copy is iterated, so matGroupDataSet stays available for the joins below. The
		// material ids from both sides are collected into one lookup set.
		Set<Long> materialIds = new HashSet<>(16);
		DataSet matGroupDataSetCopy = matGroupDataSet.copy();
		for (Row row : matGroupDataSetCopy) {
			materialIds.add(row.getLong("material"));
			materialIds.add(row.getLong("submaterial"));
		}
		DataSet affectAuxptyDs = this.getAffectPriceDs(materialIds);
		// A snapshot of the original columns, used to keep all of them through both left joins.
		List<String> fieldNames = new ArrayList<>(Arrays.asList(matGroupDataSet.getRowMeta().getFieldNames()));

		// After the two left joins, affectmat is non-null only when the parent material affects
		// price, and subaffectmat does the same for the child.
		matGroupDataSet = matGroupDataSet
				.leftJoin(affectAuxptyDs).on("material", "effectpricemat")
				.select(fieldNames.toArray(new String[0]), new String[] { "effectpricemat affectmat" }).finish();
		fieldNames.add("affectmat");
		matGroupDataSet = matGroupDataSet
				.leftJoin(affectAuxptyDs).on("submaterial", "effectpricemat")
				.select(fieldNames.toArray(new String[0]), new String[] { "effectpricemat subaffectmat" }).finish();

		DataSet matGroupDataSetCopy1 = matGroupDataSet.copy();
		// Each side whose material does not affect price has its auxpty recorded before it is
		// zeroed below. For example, parent material 100 with auxpty 7 and no price effect adds 7
		// to the entry for 100.
		for (Row row : matGroupDataSetCopy1) {
			if (CadEmptyUtils.isEmpty(row.getLong("affectmat"))) {
				matAuxptysMap.computeIfAbsent(row.getLong("material"), t -> new HashSet<>(16))
					.add(row.getLong("auxpty"));
			}
			if (CadEmptyUtils.isEmpty(row.getLong("subaffectmat"))) {
				matAuxptysMap.computeIfAbsent(row.getLong("submaterial"), t -> new HashSet<>(16))
					.add(row.getLong("subauxpty"));
			}
		}
		// 只有影响价格的成组物料保留辅助属性，其余置为0
		
		fieldNames.remove("subaffectmat");
		fieldNames.remove("affectmat");
		fieldNames.remove("auxpty");
		fieldNames.remove("subauxpty");
		// A side keeps its auxpty only when its affect column is greater than zero, and a
		// left-join miss falls to the else branch. A row with a null affectmat and auxpty 7 leaves
		// this step with auxpty 0. The rebuilt auxpty columns are appended after the other fields.
		fieldNames.add("case when subaffectmat>0 then subauxpty else 0L end subauxpty");
		fieldNames.add("case when affectmat>0 then auxpty else 0L end auxpty");
		return matGroupDataSet.select(fieldNames.toArray(new String[0]));
	}

	private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
		// Returns the ids, as effectpricemat, of materials in the set that use auxpty and have an
		// auxpty entry marked as affecting price. distinct keeps one row per material even when
		// several entries match.
		QFilter filter = new QFilter("id", "in", materialIdSet);
		filter.and("isuseauxpty", "=", Boolean.TRUE);
		filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
		return QueryServiceHelper.queryDataSet("material", "bd_material", "id as effectpricemat", new QFilter[] { filter }, null).distinct();
	}

	private void logNestMatGroup(Map<String, String> nestMatTreePaths, List<List<String>> nestMatGroups,
			DebugInfoMsgHandler msgHander) {
		// Writes the tree path keys one per line. It then writes each nested group as a bracketed,
		// comma-separated line, using the readable text from getMaterialInfoMap and falling back
		// to the raw dimension string. A group of two members logs as "[a,b]".
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("嵌套路径id：", "DiffMaterialLvlCalcAction_2", "macc-sca-algox"));
		sb.append("\n");
		for (String path : nestMatTreePaths.keySet()) {
			sb.append(path).append('\n');
		}
		sb.append(ResManager.loadKDString("嵌套组id：",
				"DiffMaterialLvlCalcAction_15", "macc-sca-form"));
		sb.append("\n");
		List<MaterialCodeDto> dtos = new ArrayList<>(10);
		for (List<String> matGroup : nestMatGroups) {
			for (String mat : matGroup) {
				dtos.add(DiffCalcHelper.getDiffMaterialDtoFromString(mat));
			}
		}

		Map<String, String> matDimNames = DiffCalcDataInputFactory.getMaterialInfoMap(dtos,
				this.getContext().getDiffMatLvlDim());
		for (List<String> matGroup : nestMatGroups) {
			int i = 0;
			sb.append("[");
			for (String mat : matGroup) {
				if (i != 0) {
					sb.append(",");
				}
				sb.append(matDimNames.get(mat) == null ? mat : matDimNames.get(mat));
				i++;
			}
			sb.append("]\n");
		}
		msgHander.dealInfoMsg(sb.toString());
	}

	/**
	 * 当低阶码存在时，计算二阶数据是否见存在差异分摊，如果存在，则需要带入到二阶数据，即使二阶不存在该物料数据
	 * 
	 * @param matLvlList
	 */
	private void dealNeedCarryMatLevel(DiffCalcDataArgs args, List<List<MaterialCodeDto>> matLvlList,
			List<List<String>> nestMatGroups, Set<String> diffMatLvlDim) {
		// Collects the cost objects referenced by this period's output bills, last period's
		// purchase allocations, this period's finish difference bills and unabsorbed differences,
		// then turns their material dimensions into keys. Level-0 DTOs whose key matches are moved
		// into a new level at index 1, and keys found in no level are added there as new DTOs.
		// Matching needs getMaterialKey and getRowDimString to give the same string for the same
		// dimensions.
		Set<String> needInMats = Sets.newHashSet(); // 需要新增进二阶的物料
		// 2.当前月核算单据
		DataSet factMatDs = this.getCurrFactMaterials(args);
		// 3.上期分摊单据
		DataSet purAllocMatDs = this.getDiffAllocData(args);
		// 4.本期计算差异分摊
		DataSet calcMatDs = this.getCalcDiffData(args);

		// 6.未吸收单据
		DataSet unabsorbDiffMatDs = this.getUnAbsorbDiffData(args);

		// Each of the four queries returns only a costobject column, so the union lines up.
		// distinct removes repeated cost objects.
		DataSet twoLvlDs = factMatDs.union(purAllocMatDs)
				.union(calcMatDs)
				.union(unabsorbDiffMatDs)
				.distinct();
		List<Long> costobjectIds = ScaCalcHelper.getLongIdListFromDs(twoLvlDs, "costobject", false);
		if (costobjectIds.isEmpty()) {
			// 不存在二阶需要带入该阶的物料
			return;
		}
		twoLvlDs = this.getDiffAllocData(costobjectIds);
		// Only the configured dimensions are allowed to make two keys differ, which matches how
		// the levels were built.
		twoLvlDs = DiffCalcHelper.clearDiffDimValue(twoLvlDs, diffMatLvlDim, false).distinct();
		for (Row row : twoLvlDs) {
			needInMats.add(DiffCalcHelper.getRowDimString(row));
		}
		if (needInMats.isEmpty()) {
			// 不存在二阶需要带入该阶的物料
			return;
		}
		// 二阶成组的问题
		for (List<String> nestGroup : nestMatGroups) {
			boolean isNeedAdd = false;
			// A nested group is needed if any one of its members is needed.
			for (String matId : nestGroup) {
				if (needInMats.contains(matId)) {
					isNeedAdd = true;
					break;
				}
			}
			// 移除成组的
			if (isNeedAdd) {
				// The whole group is replaced by its first member, so a group enters the second
				// level once. For example, needed keys {G2} with group [G1,G2] become {G1}.
				needInMats.removeAll(nestGroup);
				needInMats.add(nestGroup.get(0));
			}
		}
		// 判断该阶的是否有存在二阶的物料
		List<MaterialCodeDto> oneMats = matLvlList.get(0);
		List<MaterialCodeDto> twoMats = new ArrayList<>(10);
		// Only level 0 is scanned. Needed keys already placed deeper stay where they are and are
		// dropped from needInMats below, so they are not added twice.
		for (MaterialCodeDto calcMat : oneMats) {
			if (needInMats.contains(calcMat.getMaterialKey())) {
				twoMats.add(calcMat);
			}
		}
		// 移除二阶物料
		if (!twoMats.isEmpty()) {
			oneMats.removeAll(twoMats);
		}

		// 加入二阶
		matLvlList.add(1, twoMats);
		// 二阶物料中不存在的，加入
		Set<String> allMats = getMatLvlMaterials(matLvlList);
		needInMats.removeAll(allMats);
		for (String matId : needInMats) { // 新增成组物料
			MaterialCodeDto mat = DiffCalcHelper.getDiffMaterialDtoFromString(matId);
			twoMats.add(mat);
		}
		// An empty inserted level is removed again. Only a non-empty one sets addSpecialLevel on
		// the context.
		if (matLvlList.get(1).isEmpty()) {
			matLvlList.remove(1);
		} else {
			this.getContext().setAddSpecialLevel(true);
		}
	}

	/**
	 * 根据成本对象获取物料维度
	 * 
	 * @param costobjectIds
	 */
	private static DataSet getDiffAllocData(Collection<Long> costobjectIds) {
		// Reads the material dimensions of the given cost objects. bomversion and projectnumber
		// are aliased to matversion and project so the rows use the same names as the level
		// columns.
		QFilter qFilter = new QFilter("id", "in", costobjectIds);
		return QueryServiceHelper.queryDataSet("getDiffCalcResult", "cad_costobject",
				"material,bomversion matversion,auxpty,configuredcode,tracknumber,projectnumber project,lot",
				qFilter.toArray(), null);
	}

	/**
	 * Cost objects that received purchase difference allocation in the previous period, with
	 * biztype 01. becostobject is aliased to costobject to line up with the other three sources.
	 */
	private static DataSet getDiffAllocData(DiffCalcDataArgs args) {
		QFilter reWorkMaterialAllocQF = new QFilter("org", "=", args.getOrgId());
		reWorkMaterialAllocQF.and("costaccount", "=", args.getCostaccountId());
		reWorkMaterialAllocQF.and("period", "=", args.getPrePeriodId());
		reWorkMaterialAllocQF.and("biztype", "=", "01"); // 非下游联动
		String selectcoField = "becostobject costobject";
		return QueryServiceHelper.queryDataSet("getDiffAllocData", "sca_purchdiffalloc", selectcoField,
				new QFilter[] { reWorkMaterialAllocQF }, null);
	}

	/**
	 * Cost objects on finish difference bills of the current period for this org and cost account.
	 */
	private static DataSet getCalcDiffData(DiffCalcDataArgs args) {
		QFilter reWorkMaterialAllocQF = new QFilter("org", "=", args.getOrgId());
		reWorkMaterialAllocQF.and("costaccount", "=", args.getCostaccountId());
		reWorkMaterialAllocQF.and("period", "=", args.getPeriodId());

		String selectcoField = "costobject";
		return QueryServiceHelper.queryDataSet("getDiffAllocData", "sca_finishdiffbill", selectcoField,
				new QFilter[] { reWorkMaterialAllocQF }, null);
	}

	/**
	 * Cost objects with unabsorbed differences in the current period for this org and cost
	 * account.
	 */
	private static DataSet getUnAbsorbDiffData(DiffCalcDataArgs args) {
		QFilter reWorkMaterialAllocQF = new QFilter("org", "=", args.getOrgId());
		reWorkMaterialAllocQF.and("costaccount", "=", args.getCostaccountId());
		reWorkMaterialAllocQF.and("period", "=", args.getPeriodId());

		String selectcoField = "costobject";
		return QueryServiceHelper.queryDataSet("getDiffAllocData", "sca_unabsorbdiff", selectcoField,
				new QFilter[] { reWorkMaterialAllocQF }, null);
	}

	/**
	 * 1.当前月核算单据
	 *
	 * @param args
	 */
	public static DataSet getCurrFactMaterials(DiffCalcDataArgs args) {
		// Cost objects on output bills of this org that have billstatus C and a bookdate within
		// the period. Cost objects whose producttype is B are excluded.
		String algoKey = "CurrFactMaterials";
		QFilter orgIdFilter = new QFilter("org", "=", args.getOrgId());
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		QFilter beginDateFilter = new QFilter("bookdate", ">=", args.getStartDate());
		QFilter endDateFilter = new QFilter("bookdate", "<=", args.getEndDate());
		QFilter producttypeFilter = new QFilter("entryentity.costobject.producttype", "!=", "B");

		String selectcoField = "entryentity.costobject costobject";
		QFilter[] filters = { orgIdFilter, beginDateFilter, endDateFilter, statusFilter, producttypeFilter };
		return QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", selectcoField, filters, null);
	}

	/**
	 * Output bills of this org within the period for the given materials. Their sourcebillentry
	 * values lead to the cost records read in getCalCostRecordInfoByBizEntryId.
	 */
	public static DataSet getTransOutMatFactDs(DiffCalcDataArgs args, Set<Long> materialIds) {
		QFilter qFilter = new QFilter("org", "=", args.getOrgId());
		qFilter.and("billstatus", "=", "C");
		qFilter.and("bookdate", ">=", args.getStartDate());
		qFilter.and("bookdate", "<=", args.getEndDate());
		qFilter.and("material", "in", materialIds);
		String selectcoField = "id,material,sourcebill,sourcebillentry";
		return QueryServiceHelper.queryDataSet("TransOutMatCostObjects", "cad_factnedoutputbill", selectcoField,
				qFilter.toArray(), null);
	}

	/**
	 * Cost record sub-entries whose business entry id is in the set, limited to the cost account
	 * and the period's bookdate range. They return material and assist as auxpty.
	 */
	public static DataSet getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> costRecordEntryIds) {
		QFilter filter = new QFilter("entry.bizbillentryid", "in", costRecordEntryIds);
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		String selectField = "entry.assist auxpty,entry.material material";
		return QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity",
				selectField, filter.toArray(), null);
	}

	/**
	 * Collects the material key of every DTO in every level. dealNeedCarryMatLevel uses it to
	 * avoid adding a key that is already placed.
	 */
	private Set<String> getMatLvlMaterials(List<List<MaterialCodeDto>> matLvls) {
		Set<String> materialIds = Sets.newHashSet();
		for (List<MaterialCodeDto> matList : matLvls) {
			for (MaterialCodeDto mat : matList) {
				materialIds.add(mat.getMaterialKey());
			}
		}

		return materialIds;
	}

	/**
	 * When materialIds is null or empty, no material filter is added. The caller passes null, so
	 * every allocated bill of the period is read.
	 */
	private DataSet buildMatAllocAuxDataSet(DiffCalcDataArgs args, Set<Long> materialIds) {
		QFilter filter = new QFilter("allocstatus", "=", "2"); // 分配后
		filter.and("appnum", "=", "sca");
		filter.and("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("period", "=", args.getPeriodId());
		if (!CadEmptyUtils.isEmpty(materialIds)) {
			filter.and("material", "in", materialIds);
		}
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("material.id AS submaterial,");
		selectFields.append("srcauxpty");
		DataSet tmpDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "matalloc", "sca_matalloc",
				selectFields.toString(), filter.toArray(), null);
		return tmpDataSet;
	}

	// 准备分配单的数据集
	private DataSet buildMatAllocDataSet(DiffCalcDataArgs args) {
		// Each allocated bill row becomes one edge. The allocated material is the child, and the
		// entry's cost object supplies the parent dimensions. The empty number columns and the
		// zero mainmaterial give the later unions in dealMainJoinDataSet those columns.
		// productgroup and srcbillnumber drive the joint-product expansion.
		QFilter filter = new QFilter("allocstatus", "=", "2"); // 分配后
		filter.and("appnum", "=", "sca");
		filter.and("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("period", "=", args.getPeriodId());
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("costcenter");
		selectFields.append(",material.id AS submaterial,'' AS submaterialnumber"); // 二阶物料
		selectFields.append(",auxpty AS subauxpty");
		selectFields.append(",matversion AS submatversion");
		selectFields.append(",configuredcode AS subconfiguredcode");
		selectFields.append(",tracknumber AS subtracknumber");
		selectFields.append(",project AS subproject");
		selectFields.append(",lotcoderule AS sublot");
		selectFields.append(",entryentity.costobejctentry AS costobject"); // 成本对象
		selectFields.append(",entryentity.costobejctentry.material AS material"); // 一阶物料
		selectFields.append(",'' AS materialnumber");
		selectFields.append(",entryentity.costobejctentry.auxpty AS auxpty");
		selectFields.append(",entryentity.costobejctentry.bomversion AS matversion");
		selectFields.append(",entryentity.costobejctentry.configuredcode AS configuredcode");
		selectFields.append(",entryentity.costobejctentry.tracknumber AS tracknumber");
		selectFields.append(",entryentity.costobejctentry.projectnumber AS project");
		selectFields.append(",entryentity.costobejctentry.lot AS lot");
		selectFields.append(",entryentity.costobejctentry.productgroup AS productgroup"); // 成本对象中的成组号(可能为0)
		selectFields.append(",entryentity.costobejctentry.srcbillnumber AS srcbillnumber"); // 成本对象中的源单号
		selectFields.append(",0L AS mainmaterial"); // 联产品主产品
		selectFields.append(",'' AS mainmaterialnumber"); // 联产品主产品
		DataSet tmpDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "matalloc", "sca_matalloc",
				selectFields.toString(), filter.toArray(), null);
		return tmpDataSet;
	}

	/**
	 * 2.上期分摊单据(直接返回非期间维度为空的差异分摊维度)
	 * 
	 * @param args
	 */
	public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args) {
		// Each audited previous-period allocation with biztype 01 becomes one edge. The allocated
		// material and its own dimensions are the child, and the becostobject's material
		// dimensions are the parent. The aliases match the LVL_COL names.
		QFilter qFilter = new QFilter("org", "=", args.getOrgId());
		qFilter.and("costaccount", "=", args.getCostaccountId());
		// 上一期例如2月差异分摊，需要带入1月分摊的物料维度
		qFilter.and("period", "=", args.getPrePeriodId());
		qFilter.and("billstatus", "=", "C"); // 按已审核取
		qFilter.and("biztype", "=", "01");
		String selectFields = new StringBuilder().append("material submaterial")
				.append(",'' AS submaterialnumber")
				.append(",version submatversion")
				.append(",auxpty subauxpty")
				.append(",configuredcode subconfiguredcode")
				.append(",tracknumber subtracknumber")
				.append(",project subproject")
				.append(",lot sublot")
				.append(",becostobject.material AS material")
				.append(",'' AS materialnumber")
				.append(",becostobject.auxpty AS auxpty")
				.append(",becostobject.bomversion AS matversion")
				.append(",becostobject.configuredcode AS configuredcode")
				.append(",becostobject.tracknumber AS tracknumber")
				.append(",becostobject.projectnumber AS project")
				.append(",becostobject.lot AS lot")
				.toString();
		return QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
				selectFields,
				qFilter.toArray(), null);
	}

	private DataSet dealMainJoinDataSet(DataSet mainMatAlloc, DiffCalcDataArgs args,
			Map<String, String> relaMatMainJoinMap, Set<String> diffMatLvlDim, DebugInfoMsgHandler msgHander) {
		// The rows worth expanding are edges whose parent cost object belongs to a product group,
		// excluding edges where parent and child are the same material. When no row qualifies, the
		// input is returned unchanged.
		DataSet joinMatAlloc = mainMatAlloc.copy().filter("productgroup > 0 and material!=submaterial");
		if (joinMatAlloc.isEmpty()) {
			return mainMatAlloc;
		}
		DataSet probillIdDs = joinMatAlloc.copy().select("costobject").distinct();
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
		for (Row row : probillIdDs) {
			costobjectIds.add(row.getLong("costobject"));
		}
		if (!CollectionUtils.isEmpty(costobjectIds)) {
			// Replaces each group edge's parent with every related product-type-A cost object
			// found for the parent cost object. The old parent's dimensions move into the
			// main-prefixed columns. For example, X consumed by P, with P grouped with J, yields X
			// consumed by J with mainmaterial P.
			DataSet relaCostobjectDs = getMainJoinSideCostobjDsFromMainId(args.getOrgId(), costobjectIds,
					new String[] { "A" });
			joinMatAlloc = joinMatAlloc.join(relaCostobjectDs).on("costobject", "mainCostObjectId").select(
					new String[] { "costcenter", "submaterial", "submaterialnumber", "subauxpty", "submatversion",
							"subconfiguredcode", "subtracknumber", "subproject", "sublot",
							"material as mainmaterial", "materialnumber mainmaterialnumber",
							"auxpty as mainAuxpty",
							"matversion as mainMatversion",
							"configuredcode as mainConfiguredcode",
							"tracknumber as mainTracknumber",
							"project as mainProject",
							"lot as mainLot" },
					new String[] { "costObjectId costobject", "material", "materialnumber",
							"auxpty",
							"matversion",
							"productgroup", "srcbillnumber", "configuredcode", "tracknumber",
							"project", "lot" })
					.finish();
			// 根据辅助属性等仅存在物料与主联物料的关系
			DataSet joinMatAllocMain = joinMatAlloc.copy().select(new String[] { "material", "materialnumber",
					"auxpty", "matversion", "configuredcode", "tracknumber", "project",
					"lot", "mainmaterial", "mainmaterialnumber", "mainauxpty",
					"mainmatversion", "mainconfiguredcode",
					"maintracknumber",
					"mainproject", "mainlot" })
					.filter("material!=mainMaterial").distinct();
			if (relaMatMainJoinMap != null) {
				DataSet joinMatAllocMainCopyDs = joinMatAllocMain.copy();
				for (Row row : joinMatAllocMainCopyDs) {
					String mainMat = DiffCalcHelper.getRowDimString(row, diffMatLvlDim, "main");
					String subMat = DiffCalcHelper.getRowDimString(row, diffMatLvlDim, "");
					// Each pair is stored both ways, so MaterialLevelHelper can look up either
					// side.
					relaMatMainJoinMap.put(mainMat, subMat);
					relaMatMainJoinMap.put(subMat, mainMat);
				}
			}
			// The copy is logged, so joinMatAllocMain stays usable for the join below.
			logDataSet(joinMatAllocMain.copy(),
					ResManager.loadKDString("联产品对应的主产品列表", "DiffMaterialLvlCalcAction_6",
							"macc-sca-algox"),
					msgHander);
			// 去掉主联维度关系，方便合并和后续的转换
			mainMatAlloc = DataSetHelper.union(mainMatAlloc,
					joinMatAlloc.removeFields(new String[] { "mainauxpty", "mainmatversion" }));
			// 合并主产品领料与副产品领料
			DataSet joinToMainDs = mainMatAlloc.copy().join(joinMatAllocMain)
					.on("submaterial", "material")
					.on("subauxpty", "auxpty")
					.on("subconfiguredcode", "configuredcode")
					.on("subtracknumber", "tracknumber")
					.on("subproject", "project")
					.on("sublot", "lot")
					.select(
							new String[] { "costcenter", "costobject", "material", "materialnumber", "auxpty",
									"matversion", "productgroup", "srcbillnumber", "configuredcode", "tracknumber",
									"project", "lot" },
							new String[] { "mainmaterial as submaterial",
									"mainmaterialnumber as submaterialnumber", "mainauxpty as subauxpty",
									"mainmatversion as submatversion", "mainconfiguredcode as subconfiguredcode",
									"maintracknumber as subtracknumber", "mainproject as subproject",
									"mainlot as sublot", "material as mainmaterial", "materialnumber as mainmaterialnumber" })
					.finish();
			if (!joinToMainDs.isEmpty()) {
				mainMatAlloc = DataSetHelper.union(mainMatAlloc, joinToMainDs);
			}
		}
		logDataSet(mainMatAlloc, String.format(
				ResManager.loadKDString("%s【低阶码-领料数据】", "DiffMaterialLvlCalcAction_7", "macc-sca-algox"),
				args.getLogUniqueKey()), msgHander);
		return mainMatAlloc;
	}

	public DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Set<Long> mainCostobjectIds,
			String[] productTypes) {
		// Loads the given cost objects and keeps those with productgroup above zero. It then finds
		// cost objects of the requested types, excluding C, that share their group numbers and
		// source bill numbers. Each match is linked to its main cost object through mainproobj, or
		// through group and source bill when mainproobj is 0.
		QFilter filter = new QFilter("id", "in", mainCostobjectIds);
		DataSet mainCostobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject",
				"costcenter,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,'' AS materialnumber,"
						+ "material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,"
						+ "isoutsource,configuredcode,tracknumber,projectnumber as project,lot",
				filter.toArray(), null);
		DataSet mainJoinSideDs = null;
		// With C requested, the filter runs on a copy, so mainCostobjectDs can still be unioned at
		// the end.
		if (Arrays.asList(productTypes).contains("C")) {
			mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
		} else {
			mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
		}
		Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
		Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
		for (Row row : mainJoinSideDs.copy()) {
			productgroupIds.add(row.getLong("productgroup"));
			poNos.add(row.getString("srcbillnumber"));
		}
		DataSet relaCostobjectDs = null;
		// The query aliases id twice, as mainCostObjectId and costObjectId. This lets the fallback
		// return the filtered set with the same key columns the caller joins on.
		if (productgroupIds.isEmpty() && poNos.isEmpty()) {
			relaCostobjectDs = mainJoinSideDs;
		} else {
			List<String> productTypeList = new ArrayList<>();
			productTypeList.addAll(Arrays.asList(productTypes));
			productTypeList.remove("C");
			QFilter relaFilter = new QFilter("org", "=", orgId);
			relaFilter.and("productgroup", "in", productgroupIds);
			relaFilter.and("srcbillnumber", "in", poNos);
			// The group-number filter and the source-bill filter are applied separately, so a
			// match only has to appear in each set on its own.
			relaFilter.and("producttype", "in", productTypeList);
			relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
					"costcenter,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,'' AS materialnumber,"
							+ "material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,"
							+ "isoutsource,mainproobj,configuredcode,tracknumber,projectnumber as project,lot",
					relaFilter.toArray(), null);
			// 先关联不到主产品的提取出来，然后通过成组号和源单关联主产品
			DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
			if (!notHasRelaMainDs.isEmpty()) {
				// 理论上，一个成组号和源单应该只有一个主产品
				notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDs).on("productgroup", "productgroup")
						.on("srcbillnumber", "srcbillnumber")
						.select(new String[] { "mainCostCenterId", "mainCostObjectId" },
								new String[] { "costcenter", "costObjectId", "billno", "srcbillnumber",
										"productgroup", "producttype", "material", "materialnumber",
										"matunitprecision", "matversion", "auxpty", "weight", "probill",
										"isoutsource", "configuredcode", "tracknumber", "project", "lot" })
						.finish();
			} else {
				notHasRelaMainDs = null;
			}
			// 有主产品的按主产品关联
			relaCostobjectDs = mainJoinSideDs
					.join(relaCostobjectDs)
					.on("mainCostObjectId", "mainproobj")
					.select(new String[] { "mainCostCenterId", "mainCostObjectId" },
							new String[] { "costcenter", "costObjectId", "billno", "srcbillnumber", "productgroup",
									"producttype",
									"material", "materialnumber", "matunitprecision", "matversion", "auxpty",
									"weight", "probill",
									"isoutsource", "configuredcode", "tracknumber", "project", "lot" })
					.finish();
			// When no related row has mainproobj 0, no extra rows are unioned.
			if (notHasRelaMainDs != null) {
				relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
			}
		}
		// 主产品拼接联产品数据
		if (Arrays.asList(productTypes).contains("C")) {
			// Only when C is requested are the loaded cost objects themselves appended to the
			// related ones.
			relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
		}
		return relaCostobjectDs;
	}

	private static DataSet dealCalMatGroup(DiffCalcDataArgs args) {
		// Turns group records into edges inside an AlgoX job. Group entries come either from
		// account group records or from the group record service's cached data set. They are
		// left-joined to this period's qualifying cost record entries to pick up dimensions,
		// unmatched entries are dropped, and each group record is reduced by
		// DiffMaterialLvlDealGroupFunction. The result is deduplicated on the sixteen level
		// columns.
		OrmInput acctGrpRecordData = null;
		DataSet groupRecordDS = null;
		if (!CalServiceHelper.isBizGroupModel()) {
			QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", "=", args.getCostaccountId());
			acctGrpRecordFilter.and("entryentity.period", "=", args.getPeriodId());
			acctGrpRecordData = new OrmInput(ALGO_KEY_PRE + "CalMatGroup", "cal_account_grouprecord",
					"entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,"
							+ "entryentity.material.id as materialid",
					new QFilter[] { acctGrpRecordFilter });
		} else {
			// 生产成本成组模式
			Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
			// Only the cost account is sent to the service, with a null material value. The period
			// is filtered after the cached data set is loaded.
			costAccount2MaterialidMap.put(args.getCostaccountId(), null);
			String selectFields = "type,period,groupid as bizgrouprecordid,costrecordentryid as billentryid,material as materialid";
			String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService",
					"getGroupRecordDS", new Object[] { costAccount2MaterialidMap, selectFields });
			// 将缓存数据集转为DataSet
			groupRecordDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("MaterialLvl"), true);
			groupRecordDS = groupRecordDS.filter("period =" + args.getPeriodId());
		}
		QFilter filter = new QFilter("period.id", "=", args.getPeriodId());
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		filter.and("costaccount.id", "=", args.getCostaccountId());
		filter.and("isinitbill", "=", Boolean.FALSE); // 期初标识为否
		filter.and("issplitcreate", "=", Boolean.FALSE); // 拆分生成标识为否
		QFilter exFilter = new QFilter("entry.accounttype", "=", "D"); // 存在发出
		Set<String> billtypes = new HashSet<>(16);
		billtypes.add("im_mdc_ominbill");
		billtypes.add("im_mdc_omproorder");
		billtypes.add("im_mdc_omreturnorder");
		billtypes.add("im_mdc_omfeedorder");
		exFilter.or("bizentityobject", "in", billtypes); // 扩展筛选来源单只限领料
		OrmInput billData = new OrmInput(ALGO_KEY_PRE + "costrecord", "cal_costrecord_subentity",
				"entry.id as costrecordentryid,entry.assist auxpty,entry.configuredcode configuredcode,"
						+ "entry.tracknumber tracknumber,entry.project project,entry.lot lot,"
						+ "entry.noupdatecalfields noupdatecalfields",
				new QFilter[] { filter, exFilter });
		JobSession session = AlgoX.createSession("DiffMaterialLvl-CalcGroup");
		DataSetX acctGrpRecordDataX = null;
		if (acctGrpRecordData != null) {
			acctGrpRecordDataX = session.fromInput(acctGrpRecordData);
		} else {// 生产成本成组模式
			acctGrpRecordDataX = session.fromInput(new DataSetInput(groupRecordDS));
		}

		DataSetX billDataX = session.fromInput(billData);
		// Neither record source has a materialnum column. This empty one lets the select below
		// name it.
		acctGrpRecordDataX = acctGrpRecordDataX.addFields(new Field[] { new Field("materialnum", DataType.StringType) },
				new Object[] { "" }); // 新增一个，待用
		DataSetX resultX = acctGrpRecordDataX.leftJoin(billDataX).on("billentryid", "costrecordentryid").select(
				new String[] { "bizgrouprecordid", "type", "materialid", "materialnum" },
				new String[] { "costrecordentryid", "auxpty", "configuredcode", "tracknumber", "project", "lot",
						"noupdatecalfields" });
		// Group entries with no cost record in this period's filtered set come back from the left
		// join without one and are removed here.
		resultX = resultX.filter("costrecordentryid is not null");
		resultX = resultX.groupBy(new String[] { "bizgrouprecordid" }).reduceGroup(new DiffMaterialLvlDealGroupFunction());
		resultX = resultX.distinct(
				new String[] { "material", "materialnumber",
						"auxpty", "matversion", "configuredcode", "tracknumber", "project", "lot",
						"submaterial", "submaterialnumber", "subauxpty", "submatversion",
						"subconfiguredcode", "subtracknumber", "subproject", "sublot" });
		// The output must be registered before commit. The result is read by its id only after the
		// job has finished within the 20-minute limit.
		DataSetOutput resultSet = new DataSetOutput(resultX.getRowMeta());
		resultX.output(resultSet);
		try {
			long start = System.currentTimeMillis();
			session.commit(20, TimeUnit.MINUTES);
			logger.info("成组关系转换为低阶码数据耗时：{}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("成组关系转换为低阶码计算出错：", e);
			// The failure is logged and rethrown, so the calculation stops instead of running on
			// without group edges.
			throw e;
		}
		return session.readDataSet(resultSet.getId());
	}

	@SuppressWarnings("unused")
	private static DataSet addCalMatGroup(DiffCalcDataArgs args) {
		// Builds group edges in one pass over rows sorted by group record and type. Type 0 rows
		// collect source dimension strings and other rows collect target strings. Each change of
		// group emits every differing source and target pair as "src---tgt", and the pairs are
		// turned into rows at the end.
		Set<String> matGroupSet = Sets.newHashSet();
		QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", "=", args.getCostaccountId());
		acctGrpRecordFilter.and("entryentity.period", "=", args.getPeriodId());
		DataSet acctGrpRecordData = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "CalMatGroup",
				"cal_account_grouprecord",
				"entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,"
						+ "entryentity.material.id as materialid,"
						+ "entryentity.material.number as materialnum",
				new QFilter[] { acctGrpRecordFilter }, null);

		QFilter filter1 = new QFilter("period.id", "=", args.getPeriodId());
		filter1.and("costaccount.id", "=", args.getCostaccountId());
		filter1.and("isinitbill", "=", Boolean.FALSE); // 期初标识为否
		filter1.and("issplitcreate", "=", Boolean.FALSE); // 拆分生成标识为否
		QFilter exFilter = new QFilter("entry.accounttype", "=", "D"); // 存在发出
		Set<String> billtypes = new HashSet<>(16);
		billtypes.add("im_mdc_ominbill");
		billtypes.add("im_mdc_omproorder");
		billtypes.add("im_mdc_omreturnorder");
		billtypes.add("im_mdc_omfeedorder");
		exFilter.or("bizentityobject", "in", billtypes); // 扩展筛选来源单只限领料
		DataSet billData = QueryServiceHelper.queryDataSet(ALGO_KEY_PRE + "costrecord", "cal_costrecord_subentity",
				"entry.id as costrecordentryid,entry.assist auxpty,entry.configuredcode configuredcode,"
						+ "entry.tracknumber tracknumber,entry.project project,entry.lot lot",
				new QFilter[] { filter1, exFilter }, null);
		JoinDataSet joinDiffDataSet = acctGrpRecordData.leftJoin(billData).on("billentryid", "costrecordentryid");
		// orderby 明细，以明细分组判断是否做内部转换
		DataSet data = joinDiffDataSet.select(new String[] { "bizgrouprecordid", "type", "materialid", "materialnum" },
				new String[] { "costrecordentryid", "auxpty", "configuredcode", "tracknumber", "project", "lot" })
				.finish().filter(" costrecordentryid is not null") // 剔除当月加入未核算
				.orderBy(new String[] { "bizgrouprecordid", "type" });

		// 0 means no group has been seen yet, so the first row adopts its own group id.
		Long lastBizgrouprecordid = 0L;
		Set<String> srcBillMatIDs = new HashSet<>(16);
		Set<String> targBillMatIDs = new HashSet<>(16);
		for (Row row : data) {
			Long currBizgrouprecordid = row.getLong("bizgrouprecordid");
			if (lastBizgrouprecordid.longValue() == 0) {
				lastBizgrouprecordid = currBizgrouprecordid;
			}
			// The key has the form material@auxpty@configuredcode@tracknumber@project@lot, for
			// example 100@7@0@0@0@L1.
			String materialData = String.format("%s@%s@%s@%s@%s@%s",
					row.getLong("materialid"),
					row.getLong("auxpty"), row.getLong("configuredcode"), row.getLong("tracknumber"),
					row.getLong("project"), row.getString("lot"));
			// The previous group's pairs are flushed before the current row is added, so that row
			// counts toward its own group.
			if (lastBizgrouprecordid.compareTo(currBizgrouprecordid) != 0) { // 明细分组变化时，统计转换集合，按源物料+目标物料统计
				for (String srcMatId : srcBillMatIDs) {
					for (String tarMatId : targBillMatIDs) {
						if (!srcMatId.equals(tarMatId)) {
							matGroupSet.add(String.format("%s---%s", srcMatId, tarMatId));
						}
					}
				}
				srcBillMatIDs.clear();
				targBillMatIDs.clear();
			}
			if ("0".equals(row.getString("type"))) {
				srcBillMatIDs.add(materialData);
			} else { // 1
				targBillMatIDs.add(materialData);
			}
			lastBizgrouprecordid = currBizgrouprecordid;
		}
		// The last group is never followed by a change of group id, so it is flushed after the
		// loop.
		if (!targBillMatIDs.isEmpty() && !srcBillMatIDs.isEmpty()) {
			for (String srcMatId : srcBillMatIDs) {
				for (String tarMatId : targBillMatIDs) {
					if (!srcMatId.equals(tarMatId)) {
						matGroupSet.add(String.format("%s---%s", srcMatId, tarMatId)); // 使用---，辅助属性可能是负数
					}
				}
			}
		}
		if (!matGroupSet.isEmpty()) {
			List<Object[]> matGroupList = Lists.newArrayList();
			RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("submaterial", DataType.LongType),
					new Field("submaterialnumber", DataType.LongType),
					new Field("subauxpty", DataType.LongType),
					new Field("submatversion", DataType.LongType),
					new Field("subconfiguredcode", DataType.LongType),
					new Field("subtracknumber", DataType.LongType),
					new Field("subproject", DataType.LongType),
					new Field("sublot", DataType.StringType),
					new Field("material", DataType.LongType),
					new Field("materialnumber", DataType.LongType),
					new Field("auxpty", DataType.LongType),
					new Field("matversion", DataType.LongType),
					new Field("configuredcode", DataType.LongType),
					new Field("tracknumber", DataType.LongType),
					new Field("project", DataType.LongType),
					new Field("lot", DataType.StringType) });
			// A pair such as "100@7@0@0@0@L1---200@0@0@0@0@L2" gives submaterial 100, subauxpty 7
			// and sublot L1, and material 200 with lot L2. Both matversion columns are set to 0.
			for (String matGroupStr : matGroupSet) {
				String[] arr = matGroupStr.split("---");
				String[] sub = arr[0].split("@");
				String[] main = arr[1].split("@");
				if (arr.length > 1) {
					matGroupList.add(new Object[] { Long.valueOf(sub[0]), " ",
							Long.valueOf(sub[1]), Long.valueOf(0),
							Long.valueOf(sub[2]), Long.valueOf(sub[3]),
							Long.valueOf(sub[4]), sub[5],
							Long.valueOf(main[0]), " ",
							Long.valueOf(main[1]), Long.valueOf(0),
							Long.valueOf(main[2]), Long.valueOf(main[3]),
							Long.valueOf(main[4]), main[5] });
				}
			}
			return Algo.create("dataset").createDataSet(matGroupList.iterator(), targetRowMeta);
		}
		// Returns null when no group produced a pair of differing source and target.
		return null;
	}
}
