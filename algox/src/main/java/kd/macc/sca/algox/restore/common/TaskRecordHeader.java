/*
 * Plain in-memory holder for one task execution record header, mapped to table t_sca_taskrecord.
 * Its scalar fields are written and read through plain getters and setters. Execution detail rows
 * sit in an insertion-ordered map keyed by a Long id, and setDirtyFlag collects property names in
 * a set.
 */
package kd.macc.sca.algox.restore.common;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * 任务执行记录(sca_taskrecord)单据头
 */
@DataEntityTypeAttribute(tableName = "t_sca_taskrecord")
public class TaskRecordHeader {

    /**
     * Record id; as a primitive long it reads 0 until setId is called.
     */
    private long id;
    private String taskName;
    private Date startTime;
    private long time;
    private String status;
    /**
     * Progress as an int; the setter accepts any value and checks no range.
     */
    private int progress;
    private long executor;
    private String nextPage;
    /**
     * Id of the task configuration, 0 until set.
     */
    private long taskConfig;
    private String nextPagePara;

    /**
     * 执行明细，按任务配置明细id索引(不保存)
     */
    private final Map<Long, TaskRecordEntryRow> entryRows = new LinkedHashMap<>();

    /**
     * 已修改的属性名(更新时写入的属性)
     */
    private final Set<String> dirtyFlags = new HashSet<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getExecutor() {
        return executor;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public long getTaskConfig() {
        return taskConfig;
    }

    public void setTaskConfig(long taskConfig) {
        this.taskConfig = taskConfig;
    }

    public String getNextPagePara() {
        return nextPagePara;
    }

    public void setNextPagePara(String nextPagePara) {
        this.nextPagePara = nextPagePara;
    }

    /**
     * Returns the live map, not a copy, so callers add or remove detail rows directly on this
     * header; iteration follows the order in which rows were put.
     */
    public Map<Long, TaskRecordEntryRow> getEntryRows() {
        return entryRows;
    }

    /**
     * Flags are held in a HashSet, so naming the same property twice keeps a single entry, and
     * adding never removes an earlier flag.
     */
    public void setDirtyFlag(String property) {
        dirtyFlags.add(property);
    }
}
