package kd.macc.cad.common.enums;

/**
 * Kinds of mutex held on a cost account by actual-cost runs.
 */
public enum AcaMutexEnum {

    /**
     * 成本还原：后续计算模块的删除互斥
     */
    CALC_COSTREDC("calc_costredc");

    private final String value;

    AcaMutexEnum(String value) {
        // The value is matched against the mutextype of cad_acamutex rows.
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
