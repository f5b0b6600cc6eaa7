/*
 * Serializable set of parameters for the difference reconciliation query, filled by the caller and
 * read by DiffCheckInQueryHelper. The query helper also writes the start and end dates back into
 * it when they are missing.
 */
package kd.macc.sca.algox.restore.report;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DiffCheckInReportArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long costaccountId;
    private Long period;
    private Long currencyId;
    /**
     * Defaults to 2 when not set.
     */
    private int amtprecision = 2;
    /**
     * A null or empty list leaves every query unrestricted by material; otherwise each query
     * filters to these ids.
     */
    private List<Long> materials;
    private List<Long> materialgroups;
    private Long materialgrpstd = 730148448254487552L;
    /**
     * true by default, so the report keeps only rows with a non-zero difference amount unless this
     * is turned off.
     */
    private boolean showdiffonly = true;
    /**
     * Must be set before querying. An empty array, or one starting with "", selects the total
     * difference; other entries are single-letter codes.
     */
    private String[] diffTypes;
    /**
     * "1" groups by material and cost object only, "2" also by configured code, and "3" also by
     * track number.
     */
    private String displaymodel = "1";
    /**
     * Either date left null makes queryDiff replace both with the bounds of the period.
     */
    private Date startDate;
    private Date endDate;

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

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public List<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Long> materials) {
        this.materials = materials;
    }

    public List<Long> getMaterialgroups() {
        return materialgroups;
    }

    public void setMaterialgroups(List<Long> materialgroups) {
        this.materialgroups = materialgroups;
    }

    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public String[] getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(String[] diffTypes) {
        this.diffTypes = diffTypes;
    }

    public String getDisplaymodel() {
        return displaymodel;
    }

    public void setDisplaymodel(String displaymodel) {
        this.displaymodel = displaymodel;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The start and end dates are not included in the text.
     */
    @Override
    public String toString() {
        return "DiffCheckInReportArgs [orgId=" + orgId + ", costaccountId=" + costaccountId + ", period=" + period
                + ", currencyId=" + currencyId + ", amtprecision=" + amtprecision + ", materials=" + materials
                + ", materialgroups=" + materialgroups + ", materialgrpstd=" + materialgrpstd + ", showdiffonly="
                + showdiffonly + ", diffTypes=" + Arrays.toString(diffTypes) + ", displaymodel=" + displaymodel + "]";
    }

}
