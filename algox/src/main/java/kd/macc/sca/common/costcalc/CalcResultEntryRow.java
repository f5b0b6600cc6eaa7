/*
 * Plain holder for one cost-item line of a calculation result bill. It carries ids, classification
 * codes, dimension ids, and quantity and amount pairs for the start, current input, completion,
 * end, running total, standard, difference and cost update stages. Rows are created through
 * CalcResultHeader.addNew, which fills entryId and id. Callers then set the codes, the dimensions
 * and the current-period figures through the setters.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;

/**
 * 计算结果单（sca_calcresult）成本项目分录行，由 SQL 插入 t_sca_calcresultentry
 */
public class CalcResultEntryRow {

    /**
     * Id fields start at 0L instead of null, so an unset dimension still carries a number; passing
     * null to a setter replaces that default.
     */
    private Long entryId = 0L;// 分录id
    private Long id = 0L;// 计算结果单id
    /**
     * seq and the string codes have no default and stay null until set.
     */
    private Integer seq;// 序号
    private String dataType;// 数据类型
    private String calType;// 计算类型
    private String diffType;// 差异类型
    private Long element = 0L;// 成本项目
    private Long subElement = 0L;// 子要素
    private Long resource = 0L;// 资源
    private String calcbasis;// 计算依据
    private String costLevel;// 成本层级
    private Long costObject = 0L;// 成本核算对象
    private String productType;// 产品类型
    private Long material = 0L;// 物料
    /**
     * auxpty and matVersion have getters only, so they stay 0L in code that works through this
     * class's methods.
     */
    private Long auxpty = 0L;// 辅助属性
    private Long matVersion = 0L;// 物料版本
    private String keycol;// 科目
    private Long keycolId = 0L;// 辅助项
    /**
     * Quantities and amounts start at BigDecimal.ZERO, so sums over them need no null check unless
     * a setter was handed null.
     */
    private BigDecimal pdStartQty = BigDecimal.ZERO;// 期初数量
    private BigDecimal pdStartAmount = BigDecimal.ZERO;// 期初金额
    /**
     * pdCurrQty and pdCurrAmount are the only quantity and amount fields with setters; every other
     * figure keeps its zero in code that goes through this class.
     */
    private BigDecimal pdCurrQty = BigDecimal.ZERO;// 本期投入数量
    private BigDecimal pdCurrAmount = BigDecimal.ZERO;// 本期投入金额
    private BigDecimal pdCompQty = BigDecimal.ZERO;// 本期完工数量
    private BigDecimal pdCompAmount = BigDecimal.ZERO;// 本期完工金额
    private BigDecimal pdEndQty = BigDecimal.ZERO;// 期末数量
    private BigDecimal pdEndAmount = BigDecimal.ZERO;// 期末金额
    private BigDecimal totalQty = BigDecimal.ZERO;// 累计数量
    private BigDecimal totalAmount = BigDecimal.ZERO;// 累计金额
    private BigDecimal stdQty = BigDecimal.ZERO;// 标准数量
    private BigDecimal stdAmount = BigDecimal.ZERO;// 标准金额
    private BigDecimal diffQty = BigDecimal.ZERO;// 差异数量
    private BigDecimal diffAmount = BigDecimal.ZERO;// 差异金额
    private BigDecimal costUpdateDiffQty = BigDecimal.ZERO;// 成本更新差异
    private BigDecimal costUpdateDiffAmount = BigDecimal.ZERO;// 成本更新差异金额
    /**
     * sourceInfo has no setter, so getSourceInfo returns null for rows built with this class's
     * methods.
     */
    private String sourceInfo;// 来源信息

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCalType() {
        return calType;
    }

    /**
     * calType is the value CalcResultHeader.clearSpecialEntry matches when it removes rows, and
     * dataType is the optional second value it compares.
     */
    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getDiffType() {
        return diffType;
    }

    public void setDiffType(String diffType) {
        this.diffType = diffType;
    }

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public String getCostLevel() {
        return costLevel;
    }

    public void setCostLevel(String costLevel) {
        this.costLevel = costLevel;
    }

    /**
     * This cost object is separate from the header's cost object, and addNew does not copy it
     * across.
     */
    public Long getCostObject() {
        return costObject;
    }

    public void setCostObject(Long costObject) {
        this.costObject = costObject;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public Long getMatVersion() {
        return matVersion;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Long getKeycolId() {
        return keycolId;
    }

    public void setKeycolId(Long keycolId) {
        this.keycolId = keycolId;
    }

    public BigDecimal getPdStartQty() {
        return pdStartQty;
    }

    public BigDecimal getPdStartAmount() {
        return pdStartAmount;
    }

    public BigDecimal getPdCurrQty() {
        return pdCurrQty;
    }

    public void setPdCurrQty(BigDecimal pdCurrQty) {
        this.pdCurrQty = pdCurrQty;
    }

    public BigDecimal getPdCurrAmount() {
        return pdCurrAmount;
    }

    public void setPdCurrAmount(BigDecimal pdCurrAmount) {
        this.pdCurrAmount = pdCurrAmount;
    }

    public BigDecimal getPdCompQty() {
        return pdCompQty;
    }

    public BigDecimal getPdCompAmount() {
        return pdCompAmount;
    }

    public BigDecimal getPdEndQty() {
        return pdEndQty;
    }

    public BigDecimal getPdEndAmount() {
        return pdEndAmount;
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    public BigDecimal getStdAmount() {
        return stdAmount;
    }

    public BigDecimal getDiffQty() {
        return diffQty;
    }

    public BigDecimal getDiffAmount() {
        return diffAmount;
    }

    public BigDecimal getCostUpdateDiffQty() {
        return costUpdateDiffQty;
    }

    public BigDecimal getCostUpdateDiffAmount() {
        return costUpdateDiffAmount;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }
}
