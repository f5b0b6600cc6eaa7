/*
 * Gives each choice of one system parameter its stored string code, which getValue() returns for
 * comparison.
 */
package kd.macc.cad.common.enums;

/**
 * Values of system parameters.
 */
public enum SysParamEnum {

    /**
     * 成本还原维度：核算组织
     */
    RESTOREDIMENSION_ORG("1"),

    /**
     * 成本还原维度：核算组织+生产组织
     */
    RESTOREDIMENSION_ORGANDMANUORG("2");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
