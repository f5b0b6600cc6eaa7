package kd.macc.sca.algox.constants;

/**
 * Task configs (sca_taskconfig) of the difference allocation: the calculation and the check
 * run. Their steps are added as the run goes, keyed by DiffReportItemEnum.
 */
public class RestoreCalcCheck {

    public final static Long CALCTASKID = 962097652810416128L;
    /**
     * Both values must match stored sca_taskconfig records.
     */
    public final static Long CHECKTASKID = 962097652810416129L;
}
