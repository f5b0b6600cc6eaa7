package kd.macc.sca.common.enums;

/**
 * Status of an automatic (real-time) finish calculation log entry.
 */
public enum AutoCalcStatusEnum {

    /**
     * Stored as the string codes "1" and "2" in the auto-calc log status.
     */
    SUCCESS("1"),

    FAIL("2");

    private String value;

    AutoCalcStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
