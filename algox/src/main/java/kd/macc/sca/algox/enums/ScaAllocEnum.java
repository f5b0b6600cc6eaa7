package kd.macc.sca.algox.enums;

/**
 * Codes of the allocation bills: allocstatus (1 not allocated, 2 allocated), usetype (1 direct
 * use, 2 common use) and alloctype (1 automatic).
 */
public enum ScaAllocEnum {

    ALLOCSTATUS_UNALLOC("1"),

    ALLOCSTATUS_CONFIRM("2"),

    /**
     * Shares code "1" with ALLOCSTATUS_UNALLOC and ALLOCTYP_AUTO. Only the bill field gives the
     * code its meaning.
     */
    USETYPE_DRIECT("1"),

    USETYPE_PUBLIC("2"),

    ALLOCTYP_AUTO("1");

    private String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
