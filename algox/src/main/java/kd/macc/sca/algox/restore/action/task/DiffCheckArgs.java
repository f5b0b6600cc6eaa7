/*
 * Serializable set of identifiers and dates for a difference check run: organization, cost
 * account, current and previous period, date range, task record and currency.
 */
package kd.macc.sca.algox.restore.action.task;

import java.io.Serializable;
import java.util.Date;

public class DiffCheckArgs implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The ids are boxed Long, so an unset id reads as null rather than 0 and callers must check
	 * before unboxing.
	 */
	private Long orgId;
	private Long costaccountId;
	private Long periodId;
	private Long prePeriodId;
	/**
	 * startDate and endDate are plain java.util.Date values, and nothing here checks that start
	 * comes before end.
	 */
	private Date startDate;
	private Date endDate;
	private Long taskRecordId;
	private Long currencyId;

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

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getPrePeriodId() {
		return prePeriodId;
	}

	public void setPrePeriodId(Long prePeriodId) {
		this.prePeriodId = prePeriodId;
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

	public Long getTaskRecordId() {
		return taskRecordId;
	}

	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
}
