/*
 * Serializable parameter holder for the difference reconciliation query; callers set the fields
 * and DiffCheckQueryHelper reads them. The defaults are precision 2, showdiffonly and
 * showdiffdetail on, display model "1" and unallocated differences shown.
 */
package kd.macc.sca.algox.restore.report;

import java.io.Serializable;
import java.util.List;

public class DiffCheckReportArgs implements Serializable {

    /**
     * 差异对账报表：
     * 差异合计= 采购差异处理单合计+ 完工差异单合计+未吸收差异合计-差异调整单合计
     */

    private static final long serialVersionUID = 1L;

    /**
     * Org and cost account filter every source query; period filters all of them except the
     * adjustment bills, which use the period's date range instead.
     */
    private Long orgId;
    private Long costaccountId;
    private Long period;

    private Long currencyId;
    //金额精度
    private int amtprecision = 2;

    /**
     * Optional filters: when empty per CadEmptyUtils, no cost-center or product condition is
     * added.
     */
    private List<Long> costcenters;
    private List<Long> products;

    /**
     * showdiffonly drops rows whose net difference is zero; showdiffdetail adds the per-type
     * detail rows above the subtotals.
     */
    private boolean showdiffonly = true;
    private boolean showdiffdetail = true;

    /**
     * Becomes the in-list for the detail filter; null or empty becomes the single value '0'.
     */
    private String[] diffTypes;

    //显示模式（决定分组维度）
    private String displaymodel = "1";

    /**
     * When false, rows are kept only for cost objects not flagged as unallocated, and only
     * adjustment bills that update cost are read.
     */
    private boolean displayunallocdiff = true;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<Long> getCostcenters() {
        return costcenters;
    }

    public void setCostcenters(List<Long> costcenters) {
        this.costcenters = costcenters;
    }

    public List<Long> getProducts() {
        return products;
    }

    public void setProducts(List<Long> products) {
        this.products = products;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public boolean isShowdiffdetail() {
        return showdiffdetail;
    }

    public void setShowdiffdetail(boolean showdiffdetail) {
        this.showdiffdetail = showdiffdetail;
    }

    public String[] getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(String[] diffTypes) {
        this.diffTypes = diffTypes;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public boolean isDisplayunallocdiff() {
        return displayunallocdiff;
    }

    public void setDisplayunallocdiff(boolean displayunallocdiff) {
        this.displayunallocdiff = displayunallocdiff;
    }

    public String getDisplaymodel() {
        return displaymodel;
    }

    public void setDisplaymodel(String displaymodel) {
        this.displaymodel = displaymodel;
    }
}
