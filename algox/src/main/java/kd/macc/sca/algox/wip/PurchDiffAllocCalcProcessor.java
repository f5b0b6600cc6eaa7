/*
 * Rebuilds purchase price-difference allocation bills (sca_purchdiffalloc) for one period from
 * price-difference allocation results (sca_pricediffalloc). beforCalculate first narrows the
 * arguments to the cost centers and cost objects of allocated material-allocation bills, then runs
 * PriceDiffAllocProcessor on them. doCalculate, in one new transaction, deletes unvouchered bills,
 * reads the allocation rows, groups them by a '#'-joined key of nine header fields and saves one
 * bill per key. setMainData and getPurchDiffAllocBill split that key and pair each value with
 * fieldNames by position, so both orders must match.
 */
package kd.macc.sca.algox.wip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.PriceDiffAllocProcessor;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.algox.wip.output.TempRow;

@Deprecated
public class PurchDiffAllocCalcProcessor extends AbstractCalcProcessor {

    /**
     * Header field names in key order; index i names the i-th '#'-separated value of a group key,
     * and it must list the same nine fields in the same order as keyMatch in getPriceAllocData.
     */
    private String[] fieldNames = "org#costaccount#currency#period#costcenter#material#auxpty#matversion#createtype"
            .split("#");
	/**
	 * Entry columns are aliased to element, subelement and amount so TempRow and newEntrys can
	 * read them by those short names.
	 */
	private String selectFields = "org,costaccount,currency,period,costcenter,costobject,"
			+ "material,auxpty,matversion,createtype,entryentity.element element,"
			+ "entryentity.subelement subelement,entryentity.amount amount";
    
    public PurchDiffAllocCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }

    /**
     * Replaces the caller's arguments with the narrowed ones from getPriceDiffArgs, so doCalculate
     * later works on the same org, cost account, period and currency.
     */
    @Override
    public void beforCalculate(CalcDataArgs args) {
        // 执行价差分配
        setArgs(this.getPriceDiffArgs(args));
        logger.info("开始执行价差分配");
        PriceDiffAllocProcessor priceDiffAllocProcessor = new PriceDiffAllocProcessor();
        priceDiffAllocProcessor.allocate(this.getArgs());
        logger.info("价差分配执行结束");
    }

	@Override
	protected CalcResult doCalculate() {
		// Delete and rebuild share one new transaction; any exception rolls back both, is logged,
		// and is thrown on to the caller.
		TXHandle tx = TX.requiresNew();
		try {
			// 删除采购价差分配单据
			logger.info("开始删除采购价差分配单据");
			List<QFilter> filters = new ArrayList<>();
			this.getArgs().warpQFilter4Period(filters, "org", true);
			// Only bills whose voucher number equals a single space are deleted here; bills that
			// carry a voucher number survive and are matched again in createPurchDiffAllocBill.
			filters.add(new QFilter("vouchernum", "=", " "));
			DeleteServiceHelper.delete("sca_purchdiffalloc", filters.toArray(new QFilter[0]));
			logger.info("删除采购价差分配单据结束");
			CalcDataArgs args = this.getArgs();
			// 获取价差分配单据
			DataSet dataSet = this.getPriceAllocData(args);
			// 处理价差分配单据
			Map<String,List<TempRow>>dataMap = this.getPriceAllocData(dataSet);
			this.createPurchDiffAllocBill(dataMap);
			logger.info("生成采购价差分配单据结束");
		} catch (Exception e) {
			logger.error("采购价差写入有误，请检查！", e);
			tx.markRollback();
			throw e;
		}finally {
			tx.close();
		}
		return new CalcResult();
	}

	private DataSet getPriceAllocData(CalcDataArgs args) {
		List<QFilter> filters = new ArrayList<>();
		args.warpQFilter4Period(filters, "org", true);
		return QueryServiceHelper.queryDataSet(this.getAlgoKey("getPriceAllocData"),
                "sca_pricediffalloc", selectFields, filters.toArray(new QFilter[0]),
                null);
	}
	
	/**
	 * Groups allocation rows by the nine header values, so every list in the map becomes the
	 * entries of one bill.
	 */
	private Map<String,List<TempRow>> getPriceAllocData(DataSet dataSet) {
		Map<String,List<TempRow>> map = new HashMap<>();
		//核算组织#成本账簿#币别#会计期间#成本中心#产品#辅助属性#产品版本#价差类型
		String keyMatch = "org,costaccount,currency,period,costcenter,material,auxpty,matversion,createtype"; 
		for (Row row : dataSet) {
            TempRow tempRow = new TempRow(row);
            String key = this.unionField2Key(keyMatch, tempRow);
            map.computeIfAbsent(key,s->new ArrayList<>()).add(tempRow);
        }
		return map;
	}

	/**
	 * Builds one bill per group and saves them all in one call. Keys with no stored bill get a new
	 * bill. A stored bill without a voucher number has its entries replaced. A stored bill with a
	 * voucher number keeps its entries, and an extra bill holding only the differences is added.
	 */
	private void createPurchDiffAllocBill(Map<String, List<TempRow>> map) {
		List<DynamicObject> items = new ArrayList<>();
		for (Map.Entry<String, List<TempRow>> entry : map.entrySet()) {
			DynamicObject item = this.getPurchDiffAllocBill(entry.getKey());
			// setMainData later overwrites this with "A" for new and overwritten bills, so only a
			// bill that already has a voucher number is saved with status "C".
			item.set("billstatus", "C");
			List<TempRow> rows = entry.getValue();
			DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
			// getPurchDiffAllocBill returns an unsaved object when nothing matches, and such an
			// object has no id above zero.
			if (item.getLong("id") < 1) { // 新增
				this.setMainData(entry.getKey(), item);
				this.newEntrys(rows, entrys);
			} else {
				// 未生成凭证，覆盖
				if (CadEmptyUtils.isEmpty(item.getString("vouchernum"))) {
					entrys.clear();
					this.setMainData(item);
					this.newEntrys(rows, entrys);
				} else { // 已生成凭证，不更新
					DynamicObject newItem = BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc");
					DynamicObjectCollection newEntrys = newItem.getDynamicObjectCollection("entryentity");
					this.setMainData(entry.getKey(), newItem);
					// 更新数据 = 分配数据 - 已生成数据
					this.newEntrys(rows, newEntrys, entrys);
					this.calcTotalDiff(newItem);
					items.add(newItem);
				}
			}
			//本期总价差
			this.calcTotalDiff(item);
			items.add(item);
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_purchdiffalloc");
		SaveServiceHelper.save(type,items.toArray(new DynamicObject[0]));
	}
	
	/**
	 * Sums entry amounts into difftotal; a bill with no entries gets zero.
	 */
	private void calcTotalDiff(DynamicObject item) {
		DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
		BigDecimal totalDiff = BigDecimal.ZERO;
		for (DynamicObject entry : entrys) {
			totalDiff = totalDiff.add(entry.getBigDecimal("amount"));
		}
		item.set("difftotal", totalDiff);
	}

	/**
	 * Fills header audit fields: a bill number from the code rule for the login org, and the
	 * current user and current time as creator, modifier and auditor.
	 */
	private void setMainData(DynamicObject item) {
		item.set("billno", CodeRuleServiceHelper.getNumber("sca_purchdiffalloc", item,
				RequestContext.get().getLoginOrg()));
		item.set("billstatus", "A");
		item.set("creator", RequestContext.get().getUserId());
		item.set("createtime", TimeServiceHelper.now());
		item.set("modifier", RequestContext.get().getUserId());
		item.set("modifytime", TimeServiceHelper.now());
		item.set("auditor", RequestContext.get().getUserId());
		item.set("auditdate", TimeServiceHelper.now());
	}
	
	/**
	 * Writes the group key back onto the header. Empty values are skipped, but i still advances so
	 * later values stay paired with the right field name.
	 */
	private void setMainData(String key, DynamicObject item) {
		this.setMainData(item);
		// 设置主表值
		int i = 0;
		// 回写单据匹配字段
		String[] fieldVals = key.split("#");
		for (String fieldVal : fieldVals) {
			if (!CadEmptyUtils.isEmpty(fieldVal)) {
				String fieldName = this.priceName2purchName(fieldNames[i]);
				item.set(fieldName, fieldVal);
			}
			i++;
		}
	}
	
	private void newEntrys(List<TempRow> rows, DynamicObjectCollection entrys) {
		for (TempRow row : rows) {
			DynamicObject entry = entrys.addNew();
			entry.set("element", row.get("element"));
			entry.set("subelement", row.get("subelement"));
			entry.set("costobject", row.get("costobject"));
			entry.set("amount", row.get("amount"));
		}
	}
	
	/**
	 * For each new row, looks up the first stored entry with the same
	 * element#subelement#costobject key and subtracts its amount, so only the change since the
	 * vouchered bill is recorded.
	 */
	private void newEntrys(List<TempRow> rows, DynamicObjectCollection newEntrys, DynamicObjectCollection oldEntrys) {
		//要素#子要素#成本对象
		String keyMatch = "element,subelement,costobject";
		for (TempRow row : rows) {
			DynamicObject entry = newEntrys.addNew();
			String newKey = this.unionField2Key(keyMatch, row);
			BigDecimal amount = row.getBigDecimal("amount");			
			for (DynamicObject oldEntry : oldEntrys) {
				String oldKey = this.unionField2Key(keyMatch, oldEntry);
				if (newKey.equals(oldKey)) {
					amount = amount.subtract(oldEntry.getBigDecimal("amount"));
					break;			
				}
			}
			// 分录数据
			entry.set("element", row.get("element"));
			entry.set("subelement", row.get("subelement"));
			entry.set("costobject", row.get("costobject"));
			entry.set("amount", amount);	
		}		
	}

    /**
     * Finds the stored bill matching all non-empty key values and loads it in full with its
     * entries, or returns a new unsaved object when none matches.
     */
    private DynamicObject getPurchDiffAllocBill(String key) {
        List<QFilter> filters = new ArrayList<>();
        int i = 0;
        // 按单据匹配字段查询
        String[] fieldVals = key.split("#");
        for (String fieldVal : fieldVals) {
            if (!CadEmptyUtils.isEmpty(fieldVal)) {
                String fieldName = priceName2purchName(fieldNames[i]);
                // All-digit values are compared as longs (for example "1001" becomes 1001L), and
                // other values as text. A digit string too long for a long makes Long.parseLong
                // throw NumberFormatException.
                if (isNumber(fieldVal)) {
                    filters.add(new QFilter(fieldName, "=", Long.parseLong(fieldVal)));
                } else {
                    filters.add(new QFilter(fieldName, "=", fieldVal));
                }
            }
            i++;
        }
        DynamicObject item =
            QueryServiceHelper.queryOne("sca_purchdiffalloc", "id", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(item)) {
            return BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc");
        }
        return BusinessDataServiceHelper.loadSingle(item.get("id"), "sca_purchdiffalloc");
    }

	/**
	 * Maps price-difference field names to purchase-bill names: createtype becomes difftype and
	 * matversion becomes version; all others pass through unchanged.
	 */
	private String priceName2purchName(String priceName) {
		// 价差类型
		String fieldName = priceName;
		if ("createtype".equals(fieldName)) {
			return "difftype";
		} else if ("matversion".equals(fieldName)) {
			return "version";
		}
		return priceName;
	}

    /**
     * Matches strings made only of digits; the empty string also matches, but callers skip empty
     * values before calling.
     */
    private boolean isNumber(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher match = pattern.matcher(str);
        return match.matches();
    }

    /**
     * Joins the class name and method name with no separator to name the query.
     */
    private String getAlgoKey(String methodName) {
        return this.getClass().getName() + methodName;
    }

    /**
     * Copies org, cost account, period and currency into fresh arguments, then reads
     * material-allocation bills of that period with allocstatus "2". It collects their distinct
     * cost center ids and cost object ids (as strings). The two collections are attached before
     * they are filled, so the returned arguments see the filled values; with no rows both stay
     * empty.
     */
    private CalcDataArgs getPriceDiffArgs(CalcDataArgs args) {
        CalcDataArgs priceDiffAgrs = new CalcDataArgs();
        priceDiffAgrs.setOrgId(args.getOrgId());
        priceDiffAgrs.setCostAcctId(args.getCostAcctId());
        priceDiffAgrs.setPeriodId(args.getPeriodId());
        priceDiffAgrs.setCurrencyId(args.getCurrencyId());
        String algokey = "kd.macc.sca.algox.utils.PriceDiffHelper.getMatAllocResult";
        List<QFilter> filters = new ArrayList<QFilter>();
        priceDiffAgrs.warpQFilter4Period(filters, "org", true);
        filters.add(new QFilter("allocstatus", "=", "2"));
        String selectFields = "costcenter.masterid costcenterid,entryentity.costobejctentry.id costobjectid";
        DataSet matAllocData = QueryServiceHelper.queryDataSet(algokey, "sca_matalloc", selectFields,
            filters.toArray(new QFilter[0]), null);
        List<Long> costCenerIds = new ArrayList<>(16);
        Set<Object> costObjectIds = new HashSet<>(16);
        priceDiffAgrs.setCostCenterIds(costCenerIds);
        priceDiffAgrs.setCostObjects(costObjectIds);
        if (matAllocData != null && !matAllocData.isEmpty()) {
            for (Row row : matAllocData) {
                // The list is checked with contains so each cost center id is added once.
                if (!costCenerIds.contains(row.getLong("costcenterid"))) {
                    costCenerIds.add(row.getLong("costcenterid")); // 成本中心
                }
                costObjectIds.add(row.getString("costobjectid")); // 成本对象
            }
        }
        return priceDiffAgrs;
    }

}
