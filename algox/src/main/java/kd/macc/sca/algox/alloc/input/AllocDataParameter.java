package kd.macc.sca.algox.alloc.input;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 材料耗用分配参数: the bills to allocate (bill id -> cost driver id -> materials), the driver
 * values per "costcenter@costdriver" (key "org@costcenter@costobject@material" -> value), the
 * entity of the bills, the allocator and the status the allocated bills get.
 */
public class AllocDataParameter {

    /**
     * Keyed by bill id, then by cost driver id. The getter returns this map itself, so changes
     * made by callers are seen here. It is null until set.
     */
    private Map<Long, Map<Long, Set<String>>> collDataMap;

    /**
     * Both key formats are built as plain strings. A key built with a different order or separator
     * finds no value.
     */
    private Map<String, Map<String, BigDecimal>> allocStdValueColls;

    private String processingAllocEntity;

    /**
     * This is a primitive, so an unset allocor reads as 0 rather than null.
     */
    private long allocor;

    private String allocStatus;

    public Map<Long, Map<Long, Set<String>>> getCollDataMap() {
        return collDataMap;
    }

    public void setCollDataMap(Map<Long, Map<Long, Set<String>>> collDataMap) {
        this.collDataMap = collDataMap;
    }

    public Map<String, Map<String, BigDecimal>> getAllocStdValueColls() {
        return allocStdValueColls;
    }

    public void setAllocStdValueColls(Map<String, Map<String, BigDecimal>> allocStdValueColls) {
        this.allocStdValueColls = allocStdValueColls;
    }

    public String getProcessingAllocEntity() {
        return processingAllocEntity;
    }

    public void setProcessingAllocEntity(String processingAllocEntity) {
        this.processingAllocEntity = processingAllocEntity;
    }

    public long getAllocor() {
        return allocor;
    }

    public void setAllocor(long allocor) {
        this.allocor = allocor;
    }

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }
}
