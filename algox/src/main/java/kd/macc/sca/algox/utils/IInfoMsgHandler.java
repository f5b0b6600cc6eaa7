package kd.macc.sca.algox.utils;

import java.io.Serializable;

/**
 * Receives debug and information messages of a calculation. Serializable, since the
 * calculation functions that hold a handler are shipped with their data.
 */
public interface IInfoMsgHandler extends Serializable {

    /**
     * Implementations inherit Serializable, so their fields must be serializable too.
     */
    void dealInfoMsg(String msg);
}
