/*
 * Runs the layered difference calculation, level by level over the material levels held in the
 * context. It first records one task-log entry per step of every level, then optionally collects
 * differences for cost objects outside production orders. After that it walks each level in order,
 * running carry-out to inbound, difference collection and difference allocation, and re-checks the
 * context's calc flag after each step so the run can stop early. The actual carry-out and
 * allocation work is left to subclasses through diffTransOutDeal and diffallocDeal. The level step
 * ids travel through a shared list, and each step stores its current entry id on the shared args
 * before calling into subclass or helper code.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffAllocParam;
import kd.macc.sca.algox.restore.action.task.DiffAllocTaskAction;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.LogUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 差异计算基类
 */
public abstract class DiffCalcBaseAction extends AbstractDiffCalcAction {

    /**
     * Shared logger, also used for timing and batch-size messages from every step below.
     */
    public final static Log logger = LogFactory.getLog(DiffCalcBaseAction.class);

    // “第%s层物料，”
    private String lvlShowMsg = "";
    // “无领料需要结转的物料，”
    private String speLvlShowMsg = "";

    /**
     * Loads the two localized level labels once per instance, so getLevelStr only formats them and
     * does not look them up again.
     */
    public DiffCalcBaseAction() {
        this.lvlShowMsg = ResManager.loadKDString("第%s层物料，", "DiffCalcBaseAction_0", "macc-sca-algox");
        this.speLvlShowMsg = ResManager.loadKDString("无领料需要结转的物料，", "DiffCalcBaseAction_1", "macc-sca-algox");
    }

    /**
     * Runs nothing when the context is in difference-check mode or the calc flag is already off.
     */
    protected void doExecute() {
        if (getContext().isDiffCheck()) {
            return;
        }
        if (!getContext().isCalc()) {
            return;
        }
        DiffCalcDataArgs args = getContext().getInputArgs();

        // Every material dimension known to this run, across all levels; it is used only by the
        // non-production collection.
        Collection<MaterialCodeDto> allmats = getMaterialCodeMap().values();

        // Stays 0L when non-production collection is off, and nonProdDiffColl is then not called,
        // so the placeholder is never used.
        Long nonTaskEntryId = 0L;
        // Non-production collection happens only when collection is enabled and the run is not a
        // specified-material calculation; the same test guards the call further down.
        if (!args.isSpecifyMatCalc() && args.getDomatcoll()) {// 指定物料计算模式，不生成额外的事务日志
            nonTaskEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(DiffReportItemEnum.getName(DiffReportItemEnum.NONDIFFCOLL.getValue()), 0L, "1");// 步骤正在执行
        }
        // 事务日志数据id
        List<Long[]> levelTaskEntryIds = this.createLevelTaskEntry(args);

        // The log entries for every level are already created at this point, so the task record
        // lists all steps before any of them runs.
        if (!args.isSpecifyMatCalc() && args.getDomatcoll()) {
            // 纳入差异归集的情况下，将非生产订单的成本对象做差异归集
            this.nonProdDiffColl(args, allmats, nonTaskEntryId);
        }
        this.levelCalc(args, levelTaskEntryIds);
    }

    /**
     * 创建每层物料的事务日志
     *
     * @param args
     * @return
     */
    private List<Long[]> createLevelTaskEntry(DiffCalcDataArgs args) {
        // Each array holds three entry ids, in the order carry-out, collection, allocation; the
        // index in the returned list matches the level index.
        List<List<MaterialCodeDto>> matLvlList = getContext().getMatLvlList();// 物料分层列表
        List<Long[]> levelTaskEntryIds = new ArrayList<>(matLvlList.size());

        // The loop has no calc-flag check, so every level gets its entries even if the run is
        // later stopped.
        for (int i = 0; i < matLvlList.size(); i++) {// 循环不可取消
            Long[] levelTaskEntryIdArr = new Long[3];
            // The first level with neither collection nor specified-material mode gets an all-null
            // array; levelCalc skips that level by the same test, so those nulls are never read.
            if (i == 0 && !args.getDomatcoll() && !args.isSpecifyMatCalc()) {
                levelTaskEntryIds.add(i, levelTaskEntryIdArr);
                continue;
            }
            String levelStr = this.getLevelStr(i);

            // Carry-out is logged only above the lowest level, or at level 0 in specified-material
            // mode, matching the test levelCalc uses before calling diffTransOut.
            if (i != 0 || args.isSpecifyMatCalc()) {
                String curName = DiffReportItemEnum.getName(DiffReportItemEnum.DIFFROLLOUT.getValue());
                String curItem = levelStr + curName;
                long taskEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, 0L, "1");
                levelTaskEntryIdArr[0] = taskEntryId;
            }
            String curItem = levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFCOLL.getValue());
            long taskEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, 0L, "1");
            levelTaskEntryIdArr[1] = taskEntryId;

            String curAllocItem = levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFALLOC.getValue());
            long taskAllocEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curAllocItem, 0L, "1");
            levelTaskEntryIdArr[2] = taskAllocEntryId;

            // Uses add at index i with i equal to the current size, which is an append, so list
            // order follows level order.
            levelTaskEntryIds.add(i, levelTaskEntryIdArr);// 按照层级顺序存储表分录id
        }
        return levelTaskEntryIds;
    }

    /**
     * 差异分摊主逻辑
     *
     * @param args
     * @param levelTaskEntryIds
     */
    private void levelCalc(DiffCalcDataArgs args, List<Long[]> levelTaskEntryIds) {
        // Both lists come from the shared context; nestMatGroups holds every nesting group, and
        // getCurrMaterialIds filters it per level.
        List<List<MaterialCodeDto>> matLvlList = getContext().getMatLvlList();// 物料分层列表
        List<List<String>> nestMatGroups = getContext().getNestMatGroups();
        // 进度，差异计算的总进度为60%
        int progess = (int) Math.floor(60.0 / ((matLvlList.size() + 1) * 3));

        // Collects the material ids of every level processed so far; diffTransOut passes this
        // growing set to the unaudited-adjustment check.
        Set<Long> calcMatIds = Sets.newHashSet();

        // 新增物料总数1，参与计算的物料总数
        int totalMaterialCount = 0;
        // A first pass only counts the materials of all non-empty levels, so the progress suffix
        // can show a fixed total.
        for (int i = 0; i < matLvlList.size(); i++) {
            List<List<String>> curNestMatGroups = new ArrayList<>();
            Set<String> curCalMatIds = DiffCalcHelper.getCurrMaterialIds(matLvlList.get(i), nestMatGroups, curNestMatGroups);
            if (!curCalMatIds.isEmpty()) {
                totalMaterialCount += curCalMatIds.size();
            }
        }
        int currentMaterialCount = 0;

        // The second pass repeats the same getCurrMaterialIds call per level, which also fills
        // curNestMatGroups with that level's nesting groups.
        for (int i = 0; i < matLvlList.size(); i++) {
            // Checked at the top of every level as well as after each step, so a stop request
            // takes effect at the next step boundary.
            if (!getContext().isCalc()) {
                // 中止计算
                return;
            }
            Long[] levelTaskEntryIdArr = levelTaskEntryIds.get(i);
            List<List<String>> curNestMatGroups = new ArrayList<>();
            Set<String> curCalMatIds = DiffCalcHelper.getCurrMaterialIds(matLvlList.get(i), nestMatGroups, curNestMatGroups);
            if (curCalMatIds.isEmpty()) {
                continue;
            }
            // 新增物料总数2，参与计算的物料总数
            currentMaterialCount += curCalMatIds.size();
            logger.info("差异分摊-第{}层，物料维度数量为{}", i + 1, curCalMatIds.size());
            logger.info("差异分摊-第{}层，嵌套组物料为{}", i + 1, curNestMatGroups.size());

            // Same skip rule as createLevelTaskEntry, where this level got no entry ids.
            if (i == 0 && !args.getDomatcoll() && !args.isSpecifyMatCalc()) {
                // 第一层不归集的情况且非指定物料计算模式，直接执行下一层
                continue;
            }
            // 本层物料的进度文案
            String suffix = ResManager.loadKDString(String.format("( 已执行物料【%s】/总物料数【%s】)", currentMaterialCount, totalMaterialCount), "DiffCalcBaseAction_1", "macc-sca-algox");

            // Resolves the level's ids back to their material dimension objects through the shared
            // material code map.
            List<MaterialCodeDto> curCalMats = DiffCalcHelper.getLvlMaterialList(curCalMatIds, getMaterialCodeMap());
            for (MaterialCodeDto matCode : curCalMats) {
                calcMatIds.add(matCode.getMaterial());
            }

            // 当前层级物料维度编号
            String curCalMatNumbers = DiffCalcDataInputFactory.getMaterialInfo(curCalMats, getContext().getDiffMatLvlDim());

            // At level 0 in specified-material mode the previous-level nesting data stays empty
            // and null, so only the current level is carried out.
            if (i != 0 || args.isSpecifyMatCalc()) {// 结转入库处理，非最下层，最下层不处理结转到入库
                // 获取上一层的嵌套组
                List<List<String>> preNestMatGroups = new ArrayList<>(10);
                List<MaterialCodeDto> preNestCalMats = null;
                if (i != 0) {
                    // The return value is ignored; the call is made only to fill preNestMatGroups
                    // with the previous level's nesting groups.
                    DiffCalcHelper.getCurrMaterialIds(matLvlList.get(i - 1), nestMatGroups, preNestMatGroups);
                    preNestCalMats = DiffCalcHelper.getLvlNestGroupMaterialList(preNestMatGroups, getMaterialCodeMap());
                }
                // Previous-level nesting groups are carried out together with the current level,
                // so their results exist before this level's collection.
                this.diffTransOut(i, args, preNestCalMats, preNestMatGroups, curCalMats, curNestMatGroups, calcMatIds, progess, levelTaskEntryIdArr[0], suffix);
                if (!getContext().isCalc()) {
                    // 中止计算
                    return;
                }
            }

            // 差异归集
            this.diffColl(i, args, curCalMats, curCalMatNumbers, curNestMatGroups, progess, levelTaskEntryIdArr[1], suffix);
            if (!getContext().isCalc()) {
                // 中止计算
                return;
            }
            // 差异分配
            this.diffalloc(i, args, curCalMats, progess, levelTaskEntryIdArr[2], suffix);
            if (!getContext().isCalc()) {
                // 中止计算
                return;
            }

            // After the top level's allocation, no later level would carry out its nesting groups,
            // so they are carried out here with no current-level materials and no entry id.
            if (i == matLvlList.size() - 1) {// 处理结转入库的嵌套组
                List<MaterialCodeDto> curNestCalMats = DiffCalcHelper.getLvlNestGroupMaterialList(curNestMatGroups, getMaterialCodeMap());
                if (!curNestCalMats.isEmpty()) {
                    // Passing null for curCalMats makes diffTransOut use the nesting-group
                    // carry-out name and create a new log entry.
                    this.diffTransOut(i, args, curNestCalMats, curNestMatGroups, null, null, null, progess, null, suffix);
                }
            }
        }
    }

    /**
     * 结转入库处理
     *
     * @param level
     * @param args
     * @param preNestCalMats   上层嵌套组物料
     * @param preNestMatGroups 上一层物料嵌套组信息
     * @param curCalMats       本层物料维度列表信息
     * @param currNestMatGroups 本层物料嵌套组信息
     * @param calcMatIds       已参与计算的物料ids
     * @param progess
     * @param taskEntryId
     * @param suffix
     */
    private void diffTransOut(int level, DiffCalcDataArgs args, List<MaterialCodeDto> preNestCalMats, List<List<String>> preNestMatGroups, List<MaterialCodeDto> curCalMats, List<List<String>> currNestMatGroups, Set<Long> calcMatIds, int progess, Long taskEntryId, String suffix) {

        // The step name defaults to carry-out; a null material list marks the final nesting-group
        // call from levelCalc.
        String curName = DiffReportItemEnum.getName(DiffReportItemEnum.DIFFROLLOUT.getValue());

        if (curCalMats == null) {// 如果当前层没有物料，
            curName = DiffReportItemEnum.getName(DiffReportItemEnum.DIFFNESTROLLOUT.getValue());
        }
        String curItem = getLevelStr(level) + curName;

        // With no pre-created entry, a new one is saved directly in status "2" and its returned id
        // is used; otherwise the existing entry is moved to "2".
        if (CadEmptyUtils.isEmpty(taskEntryId)) {// 纳入差异之前的数据（后续）
            Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem, 0L, "2", null);
            taskEntryId = recorderTuple.t2;
        } else {// 纳入差异之前的数据（先）
            getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "2");
        }

        // Called before the work in each step, the same as in the other three steps below.
        this.saveDiffCalcReport();

        // The debug handler is created only when a debug column value is set; otherwise subclasses
        // get null.
        DebugInfoMsgHandler msgHander = null;
        if (StringUtils.isNotEmpty(getContext().getInputArgs().getDebugColValue())) {
            msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), taskEntryId);
        }

        // Shares the current entry id through args, so subclass code and isHasCheckDetail write to
        // this step's entry.
        args.setTaskEntryId(taskEntryId);

        // Previous-level nesting groups run before the current level's materials; the boolean
        // tells diffTransOutDeal which kind it is handling.
        if (!CadEmptyUtils.isEmpty(preNestCalMats)) {// 处理嵌套组的结转
            this.diffTransOutDeal(args, preNestCalMats, preNestMatGroups, true, msgHander, level);
        }
        if (!CadEmptyUtils.isEmpty(curCalMats)) {// 处理非嵌套组的结转
            this.diffTransOutDeal(args, curCalMats, currNestMatGroups, false, msgHander, level);
        }
        DiffCalcHelper.isHasCheckDetail(args, args.getTaskEntryId(), curItem);
        boolean isDiffCheckNotAudit = getContext().isDiffCheckNotAudit();
        // When this check is on, any unaudited difference documents for the calculated materials
        // abort the whole run with an error listing their numbers.
        if (isDiffCheckNotAudit) {
            //校验未审核的差异单
            Set<String> errorNumber = DiffCalcDataInputFactory.checkCostAdjustAudit(args, calcMatIds);
            if (!errorNumber.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("存在未审核的差异单：%s", "RestoreCalcProcessor_29", "macc-sca-algox"), errorNumber.toString()));
            }
        }

        // Marks the entry finished with status "4" and the progress suffix, then adds this step's
        // share to the overall progress.
        getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, suffix);
        updateTaskRecordProcess(progess, "2");
    }

    /**
     * 结转入库处理
     *
     * @param args
     * @param curCalMats
     * @param isNestGroup 是否上一层的嵌套组物料
     * @param msgHander
     * @param level
     */
    protected abstract void diffTransOutDeal(DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, List<List<String>> nestGroupMats, boolean isNestGroup, DebugInfoMsgHandler msgHander, int level);

    /**
     * 分配
     *
     * @param level       当前层级
     * @param args
     * @param curCalMats  当前层级物料列表对象
     * @param progess
     * @param taskEntryId
     * @param suffix
     */
    private void diffalloc(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, int progess, Long taskEntryId, String suffix) {
        // Follows the same entry create-or-update pattern as diffTransOut, but always builds a
        // debug handler.
        String curItem = getLevelStr(level) + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFALLOC.getValue());

        if (CadEmptyUtils.isEmpty(taskEntryId)) {
            Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem, 0L, "2", null);
            taskEntryId = recorderTuple.t2;
        } else {
            getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "2");
        }
        
        this.saveDiffCalcReport();

        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), taskEntryId);
        args.setTaskEntryId(taskEntryId);

        // Material ids for this level; they drive batching and are also passed to the outsourced
        // cost tracing call.
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);

        // Runs after the entry id is set on args, since parallel batches copy args into their
        // saved parameters.
        this.diffallocBatchDeal(level, args, curCalMats, msgHander, curCalMatIds);

        DiffCalcHelper.isHasCheckDetail(args, args.getTaskEntryId(), curItem);

        // 委外可追溯成本
        DispatchServiceHelper.invokeBizService("fi", "cal", "OutsourcedCostTraceableService", "doTraceCost", new Object[]{args.getCostaccountId(), args.getPeriodId(), curCalMatIds});

        getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, suffix);
        updateTaskRecordProcess(progess, "2");
    }

    /**
     * Splits one level's allocation into batches of material ids and runs them either as parallel
     * tasks or one after another.
     */
    private void diffallocBatchDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, DebugInfoMsgHandler msgHander, Set<Long> curCalMatIds) {
        // 增加同层级拆批并行
        int batchSize = getContext().getDiffallocBatchSize();// 每批最大物料数
        // 拆分每批的数量，平均分配
        if (level > 0 && args.getParallel() && curCalMatIds.size() < batchSize && curCalMatIds.size() > 250) {// 拆分为3批
            int n = 3; // 要拆分的批数
            batchSize = curCalMatIds.size() / (n) + 1;
        }

        // 拆批处理，一批不做拆批
        if (curCalMatIds.size() > batchSize) {
            // Groups dimension objects by material id, because one material can appear under
            // several dimensions and all of them must go into the same batch.
            Map<Long, List<MaterialCodeDto>> materialDtoMap = Maps.newHashMapWithExpectedSize(1024);
            for (MaterialCodeDto dto : curCalMats) {
                materialDtoMap.computeIfAbsent(dto.getMaterial(), t -> new ArrayList<>(10)).add(dto);
            }

            List<Long> calMatIds = new ArrayList<>(curCalMatIds);
            // Shuffling makes each batch a random mix of materials instead of a run of neighbours
            // from the set's iteration order.
            Collections.shuffle(calMatIds);
            // 均匀分配每批数量
            batchSize = getBatchAvgSize(batchSize, calMatIds.size());
            // Guava partition cuts the list into consecutive views of batchSize ids; only the last
            // one can be shorter.
            List<List<Long>> lists = Lists.partition(calMatIds, batchSize);

            logger.info("差异分摊-差异分配：层级{}，分批数{}，每批{}", level, lists.size(), batchSize);

            List<List<MaterialCodeDto>> batchDtoLists = this.getBatchList(lists, materialDtoMap);

            // Parallel mode creates the calculation result documents first, so the shared
            // cost-object result id map is filled before it is copied into each batch's
            // parameters.
            if (args.getParallel()) {
                // 创建计算结果单
                this.createCalcResult(args, curCalMats, level);
                // 并行计算
                int batchIndex = 0;
                List<Long> paramIds = new ArrayList<>(10);
                List<DynamicObject> paramDyns = new ArrayList<>(10);
                for (List<MaterialCodeDto> batchDtos : batchDtoLists) {
                    List<String> matDims = new ArrayList<>(batchDtos.size());
                    for (MaterialCodeDto dto : batchDtos) {
                        matDims.add(dto.getMaterialKey());
                    }

                    // Batch numbers start at 1 and follow the order of batchDtoLists.
                    batchIndex++;
                    // 参数
                    DiffAllocParam params = new DiffAllocParam();
                    params.setArgs(args);
                    params.setBatchExecuteSize(getContext().getBatchExecuteSize());
                    params.setCurCalMats(matDims);
                    params.setMsgHander(msgHander);
                    params.setLevel(level);
                    // 参数
                    params.setBatchNo(batchIndex);
                    params.setDiffMatLvlDim(getContext().getDiffMatLvlDim());
                    params.setDiffProAllocStdMap(getContext().getDiffProAllocStdMap());
                    params.setCostobjectDiffCalcResultIdMap(getContext().getCostobjectDiffCalcResultIdMap());
                    params.setDiffAllocMatQuSize(getContext().getDiffAllocMatQuSize());
                    params.setDiffCostadjBatch(getContext().isDiffCostadjBatch());
                    // Each parameter object is turned into a DynamicObject collected in paramDyns,
                    // and its id is kept in the same order as the batches.
                    paramIds.add(this.genParParamDynId("diffalloc", params, paramDyns));
                }

                // All batch parameters are saved in one call before any task is sent, since tasks
                // are dispatched by parameter id.
                SaveServiceHelper.save(paramDyns.toArray(new DynamicObject[0]));

                String taskName = ResManager.loadKDString("差异分摊-差异分配", "CalcPartitionTaskAction_0", "macc-sca-mservice");
                Set<String> taskIds = new HashSet<>(16);

                batchIndex = 0;
                // Sends one DiffAllocTaskAction task per saved parameter, with its 1-based index
                // and the total batch count, then passes all task and parameter ids to
                // waitTaskExecute.
                for (Long paramId : paramIds) {
                    batchIndex++;
                    taskIds.add(sendTask(taskName, paramId, lists.size(), batchIndex, DiffAllocTaskAction.class.getName()));
                }
                waitTaskExecute(taskName, taskIds, paramIds);
            } else {
                // 串行计算
                int i = 0;
                // Serial mode reuses the same shuffled batches and numbers them from 1, passing
                // false for split-task mode.
                for (List<MaterialCodeDto> batchDtos : batchDtoLists) {
                    i++;
                    this.diffallocDeal(level, args, batchDtos, msgHander, i, false);
                }
            }
        } else {
            this.diffallocDeal(level, args, curCalMats, msgHander, 1, false);
        }
    }

    /**
     * Maps each batch of material ids back to every dimension object of those materials; ids with
     * no entry are skipped, so a batch can end up empty.
     */
    private List<List<MaterialCodeDto>> getBatchList(List<List<Long>> lists, Map<Long, List<MaterialCodeDto>> materialDtoMap) {
        List<List<MaterialCodeDto>> dtoLists = new ArrayList<>(lists.size());
        for (List<Long> list : lists) {
            List<MaterialCodeDto> batchDtos = new ArrayList<>(list.size());
            for (Long matId : list) {
                List<MaterialCodeDto> matDtos = materialDtoMap.get(matId);
                if (matDtos != null) {
                    batchDtos.addAll(matDtos);
                }
            }
            dtoLists.add(batchDtos);
        }
        return dtoLists;
    }

    /**
     * Gathers the cost objects this level will allocate to and creates their calculation result
     * documents in advance.
     */
    private void createCalcResult(DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, int level) {
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);
        DataSet dimMatDs = null;
        // The dimension dataset is built only when materials carry dimensions beyond the material
        // itself; it then filters all three datasets to the exact dimensions of the level.
        if (getContext().isContainsMaterialOtherDim()) {
            dimMatDs = DiffCalcHelper.getDimMatDsFromLvl(curCalMats);
        }

        // 获取当前层级的待分配材料成本集合
        DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocDataId(args, curCalMatIds);
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curMatAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curMatAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        DataSet curPurAllocDs = DiffCalcDataInputFactory.getEndPurchDiffAllocDsId(args, curCalMatIds);
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        DataSet curVouPurAllocDs = DiffCalcDataInputFactory.getCurPurchDiffAllocDsId(args, curCalMatIds);
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curVouPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curVouPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        Set<Long> costobjectIds = getCostobjectIds(curMatAllocDs, curPurAllocDs, curVouPurAllocDs);

        long start = System.currentTimeMillis();
        // Writes the new result ids into the context's shared map, which the parallel batch
        // parameters then carry.
        int size = DiffCalcHelper.generateCostobjectDiffCalcResult(args, getContext().getCostobjectDiffCalcResultIdMap(), costobjectIds, null);
        logger.info("差异分摊-第{}层物料生成计算结果单数为{}，耗时为{}", level + 1, size, System.currentTimeMillis() - start);
    }

    /**
     * Groups each dataset by cost object to remove duplicates and joins the three id sets into
     * one; the first call yields a set, and the other two lists are added into it.
     */
    private Set<Long> getCostobjectIds(DataSet curMatAllocDs, DataSet curPurAllocDs, DataSet curVouPurAllocDs) {
        DataSet curMatAllocCopyDs = curMatAllocDs.groupBy(new String[]{"costobject"}).finish();
        Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(curMatAllocCopyDs, "costobject", false);
        DataSet curPurAllocCopyDs = curPurAllocDs.groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdListFromDs(curPurAllocCopyDs, "costobject", false));
        DataSet curVouPurAllocCopyDs = curVouPurAllocDs.groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdListFromDs(curVouPurAllocCopyDs, "costobject", false));
        return costobjectIds;
    }

    /**
     * 差异分配
     *
     * @param level       当前层级
     * @param args
     * @param curCalMats
     * @param msgHander
     * @param batchNo     分批计算批号
     * @param isSplitTask 是否采用任务拆分
     */
    protected abstract void diffallocDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, DebugInfoMsgHandler msgHander, int batchNo, boolean isSplitTask);

    /**
     * 非生产订单成本对象的差异归集
     *
     * @param args
     * @param allmats    所有物料
     * @param taskEntryId
     */
    private void nonProdDiffColl(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats, Long taskEntryId) {

        // Same create-or-update entry handling as the level steps, with the non-production
        // collection item name.
        if (CadEmptyUtils.isEmpty(taskEntryId)) {
            Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(DiffReportItemEnum.getName(DiffReportItemEnum.NONDIFFCOLL.getValue()), 0L, "2", null);
            taskEntryId = recorderTuple.t2;
        } else {
            getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "2");
        }

        this.saveDiffCalcReport();

        long time = System.currentTimeMillis();
        // Uses every material of the run rather than one level, and converts them to dimension
        // maps with the auxiliary property map.
        List<Map<String, Object>> matListMap = DiffCalcHelper.getDimMapParamFromLvl(allmats, getContext().getDiffMatLvlDim(), getContext().getMatAuxptysMap());
        CalServiceHelper.putAllMatAllocToCalV2(args, matListMap, true);
        logger.info("非生产领料物料归集耗时：{}", System.currentTimeMillis() - time - 1);

        getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, null);

        // Adds a fixed 5 points of progress, outside the per-step share computed in levelCalc.
        updateTaskRecordProcess(5, "2");// 进度增加5%
    }

    /**
     * 根据层级构建
     *
     * @param level
     * @return
     */
    private String getLevelStr(int level) {
        // With the extra special level, index 1 shows the label for materials without issues to
        // carry over and indexes 2 and up show their own number; for example 0, 1, 2 give level 1,
        // special, level 2. Without it, index i always shows i + 1.
        if (getContext().isAddSpecialLevel() && level != 0) {
            if (level == 1) {
                return this.speLvlShowMsg;
            }
            return String.format(this.lvlShowMsg, level);
        }
        return String.format(this.lvlShowMsg, level + 1);
    }

    /**
     * 差异归集
     *
     * @param level          当前层级
     * @param args
     * @param curCalMats     当前层级物料列表对象
     * @param curCalMatIds
     * @param curNestMatGroups 嵌套组物料表
     * @param progess
     * @param taskEntryId
     * @param suffix
     */
    private void diffColl(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, String curCalMatIds, List<List<String>> curNestMatGroups, int progess, Long taskEntryId, String suffix) {
        // Despite its name, curCalMatIds here holds the readable material numbers built in
        // levelCalc, not ids.
        String curItem = getLevelStr(level) + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFCOLL.getValue());

        // 本层计算物料编码范围：~curCalMatIds~
        String infoMsg = String.format(ResManager.loadKDString("本层计算物料编码范围：%s", "RestoreCalcProcessor_22", "macc-sca-algox"), curCalMatIds);

        StringBuilder sbInfo = new StringBuilder();
        // Builds the log text as start time, then each nesting group in brackets, then the level's
        // material range.
        sbInfo.append(ResManager.loadKDString("开始时间：", "DiffMaterialLvlCalcAction_15", "macc-sca-form")).append(TimeUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss")).append("\n");

        if (!curNestMatGroups.isEmpty()) {
            List<MaterialCodeDto> nestMats = DiffCalcHelper.getLvlNestGroupMaterialList(curNestMatGroups, getMaterialCodeMap());
            Map<String, String> matDimNames = DiffCalcDataInputFactory.getMaterialInfoMap(nestMats, getContext().getDiffMatLvlDim());

            sbInfo.append(ResManager.loadKDString("嵌套组：\n", "DiffMaterialLvlCalcAction_15", "macc-sca-form"));
            for (List<String> matGroup : curNestMatGroups) {
                int i = 0;
                sbInfo.append("[");
                for (String mat : matGroup) {
                    if (i != 0) {
                        sbInfo.append(",");
                    }
                    // Shows the dimension's readable name when known, else the raw dimension key.
                    sbInfo.append(matDimNames.get(mat) == null ? mat : matDimNames.get(mat));
                    i++;
                }
                sbInfo.append("]\n");
            }
        }
        sbInfo.append(infoMsg);
        infoMsg = sbInfo.toString();

        // A new entry is saved directly with the info text; a pre-created one is moved to status
        // "2" and given the same text.
        if (CadEmptyUtils.isEmpty(taskEntryId)) {
            Tuple2<Integer, Long> tuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem, 0L, "2", infoMsg);
            taskEntryId = tuple.t2;
        } else {
            getResultManager().getTaskRecorder().upateTaskRecordDetailPara(taskEntryId, "2", null, null, infoMsg);
        }

        this.saveDiffCalcReport();

        long time = System.currentTimeMillis();
        List<Map<String, Object>> reworkAndNestMatFactMap = null;
        // Rework and nesting parameters are built only above the lowest level, or in
        // specified-material mode, and only when this level has nesting groups; otherwise null is
        // passed on.
        if ((level > 0 || args.isSpecifyMatCalc()) && !curNestMatGroups.isEmpty()) {
            reworkAndNestMatFactMap = this.getReworkAndNestMatParam(args, curNestMatGroups);
            if (StringUtils.isNotEmpty(args.getDebugColValue())) {
                DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), taskEntryId);
                msgHander.dealInfoMsg("\r\nReworkAndNestMatFactMap-" + reworkAndNestMatFactMap);
            }
        }
        // Nesting-group materials are removed from the flat list because they go to the service
        // separately as grouped dimension lists.
        List<MaterialCodeDto> newCalMats = curCalMats;
        if (!curNestMatGroups.isEmpty()) {
            newCalMats = new ArrayList<>(curCalMats.size());
            Set<String> nestMats = Sets.newHashSetWithExpectedSize(10);
            for (List<String> list : curNestMatGroups) {
                nestMats.addAll(list);
            }

            for (MaterialCodeDto dto : curCalMats) {
                if (!nestMats.contains(dto.getMaterialKey())) {
                    newCalMats.add(dto);
                }
            }
        }
        List<Map<String, Object>> matListMap = DiffCalcHelper.getDimMapParamFromLvl(newCalMats, getContext().getDiffMatLvlDim(), getContext().getMatAuxptysMap());
        List<List<Map<String, Object>>> nestMatGroups = DiffCalcHelper.getLvlNestGroupMapDimList(curNestMatGroups, getMaterialCodeMap(), getContext().getDiffMatLvlDim(), getContext().getMatAuxptysMap());
        LogUtils.logInfoIdColl("matGroupDimPrint", logger, curItem, nestMatGroups);
        LogUtils.logInfoIdColl("matDimPrint", logger, curItem, matListMap);
        // The level == 0 flag tells the service when it is collecting for the lowest level.
        CalServiceHelper.putCurrMatAllocToCalV2(args, matListMap, nestMatGroups, level == 0, reworkAndNestMatFactMap);
        logger.info(curItem + "差异归集耗时：{}", System.currentTimeMillis() - time);

        getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, suffix);
        updateTaskRecordProcess(progess, "2");
    }

    /**
     * Builds quantity parameters for cost objects whose product and issued sub-material belong to
     * the same nesting group of this level.
     */
    private List<Map<String, Object>> getReworkAndNestMatParam(DiffCalcDataArgs args, List<List<String>> curNestMatGroups) {
        List<MaterialCodeDto> nestMats = DiffCalcHelper.getLvlNestGroupMaterialList(curNestMatGroups, getMaterialCodeMap());
        Set<Long> nestMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(nestMats);
        DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocDataNotSub(args, nestMatIds);
        // 获取维度匹配的成本对象id
        Set<Long> costobjectIds = new HashSet<>(10);
        List<List<String>> preNestMatDimGroups = DiffCalcHelper.getLvlNestGroupDimList(curNestMatGroups, getMaterialCodeMap(), getContext().getDiffMatLvlDim());
        // 判断本层材料成本集合中的所属产品和子项物料是否同在一个嵌套组内
        for (Row row : curMatAllocDs) {
            boolean isCollect = false;
            String productDim = DiffCalcHelper.getDimStrFromRow(row, getContext().getDiffMatLvlDim(), "");
            String materialDim = DiffCalcHelper.getDimStrFromRow(row, getContext().getDiffMatLvlDim(), "sub");

            for (List<String> nestMatGroup : preNestMatDimGroups) {
                if (nestMatGroup.contains(productDim) && nestMatGroup.contains(materialDim)) {// 所属产品和子项物料在嵌套组物料中存在
                    isCollect = true;
                    break;
                }
            }

            if (isCollect) {
                costobjectIds.add(row.getLong("costobject"));
            }
        }

        // Returns null when no row matched, and diffColl then passes null to the collection
        // service.
        if (costobjectIds.isEmpty()) {
            return null;
        }

        DataSet factDs = DiffCalcDataInputFactory.getCostobjectFact(args, costobjectIds);
        // The source bill entry ids of the cost objects' fact rows are the key used to look up the
        // accounting cost records.
        Set<Long> sourcebillentryIds = ScaCalcHelper.getLongIdSetFromDs(factDs, "sourcebillentry", true);
        // 获取分配维度字段
        String diffAllocDims = CalServiceHelper.getDiffAllocDimConfig(args.getOrgId());
        // Blank items from the configured dimension string are dropped below, and duplicates merge
        // in the set; for example "lot,,warehouse" gives the fields material, lot and warehouse.
        String[] diffAllocDimArr = diffAllocDims.split(",");
        String selectField = CalServiceHelper.getDiffAllocDimsAlias("cal_costrecord_subentity", diffAllocDimArr, "");

        // 按来源单据行获取核算成本记录
        DataSet costrecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByBizEntryId(args, sourcebillentryIds, selectField);

        Set<String> pamFields = new HashSet<>(10);
        pamFields.add("material");

        for (String dim : diffAllocDimArr) {
            if (!StringUtils.isBlank(dim)) {
                pamFields.add(dim);
            }
        }
        List<String> selectFds = new ArrayList<>(pamFields);
        selectFds.add("sourcebillentry");
        selectFds.add("qty");

        // Joins fact rows to cost records on source entry id, keeps the grouping fields plus
        // source entry and quantity, and removes rows the join duplicated.
        DataSet costfactDs = factDs.join(costrecordDs).on("sourcebillentry", "srcbillentryid").select(selectFds.toArray(new String[0])).finish().distinct();

        // Sums quantity per material and dimension combination; qty is added to the field set only
        // afterwards, so it is read into each map but not used as a grouping key.
        DataSet paramDs = costfactDs.groupBy(pamFields.toArray(new String[0])).sum("qty").finish();
        pamFields.add("qty");
        // 按物料及分配维度分组，合计数量转换参数字典返回
        List<Map<String, Object>> paramList = new ArrayList<>(10);

        for (Row row : paramDs) {
            Map<String, Object> paramMap = new HashMap<>(16);
            for (String field : pamFields) {
                paramMap.put(field, row.get(field));
            }
            paramList.add(paramMap);
        }
        return paramList;
    }
}
