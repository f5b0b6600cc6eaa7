package kd.macc.sca.algox.enums;

/**
 * Results of a calculation report and of its steps, in the codes of the task record status:
 * 3 failed, 4 succeeded; a check that passed counts as succeeded, one that did not as failed.
 */
public enum CalcReportResultEnum {

    CALCREPORT_FAIL("3"),

    CALCREPORT_SUC("4"),

    /**
     * Shares code "4" with CALCREPORT_SUC, so a stored status alone cannot tell a passed check
     * from a success.
     */
    CALCREPORT_PASS("4"),

    CALCREPORT_NOPASS("3");

    private String value;

    CalcReportResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
