/*
 * Computes low-level codes for BOM materials: each parent/child row of a dataset becomes a
 * LevelMatCode edge node, bucketed by child key and then unique key, and getMatLevelList returns
 * the nodes grouped by level with the deepest group first. getCalcMaterial runs a fixed pipeline
 * in which dealCurMat builds the nodes, dealNestMatGroup optionally finds cycles and collapses
 * each cycle group onto one representative, and dealSpecifyMat optionally keeps only the specified
 * materials and their ancestors. dealLevelNew then gives each edge its greatest depth below a
 * level-0 root, and leaves are pushed down to the deepest level. Node objects are mutated in place
 * across these steps, and the caller's nestMatGroups, nestMatTreePaths and legalCheckLvlMats
 * collections are filled as side outputs.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.calc.input.LevelMatCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; the static methods share only the logger and the path separator.
 */
public class MaterialLevelHelper {

    private static final Log logger = LogFactory.getLog(MaterialLevelHelper.class);

    /**
     * Separator between keys in cycle paths; keys themselves are joined with '@', so splitting a
     * path on this separator yields whole keys.
     */
    private static final String SPLIT_STR = "---";

    /**
     * 获取物料BOM的低阶码
     * 
     * @param cacheMatDs 物料BOM数据集
     * @param specifyMatIds 指定的物料id集合，物料id格式是：物料id@物料版本id@辅助属性id@配置号id@跟踪号id@项目id[@批号]
     * @param relaMatMainJoinMap 关联物料与主物料的对应关系，Key：关联物料，Value：主物料
     * @param nestMatGroups 递归物料组，比如单阶A->C C->A 生成：A,C,   A->C  C->D D->C  生成： D,C, A->C C->D D->A A->E 生成：D,C,A
     */
    public static List<List<LevelMatCode>> getMatLevelList(DataSet cacheMatDs, Set<String> specifyMatIds, Map<String, String> relaMatMainJoinMap,
        Set<LevelMatCode> legalCheckLvlMats, List<List<String>> nestMatGroups, Map<String, String> nestMatTreePaths, boolean nestDeal) {
        // The returned nodes already carry final levels, with leaves moved to the maximum level.
        Set<LevelMatCode> mats = getCalcMaterial(cacheMatDs, specifyMatIds, relaMatMainJoinMap, legalCheckLvlMats, nestMatGroups, nestMatTreePaths, nestDeal);
        if (mats.isEmpty()) {
            return Lists.newArrayList();
        }
        // Walking from the deepest level down to 0 puts the deepest materials first; a level with
        // no nodes adds no list, so a list's index is not its level.
        int maxMatLevel = getMaxLevel(mats);
        List<List<LevelMatCode>> matLevelList = new ArrayList<>(maxMatLevel);
        Set<String> dealCurCalcMats = new HashSet<>();
        for (int i = maxMatLevel; i >= 0; i--) {
            Set<LevelMatCode> curCalcMat = getCurLevelMat(i, mats);
            if (curCalcMat != null && !curCalcMat.isEmpty()) {
                List<LevelMatCode> curCalcMats = Lists.newArrayList();
                for (LevelMatCode mat : curCalcMat) {
                    // One child key can sit on several edges at different levels; because deeper
                    // levels come first, the key is kept only at its deepest level. Example: X
                    // under R at level 1 and under Y at level 2 appears only in the level-2 list.
                    if (!dealCurCalcMats.contains(mat.getSubMaterialKey())) {
                        curCalcMats.add(mat);
                        dealCurCalcMats.add(mat.getSubMaterialKey());
                    }
                }
                matLevelList.add(curCalcMats);
            }
        }
        return matLevelList;
    }

    private static Set<LevelMatCode> getCalcMaterial(DataSet cacheMatDs, Set<String> specifyMatIds, Map<String, String> relaMatMainJoinMap,
        Set<LevelMatCode> legalCheckLvlMats, List<List<String>> nestMatGroups, Map<String, String> nestMatTreePaths, boolean nestDeal) {
        long start = System.currentTimeMillis();
        // Nodes are bucketed by child key, then by unique key, so equal edges from repeated rows
        // are stored once.
        Map<String, Map<String, LevelMatCode>> dataMap = getCalcMat(cacheMatDs);
        logger.info("低阶码计算步骤一：耗时：{}", System.currentTimeMillis() - start);

        // Cycle collapsing must run before filtering, because dealSpecifyMat reads the groups that
        // this step adds to nestMatGroups.
        if (nestDeal) {// 在递归处理下，有递归的物料组，将组中所有关联的节点按递归层分开，保证不产生递归
            start = System.currentTimeMillis();
            logger.info("低阶码计算步骤二：开始");
            dataMap = dealNestMatGroup(dataMap, nestMatGroups, nestMatTreePaths);
            logger.info("低阶码计算步骤二：耗时：{}", System.currentTimeMillis() - start);
        }
        if (!CadEmptyUtils.isEmpty(specifyMatIds)) {// 指定物料只计算指定物料相关节点
            start = System.currentTimeMillis();
            logger.info("低阶码计算步骤三：开始");
            // A null map is replaced by an empty one so the lookups in dealSpecifyMat need no null
            // checks; the caller's reference is unchanged.
            if (relaMatMainJoinMap == null) {
                relaMatMainJoinMap = Maps.newHashMapWithExpectedSize(2);
            }
            dataMap = dealSpecifyMat(dataMap, nestMatGroups, specifyMatIds, relaMatMainJoinMap);
            logger.info("低阶码计算步骤三：耗时：{}", System.currentTimeMillis() - start);
        }

        // 记录计算出来的节点集合，提供检测低阶码
        if (legalCheckLvlMats != null) {
            // The caller receives every node that survives collapsing and filtering, before any
            // levels are computed.
            for (Entry<String, Map<String, LevelMatCode>> entry1 : dataMap.entrySet()) {
                for (Entry<String, LevelMatCode> entry2 : entry1.getValue().entrySet()) {
                    legalCheckLvlMats.add(entry2.getValue());
                }
            }
        }

        start = System.currentTimeMillis();
        // 把BOM物料根至末级的低阶码，但此时低阶码的等级没有平衡

        Map<String, List<LevelMatCode>> keyParentValSubListMap = dealLevelNew(dataMap);
        logger.info("低阶码计算步骤四：耗时：{}", System.currentTimeMillis() - start);

        // dealLevelNew set the levels on the same node objects held in dataMap, so collecting them
        // here picks up those levels.
        Set<LevelMatCode> data = Sets.newHashSetWithExpectedSize(3000);
        for (Entry<String, Map<String, LevelMatCode>> entry1 : dataMap.entrySet()) {
            for (Entry<String, LevelMatCode> entry2 : entry1.getValue().entrySet()) {
                data.add(entry2.getValue());
            }
        }

        // 处理没下阶物料的叶子节点
        start = System.currentTimeMillis();
        // dealLeaf only clears the leaf flag, for nodes whose child key is itself a parent key; it
        // never marks a node as a leaf.
        dealLeaf(data, keyParentValSubListMap);
        logger.info("低阶码计算步骤五：耗时：%s", System.currentTimeMillis() - start);

        // 获取最大的层级
        start = System.currentTimeMillis();
        int maxMatLevel = getMaxLevel(data);
        logger.info("低阶码计算步骤六：耗时：{}", System.currentTimeMillis() - start);
        // 把叶子节点的低阶码从根位置重新放到下面与末级等级
        Set<LevelMatCode> leafMats = getLeafMat(data);
        start = System.currentTimeMillis();
        // Example: with a maximum of 3, a leaf computed at level 1 is moved to 3 and so falls into
        // the first list returned to the caller.
        downLeafLevel(leafMats, maxMatLevel);
        logger.info("低阶码计算步骤七：耗时：{}", System.currentTimeMillis() - start);
        return data;
    }

    /**
     * 保留指定物料相关节点，计算匹配指定物料的MaterialId集合，和以该物料为子件对应的上层所有父件的MaterialId集合，对没有计算层级的只过滤掉，后继低阶码计算保持原逻辑。
     *
     * @param specifyMatIds 指定的物料id集合，物料id格式是：物料id@物料版本id@辅助属性id@配置号id@跟踪号id@项目id[@批号]
     * @param relaMatMainJoinMap 关联物料与主物料的对应关系，Key：关联物料，Value：主物料，UniqueKey
     */
    private static Map<String, Map<String, LevelMatCode>> dealSpecifyMat(Map<String, Map<String, LevelMatCode>> dataMap, List<List<String>> nestMatGroups,
        Set<String> specifyMatIds, Map<String, String> relaMatMainJoinMap) {
        // An empty map is returned unchanged; filtering it would give the same result.
        if (dataMap.size() == 0) {
            return dataMap;
        }
        // This index by child material id narrows each specified id to the candidate nodes with
        // that material before attributes are compared.
        Map<Long, List<LevelMatCode>> materialSubListMap = Maps.newHashMapWithExpectedSize(160);
        List<LevelMatCode> allMat = new ArrayList<>(dataMap.size());
        for (Entry<String, Map<String, LevelMatCode>> entry1 : dataMap.entrySet()) {
            for (Entry<String, LevelMatCode> entry2 : entry1.getValue().entrySet()) {
                LevelMatCode acm = entry2.getValue();
                allMat.add(acm);
                materialSubListMap.computeIfAbsent(acm.getSubmaterial(), p -> Lists.newArrayList()).add(acm);
            }
        }
        Set<String> specifyData = new HashSet<>(16);
        // 获取匹配到指定物料数据，特别处理辅助属性相关，按包含指定数据相关处理
        for (String materialData : specifyMatIds) {
            // Each specified id is parsed into its parts; a material id of 0 cannot match a node
            // and is skipped.
            LevelMatCode specifyDto = getDiffMaterialFromString(materialData);
            if (specifyDto.getSubmaterial() == 0) {
                continue;
            }
            List<LevelMatCode> matList = materialSubListMap.get(specifyDto.getSubmaterial());
            if (!CadEmptyUtils.isEmpty(matList)) {
                for (LevelMatCode material : matList) {// 子件物料一致，判断辅助属性包含关系成立
                    // The material ids already match here, so matchMaterialCode only checks the
                    // remaining attributes; a specified zero value accepts any node value.
                    if (matchMaterialCode(specifyDto, material)) {
                        specifyData.add(material.getSubMaterialKey());
                    }
                }
            }

            // 判断若在递归中，需添加递归物料组中的所有节点，递归中可能存在另一个物料的子节点的情况
            String materialKeyPre = specifyDto.getSubmaterial() + "@";
            // Keys inside cycle groups may no longer exist as node keys after collapsing, so group
            // members are matched against the spec as well.
            for (List<String> matGroup : nestMatGroups) {
                for (String matId : matGroup) {
                    if (!matId.contains(materialKeyPre)) {
                        continue;
                    }
                    LevelMatCode targetDto = getDiffMaterialFromString(matId);
                    if (matchMaterialCode(specifyDto, targetDto)) {
                        specifyData.add(matId);
                    }
                }
            }
        }

        // 指定物料数据需判断是否涉及SINGLEBOM物料替换的，需要把替换用的物与替换前物料的上层父件一起重新添加进来
        List<String> addMats = new ArrayList<>(10);
        // Each matched key pulls in its mapped main material, so a replaced material and the
        // material that replaces it are kept together.
        for (String matId : specifyData) {
            String relaMatId = relaMatMainJoinMap.get(matId);
            if (relaMatId != null) {
                addMats.add(relaMatId);
            }
        }
        specifyData.addAll(addMats);
        // 递归物料组有一个在就需要添加全部，递归中可能存在另一个物料的子节点的情况
        for (List<String> matGroup : nestMatGroups) {
            boolean isContains = false;
            for (String matId : matGroup) {
                if (specifyData.contains(matId)) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                specifyData.addAll(matGroup);
            }
        }

        // 获取SpecifyMat集合的所有父级对应的MatKey集合，把需按SpecifyMat集合过滤所有要计算的数据
        boolean isAddNode = true;
        // The loop repeats until a full pass adds no key, climbing one parent level per pass.
        // Example: with edges A->B and B->C and C specified, the first pass adds B and the second
        // adds A, or both in one pass when the list order allows.
        while (isAddNode) {
            isAddNode = false;
            for (LevelMatCode calcMat : allMat) {
                if (specifyData.contains(calcMat.getSubMaterialKey())) {
                    long parentId = calcMat.getMaterial();
                    // A parent id of 0 marks a top node, which has no parent to add.
                    if (parentId != 0) {
                        // Set.add returns false for a key already present, so only a new parent
                        // extends the set and triggers another pass.
                        if (specifyData.add(calcMat.getParMaterialKey())) {
                            // 是否涉及SINGLEBOM物料替换的，需要把替换用的物与替换前物料的上层父件一起重新添加进来
                            String relaMatId = relaMatMainJoinMap.get(calcMat.getParMaterialKey());
                            if (relaMatId != null) {
                                specifyData.add(relaMatId);
                            }
                            isAddNode = true;
                        }
                    }
                }
            }
        }

        // 只保留含有指定物料相关的节点
        List<LevelMatCode> newMatList = new ArrayList<>(10);
        // A node survives if its child key was specified, is related, or is an ancestor, so the
        // root-to-spec chains stay complete.
        for (LevelMatCode calcMat : allMat) {
            if (specifyData.contains(calcMat.getSubMaterialKey())) {
                newMatList.add(calcMat);
            }
        }

        Map<String, Map<String, LevelMatCode>> materialsHashMap = Maps.newHashMapWithExpectedSize(20);
        for (LevelMatCode calcMat : newMatList) {
            // The map is rebuilt in the same child-key then unique-key shape that dealLevelNew
            // expects.
            materialsHashMap.computeIfAbsent(calcMat.getSubMaterialKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(calcMat.getUniqueKey(), calcMat);
        }
        return materialsHashMap;
    }

    /**
     * 还原物料字符串
     */
    public static LevelMatCode getDiffMaterialFromString(String materialData) {
        // Example: "10@2@0@0@0@0" gives material 10 and version 2 with the other ids 0 and no lot;
        // a seventh part is used as the lot.
        LevelMatCode dto = new LevelMatCode();
        // Fewer than six parts throw ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        String[] keyArr = materialData.split("@");
        dto.setSubmaterial(Long.parseLong(keyArr[0]));
        dto.setSubmatversion(Long.parseLong(keyArr[1]));
        dto.setSubauxpty(Long.parseLong(keyArr[2]));
        dto.setSubconfiguredcode(Long.parseLong(keyArr[3]));
        dto.setSubtracknumber(Long.parseLong(keyArr[4]));
        dto.setSubproject(Long.parseLong(keyArr[5]));
        if (keyArr.length >= 7) {
            dto.setSublot(keyArr[6]);
        }
        return dto;
    }

    /**
     * 匹配物料
     */
    private static boolean matchMaterialCode(LevelMatCode srcDto, LevelMatCode targetDto) {
        // Zero attributes and an empty lot in srcDto act as wildcards, while material id and
        // version are not compared. Example: src auxpty 0 with project 5 matches any auxpty but
        // only project 5.
        if (srcDto.getSubauxpty() != 0 && targetDto.getSubauxpty() != srcDto.getSubauxpty()) {
            return false;
        } else if (srcDto.getSubconfiguredcode() != 0 && targetDto.getSubconfiguredcode() != srcDto.getSubconfiguredcode()) {
            return false;
        } else if (srcDto.getSubtracknumber() != 0 && targetDto.getSubtracknumber() != srcDto.getSubtracknumber()) {
            return false;
        } else if (srcDto.getSubproject() != 0 && targetDto.getSubproject() != srcDto.getSubproject()) {
            return false;
        } else if (!StringUtils.isEmpty(srcDto.getSublot()) && !targetDto.getSublot().equals(srcDto.getSublot())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 处理递归物料，原则：1.优先把递归里单层递归节点拆除成世代递归节点，2.在世代递归中把BOM递归节点分成递归层级的树
     */
    private static Map<String, Map<String, LevelMatCode>> dealNestMatGroup(Map<String, Map<String, LevelMatCode>> dataMap, List<List<String>> nestMatGroups,
        Map<String, String> nestMatTreePaths) {
        // Maps each parent key to its child edges; top nodes (material 0) are left out because
        // they are no one's child.
        Map<String, List<LevelMatCode>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(160);
        List<LevelMatCode> topMat = new ArrayList<>(10);
        for (Entry<String, Map<String, LevelMatCode>> entry1 : dataMap.entrySet()) {
            for (Entry<String, LevelMatCode> entry2 : entry1.getValue().entrySet()) {
                LevelMatCode acm = entry2.getValue();
                topMat.add(acm);
                if (acm.getMaterial() > 0) {
                    String key = acm.getParMaterialKey();
                    keyParentValSubListMap.computeIfAbsent(key, p -> Lists.newArrayList()).add(acm);
                }
            }
        }
        // 对有下级的节点拼接路径，记录递归路径
        for (LevelMatCode calcMat : topMat) {
            String key = calcMat.getSubMaterialKey();
            if (!keyParentValSubListMap.containsKey(key)) {
                continue;
            }
            // The start path is "parentKey---childKey"; the number path follows the same shape
            // using material numbers, to show cycles readably.
            calcMat.setPath(String.format("%s%s%s", calcMat.getParMaterialKey(), SPLIT_STR, calcMat.getSubMaterialKey()));
            calcMat.setNumberPath(String.format("%s%s%s", calcMat.getMaterialnumber(), SPLIT_STR, calcMat.getSubmaterialnumber()));
            // A self-loop is stored with a leading separator so dealMatGroupList sees three parts
            // and turns it into a one-member group.
            if (calcMat.getSubMaterialKey().equals(calcMat.getParMaterialKey())) {
                nestMatTreePaths.put(SPLIT_STR + calcMat.getPath(), calcMat.getNumberPath());
            } else {
                concatPath(calcMat, keyParentValSubListMap, nestMatTreePaths);
            }
        }
        // Groups are appended to the caller's list, so groups passed in take part in the merge
        // too.
        nestMatGroups.addAll(dealMatGroupList(nestMatTreePaths));

        // Merging makes the groups disjoint, so every key is replaced by at most one
        // representative.
        dealGroupMerge(nestMatGroups);
        // 处理递归物料组
        if (!nestMatGroups.isEmpty()) {
            // With no groups, the original map is returned and no node is modified.
            return replaceMatNodeByMatGroup(topMat, nestMatGroups);
        }
        return dataMap;
    }

    /**
     * 对递归的物料进行分级归属，递归成树结构。 1.先把递归里单层递归节点拆除成世代递归节点，2.在世代递归中把BOM递归节点分成递归层级的树
     */
    private static Map<String, Map<String, LevelMatCode>> replaceMatNodeByMatGroup(List<LevelMatCode> topMat, List<List<String>> nestMatGroup) {
        List<LevelMatCode> newMatList = new ArrayList<>(10);
        // The first key of each group becomes its representative; every other member is rewritten
        // to it.
        Map<List<String>, String> nestGroupToMatMap = Maps.newHashMapWithExpectedSize(10);
        for (List<String> matGroup : nestMatGroup) {
            String matId = matGroup.get(0);
            nestGroupToMatMap.put(matGroup, matId);
        }
        for (Entry<List<String>, String> nestGroupToMat : nestGroupToMatMap.entrySet()) {
            List<String> nestGroup = nestGroupToMat.getKey();

            // The representative key is parsed in the same order as getDiffMaterialFromString:
            // material, version, aux property, configured code, track number, project, optional
            // lot.
            String[] keyArr = nestGroupToMat.getValue().split("@");
            long materialId = Long.parseLong(keyArr[0]);
            long materialVer = Long.parseLong(keyArr[1]);
            long materialAuxPropId = Long.parseLong(keyArr[2]);
            long configuredcode = Long.parseLong(keyArr[3]);
            long tracknumber = Long.parseLong(keyArr[4]);
            long project = Long.parseLong(keyArr[5]);
            String lot = "";
            if (keyArr.length >= 7) {
                lot = keyArr[6];
            }
            // Parent and child sides are rewritten independently, so an edge into the group keeps
            // its parent but now points at the representative, and an edge out of the group starts
            // from it.
            for (LevelMatCode calcMat : topMat) {
                // 父件包含于递归组中，将父件替换为该组的代表物料
                if (nestGroup.contains(calcMat.getParMaterialKey())) {
                    // Material numbers are not rewritten, so a rewritten node keeps its own
                    // numbers.
                    if (!calcMat.getParMaterialKey().equals(nestGroupToMat.getValue())) {
                        calcMat.setMaterial(materialId);
                        calcMat.setAuxpty(materialAuxPropId);
                        calcMat.setMatversion(materialVer);
                        calcMat.setConfiguredcode(configuredcode);
                        calcMat.setTracknumber(tracknumber);
                        calcMat.setProject(project);
                        calcMat.setLot(lot);
                    }
                }
                // 子件包含于递归组中，将子件替换为该组的代表物料
                if (nestGroup.contains(calcMat.getSubMaterialKey())) {
                    if (!calcMat.getSubMaterialKey().equals(nestGroupToMat.getValue())) {
                        calcMat.setSubmaterial(materialId);
                        calcMat.setSubauxpty(materialAuxPropId);
                        calcMat.setSubmatversion(materialVer);
                        calcMat.setSubconfiguredcode(configuredcode);
                        calcMat.setSubtracknumber(tracknumber);
                        calcMat.setSubproject(project);
                        calcMat.setSublot(lot);
                    }
                }
            }
        }

        // Edges between two members of one group become representative-to-representative
        // self-loops here and are dropped. Example: group [A,C] with edges A->C, C->A and A->E
        // keeps only A->E.
        for (LevelMatCode calcMat : topMat) {
            if (!calcMat.getSubMaterialKey().equals(calcMat.getParMaterialKey())) {
                newMatList.add(calcMat);
            }
        }

        Map<String, Map<String, LevelMatCode>> materialsHashMap = Maps.newHashMapWithExpectedSize(20);
        for (LevelMatCode calcMat : newMatList) {
            // Edges that became identical after rewriting share a unique key, so the later put
            // replaces the earlier one.
            materialsHashMap.computeIfAbsent(calcMat.getSubMaterialKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(calcMat.getUniqueKey(), calcMat);
        }
        return materialsHashMap;
    }

    /**
     * 分析物料路径，把一组世代递归的节点放回到一组，等待下一步专门处理同递归层级
     *
     * @param errorMatList key:物料id路径
     */
    private static List<List<String>> dealMatGroupList(Map<String, String> errorMatList) {
        List<List<String>> nestMatGroup = new ArrayList<>(10);
        // Example: "---A---B---A" splits into "", A, B, A; walking back from the last A adds B and
        // stops at the earlier A, giving the group [A, B].
        for (String errorMatPath : errorMatList.keySet()) {
            String[] pathNodeArr = errorMatPath.split(SPLIT_STR);
            // A self-loop key "---A---A" splits into three parts and so yields the group [A].
            if (pathNodeArr.length > 2) {
                List<String> groupIds = new ArrayList<>(10);
                String nestMatId = pathNodeArr[pathNodeArr.length - 1];// 数组最后一个是递归id
                groupIds.add(nestMatId);
                // The backward walk stops at the earlier occurrence of the last key, so only the
                // members of the cycle are taken.
                for (int i = pathNodeArr.length - 2; i >= 0; i--) {
                    String nextId = pathNodeArr[i];
                    if (nestMatId.equals(nextId)) {
                        break;
                    }
                    if (!groupIds.contains(nextId)) {
                        groupIds.add(nextId);
                    }
                }
                if (!groupIds.isEmpty()) {
                    boolean isMerge = false;
                    // A new group that shares any key with existing groups is folded into each of
                    // them; groups linked only through it are left for dealGroupMerge to join.
                    for (List<String> netGroup : nestMatGroup) {
                        // 同组内必有一个存在，就归纳为一组，后面再合并
                        boolean isContain = false;
                        for (String gid : groupIds) {
                            if (netGroup.contains(gid)) {
                                isContain = true;
                                break;
                            }
                        }
                        if (isContain) {
                            for (String id : groupIds) {
                                if (!netGroup.contains(id)) {
                                    netGroup.add(id);
                                }
                            }
                            isMerge = true;
                        }
                    }
                    if (!isMerge) {
                        nestMatGroup.add(groupIds);
                    }
                }
            }
        }
        return nestMatGroup;
    }

    /**
     * Repeatedly finds the first pair of distinct groups that share a key, copies the second into
     * the first, removes the second, and recurses until no two groups overlap. Example: [A,B],
     * [B,C], [D] become [A,B,C] and [D].
     */
    public static void dealGroupMerge(List<List<String>> nestMatGroup) {
        // 没有数据或只有一组时直接返回
        if (nestMatGroup.isEmpty() || nestMatGroup.size() == 1) {
            return;
        }
        boolean isHasMerge = false;
        List<String> delMatGroup = null;
        for (List<String> matGroup : nestMatGroup) {
            for (List<String> dmatGroup : nestMatGroup) {
                // Reference comparison skips only the group itself, so two separate groups with
                // equal contents still merge.
                if (matGroup == dmatGroup) {
                    continue;
                }
                List<String> temp = new ArrayList<>();
                temp.addAll(matGroup);
                temp.retainAll(dmatGroup);
                // An empty group is treated as overlapping, so it is merged into another group and
                // removed.
                if (temp.isEmpty() && !dmatGroup.isEmpty()) {
                    continue;
                }
                isHasMerge = true;
                delMatGroup = dmatGroup;
                for (String id : dmatGroup) {
                    if (!matGroup.contains(id)) {
                        matGroup.add(id);
                    }
                }
                // Only one merge happens per call; the list is changed only after both loops have
                // been left.
                break;
            }
            if (isHasMerge) {
                break;
            }
        }
        if (isHasMerge) {
            nestMatGroup.remove(delMatGroup);
            dealGroupMerge(nestMatGroup);
        }
    }

    /**
     * Follows child edges depth-first from parentMat, extending the key path at each step; a
     * branch ends at a leaf, at a cycle, or at a direct back edge.
     */
    private static void concatPath(LevelMatCode parentMat, Map<String, List<LevelMatCode>> materialsMap, Map<String, String> errorMatList) {
        // Children are looked up by the parent's child key, the same key that dealNestMatGroup
        // used when building the map.
        List<LevelMatCode> subMatList = materialsMap.get(parentMat.getSubMaterialKey());
        if (subMatList == null) {
            return;
        }
        for (LevelMatCode curMat : subMatList) {
            curMat.setPath(parentMat.getPath() + SPLIT_STR + curMat.getSubMaterialKey());
            curMat.setNumberPath(parentMat.getNumberPath() + SPLIT_STR + curMat.getSubmaterialnumber());
            // The child already appears on the parent's path, which means a cycle. The cycle part
            // of the path is recorded and not followed further. Whole keys between separators are
            // compared.
            if ((SPLIT_STR + parentMat.getPath() + SPLIT_STR).contains(SPLIT_STR + curMat.getSubMaterialKey() + SPLIT_STR)) {
                errorMatList.put(getTreePath(curMat.getPath()), curMat.getNumberPath());
            } else if (curMat.getSubMaterialKey().equals(parentMat.getParMaterialKey()) && parentMat.getSubMaterialKey().equals(curMat.getParMaterialKey())) {
                continue;
            } else {
                concatPath(curMat, materialsMap, errorMatList);
            }
        }
    }

    /**
     * 处理出只有递归节点的BOM树
     *
     * @param errorMatPath 物料id路径
     */
    private static String getTreePath(String errorMatPath) {
        // strip removes any run of '-' characters at both ends, so the result begins and ends with
        // a key.
        String treeMatPath = StringUtils.strip(errorMatPath, SPLIT_STR);
        String[] pathNodeArr = treeMatPath.split(SPLIT_STR);
        // Example: "A---B---C---B" has last key B, which appears earlier at index 1, so the result
        // is "---B---C---B".
        if (pathNodeArr.length > 2) {
            String nestMatId = pathNodeArr[pathNodeArr.length - 1];// 数组最后一个是递归id
            int index = 0;
            // The search moves back from the second-to-last key to the nearest earlier occurrence
            // of the last key; the prefix before it is cut off.
            for (index = pathNodeArr.length - 2; index >= 0; index--) {
                String nextId = pathNodeArr[index];
                if (nestMatId.equals(nextId)) {
                    break;
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append(SPLIT_STR);
            for (int i = index; i < pathNodeArr.length; i++) {
                sb.append(pathNodeArr[i]);
                if (i < pathNodeArr.length - 1) {
                    sb.append(SPLIT_STR);
                }
            }
            return sb.toString();
        }
        // A path of at most two keys is returned unchanged, without a leading separator.
        return errorMatPath;
    }

    /**
     * 从顶层节点逐层计算到末级的层级，没有处理成同层计算。
     *
     * @return 父件key对应子件列表
     */
    private static Map<String, List<LevelMatCode>> dealLevelNew(Map<String, Map<String, LevelMatCode>> dataMap) {
        Map<String, List<LevelMatCode>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(160);

        Set<LevelMatCode> topMat = Sets.newHashSetWithExpectedSize(160);
        for (Entry<String, Map<String, LevelMatCode>> entry1 : dataMap.entrySet()) {
            for (Entry<String, LevelMatCode> entry2 : entry1.getValue().entrySet()) {
                LevelMatCode acm = entry2.getValue();
                // Only nodes built from a parent column with no known parent have level 0, so
                // these are the roots where level propagation starts.
                if (acm.getLevel() == 0) {
                    topMat.add(acm);
                }
                // Only edges with a parent are indexed, so the map gives the child edges below any
                // key.
                if (acm.getMaterial() > 0) {
                    String key = acm.getParMaterialKey();
                    keyParentValSubListMap.computeIfAbsent(key, p -> Lists.newArrayList()).add(acm);
                }
            }
        }

        Map<LevelMatCode, Integer> matsLevels = new HashMap<>(16);
        // A root already in the map keeps its entry, so repeated roots are not reset.
        for (LevelMatCode mat : topMat) {
            if (!matsLevels.containsKey(mat)) {
                matsLevels.put(mat, 0);
            }
            setLevel(mat, keyParentValSubListMap, matsLevels);
        }

        return keyParentValSubListMap;
    }

    /**
     * Each child edge gets at least its parent's level plus one, so an edge reached by a longer
     * chain ends at the greater depth.
     */
    private static void setLevel(LevelMatCode mat, Map<String, List<LevelMatCode>> keyParentValSubListMap, Map<LevelMatCode, Integer> matsLevel) {
        String key = mat.getSubMaterialKey();
        List<LevelMatCode> subMats = keyParentValSubListMap.get(key);
        if (subMats == null) {
            return;
        }
        for (LevelMatCode calcMat : subMats) {
            // A child is raised only when this path is deeper than its recorded level. Example: X
            // reached from R at level 1 and then through Y at level 2 ends with level 2.
            if (!matsLevel.containsKey(calcMat) || matsLevel.get(calcMat) < mat.getLevel() + 1) {
                calcMat.setLevel(mat.getLevel() + 1);
                matsLevel.remove(calcMat);
                matsLevel.put(calcMat, mat.getLevel() + 1);
                // The checks against 30 stop descent once levels pass that depth, which ends the
                // recursion even on a cycle left in the data; the return also skips the remaining
                // siblings.
                if (mat.getLevel() > 30) {
                    return;
                }
            } else {
                calcMat.setLevel(matsLevel.get(calcMat));
                if (matsLevel.get(calcMat) > 30) {
                    return;
                }
            }
            // Descent continues even when the level was not raised, so the whole subtree below is
            // walked again.
            setLevel(calcMat, keyParentValSubListMap, matsLevel);
        }

    }

    /**
     * 计算其叶子节点
     */
    private static void dealLeaf(Set<LevelMatCode> data, Map<String, List<LevelMatCode>> keyParentValSubListMap) {
        // A node is non-leaf when some edge uses its child key as a parent key.
        for (LevelMatCode mat : data) {
            String key = mat.getSubMaterialKey();
            if (keyParentValSubListMap.containsKey(key)) {
                if (!keyParentValSubListMap.get(key).isEmpty()) {
                    mat.setIsleaf(false);
                }
            }
        }
    }

    /**
     * 计算物料集合的最大层级
     */
    private static int getMaxLevel(Set<LevelMatCode> data) {
        // Starts at 0, so an empty set gives level 0 and a single level-0 group.
        int maxLevel = 0;
        for (LevelMatCode calcMat : data) {
            if (calcMat.getLevel() > maxLevel) {
                maxLevel = calcMat.getLevel();
            }
        }
        return maxLevel;
    }

    /**
     * 返回查询到所有BOM物料
     *
     * @param cacheMatDs 物料BOM数据集
     */
    private static Map<String, Map<String, LevelMatCode>> getCalcMat(DataSet cacheMatDs) {
        Map<String, Map<String, LevelMatCode>> materialsHashMap = Maps.newHashMapWithExpectedSize(32);
        // A null dataset yields an empty map, so getMatLevelList returns an empty list.
        if (cacheMatDs != null) {
            dealCurMat(cacheMatDs, materialsHashMap);
        }
        return materialsHashMap;
    }

    /**
     * 处理每层数据。
     *
     * @param data 物料BOM数据集
     */
    private static void dealCurMat(DataSet data, Map<String, Map<String, LevelMatCode>> materialsHashMap) {
        Iterator<Row> it = data.iterator();
        Row row = null;
        LevelMatCode curParentMat = null;
        // material carries over from earlier rows. A row with material 0 builds no child edge.
        Long curMatId = 0L;
        Long subMatId = 0L;

        LevelMatCode material = null;
        LevelMatCode subMaterial = null;

        // Optional columns are located once; each is read only when its index is non-negative,
        // otherwise the node keeps its default value.
        int configuredcodeIndex = data.getRowMeta().getFieldIndex("configuredcode", false);
        int tracknumberIndex = data.getRowMeta().getFieldIndex("tracknumber", false);
        int projectIndex = data.getRowMeta().getFieldIndex("project", false);
        int lotIndex = data.getRowMeta().getFieldIndex("lot", false);

        int subconfiguredcodeIndex = data.getRowMeta().getFieldIndex("subconfiguredcode", false);
        int subtracknumberIndex = data.getRowMeta().getFieldIndex("subtracknumber", false);
        int subprojectIndex = data.getRowMeta().getFieldIndex("subproject", false);
        int sublotIndex = data.getRowMeta().getFieldIndex("sublot", false);

        // Each row describes a parent material and optionally one child; the parent becomes a
        // level-0 node and the child an edge below it.
        while (it.hasNext()) {
            row = it.next();
            curMatId = row.getLong("material");
            // Rows whose parent id is 0 add nothing.
            if (curMatId != 0L) {
                material = new LevelMatCode();
                material.setSubmaterial(curMatId);
                material.setSubmaterialnumber(row.getString("materialnumber"));
                material.setLevel(0);

                material.setSubauxpty(row.getLong("auxpty"));
                material.setSubmatversion(row.getLong("matversion"));
                if (configuredcodeIndex >= 0) {
                    material.setSubconfiguredcode(row.getLong("configuredcode"));
                }
                if (tracknumberIndex >= 0) {
                    material.setSubtracknumber(row.getLong("tracknumber"));
                }
                if (projectIndex >= 0) {
                    material.setSubproject(row.getLong("project"));
                }
                if (lotIndex >= 0) {
                    material.setSublot(row.getString("lot"));
                }
                // If the parent is already stored as someone's child, that existing edge is
                // reused, so its level and attributes carry over to the new child.
                curParentMat = getParentMaterialWithVer(material, materialsHashMap);
                if (curParentMat != null) {
                    material = curParentMat;
                }

                // A child id of 0 means the parent row has no child; the parent stays as it is and
                // no edge is built.
                subMatId = row.getLong("submaterial");
                if (subMatId != 0) {
                    material.setIsleaf(false);
                }
                // 不存在相同唯一键的节点时才加入集合
                if (!isSameMaterialAndVer(material, materialsHashMap)) {
                    // Nodes are stored only under unseen unique keys; for a known key,
                    // isSameMaterialAndVer merges the leaf flag into the stored node.
                    materialsHashMap.computeIfAbsent(material.getSubMaterialKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(material.getUniqueKey(),
                        material);
                }

            }

            if (curMatId != 0L && subMatId != 0 && material != null) {
                subMaterial = new LevelMatCode();

                // 子物料的树形下个低阶码依赖关系则是父物料及父物料的所有属性
                subMaterial.setMaterial(curMatId);
                // The child edge copies the parent side from the parent node's child attributes,
                // so its parent key equals that node's child key.
                subMaterial.setAuxpty(material.getSubauxpty());
                subMaterial.setMatversion(material.getSubmatversion());
                subMaterial.setMaterialnumber(material.getSubmaterialnumber());
                subMaterial.setConfiguredcode(material.getSubconfiguredcode());
                subMaterial.setTracknumber(material.getSubtracknumber());
                subMaterial.setProject(material.getSubproject());
                subMaterial.setLot(material.getSublot());
                // 子物料的唯一性则是子物料字段及相关的属性
                subMaterial.setSubmaterial(subMatId);
                subMaterial.setSubmaterialnumber(row.getString("submaterialnumber"));
                subMaterial.setSubauxpty(row.getLong("subauxpty"));
                subMaterial.setSubmatversion(row.getLong("submatversion"));
                if (subconfiguredcodeIndex >= 0) {
                    subMaterial.setSubconfiguredcode(row.getLong("subconfiguredcode"));
                }
                if (subtracknumberIndex >= 0) {
                    subMaterial.setSubtracknumber(row.getLong("subtracknumber"));
                }
                if (subprojectIndex >= 0) {
                    subMaterial.setSubproject(row.getLong("subproject"));
                }
                if (sublotIndex >= 0) {
                    subMaterial.setSublot(row.getString("sublot"));
                }
                // The child starts one level below its parent node; a reused parent edge makes it
                // deeper, and setLevel may raise it further.
                subMaterial.setLevel(material.getLevel() + 1);

                // A repeated edge with the same unique key is not added twice.
                if (!isSameMaterialAndVer(subMaterial, materialsHashMap)) {
                    materialsHashMap.computeIfAbsent(subMaterial.getSubMaterialKey(), p -> Maps.newHashMapWithExpectedSize(16)).put(subMaterial.getUniqueKey(),
                        subMaterial);
                }

            }
        }
    }

    /**
     * 获取相同子件key下已有父件的节点
     *
     * @param material 物料节点
     * @return LevelMatCode
     */
    private static LevelMatCode getParentMaterialWithVer(LevelMatCode material, Map<String, Map<String, LevelMatCode>> materialsHashMap) {

        // computeIfAbsent also creates an empty bucket for a missing key, so lookups can leave
        // empty inner maps behind.
        Map<String, LevelMatCode> map = materialsHashMap.computeIfAbsent(material.getSubMaterialKey(), p -> Maps.newHashMapWithExpectedSize(16));
        for (Entry<String, LevelMatCode> entry : map.entrySet()) {
            LevelMatCode getMaterial = entry.getValue();
            // Returns the first stored edge for this child key that has a parent; with several
            // such edges, which one comes first depends on HashMap order.
            if (getMaterial != null && getMaterial.getMaterial() > 0) {
                return getMaterial;
            }
        }
        return null;
    }

    /**
     * 是否已存在唯一键相同的物料节点。
     *
     * @param material 物料节点
     * @return boolean
     */
    private static boolean isSameMaterialAndVer(LevelMatCode material, Map<String, Map<String, LevelMatCode>> materialsHashMap) {
        // Like the lookup above, this creates an empty bucket for an unseen child key.
        LevelMatCode getMaterial = materialsHashMap.computeIfAbsent(material.getSubMaterialKey(), p -> Maps.newHashMapWithExpectedSize(16))
            .get(material.getUniqueKey());
        if (getMaterial != null) {
            // When the stored and new flags differ, the stored node is set to non-leaf, so once
            // non-leaf, a node stays non-leaf.
            if (material.isIsleaf() != getMaterial.isIsleaf()) {
                getMaterial.setIsleaf(false);
            }
            return true;
        }
        return false;
    }

    private static String getMatKey(long materialId, long materialVer, long materialAuxPropId) {
        return String.format("%s@%s@%s", materialId, materialVer, materialAuxPropId);
    }

    /**
     * 将叶子节点的低阶码放到最大低阶码层级。
     *
     * @param data 末级物料
     * @param maxLevel 最大层级
     */
    private static void downLeafLevel(Set<LevelMatCode> data, int maxLevel) {
        // All given nodes go to the maximum level, regardless of their computed level.
        for (LevelMatCode mat : data) {
            mat.setLevel(maxLevel);
        }
    }

    /**
     * 获取当前计算的低阶码层级对应的物料。
     *
     * @param level 低阶码
     * @param data 需要计算的物料
     * @return Set
     */
    private static Set<LevelMatCode> getCurLevelMat(int level, Set<LevelMatCode> data) {
        // Scans the whole set on every call, so getMatLevelList makes one full pass per level.
        return data.stream().filter(cm -> cm.getLevel() == level).collect(Collectors.toSet());
    }

    /**
     * 获取叶子物料。
     *
     * @param data 需要计算的物料
     * @return Set
     */
    private static Set<LevelMatCode> getLeafMat(Set<LevelMatCode> data) {
        // Uses the leaf flag as it stands after dealCurMat and dealLeaf.
        return data.stream().filter(cm -> cm.isIsleaf()).collect(Collectors.toSet());
    }

}
