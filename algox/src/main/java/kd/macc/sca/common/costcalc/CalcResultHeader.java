/*
 * Header of a calculation result bill, mapped to table t_sca_calcresult through its annotation,
 * that owns the list of cost-item rows and the list of unabsorbed overhead rows. addNew stamps
 * each new row with a fresh global id and the header id. clearSpecialEntry removes rows by
 * calculation type and, optionally, data type.
 */
package kd.macc.sca.common.costcalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 计算结果单（sca_calcresult）单据头；按实体保存，分录行另由 SQL 插入
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcresult")
public class CalcResultHeader {


    private Long id;// id
    private String billNo;// 单据编号
    private Long org;// 核算组织
    private Long costAccount;// 成本账簿
    private Long costCenter;// 成本中心
    private Long currency;// 本位币
    private Long period;// 期间
    private Long costObject;// 成本核算对象
    private Date bizDate;// 业务日期
    private String billStatus;// 单据状态
    private String bizStatus;// 业务状态
    private Long modifier;// 修改人
    private Date modifyTime;// 修改时间
    /**
     * Both lists exist from construction, and the getters return them directly, so callers add to
     * or read the live lists.
     */
    private List<CalcResultEntryRow> entryRows = new ArrayList<>(16);// 成本项目分录
    /**
     * Nothing in this class adds to mfgEntryRows; it is filled and read only through
     * getMfgEntryRows.
     */
    private List<CalcResultMfgEntryRow> mfgEntryRows = new ArrayList<>(0);// 未吸收制造费用分录

    public static IDataEntityType getDataEntityType() {
        // The entity type is looked up from this class, which carries the table annotation above.
        return OrmUtils.getDataEntityType(CalcResultHeader.class);
    }

    /**
     * 新增一行成本项目分录，带上新的分录id和本单id
     */
    public CalcResultEntryRow addNew() {
        CalcResultEntryRow row = new CalcResultEntryRow();
        // Each row gets a new globally generated long id, so entry ids do not depend on row order.
        row.setEntryId(DBServiceHelper.genGlobalLongId());
        // Copies the header id at call time, so a row added before setId keeps null here, and a
        // later setId does not update it.
        row.setId(id);
        entryRows.add(row);
        return row;
    }

    /**
     * 删除指定计算类型的分录行；dataType 为空时不区分数据类型
     */
    public void clearSpecialEntry(String calType, String dataType) {
        // A null calType removes nothing. With calType 2 and dataType null, every row of
        // calculation type 2 is removed; with dataType 1 as well, only rows carrying both values
        // are removed.
        entryRows.removeIf(row -> calType != null && calType.equals(row.getCalType())
                && (dataType == null || dataType.equals(row.getDataType())));
    }

    public List<CalcResultEntryRow> getEntryRows() {
        return entryRows;
    }

    public List<CalcResultMfgEntryRow> getMfgEntryRows() {
        return mfgEntryRows;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCostObject() {
        return costObject;
    }

    public void setCostObject(Long costObject) {
        this.costObject = costObject;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
