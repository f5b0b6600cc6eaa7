package kd.macc.cad.common.enums;

/**
 * Common values of bill fields.
 */
public enum BillBaseEnum {

    /**
     * 单据状态：已审核
     */
    BILL_STATUS_AUDITED("C");

    private final String value;

    BillBaseEnum(String value) {
        // The value is the stored bill status code, compared as a string.
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
