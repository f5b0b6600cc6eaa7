/*
 * Carries one entry row of the task record as plain fields with getters and setters; the class
 * annotation maps it to table t_sca_taskrecordentry. No setter records a change by itself. Changed
 * property names are added through setDirtyFlag, and the set of marked names only grows.
 */
package kd.macc.sca.algox.restore.common;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * 任务执行记录(sca_taskrecord)执行明细分录
 */
@DataEntityTypeAttribute(tableName = "t_sca_taskrecordentry")
public class TaskRecordEntryRow {

    /**
     * entryId and id are separate fields, and both stay 0 until set.
     */
    private long entryId;
    private long id;
    private int seq;
    private long detailConfig;
    private String subName;
    private String subNextEntity;
    private String subStatus;
    private Date subStartIime;
    private long subTime;
    private String subParam;
    private String subParam_Tag;
    private String detail;

    /**
     * 已修改的属性名(更新时写入的属性)
     */
    private final Set<String> dirtyFlags = new HashSet<>();

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getDetailConfig() {
        return detailConfig;
    }

    public void setDetailConfig(long detailConfig) {
        this.detailConfig = detailConfig;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getSubNextEntity() {
        return subNextEntity;
    }

    public void setSubNextEntity(String subNextEntity) {
        this.subNextEntity = subNextEntity;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public Date getSubStartIime() {
        return subStartIime;
    }

    /**
     * Stores the given Date reference as it is, without copying it.
     */
    public void setSubStartIime(Date subStartIime) {
        this.subStartIime = subStartIime;
    }

    public long getSubTime() {
        return subTime;
    }

    public void setSubTime(long subTime) {
        this.subTime = subTime;
    }

    public String getSubParam() {
        return subParam;
    }

    public void setSubParam(String subParam) {
        this.subParam = subParam;
    }

    public String getSubParam_Tag() {
        return subParam_Tag;
    }

    public void setSubParam_Tag(String subParam_Tag) {
        this.subParam_Tag = subParam_Tag;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Adding a name twice has no effect because dirtyFlags is a HashSet. Names are not checked
     * against the fields of this class.
     */
    public void setDirtyFlag(String property) {
        dirtyFlags.add(property);
    }
}
