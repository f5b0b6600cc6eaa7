package kd.macc.sca.algox.utils;

import kd.macc.cad.common.utils.CadBgParamUtils;

public class ScaDebugHelper {

    /**
     * The debug keyword set for a form, in the form "column=value": rows whose column has that
     * value are traced. It is the background parameter "debug.&lt;formId&gt;"; "" when not set.
     */
    public static String getDebugKeyword(String formId) {
        // The keyword comes back raw. Splitting "column=value" is left to each caller.
        return CadBgParamUtils.getCadBgParamForString("debug." + formId, "");
    }
}
