/*
 * Turns one group of difference rows into sca_purchdiffalloc bills and saves them, emitting no
 * rows to the collector. Rows are read sorted by elementnum, then subelementnum. Each row with a
 * nonzero "comp" difference adds an entry to a bill of biz type "00", and each row with a nonzero
 * "end" difference adds one to a bill of type "01". Bills are keyed by the row's dimensions, its
 * related cost object and the biz type, so one row can feed two bills and many rows can share one.
 * At the end all bills get code-rule numbers and are saved in one call.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 采购差异分配保存
 *
 */
public class DiffAllocBillSaveFunction extends GroupReduceFunction {


	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the org, cost account, period and currency for each new bill header.
	 */
	private DiffCalcDataArgs calcDataArgs;

	/**
	 * Maps a main cost object id to infos keyed by related cost object id. Rows whose pair is
	 * absent are skipped, and the matching info gives the bill's cost center and business status.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
	
	public DiffAllocBillSaveFunction(DiffCalcDataArgs args,
            Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		this.calcDataArgs = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// The output schema mirrors the input, although reduce emits no rows.
		RowMeta rt = sourceRowMeta;
		return rt;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
	    // Bills by dimension key, filled in the loop and saved once after it.
	    Map<String, DynamicObject> billMap = Maps.newHashMapWithExpectedSize(10);
	    
	    // Sorting by elementnum then subelementnum keeps each bill's entries in element order.
	    DataSet ds = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[] {"elementnum asc","subelementnum asc"}, this.sourceRowMeta);
	    while (ds.hasNext()) {
	        Row curRow = ds.next();
	        Long material = curRow.getLong(sourceRowMeta.getFieldIndex("material"));
	        Long mversion = curRow.getLong(sourceRowMeta.getFieldIndex("mversion"));
	        Long auxpty = curRow.getLong(sourceRowMeta.getFieldIndex("auxpty"));
	        Long configuredcode = curRow.getLong(sourceRowMeta.getFieldIndex("configuredcode"));
	        Long tracknumber = curRow.getLong(sourceRowMeta.getFieldIndex("tracknumber"));
	        Long project = curRow.getLong(sourceRowMeta.getFieldIndex("project"));
	        String lot = curRow.getString(sourceRowMeta.getFieldIndex("lot"));
	        String keycol = curRow.getString(sourceRowMeta.getFieldIndex("keycol"));
	        Long keycolid = curRow.getLong(sourceRowMeta.getFieldIndex("keycolid"));
	        // A null keycolid is stored on the bill as 0.
	        if (keycolid == null) {
	            keycolid = 0L;
	        }
	        Long costobject = curRow.getLong(sourceRowMeta.getFieldIndex("costobject"));
            Long relacostobject = curRow.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
            Map<Long, CalcResultObjectInfo> costobjectInfoMap = this.mainJoinSideCostObjectInfoMap.get(costobject);
            // Rows whose cost object pair has no info produce no bill and no entry.
            if (costobjectInfoMap == null || !costobjectInfoMap.containsKey(relacostobject)) {
                continue;
            }
            // The cost center and business status are taken from the info of the related cost
            // object.
            Long costcenterId = 0L;
            String bizStatus = "";
            if (costobjectInfoMap.containsKey(relacostobject)) {
                costcenterId = costobjectInfoMap.get(relacostobject).getCostCenterId();
                bizStatus = costobjectInfoMap.get(relacostobject).getBizStatus();
            } else if (costobjectInfoMap.containsKey(costobject)) {
                costcenterId = costobjectInfoMap.get(costobject).getCostCenterId();
                bizStatus = costobjectInfoMap.get(costobject).getBizStatus();
            }
            
	        Long costelement = curRow.getLong(sourceRowMeta.getFieldIndex("costelement"));
            Long costsubelement = curRow.getLong(sourceRowMeta.getFieldIndex("costsubelement"));
            String costadjustids = curRow.getString(sourceRowMeta.getFieldIndex("costadjustids"));
            boolean isCompZero = this.isDiffAmtZero(curRow,"comp");
	        // costobject is not part of the key, and a bill's header fields and costadjustids come
	        // from the first row that creates it. For example, two rows with the same dimensions
	        // and relacostobject but different elements, both nonzero on "comp", give one "00"
	        // bill with two entries.
	        if (!isCompZero) {
    	        String key = String.format("%s@%s@%s@%s@%s@%s@%s@%s@%s@%s",
    	                material,mversion,auxpty,configuredcode,tracknumber,project,lot,keycol,relacostobject,"00");
    	        DynamicObject dyn = billMap.get(key);
    	        if (dyn == null) {
    	            dyn = this.createBill("00",costadjustids);
    	            this.setBizInfo(dyn, material, mversion, auxpty, configuredcode, tracknumber, project, lot, keycol, keycolid, relacostobject, costobject, costcenterId, bizStatus);
    	            billMap.put(key, dyn);
    	        }
    	        this.saveEntryDiffAmtVal(dyn, curRow, costelement, costsubelement, "comp");
	        }
	        boolean isEndZero = this.isDiffAmtZero(curRow,"end");
	        // The same keying with suffix "01" yields a bill separate from the "00" one, so a row
	        // nonzero under both prefixes adds one entry to each.
	        if (!isEndZero) {
    	        String key = String.format("%s@%s@%s@%s@%s@%s@%s@%s@%s@%s",
                        material,mversion,auxpty,configuredcode,tracknumber,project,lot,keycol,relacostobject,"01");
                DynamicObject dyn = billMap.get(key);
                if (dyn == null) {
                    dyn = this.createBill("01",costadjustids);
                    this.setBizInfo(dyn, material, mversion, auxpty, configuredcode, tracknumber, project, lot, keycol, keycolid, relacostobject, costobject, costcenterId, bizStatus);
                    
                    billMap.put(key, dyn);
                }
                this.saveEntryDiffAmtVal(dyn, curRow, costelement, costsubelement, "end");
	        }
	    }
	    int size = billMap.size();
	    if (size > 0) {
	        // Asks the code rule for one number per bill for this org in a single batch; bills are
	        // numbered in the map's iteration order.
	        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("sca_purchdiffalloc", BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc"), String.valueOf(this.calcDataArgs.getOrgId()), size);
	        int index = 0;
	        for (DynamicObject dyn : billMap.values()) {
	            // If fewer numbers come back, the remaining bills keep the id string that
	            // createBill set as billno.
	            if (batchNumber.length > index) {
	                dyn.set("billno", batchNumber[index]);
	            }
	            index++;
	        }
	        
	    }
	    // All bills are saved in one call; when the map is empty, an empty array is passed.
	    SaveServiceHelper.save(billMap.values().toArray(new DynamicObject[0]));
	    
	}

	/**
	 * Returns false at the first nonzero difference field under the prefix, and true when every
	 * such field is null or zero.
	 */
	private boolean isDiffAmtZero(Row curRow, String keyPre) {
	    for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            BigDecimal val = curRow.getBigDecimal(this.sourceRowMeta.getFieldIndex(keyPre + field));
            if (val != null &&  val.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one entry holding the element and sub-element, and copies each prefixed difference
     * into the entry field of the same name, with null stored as zero. It sets amount to their sum
     * and adds that sum to the header's difftotal; e.g. differences 1.5 and -0.5 give amount 1.0.
     */
    private void saveEntryDiffAmtVal(DynamicObject dyn, Row curRow, Long costelement, Long costsubelement,String keyPre) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        DynamicObject entryrow = entryentity.addNew();
        entryrow.set("element",costelement);
        entryrow.set("subelement", costsubelement);
        BigDecimal sumVal = BigDecimal.ZERO;
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            BigDecimal val = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(this.sourceRowMeta.getFieldIndex(keyPre + field)));
            sumVal = sumVal.add(val);
            entryrow.set(field, val);
        }
        entryrow.set("amount", sumVal);
        dyn.set("difftotal", dyn.getBigDecimal("difftotal").add(sumVal));
    }

    /**
     * Copies the dimension values onto the header; relacostobject is stored as becostobject and
     * costobject as maincostobject.
     */
    private void setBizInfo(DynamicObject dyn,Long material,Long mversion,
            Long auxpty,Long configuredcode,Long tracknumber,Long project,String lot,String keycol,Long keycolid,
            Long relacostobject,Long costobject,Long costcenterId,String bizStatus) {
        dyn.set("material", material);
        dyn.set("version", mversion);
        dyn.set("auxpty", auxpty);
        dyn.set("configuredcode", configuredcode);
        dyn.set("tracknumber", tracknumber);
        dyn.set("project", project);
        dyn.set("lot", lot);
        dyn.set("keycol", keycol);
        dyn.set("keycolid", keycolid);
        dyn.set("becostobject", relacostobject);
        dyn.set("maincostobject", costobject);
        dyn.set("costcenter", costcenterId);
        dyn.set("costobjbizstatus", bizStatus);
    }
	
    private DynamicObject createBill(String biztype,String costadjustids) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc");
        dyn.set("id", ID.genLongId());
        dyn.set("billno", ID.genStringId());
        dyn.set("org",this.calcDataArgs.getOrgId());
        dyn.set("costaccount",this.calcDataArgs.getCostaccountId());
        dyn.set("period",this.calcDataArgs.getPeriodId());
        dyn.set("currency",this.calcDataArgs.getCurrencyId());
        // difftotal must start at zero because saveEntryDiffAmtVal adds each entry's sum to it.
        dyn.set("difftotal",BigDecimal.ZERO);
        dyn.set("biztype",biztype);
        // costadjustids is comma-separated, and each non-empty piece becomes a source bill entry
        // of source type "00"; e.g. "101,205," yields two entries. Long.valueOf throws
        // NumberFormatException on a non-numeric piece.
        if (!StringUtils.isEmpty(costadjustids)) {
            String[] arr = costadjustids.split(",");
            DynamicObjectCollection srcbillEntry = dyn.getDynamicObjectCollection("srcbillentry");
            for (String str : arr) {
                if (StringUtils.isEmpty(str)) {
                    continue;
                }
                DynamicObject entry = srcbillEntry.addNew();
                entry.set("srcbill", Long.valueOf(str));
                entry.set("sourcetype","00");
            }
        }
        // The bill is created, audited and modified at the same instant by the current user, and
        // saved with billstatus "C".
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        dyn.set("billstatus", "C");
        dyn.set("createtime",date);
        dyn.set("auditdate",date);
        dyn.set("modifytime",date);
        dyn.set("creator_id",userId);
        dyn.set("modifier_id",userId);
        dyn.set("auditor_id",userId);
        return dyn;
    }
	

}
