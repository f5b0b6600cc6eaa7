/*
 * Records whether the whole calculation succeeded; a new result counts as successful until
 * setAllSuccess(false) is called.
 */
package kd.macc.sca.algox.restore.common;

import java.io.Serializable;

/**
 * 差异分摊计算结果
 */
public class DiffCalcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否全部成功，未被标记失败即为成功
     */
    private boolean allSuccess = true;

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }
}
