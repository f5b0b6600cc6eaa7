/*
 * Read-only holder for one unabsorbed overhead line of a calculation result bill. Every field has
 * a getter and none has a setter, so in code going through this class's methods every id reads 0L,
 * every figure reads zero and the other fields read null.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;

/**
 * 计算结果单未吸收制造费用分录行，由 SQL 插入 t_sca_unabsorbentry；只读取
 */
public class CalcResultMfgEntryRow {

    /**
     * Id fields default to 0L rather than null.
     */
    private Long entryId = 0L;// 分录id
    private Long id = 0L;// 计算结果单id
    private Integer seq;// 序号
    private String type;// 类型
    private Long mfgElement = 0L;// 成本项目
    private Long mfgSubElement = 0L;// 子要素
    private BigDecimal mfgPdStartQty = BigDecimal.ZERO;// 期初数量
    private BigDecimal mfgPdStartAmt = BigDecimal.ZERO;// 期初金额
    /**
     * Each figure pairs a quantity with an amount for the start, current, end, period difference
     * and running total difference stages, and all of them default to BigDecimal.ZERO, so sums
     * need no null check.
     */
    private BigDecimal mfgPdCurrQty = BigDecimal.ZERO;// 本期数量
    private BigDecimal mfgPdCurrAmt = BigDecimal.ZERO;// 本期金额
    private BigDecimal mfgPdEndQty = BigDecimal.ZERO;// 期末数量
    private BigDecimal mfgPdEndAmt = BigDecimal.ZERO;// 期末金额
    private BigDecimal mfgPdDiffQty = BigDecimal.ZERO;// 本期差异数量
    private BigDecimal mfgPdDiffAmt = BigDecimal.ZERO;// 本期差异金额
    private BigDecimal mfgTotalDiffQty = BigDecimal.ZERO;// 累计差异数量
    private BigDecimal mfgTotalDiffAmt = BigDecimal.ZERO;// 累计差异金额
    private String mfgSourceInfo;// 来源信息
    /**
     * costObjectId and productType sit beside the mfg-prefixed fields and default to 0L and null.
     */
    private Long costObjectId = 0L;// 成本核算对象
    private String productType;// 产品类型

    public Long getEntryId() {
        return entryId;
    }

    public Long getId() {
        return id;
    }

    public Integer getSeq() {
        return seq;
    }

    public String getType() {
        return type;
    }

    public Long getMfgElement() {
        return mfgElement;
    }

    public Long getMfgSubElement() {
        return mfgSubElement;
    }

    public BigDecimal getMfgPdStartQty() {
        return mfgPdStartQty;
    }

    public BigDecimal getMfgPdStartAmt() {
        return mfgPdStartAmt;
    }

    public BigDecimal getMfgPdCurrQty() {
        return mfgPdCurrQty;
    }

    public BigDecimal getMfgPdCurrAmt() {
        return mfgPdCurrAmt;
    }

    public BigDecimal getMfgPdEndQty() {
        return mfgPdEndQty;
    }

    public BigDecimal getMfgPdEndAmt() {
        return mfgPdEndAmt;
    }

    public BigDecimal getMfgPdDiffQty() {
        return mfgPdDiffQty;
    }

    public BigDecimal getMfgPdDiffAmt() {
        return mfgPdDiffAmt;
    }

    public BigDecimal getMfgTotalDiffQty() {
        return mfgTotalDiffQty;
    }

    public BigDecimal getMfgTotalDiffAmt() {
        return mfgTotalDiffAmt;
    }

    public String getMfgSourceInfo() {
        return mfgSourceInfo;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public String getProductType() {
        return productType;
    }
}
