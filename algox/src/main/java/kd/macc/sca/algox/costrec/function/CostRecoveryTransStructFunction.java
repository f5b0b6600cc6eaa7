/*
 * Within one group of rows, copies each row from its organization to every organization that
 * keyOutOrgIdValInInvMap lists as receiving from it, and follows those links in chains until no
 * new copy appears. reduce first buckets rows by organization and runs one pass of copyToInInv
 * without recursion, then repeats recursive passes while the previous pass reached a new
 * organization. existsTreePathKeySet is shared by every pass of one reduce call, so each
 * source-target pair copies a given treepath, subElementId and isUnAbsorbd combination only once,
 * which is what ends the loop. Only the copies are collected; the input rows are never emitted.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 按调出（销售）组织到调入（采购）组织的关系，将成本结构行逐级复制到调入组织
 */
public class CostRecoveryTransStructFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    private RowMeta srcMeta;

    private Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap;
    private String orgIdKey;
    private boolean isPurIn;

    public CostRecoveryTransStructFunction(RowMeta srcRowMeta, Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap,
            boolean isPursIn) {
        this.keyOutOrgIdValInInvMap = keyOutOrgIdValInInvMap;
        // In purchase mode, rows are bucketed and retargeted by calOrgId, and each copy also gets
        // salesCalOrgId and the proPursIn fields; otherwise it uses invOrgId, transOutOrgId and
        // the proTransIn fields.
        this.orgIdKey = isPursIn ? "calOrgId" : "invOrgId";
        this.srcMeta = srcRowMeta;
        this.isPurIn = isPursIn;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector coll) {
        // 按组织分组当前所有行
        Map<Long, List<RowX>> outInvRowXMap = Maps.newHashMapWithExpectedSize(16);  
        Long materialId = 0L;
        Long materialVerId = 0L;
        Long materialAuxPropId = 0L;
        int index = 0;
        List<RowX> saveRowList = Lists.newArrayList();
        for (RowX row : iterable) {

            Long invOrgId = row.getLong(srcMeta.getFieldIndex(this.orgIdKey));
            // Only the first row supplies the material key, so every row of the group must share
            // materialId, materialVerId and materialAuxPropId.
            if (index == 0) {
                materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
                materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
                materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
            }

            List<RowX> list = outInvRowXMap.computeIfAbsent(invOrgId, k -> Lists.newArrayList());

            list.add(row);
            index++;
        }

        Set<String> existsTreePathKeySet = Sets.newHashSetWithExpectedSize(16);
        // 循环所有连锁组织信息，复制当前行
        Map<Long, List<RowX>> newOutInvRowXMap = Maps.newHashMapWithExpectedSize(16); 
        for (Entry<Long, List<RowX>> entry : outInvRowXMap.entrySet()) {
            String materialKeyStr = materialId + "@" + materialVerId + "@" + materialAuxPropId;
            List<RowX> srcRowList = entry.getValue();
            Set<String> existsKeySet = Sets.newHashSetWithExpectedSize(16); 
            copyToInInv(outInvRowXMap, newOutInvRowXMap, existsKeySet, existsTreePathKeySet, srcRowList, materialKeyStr, saveRowList, entry.getKey(), false);

        }

        // tmpIndex == 0 forces at least one pass, and later passes run only while the previous one
        // queued a new organization. Example: with links 10 to 20 and 20 to 30 and rows at 10, the
        // first pass queues a copy at 20. The loop's first pass then copies that row from 20 to
        // 30, and the next pass finds nothing new, which leaves two output rows.
        for (int tmpIndex = 0; tmpIndex == 0 || newOutInvRowXMap.size() > 0; tmpIndex++) {

            // Merging before clearing lets the newly reached organizations act as sources in this
            // pass, while newOutInvRowXMap collects only what this pass discovers.
            outInvRowXMap.putAll(newOutInvRowXMap);
            newOutInvRowXMap.clear();

            for (Entry<Long, List<RowX>> entry : outInvRowXMap.entrySet()) {
                String materialKeyStr = materialId + "@" + materialVerId + "@" + materialAuxPropId;
                List<RowX> srcRowList = entry.getValue();
                Set<String> existsKeySet = Sets.newHashSetWithExpectedSize(16); 
                copyToInInv(outInvRowXMap, newOutInvRowXMap, existsKeySet, existsTreePathKeySet, srcRowList, materialKeyStr, saveRowList, entry.getKey(), true);

            }
        }

        for (RowX rowX : saveRowList) {
            coll.collect(rowX);
        }
    }

    private void copyToInInv(Map<Long, List<RowX>> outInvRowXMap, Map<Long, List<RowX>> newOutInvRowXMap, Set<String> existsKeySet, Set<String> existsTreePathKeySet, List<RowX> srcRowList, String materialKeyStr, List<RowX> saveRowList, Long outInvOrgId, boolean isLoop) {
        String key = outInvOrgId + "@" + materialKeyStr;
        // Map keys must be built as outOrgId@materialId@materialVerId@materialAuxPropId; with no
        // entry for the key, this organization passes nothing on.
        Map<Long, BigDecimal[]> inInvMap = keyOutOrgIdValInInvMap.get(key);
        if (inInvMap != null) {
            List<RowX> newSrcRowList = Lists.newArrayList();
            for (Entry<Long, BigDecimal[]> subEntry : inInvMap.entrySet()) {
                Long inInvOrgId = subEntry.getKey();
                String existsKey = outInvOrgId + "@" + inInvOrgId;
                // In recursive passes, each source-target edge is followed once per top-level
                // call, which stops a cycle such as 10 to 20 to 10 from recursing forever.
                if (isLoop) {
                    if (existsKeySet.contains(existsKey)) {
                        continue;
                    }
                    existsKeySet.add(existsKey);
                }
                // bgs[0] becomes the copy's quantity and bgs[1] its amount, so each value array
                // needs at least two elements.
                BigDecimal[] bgs = subEntry.getValue(); 
                for (int i = 0; i < srcRowList.size(); i++) {
                    RowX srcRow = srcRowList.get(i);
                    RowX destRow = srcRow.copy();  
                    String treePathkey = existsKey + "@" + destRow.getString(srcMeta.getFieldIndex("treepath"))
                            + "@" + destRow.getString(srcMeta.getFieldIndex("subElementId"))
                            + "@" + destRow.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
                    if (!existsTreePathKeySet.contains(treePathkey)) {
                        existsTreePathKeySet.add(treePathkey);
                        if (this.isPurIn) {
                            destRow.set(srcMeta.getFieldIndex("calOrgId"), inInvOrgId);
                            destRow.set(srcMeta.getFieldIndex("salesCalOrgId"), outInvOrgId);
                            destRow.set(srcMeta.getFieldIndex("proPursInQty"), bgs[0]);
                            destRow.set(srcMeta.getFieldIndex("proPursInAmt"), bgs[1]);
                        } else {
                            destRow.set(srcMeta.getFieldIndex("invOrgId"), inInvOrgId);
                            destRow.set(srcMeta.getFieldIndex("transOutOrgId"), outInvOrgId);
                            destRow.set(srcMeta.getFieldIndex("proTransInQty"), bgs[0]);
                            destRow.set(srcMeta.getFieldIndex("proTransInAmt"), bgs[1]);
                        }
    
                        saveRowList.add(destRow);
    
                        // If the target is already bucketed, the copy is appended so later passes
                        // use it as a source row; otherwise the target is queued for the next
                        // pass.
                        if (outInvRowXMap.get(inInvOrgId) != null) {
                            List<RowX> list = outInvRowXMap.get(inInvOrgId);
                            list.add(destRow);                            
                        } else {
                            List<RowX> list = newOutInvRowXMap.computeIfAbsent(inInvOrgId, k -> Lists.newArrayList());
                            list.add(destRow);
                        }
    
                        // This second copy has only its organization field changed; it feeds the
                        // recursive call below and is never emitted.
                        RowX otherRow = srcRow.copy();  
                        otherRow.set(srcMeta.getFieldIndex(this.orgIdKey), inInvOrgId);
                        newSrcRowList.add(otherRow);
                    }
    
                }
    
                if (isLoop) {
                    copyToInInv(outInvRowXMap, newOutInvRowXMap, existsKeySet, existsTreePathKeySet, newSrcRowList, materialKeyStr,
                            saveRowList, inInvOrgId, isLoop);
                }
            }
        }
    }
}
