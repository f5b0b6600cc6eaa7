/*
 * Works as an IInfoMsgHandler sink that appends each non-empty message to subparam_tag on the
 * matching entries of one sca_taskrecord record, then saves that record. The handler needs
 * taskRecordId plus either seq or taskEntryId; each constructor sets only one of the two and
 * leaves the other at -1.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * 信息输出，将信息追加到taskrecord中按序号或分录id匹配的分录日志字段
 */
public class DebugInfoMsgHandler implements IInfoMsgHandler, Serializable {

    private static final long serialVersionUID = 1L;
    
    private Long taskRecordId;
    /**
     * Left at -1, only seq can select entries, unless an entry id happens to be -1.
     */
    private long taskEntryId = -1L;
    private int seq = -1;

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    /**
     * Takes a Long but stores it into a long, so passing null throws NullPointerException on
     * unboxing.
     */
    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    // Needed to read the handler back from a parallel task's JSON parameter.
    public DebugInfoMsgHandler() {
    }

    public DebugInfoMsgHandler(Long taskRecordId, long taskEntryId) {
        this.taskRecordId = taskRecordId;
        this.taskEntryId = taskEntryId;

    }

    public DebugInfoMsgHandler(Long taskRecordId, int seq) {
        this.taskRecordId = taskRecordId;
        this.seq = seq;

    }

    @Override
    public void dealInfoMsg(String infoMsg) {
        if (StringUtils.isEmpty(infoMsg)) {
            return;
        }

        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId, "sca_taskrecord",
                "id,entryentity.id,entryentity.seq,entryentity.subparam,entryentity.subparam_tag"); 
        // A missing record is skipped silently, so the message is lost.
        if (record != null) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity"); 
            for (DynamicObject entry : entrys) { 
                if (entry.getInt("seq") == seq || taskEntryId == entry.getLong("id")) { 
                    StringBuilder sb = new StringBuilder();
                    sb.append(entry.getString("subparam_tag")); 
                    sb.append(infoMsg);
                    // Keeps only the first 2,000,000 characters, so once the field is full, later
                    // messages are cut off while older ones stay.
                    entry.set("subparam_tag", StringUtils.substring(sb.toString(), 0, 2000000));
                }
            }
            // Runs even when no entry matched, in which case the record is saved unchanged.
            SaveServiceHelper.update(record);
        }
    }

}
