/*
 * Turns material-usage collection entries (sca_matusecollect) into sca_matalloc allocation bills
 * for each cost account, then saves them and reports an AllocResult. toAlloc works through the
 * source entries in batches of 20000, or hands 20000-row groups to an AlgoX job through
 * toAllocAlgox when a progress id is given and the matAllocUseAlgox parameter is "1". In each
 * batch, splitScaAndAcaBill runs first: it divides rows into standard-cost rows (toScaBills) and
 * actual-cost-record rows (toAcaBills), and stores lookup maps in costAccountMap that setBillData
 * and the pricing helpers read later. Built bills are saved in chunks of 10000, wrapped as change
 * records, and passed to coAlloc when they carry a cost driver. Per-row failures go into the
 * result's reason map, keyed by bill number.
 */
package kd.macc.sca.algox.alloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocDataHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.alloc.function.ScaMatAllocFunction;

/**
 * 标准成本材料耗用分配引入帮助类
 *
 */
public class ScaMatAllocHelper {

	private static final Log logger = LogFactory.getLog(ScaMatAllocHelper.class);

	/**
	 * Entry point for one or more cost accounts. Only a non-blank progressId together with the
	 * parameter set to "1" selects the AlgoX path; every other case runs inline here.
	 * costAccountList must not be empty, because its size is a divisor below. Each map supplies
	 * the keys read throughout this class: org, costaccountId, costaccountnum, currentperiodId,
	 * currencyId and amtprecision.
	 */
	public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, String progressId) {

		logger.info("标准成本材料耗用分配引入开始：{}", costAccountList);
		// isNotBlank here and isEmpty below differ: a whitespace-only id skips AlgoX but still
		// gets progress updates.
		if (StringUtils.isNotBlank(progressId)) {
			boolean isUseAlgox = getMatAllocUseAlgox();
			if (isUseAlgox) {
				logger.info("标准成本材料耗用分配引入开始(Algox)：{}", costAccountList);
				return toAllocAlgox(costAccountList, progressId);
			}
		}
		if (!StringUtils.isEmpty(progressId)) {
			ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "ScaMatAllocHelper_6",
					"macc-aca-algox", new Object[0]), 0, 100, "%");
		}
		AllocResult res = new AllocResult();
		res.setReasonMap(new HashMap<>());
		int totalCount = 0;
		int successCount = 0;
		// Each account gets an equal share of 99 progress points. With 3 accounts each gets 33;
		// with more than 99 the share is 0.
		int unitMapProcess = 99 / costAccountList.size();
		for (Map<String, Object> costAccountMap : costAccountList) {
			int accountPartProcess = unitMapProcess;
			// A tenth of the share goes to the query step and the rest to the batches, e.g. 33
			// gives 3 for querying and 30 for batches.
			int queryDataProcess = accountPartProcess / 10;
			accountPartProcess = unitMapProcess - queryDataProcess;
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("查询领料数据", "AcaMatAllocHelper_6",
						"macc-aca-algox", new Object[0]), 0, "%");
			}
			List<Long> srcbills = MatAllocDataHelper.getImportDataToList(costAccountMap, "sca");
			// An account with no source entries advances progress by its whole share and adds
			// nothing to the counts.
			if (srcbills == null || srcbills.isEmpty()) {
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "AcaMatAllocHelper_6",
							"macc-aca-algox", new Object[0]), unitMapProcess, "%");
				}
				continue;
			}
			// totalCount counts source entries. Each entry that ends without a bill later counts
			// as a failure (total minus success).
			totalCount += srcbills.size();
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理数据引入", "AcaMatAllocHelper_6",
						"macc-aca-algox", new Object[0]), queryDataProcess, "%");
			}
			// Batches of at most 20000 entry ids. For example, 45000 ids make batches of 20000,
			// 20000 and 5000, and with 30 points each batch advances progress by 30 / 3 = 10.
			List<List<Long>> billsList = Lists.partition(srcbills, 20000);
			logger.info("标准成本材料耗用分配源单数{},共{}批", totalCount, billsList.size());
			int unitPartProcess = accountPartProcess / billsList.size();
			for (int i = 0; i < billsList.size(); i++) {
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, generateBatchTip(i + 1, billsList.size()), 0, "%");
				}
				// Each returned row is one collect entry flattened with its header fields, so
				// bills.size() is the number of entries in the batch.
				List<DynamicObject> bills = getListDynObj(billsList.get(i));
				List<DynamicObject> billList = new ArrayList<>(10);
				long start = System.currentTimeMillis();
				logger.info("标准成本材料耗用分配分批开始,index={}", i);
				List<DynamicObject> scaProcessList = new ArrayList<>();
				List<DynamicObject> acaProcessList = new ArrayList<>();
				Map<String, Date> costRecDateMap = new HashMap<>(16);
				List<Long> sourceBillEntryIds = new ArrayList<>();
				long tmpStart = System.currentTimeMillis();
				// Must run before pricing. It fills scaProcessList, acaProcessList,
				// sourceBillEntryIds and costRecDateMap, and puts billOrgMap, billBizInfoMap,
				// billStdCostMap and matCostInfoMap into costAccountMap; these replace the
				// previous batch's maps.
				splitScaAndAcaBill(costAccountMap, bills, scaProcessList, acaProcessList, sourceBillEntryIds,costRecDateMap);
				logger.info("标准成本材料耗用分配分批耗时1,{}",System.currentTimeMillis() - tmpStart);

				Long orgId = (Long)costAccountMap.get("org");
				// Allocation-standard definitions for the org. setBillData uses them to find a
				// cost driver for rows without a cost object.
				Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId, "sca");

				tmpStart = System.currentTimeMillis();
				// Both pricing paths append to the same billList. A row that gets no price or no
				// cost record adds nothing and only records a reason.
				toScaBills(scaProcessList, costAccountMap, billList, costRecDateMap, res, matAllocStdMap);
				logger.info("标准成本材料耗用分配分批耗时2,{}",System.currentTimeMillis() - tmpStart);

				tmpStart = System.currentTimeMillis();
				toAcaBills(acaProcessList, costAccountMap, billList, costRecDateMap, res, sourceBillEntryIds, matAllocStdMap);
				logger.info("标准成本材料耗用分配分批耗时3,{}",System.currentTimeMillis() - tmpStart);
				// Success is counted in built bills, not in source entries.
				successCount += billList.size();

				tmpStart = System.currentTimeMillis();
				// Each chunk is saved before wrapRecs and coAlloc run, so allocation works on
				// bills that already exist under the ids assigned by setBillData.
				Lists.partition(billList, 10000).forEach(list -> {
					SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
					CostChangeRecHelper.wrapRecs(list);
					// 存在分摊对象的单据直接分配
					coAlloc(list);
				});
				logger.info("标准成本材料耗用分配分批耗时4,{}",System.currentTimeMillis() - tmpStart);

				Map<String, String> reasonMap = res.getReasonMap();
				// The zero-amount scan runs only when some rows produced no bill. A later batch's
				// tip replaces an earlier one under the same key.
				if (billList.size() < bills.size()) {
					String useAmountIsEmptyTip = generateUseAmountIsEmptyTip(billList);
					if (!StringUtils.isEmpty(useAmountIsEmptyTip))
						reasonMap.put("useAmountIsEmptyTip", useAmountIsEmptyTip);
				}
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, generateBatchTip(i + 1, billsList.size()), unitPartProcess,
							"%");
				}
				logger.info("标准成本材料耗用分配分批结束,index={},耗时={}", i, System.currentTimeMillis() - start);
			}
		}

		res.setTotalCount(totalCount);
		res.setSuccessCount(successCount);
		res.setFailCount(totalCount - successCount);

		Map<String, String> reasonMap = res.getReasonMap();
		// The result stays successful unless a helper marked a row as failed. A successful run
		// that built no bills is turned into a failure with a "no data in the period" reason.
		if (res.isSuccess()) {
			if (successCount == 0) {
				res.setSuccess(false);
				reasonMap.put("false",
						ResManager.loadKDString("引入失败。当前期间内没有可引入的数据。", "ScaMatAllocHelper_0", "macc-sca-algox"));
			} else {
				reasonMap.put("success", generateCountTip(res));
			}
		} else {
			// On failure the error list starts with the count summary, followed by one row per
			// distinct bill-number/message pair from generateFailBillTip.
			List<String[]> errorList = Lists.newArrayList();
			errorList.add(new String[] {
					ResManager.loadKDString("材料耗用分配引入数据", "ScaMatAllocHelper_1", "macc-sca-algox"), "Error",
					generateCountTip(res) });
			// The zero-amount tip is removed before error rows are built, so it never becomes an
			// error row. After the clear it is put back as the only reason entry, with a null
			// value when there was none.
			String useAmountIsEmptyTip = reasonMap.get("useAmountIsEmptyTip");
			if (useAmountIsEmptyTip != null)
				reasonMap.remove("useAmountIsEmptyTip");
			generateFailBillTip(reasonMap, errorList);
			reasonMap.clear();
			reasonMap.put("useAmountIsEmptyTip", useAmountIsEmptyTip);
			res.setErrorList(errorList);
		}
		// successQty is added on both branches, after any clearing of the reason map.
		res.getReasonMap().put("successQty", String.valueOf(successCount));
		return res;
	}

	/**
	 * 获取引入的交易对象集合
	 * @param entryIds 领料单分录id集合
	 * @return List<DynamicObject> dyns 领料单数据集合
	 */
	private static List<DynamicObject> getListDynObj(List<Long> entryIds) {
		// Matches on entry ids, so one row is returned per entry, with its header fields repeated.
		// The aliases (entryid, seq, qty, sourcebillentryid, costobject and so on) are the names
		// every later step reads.
		QFilter entityIdFilter = new QFilter("entryentity.id", "in", entryIds);
		// @formatter:off
		return QueryServiceHelper.query("sca_matusecollect", "id, billno, bizdate, org, manuorg, costcenter, biztype,srcbiztype, appnum, sourcebillid, srcauditdate, auditdate," + // id:领料单id
				"entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.group As materialgroup, entryentity.matversion AS matversion,"
				+ "entryentity.auxpty AS auxpty,entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location,"
				+ "entryentity.outinvtype AS outinvtype,entryentity.costobject AS costobject, entryentity.unit AS unit,"
				+ "entryentity.sourcebillentryid AS sourcebillentryid,entryentity.isrework AS isrework,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,"
				+ "entryentity.project AS project,entryentity.lotcoderule AS lotcoderule",// entryid:领料单分录id
				entityIdFilter.toArray());
		// @formatter:on
	}

	/**
	 * Turns reason-map entries into error rows. A key such as "MU001_3_CA01" is cut at its first
	 * underscore and gives "MU001 :message", so several lines of one bill with the same message
	 * produce a single row. A key without an underscore, such as "false", is kept whole.
	 */
	private static void generateFailBillTip(Map<String, String> reasonMap, List<String[]> errorList) {
		Set<String> tipSet = new HashSet<>(16);
		for (Map.Entry<String,String> entry : reasonMap.entrySet()) {
			String key = entry.getKey();
			String  msg = null;
			if (key.indexOf('_') >= 0) {
				msg = key.substring(0,key.indexOf('_'))+ " :" + entry.getValue();
			} else {
				msg = key + " :" + entry.getValue();
			}
			if (tipSet.contains(msg)) {
				continue;
			}
			tipSet.add(msg);
			errorList.add(new String[] {
					ResManager.loadKDString("材料耗用分配引入数据", "ScaMatAllocHelper_1", "macc-sca-algox"), "Error",
					msg});
		}
	}

	/**
	 * Lists only bills built from actual cost records ("calrec") whose useamount is zero, one
	 * CRLF-terminated line per bill number. Returns an empty string when none match.
	 */
	private static String generateUseAmountIsEmptyTip(List<DynamicObject> billList) {
		StringBuilder sb = new StringBuilder();
		for(DynamicObject bill : billList) {
			if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("useamount")) == 0 && "calrec".equals(bill.getString("entrysrc"))) {
				String msg = String.format(
						ResManager.loadKDString("%s: 金额为空，请检查相应的核算成本记录实际成本", "ScaMatAllocHelper_5", "macc-sca-algox"),
						bill.getString("billno"));
				sb.append(msg);
				sb.append("\r\n");
			}
		}
		if (!StringUtils.isEmpty(sb.toString()))
			return sb.toString();
		return  "";
	}

	/**
	 * Formats the success and failure counts that the caller has already set on res.
	 */
	private static String generateCountTip(AllocResult res) {
		return String.format(
				ResManager.loadKDString("引入成功。成功【%1$s】条，失败【%2$s】条。", "ScaMatAllocHelper_6", "macc-sca-algox"),
				res.getSuccessCount(), res.getFailCount());
	}

	/**
	 * Progress text such as batch 2 of 3. curr is 1-based.
	 */
	private static String generateBatchTip(int curr, int total) {
		return String.format(
				ResManager.loadKDString("正在执行第【%1$s】批引入，共【%2$s】批。", "ScaMatAllocHelper_6", "macc-sca-algox"),
				curr, total);
	}

	/**
	 * Builds bills priced from actual cost records, for rows with no type-D cost record.
	 * acaBillEntryIds holds exactly the source entry ids that splitScaAndAcaBill routed here.
	 * Bills are collected in tempBillList and appended to billList only at the end, after element
	 * defaults are filled in.
	 */
	private static void toAcaBills(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
			List<DynamicObject> billList, Map<String, Date> costRecDateMap,AllocResult res, List<Long> acaBillEntryIds, Map<String, Long> matAllocStdMap) {
		// An empty list returns before any cost-record query.
		if(acaProcessList.isEmpty()){
			return;
		}
		Long costAccountId = (Long)costAccountMap.get("costaccountId");
		Long orgId = (Long)costAccountMap.get("org");
		// Nested lookup: source bill id, then source bill entry id, then the cost records of that
		// entry.
		Map<Long, Map<Long, List<DynamicObject>>> costRecords = MatAllocDataHelper.getCalCostRecord(costAccountId, acaBillEntryIds);
		List<DynamicObject> tempBillList = new ArrayList<>(10);
		Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
		for (DynamicObject bill : acaProcessList) {
			String rowIndex = bill.getString("seq");
			// The bill number is billno_seq_accountnum, e.g. "MU001_3_CA01". The same string keys
			// the failure reason, which generateFailBillTip later cuts back to "MU001".
			String billno = bill.getString("billno") + "_" + rowIndex + "_" + costAccountMap.get("costaccountnum");
			Long sourcebillid = bill.getLong("sourcebillid");
			Long sourcebillentryid = bill.getLong("sourcebillentryid");
			Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourcebillid);
			// A row fails when its source bill has no records, or when the bill has records but
			// none for this entry. In both cases a reason is recorded and the row is skipped.
			boolean hasRec = true;
			List<DynamicObject> calCostRecList = null;
			if(entryIdActualCostMap != null && !entryIdActualCostMap.isEmpty()){
				calCostRecList = entryIdActualCostMap.get(sourcebillentryid);
				if (calCostRecList == null || calCostRecList.isEmpty()){
					hasRec = false;
				}
			}else{
				hasRec = false;
			}
			if(!hasRec){
				if(res != null){
					Map<String,String> reasonMap = res.getReasonMap();
					reasonMap.put(billno, ResManager.loadKDString("存在分录未找到关联的核算成本记录。", "ScaMatAllocHelper_7", "macc-sca-algox"));
					res.setSuccess(false);
				}
				continue;
			}
			// On this path matcostinfo holds the source entry id, not a cost-info id.
			DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
			allocBill.set("entrysrc", "calrec");
			allocBill.set("billno", billno);
			allocBill.set("matcostinfo",sourcebillentryid);
			if(calCostRecList != null && !calCostRecList.isEmpty()){
				// Only the first cost record's actualcost is used as the header amount.
				allocBill.set("useamount", calCostRecList.get(0).getBigDecimal("actualcost"));
			}
			// setBillData must come before setAllocDetail, which reads the useqty it sets.
			// setDirAllocData then overrides the status fields that setBillData set.
			setBillData(allocBill, bill, costAccountMap, costRecDateMap, matAllocStdMap);
			allocBill.set("isreturnitem", bill.getBoolean("isrework"));
			Long costobject = bill.getLong("costobject");
			// With a cost object the bill is allocated directly at creation. Its costdriver is set
			// to 0, which keeps coAlloc from allocating it again.
			if(costobject != null && costobject != 0){// 向直接分配业务单据分录中写入数据
				setAllocDetail(allocBill,bill,calCostRecList);
				setDirAllocData(allocBill);
			}
			materialIds.add(allocBill.getLong("material"));
			tempBillList.add(allocBill);
		}
		// Default element and sub-element per material, fetched once for the whole batch.
		Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, materialIds);
		for(DynamicObject bill : tempBillList) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");

			if (rows == null || rows.isEmpty()) {
				continue;
			}
			Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
			if(matToSubEle == null){
				continue;
			}
			// Rows get the material's default element pair. A fallback sub-entry at the row's
			// price and amount is added only when setAllocDetail left the sub-entries empty, e.g.
			// when every record had a zero subactualcost.
			for(DynamicObject row : rows) {
				row.set("elemententry",matToSubEle[0]);
				row.set("subelemententry",matToSubEle[1]);
				DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
				if (subentryentity == null || !subentryentity.isEmpty()) {
					continue;
				}
				DynamicObject subentry = subentryentity.addNew();
				subentry.set("element",row.get("elemententry"));
				subentry.set("subelement",row.get("subelemententry"));
				subentry.set("standardcost",row.get("price"));
				subentry.set("standardamt",row.get("amount"));
			}
		}
		billList.addAll(tempBillList);
	}

	/**
	 * 材料耗用分配引入算子
	 * @param costAccountList 成本账户参数信息集合
	 * @param progressId 进度条 上下文
	 * @return AllocResult
	 */
	public static AllocResult toAllocAlgox(List<Map<String, Object>> costAccountList, String progressId){
		// Runs the import as an AlgoX job per cost account. Entry ids are grouped 20000 per group,
		// each group is reduced by ScaMatAllocFunction, and the JSON AllocResult rows it outputs
		// are merged. Progress is split the same way as in toAlloc, so costAccountList must not be
		// empty here either.
		logger.info("标准成本材料耗用分配引入开始algox：{}",costAccountList);
		// 设置进度条的初始化
		if (!StringUtils.isEmpty(progressId)) {
			ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中",
					"ScaMatAllocHelper_6", "macc-aca-algox"), 0, 100, "%");
		}
		AllocResult res = new AllocResult();
		res.setReasonMap(new HashMap<>());
		int totalCount = 0;
		int unitMapProcess = 99 / costAccountList.size();
		for (Map<String, Object> costAccountMap : costAccountList) {
			// A TRUE isAlgox entry is put into the account map before the map is handed to
			// ScaMatAllocFunction.
			costAccountMap.put("isAlgox",Boolean.TRUE);
			int accountPartProcess = unitMapProcess;
			int queryDataProcess = accountPartProcess / 10;
			accountPartProcess = unitMapProcess - queryDataProcess;
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("查询领料数据", "AcaMatAllocHelper_6", "macc-aca-algox",
						new Object[0]), 0, "%");
			}

			List<Long> srcbills = MatAllocDataHelper.getImportDataToList(costAccountMap, "sca");
			if(srcbills == null || srcbills.isEmpty() ){
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中",
							"AcaMatAllocHelper_6", "macc-aca-algox"), unitMapProcess, "%");
				}
				continue;
			}
			totalCount += srcbills.size();

			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, String.format(ResManager.loadKDString("总共%s条数据，正在进行引入",
						"AcaMatAllocHelper_6", "macc-aca-algox"),srcbills.size()),
						queryDataProcess, "%");
			}

			// 分批进行计算
			int batchSize = 20000;
			// 对领料单数据的id及分组id构建rowMeta
			RowMeta rm = new RowMeta(new String[] { "id", "groupId" }, new DataType[] { DataType.LongType, DataType.IntegerType });
			// 对领料单数据id及分组id构建数据集合
			List<Object[]> dataList = Lists.newArrayListWithExpectedSize(1024);
			// groupId increases after every 20000 ids, e.g. 45000 ids get groups 0, 1 and 2
			// holding 20000, 20000 and 5000. Each group is then reduced as one unit.
			int count=0,groupId=0;
			for (Long bill : srcbills) {
				Object[] obj = new Object[2];
				obj[0] = bill;
				obj[1] = groupId;
				dataList.add(obj);
				count++;
				if(count>=batchSize){
					count=0;
					groupId++;
				}
			}
			// An in-memory DataSet of (id, groupId) rows is the job's only input.
			DataSet ds = Algo.create("ScaMatAllocHelper.toAllocAlgox").createDataSet(dataList, rm);
			// 组装AlgoX的Session
			JobSession session = AlgoX.createSession("ScaMatAllocHelper-toAlloc");
			DataSetX dsx = session.fromInput(new DataSetInput(ds));
			// One reducer call per groupId, each given this account's map.
			dsx = dsx.groupBy(new String[]{"groupId"}).reduceGroup(new ScaMatAllocFunction(costAccountMap));
			DataSetOutput resOutput = new DataSetOutput(dsx.getRowMeta());
			dsx.output(resOutput);
			try {
				logger.info("标准成本材料耗用分配源单数algox开始,总数{},batchSize{}",totalCount,batchSize);
				long algoXStart = System.currentTimeMillis();
				// The commit runs inside a transaction-not-supported scope, so the job is not
				// joined to any surrounding transaction. It waits up to 2 hours.
				try (TXHandle h = TX.notSupported()) {
					session.commit(2, TimeUnit.HOURS);
				}
				logger.info("标准成本材料耗用分配源单数algox结束,耗时{}",System.currentTimeMillis() - algoXStart);
			}catch(Exception e){
				logger.error(e);
					throw e;
			}

			// The output is readable only after commit. Each row is expected to carry a "json"
			// column, which dealAlgoxRes parses.
			DataSet resDs = session.readDataSet(resOutput.getId());
			if (!resDs.isEmpty()) {
				dealAlgoxRes(resDs, res);
			}
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理数据引入", "AcaMatAllocHelper_6", "macc-aca-algox",
						new Object[0]), accountPartProcess, "%");
			}
		}

		// Only the total is set here. Success and failure counts are the sums dealAlgoxRes took
		// from each group's result, not total minus success.
		res.setTotalCount(totalCount);

		Map<String, String> reasonMap = res.getReasonMap();
		if (res.isSuccess()) {
			if (res.getSuccessCount() == 0) {
				res.setSuccess(false);
				reasonMap.put("false",
						ResManager.loadKDString("引入失败。当前期间内没有可引入的数据。", "ScaMatAllocHelper_0", "macc-sca-algox"));
			} else {
				reasonMap.put("success", generateCountTip(res));
			}
		} else {
			List<String[]> errorList = Lists.newArrayList();
			errorList.add(new String[] {
					ResManager.loadKDString("材料耗用分配引入数据", "ScaMatAllocHelper_1", "macc-sca-algox"), "Error",
					generateCountTip(res) });
			String useAmountIsEmptyTip = reasonMap.get("useAmountIsEmptyTip");
			if (useAmountIsEmptyTip != null)
				reasonMap.remove("useAmountIsEmptyTip");
			generateFailBillTip(reasonMap, errorList);
			reasonMap.clear();
			reasonMap.put("useAmountIsEmptyTip", useAmountIsEmptyTip);
			res.setErrorList(errorList);
		}
		res.getReasonMap().put("successQty", String.valueOf(res.getSuccessCount()));
		return res;
	}

	/**
	 * algox的结果处理
	 * @param ds 算子的结果集
	 * @param res AllocResult 结果集对象
	 */
	private static void dealAlgoxRes(DataSet ds, AllocResult res) {

		// Merges per-group results into res. Any failed group marks res as failed, and counts are
		// added together.
		String json = null;
		for(Row row : ds){
			json= row.getString("json");
			if(StringUtils.isEmpty(json)){
				continue;
			}
			// A blank json value, or one that parses to null, is skipped without affecting the
			// counts.
			AllocResult subRes = JSONObject.parseObject(json, AllocResult.class);
			if(subRes == null){
				continue;
			}
			if(!subRes.isSuccess()){
				res.setSuccess(subRes.isSuccess());
			}
			res.setSuccessCount(subRes.getSuccessCount()+res.getSuccessCount());
			res.setFailCount(subRes.getFailCount()+res.getFailCount());
			Map<String, String> reasonMap = subRes.getReasonMap();
			if(reasonMap != null && !reasonMap.isEmpty()){
				// Zero-amount tips from different groups are joined with CRLF instead of replacing
				// one another. Other reasons are merged with putAll, so a repeated key keeps the
				// last group's message.
				if(reasonMap.containsKey("useAmountIsEmptyTip")){
					String msg = reasonMap.remove("useAmountIsEmptyTip");
					if(res.getReasonMap().containsKey("useAmountIsEmptyTip")){
						res.getReasonMap().put("useAmountIsEmptyTip",res.getReasonMap().get("useAmountIsEmptyTip")+"\r\n"+msg);
					} else{
						res.getReasonMap().put("useAmountIsEmptyTip",msg);
					}
				}
				res.getReasonMap().putAll(reasonMap);
			}
		}
	}

	public static void toAllocSubMethod(List<DynamicObject> bills, Map<String, Object> costAccountMap, int groupId,
			AllocResult res) {
		// Runs one batch the same way as the body of toAlloc's batch loop. It sets, not adds, the
		// success and failure counts on res, so res holds only this batch's figures: failures are
		// entries of bills that produced no allocation bill. res must already have a reason map.
		List<DynamicObject> billList = new ArrayList<>(10);
		logger.info("标准成本材料耗用分配分批开始,index={}", groupId);
		List<DynamicObject> scaProcessList = new ArrayList<>();
		List<DynamicObject> acaProcessList = new ArrayList<>();
		Map<String, Date> costRecDateMap = new HashMap<>(16);
		List<Long> sourceBillEntryIds = new ArrayList<>();
		long tmpStart = System.currentTimeMillis();
		splitScaAndAcaBill(costAccountMap, bills, scaProcessList, acaProcessList, sourceBillEntryIds,costRecDateMap);
		logger.info("标准成本材料耗用分配分批耗时1,{},index={}",System.currentTimeMillis() - tmpStart,groupId);

		Long orgId = (Long)costAccountMap.get("org");
		Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId, "sca");

		tmpStart = System.currentTimeMillis();
		toScaBills(scaProcessList, costAccountMap, billList, costRecDateMap, res, matAllocStdMap);
		logger.info("标准成本材料耗用分配分批耗时2,{},index={}",System.currentTimeMillis() - tmpStart,groupId);

		tmpStart = System.currentTimeMillis();
		toAcaBills(acaProcessList, costAccountMap, billList, costRecDateMap, res, sourceBillEntryIds, matAllocStdMap);
		logger.info("标准成本材料耗用分配分批耗时3,{}",System.currentTimeMillis() - tmpStart);

		tmpStart = System.currentTimeMillis();
		Lists.partition(billList, 10000).forEach(list -> {
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
			CostChangeRecHelper.wrapRecs(list);
			// 存在分摊对象的单据直接分配
			coAlloc(list);
		});

		res.setSuccessCount(billList.size());
		res.setFailCount(bills.size()-billList.size());

		if (billList.size() < bills.size()) {
			String useAmountIsEmptyTip = generateUseAmountIsEmptyTip(billList);
			if (!StringUtils.isEmpty(useAmountIsEmptyTip))
				res.getReasonMap().put("useAmountIsEmptyTip", useAmountIsEmptyTip);
		}
		logger.info("标准成本材料耗用分配分批耗时4,{}",System.currentTimeMillis() - tmpStart);
	}

	/**
	 * @description 向直接分配业务单据分录中写入数据
	 */
	private static void setAllocDetail(DynamicObject allocBill,DynamicObject bill,List<DynamicObject> calCostRecList){
		// Relies on useamount and useqty already being on the header. Price is useamount / qty at
		// 10 decimals HALF_UP, e.g. 100 / 3 = 33.3333333333, and a zero qty gives a price of 0.
		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		// One direct-allocation entry for the bill's cost object.
		DynamicObject entry = entryentity.addNew();
		entry.set("costobejctentry",bill.getLong("costobject")); // 成本对象
		BigDecimal price = BigDecimal.ZERO.compareTo(bill.getBigDecimal("qty")) == 0 ? BigDecimal.ZERO
			: allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty"), 10, RoundingMode.HALF_UP);
		entry.set("qty",bill.getBigDecimal("qty"));
		entry.set("amount",allocBill.get("useamount"));
		entry.set("price",price);
		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
		// Records are deduplicated on element@subelement@material@matversion@auxpty. For duplicate
		// keys the later record in the list wins.
		if(calCostRecList != null&&!calCostRecList.isEmpty()){
			Map<String, DynamicObject> onlyMap = new HashMap<>(16);
			// 根据要素，子要素，物料，物料版本，辅助属性过滤
			for(DynamicObject calRec : calCostRecList){
				StringBuilder key =new StringBuilder();
				key.append(calRec.get("element")).append("@");
				key.append(calRec.get("subelement")).append("@");
				key.append(calRec.get("material")).append("@");
				key.append(calRec.get("matversion")).append("@");
				key.append(calRec.get("auxpty"));
				onlyMap.put(key.toString(),calRec);
			}
			for(DynamicObject calCostRec : onlyMap.values()){
				BigDecimal subactualcost = (BigDecimal)calCostRec.get("subactualcost");//子要素实际成本
				// A zero sub-element actual cost adds no sub-entry. If all are zero, toAcaBills
				// adds the fallback sub-entry instead.
				if (BigDecimal.ZERO.compareTo(subactualcost) == 0){
					continue;
				}
				DynamicObject subentry = subentryentity.addNew();
				subentry.set("element",calCostRec.get("element"));//要素
				subentry.set("subelement",calCostRec.get("subelement"));//子要素
				subentry.set("standardcost",calCostRec.get("subunitactualcost"));//单位标准成本
				subentry.set("standardamt",subactualcost);//分录标准金额
				subentry.set("submaterial",calCostRec.get("material"));//子物料取分录的物料
				subentry.set("submatverison",calCostRec.get("matversion"));//子物料版本取物料分录的物料版本
				subentry.set("subauxpty",calCostRec.get("auxpty"));//子辅助属性，取分录的物料的辅助属性
				// The sub quantity is the header useqty, i.e. the collect entry's qty.
				subentry.set("subqty",allocBill.get("useqty"));//子数量等于分录数量
			}
		}
	}

	/**
	 * @description 设置直接分配单据的状态及分配信息
	 */
	private static void setDirAllocData(DynamicObject allocBill){
		// Marks the bill as allocated directly: status A, confirmed allocation status, the current
		// user as auditor and allocator, the current time, and the direct use type. costdriver 0
		// keeps coAlloc, which requires a positive driver, from allocating it again.
		allocBill.set("billstatus", "A");
		allocBill.set("auditor", RequestContext.get().getCurrUserId());
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
		allocBill.set("alloctor", RequestContext.get().getCurrUserId());
		allocBill.set("allocatedate", new Date());
		allocBill.set("usetype",ScaAllocEnum.USETYPE_DRIECT.getValue());
		allocBill.set("costdriver", 0L);
	}

	private static void setBillData(DynamicObject allocBill, DynamicObject bill,Map<String, Object> costaccountMap, Map<String, Date> costRecDateMap,Map<String, Long> matAllocStdMap) {
		// Copies the header fields shared by both pricing paths. A new id comes from DB.genLongId,
		// so coAlloc can collect ids right after saving.
		allocBill.set("id", DB.genLongId("sca_matalloc"));
		allocBill.set("org", bill.getLong("org"));
		allocBill.set("manuorg", bill.getLong("manuorg"));
		allocBill.set("costcenter", bill.getLong("costcenter"));
		allocBill.set("biztype", bill.getString("biztype"));
		allocBill.set("srcbiztype", bill.getString("srcbiztype"));
		allocBill.set("bizdate", bill.getDate("bizdate"));
		allocBill.set("nsrcauditdate", bill.getDate("auditdate"));
		Long costobjectId = bill.getLong("costobject");
		// A cost driver is looked up only for rows without a cost object. Those bills stay
		// unallocated until coAlloc processes them when a driver was found.
		if (costobjectId == null || costobjectId == 0) {
			//获取成本中心、物料、物料分组均一致的材料耗用分配标准定义中的分摊对象，并填入到分配单进行成本分配
			Long costdriverId = MatAllocDataHelper.getMatAllocStdCostDriver(
					bill.getLong("org"),bill.getLong("manuorg"), bill.getLong("costcenter"),
					bill.getLong("material"), bill.getLong("matversion"),
					bill.getLong("auxpty"),bill.getLong("materialgroup"),matAllocStdMap);
			allocBill.set("costdriver", costdriverId);
		}
		allocBill.set("material", bill.getLong("material"));
		allocBill.set("matversion", bill.getLong("matversion"));
		allocBill.set("auxpty", bill.getLong("auxpty"));
		allocBill.set("useqty", bill.getBigDecimal("qty"));
		allocBill.set("warehouse", bill.getLong("warehouse"));
		allocBill.set("location", bill.getLong("location"));
		allocBill.set("costobject", bill.getLong("costobject"));
		allocBill.set("lotcoderule", bill.get("lotcoderule"));
		allocBill.set("unit", bill.getLong("unit"));
		allocBill.set("baseunit", bill.getLong("baseunit"));
		allocBill.set("appnum", bill.getString("appnum"));
		allocBill.set("costaccount", costaccountMap.get("costaccountId"));
		// Period and currency come from the account map, not from the source row.
		allocBill.set("period", costaccountMap.get("currentperiodId"));
		allocBill.set("currency", costaccountMap.get("currencyId"));
		allocBill.set("billstatus", "A");
		allocBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
		allocBill.set("matcollect", bill.getLong("entryid"));
		allocBill.set("matusesrcbillentryid", bill.getLong("sourcebillentryid"));
		allocBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue()); /* 明细方式 */
		// The sync date is the cost record's bookdate when one exists for
		// costaccountId@sourcebillentryid, else the collect header's audit date.
		Date costRecDate = getCostRecDate(costRecDateMap, costaccountMap, bill);
		allocBill.set("srcsyncdate", costRecDate);
		allocBill.set("configuredcode", bill.getLong("configuredcode"));
		allocBill.set("tracknumber", bill.getLong("tracknumber"));
		allocBill.set("project", bill.getLong("project"));
		allocBill.set("lotcoderule", bill.getString("lotcoderule"));
		// 写入关联的核算成本记录分录及其辅助属性
		if(costaccountMap.get("billBizInfoMap") != null){
			Map<String,Object[]> billBizInfoMap = (Map<String,Object[]>)costaccountMap.get("billBizInfoMap");
			String keyValue = String.format("%s@%s",costaccountMap.get("costaccountId"),bill.getLong("sourcebillentryid"));
			Object[] infoArr = billBizInfoMap.get(keyValue);
			if(infoArr != null){
				allocBill.set("costrecordentryid", infoArr[0]);
				allocBill.set("srcauxpty", infoArr[1]);
			}
		}

		allocBill.set("creator", RequestContext.get().getCurrUserId());
		allocBill.set("createtime", new Date());
		allocBill.set("modifier", RequestContext.get().getCurrUserId());
		allocBill.set("modifytime", new Date());
	}

	private static Date getCostRecDate(Map<String, Date> costRecDateMap, Map<String, Object> costAccountMap,
			DynamicObject bill) {
		// Key format is costaccountId@sourcebillentryid, e.g. "100@200", the same format
		// splitScaAndAcaBill uses when filling the map.
		String dateKey = costAccountMap.get("costaccountId") + "@" + bill.getLong("sourcebillentryid");
		Date costRecDate = costRecDateMap.get(dateKey) == null ? bill.getDate("auditdate") : costRecDateMap.get(dateKey);
		return costRecDate;
	}

	/**
	 * Builds bills priced at standard cost. Rows are grouped by pricing key, prices are fetched
	 * for keys not already covered by a cost record, bills are built per group, and groups with no
	 * price are reported. Chunks of 45000 rows each go through this whole cycle; a 20000-row batch
	 * is therefore a single chunk.
	 */
	private static void toScaBills(List<DynamicObject> scaProcessListTotal, Map<String, Object> costAccountMap,
								   List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res, Map<String, Long> matAllocStdMap) {

		// 分批调用获取标准成本接口
		List<List<DynamicObject>> scaProcessListSS = Lists.partition(scaProcessListTotal, 45000);
		for (int i = 0; i < scaProcessListSS.size(); i++) {
			List<DynamicObject> scaProcessList = scaProcessListSS.get(i);
			// 以库存组织+物料+物料版本+辅助属性+日期+核算维度为唯一标识取标准成本
			Map<String, List<DynamicObject>> billMap = new HashMap<>(16);
			List<Map<String, Object>> matCostInfoObjects = new ArrayList<>(10);
			StringBuilder matKey = new StringBuilder();
			Map<Long, DynamicObject> matMap = new HashMap<>(16);
			// matMap is filled from the chunk and then read by material id in the key and
			// parameter builders, which expect every row's material to be present.
			MatAllocDataHelper.dealBatchDataToSca(scaProcessList,costAccountMap,matMap,matAllocStdMap);
			// 查询当前成本账户对应的标准成本价目信息
			Long costaccountId = (Long) costAccountMap.get("costaccountId");
			@SuppressWarnings("unchecked")
			Map<String,Object[]> billStdCostMap = (Map<String,Object[]>)costAccountMap.get("billStdCostMap");
			for (DynamicObject bill : scaProcessList) {
				// All rows join billMap under their pricing key, including those whose price will
				// come from a cost record, so setBillInfoForStd and putNotMatMsg see every row.
				String matUseBillMatKey = getMatUseBillMatKey(bill,matMap,costAccountMap,matKey);
				billMap.computeIfAbsent(matUseBillMatKey, s -> new ArrayList<>()).add(bill);
				String keyValue = costaccountId + "@" + bill.getLong("sourcebillentryid");
				// 标准成本记录中存在的价目信息则无需进行取数，
				if(billStdCostMap != null && billStdCostMap.containsKey(keyValue)){
					continue;
				}
				Map<String, Object> param = wrapMatInfoParam(bill,matMap,costAccountMap,matUseBillMatKey);
				matCostInfoObjects.add(param);
			}

			// 使用mapList封装要获取的物料成本信息
			Set<Long> hasCostInfoMatIdSet = new HashSet<>(16);
			Set<String> hasCostInfoMatSet = new HashSet<>(16);
			List<DynamicObject> tempList = new ArrayList<>(16);
			Long org = (Long) costAccountMap.get("org");
			logger.info("matCostInfoObjects size:{}",matCostInfoObjects.size());
			// 材料成本信息，key:matkey
			Map<String, List<Map<String, Object>>> matCostInfoMap = null;
			if (!matCostInfoObjects.isEmpty()) {
				logger.info("材料耗用分配：需要取价的参数个数：{}", matCostInfoObjects.size());
				// The request's uniqueID values equal the billMap keys, which lets
				// setBillInfoForStd look up results by the same key.
				matCostInfoMap = ImportServiceHelper.getMatCost(matCostInfoObjects, org, costaccountId, "4");
			} else {
				// 无需取价时使用空集合,直接取标准成本记录中的价目信息
				matCostInfoMap = Maps.newHashMapWithExpectedSize(1);
			}
			// A null price result builds no bills for the chunk, so putNotMatMsg then reports
			// every row in it.
			if (matCostInfoMap != null) {
				setBillInfoForStd(costAccountMap, billMap, costRecDateMap, matCostInfoMap, tempList, hasCostInfoMatSet,
						hasCostInfoMatIdSet, matAllocStdMap);
				billList.addAll(tempList);
				// fillEntrySubElement runs over the whole billList, including bills added by
				// earlier chunks.
				fillEntrySubElement(org, billList, hasCostInfoMatIdSet);
			}
			if(res != null){
				putNotMatMsg(billMap, costAccountMap, hasCostInfoMatSet,res,matMap);
			}

		}
	}

	private static void setBillInfoForStd(Map<String, Object> costAccountMap,
			Map<String, List<DynamicObject>> billMap, Map<String, Date> costRecDateMap,
			Map<String, List<Map<String, Object>>> matCostInfoMap, List<DynamicObject> billList, Set<String> hasCostInfoMatSet,
			Set<Long> hasCostInfoMatIdSet, Map<String, Long> matAllocStdMap) {
		// For each pricing key, the first price-service entry is used for every row in the group.
		// Rows without one fall back to their own cost-record standard. Rows with neither are
		// skipped, and their key is reported by putNotMatMsg only if no row in the group produced
		// a bill.
		String costAccountNum = (String)costAccountMap.get("costaccountnum");
		Integer amtPrecision = (Integer)costAccountMap.get("amtprecision");
		Set<String>  hasGenBillNo = new HashSet<>(32);
		for (Map.Entry<String, List<DynamicObject>> billEntry : billMap.entrySet()) {
			String matCostInfoKey = billEntry.getKey(); //库存组织+物料+物料版本+辅助属性+日期+核算维度为唯一标识
			List<DynamicObject> bills = billEntry.getValue();
			//取首条价目信息。或原来的标准成本记录中的信息赋值
			Map<String,Object> matCostInfo = null;
			List<Map<String,Object>> matCostInfoList = matCostInfoMap.get(matCostInfoKey);
			if(!CadEmptyUtils.isEmpty(matCostInfoList)) {
				matCostInfo = matCostInfoList.get(0);
			}
			for (DynamicObject bill : bills) {
				// 无取价结果时取核算成本记录中的价目信息
				Map<String, Object> billCostInfo = null;
				if(matCostInfo != null) {
					billCostInfo = matCostInfo;
				}else {
					billCostInfo = getBillCostInfoMap(costAccountMap,bill);
				}
				if(billCostInfo  == null){
					continue;
				}
				String rowIndex = bill.getString("seq");
				String billno = bill.getString("billno") + "_" + rowIndex + "_" + costAccountNum;
				// A bill number already generated in this call is skipped, so two rows with the
				// same billno, seq and account yield one bill.
				if(hasGenBillNo.contains(billno)){
					continue;
				}
				hasGenBillNo.add(billno);
				DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
				allocBill.set("billno", billno);
				allocBill.set("entrysrc", "calcres");
				allocBill.set("matcostinfo", billCostInfo.get("matcostinfoid"));
				allocBill.set("keycol", billCostInfo.get("keycol"));
				allocBill.set("keycolid", billCostInfo.get("keycolid"));
				setBillData(allocBill, bill, costAccountMap, costRecDateMap, matAllocStdMap);
				allocBill.set("isreturnitem", bill.getBoolean("isrework"));
				BigDecimal totalStandardamt = BigDecimal.ZERO;
				BigDecimal qty = bill.getBigDecimal("qty");
				BigDecimal standardcost =BigDecimal.ZERO;
				// Price-service results carry no totalamt, so the amount is totalprice × qty
				// rounded HALF_UP to amtprecision, e.g. 1.2345 × 3 = 3.7035, which becomes 3.70 at
				// precision 2. Cost-record results bring their own totalamt, used as is.
				if(!billCostInfo.containsKey("totalamt")) {//价目信息的获取amt
					standardcost = billCostInfo.get("totalprice") == null ? BigDecimal.ZERO
							: (BigDecimal) billCostInfo.get("totalprice");
					totalStandardamt = standardcost.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
				}else {
					standardcost = (BigDecimal) billCostInfo.get("totalprice");
					totalStandardamt = (BigDecimal) billCostInfo.get("totalamt");
				}
				allocBill.set("useamount", totalStandardamt);
				Long costobject = bill.getLong("costobject");
				// With a cost object the bill gets one direct-allocation entry at the unit price
				// and total amount, and is marked allocated.
				if(costobject != null && costobject != 0){// 向直接分配业务单据分录中写入数据
					DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
					DynamicObject entry = entryentity.addNew();
					entry.set("costobejctentry",bill.getLong("costobject")); // 成本对象
					entry.set("qty",bill.getBigDecimal("qty"));
					entry.set("price",standardcost);
					entry.set("amount",totalStandardamt);
					setDirAllocData(allocBill);
				}
				billList.add(allocBill);
				// Marking the key as priced stops putNotMatMsg from reporting any row of this
				// group.
				hasCostInfoMatSet.add(matCostInfoKey);
				hasCostInfoMatIdSet.add(bill.getLong("material"));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getBillCostInfoMap(Map<String, Object> costAccountMap,DynamicObject bill) {
		// Builds price info from the cost record for one row. billStdCostMap holds {matcostid,
		// standardcost, unitstandardcost} and becomes matcostinfoid, totalamt and totalprice.
		// matCostInfoMap holds {keycolid, keycol}. Returns null when the row's entry has no such
		// record.
		Long costaccountId = (Long) costAccountMap.get("costaccountId");
		Map<String,Object[]> billStdCostMap = (Map<String,Object[]>)costAccountMap.get("billStdCostMap");
		Map<Long,Object[]> matCostInfoMap =  (Map<Long,Object[]>)costAccountMap.get("matCostInfoMap");
		String keyValue = costaccountId + "@" + bill.getLong("sourcebillentryid");
		// 标准成本记录中存在的价目信息则无需进行取数，
		if(billStdCostMap != null && billStdCostMap.containsKey(keyValue)){
			Object[] costInfo = billStdCostMap.get(keyValue);
			Map<String, Object> billCostInfoMap = Maps.newHashMapWithExpectedSize(10);
			billCostInfoMap.put("matcostinfoid", costInfo[0]);
			billCostInfoMap.put("totalamt", costInfo[1]);
			billCostInfoMap.put("totalprice", costInfo[2]);
			Object[] costKeyCol = matCostInfoMap.get(costInfo[0]);
			if(costKeyCol != null) {
				billCostInfoMap.put("keycol", costKeyCol[1]);
				billCostInfoMap.put("keycolid", costKeyCol[0]);
			}
			return billCostInfoMap;
		}
		return null;
	}

	private static Map<String,Object> wrapMatInfoParam(DynamicObject bill, Map<Long, DynamicObject> matMap,
			Map<String, Object> costAccountMap, String matUseBillMatKey) {
		// Builds one price-service request. The date is the source audit date. Version and
		// auxiliary property are 0 unless the material uses them. The inventory org comes from a
		// type-D cost record, defaulting to 1. The material must be in matMap, since it is read
		// without a null check.
		Date bizDate = bill.getDate("srcauditdate");
		DynamicObject mat = matMap.get(bill.getLong("material"));

		// 物料未启用版本或辅助属性时填0
		Long matVerId = 0L;
		if (mat.getBoolean("isusematver")) {
			matVerId = bill.getLong("matversion");
		}

		Long auxptyId = 0L;
		if (mat.getBoolean("isuseauxpty")) {
			auxptyId = bill.getLong("auxpty");
		}
		Long costaccountId = (Long) costAccountMap.get("costaccountId");
		Long org = (Long) costAccountMap.get("org");
		Long invorg = 1L;
		if(costAccountMap.get("billOrgMap") != null){
			Map<String,Long> billOrgMap = (Map<String,Long>)costAccountMap.get("billOrgMap");
			String keyValue = costaccountId + "@"+bill.getLong("sourcebillentryid");
			invorg = billOrgMap.get(keyValue) == null ? 1L : billOrgMap.get(keyValue);
		}

		Map<String, Object> param = new HashMap<>();
		param.put("uniqueID", matUseBillMatKey);
		param.put("invorg", invorg); // 库存组织
		param.put("material", bill.getLong("material")); // 物料
		param.put("matversion", matVerId); // 物料版本
		param.put("assist", auxptyId); // 辅助属性
		param.put("configuredcode",bill.getLong("configuredcode"));// 配置号
		param.put("tracknumber", bill.getLong("tracknumber"));// 跟踪号
		param.put("lot", bill.getString("lotcoderule"));// 批次
		param.put("project",bill.getLong("project"));// 项目号
		param.put("date", bizDate); // 业务日期
		return param;
	}

	private static String getMatUseBillMatKey(DynamicObject bill, Map<Long, DynamicObject> matMap,
		Map<String, Object> costAccountMap, StringBuilder matKey) {
		// Builds the grouping key invorg@material@version@auxpty@date@dimensions. An example with
		// no version or auxiliary property used is "5@1001@0@0@<date text>@...". The caller shares
		// one StringBuilder across rows, hence the reset. Rows with identical keys share one price
		// lookup.
		matKey.setLength(0);
		Long matId = bill.getLong("material");
		DynamicObject mat = matMap.get(matId);

		// 物料未启用版本或辅助属性时填0
		long matVerId = 0L;
		if (mat != null && mat.getBoolean("isusematver")) {
			matVerId = bill.getLong("matversion");
		}

		long auxptyId = 0L;
		if (mat != null && mat.getBoolean("isuseauxpty")) {
			auxptyId = bill.getLong("auxpty");
		}

		Date bizDate = bill.getDate("srcauditdate");
		// 根据库存组织维度取数
		Long costaccountId = (Long) costAccountMap.get("costaccountId");
		Long invorg = 1L;
		if(costAccountMap.get("billOrgMap") != null){
			Map<String,Long> billOrgMap = (Map<String,Long>)costAccountMap.get("billOrgMap");
			String keyValue = costaccountId + "@"+bill.getLong("sourcebillentryid");
			invorg = billOrgMap.get(keyValue) == null ? 1L : billOrgMap.get(keyValue);
		}

		// 使用StringBuilder拼接字符串加快速度
		matKey.setLength(0);
		matKey.append(invorg).append('@').append(matId).append('@').append(matVerId).append('@').append(auxptyId)
			.append('@').append(bizDate);// 库存组织+物料+物料版本+辅助属性+日期;

		matKey.append('@').append(getCalcDimenStr(bill));// 辅助属性+配置号+跟踪号+项目号+批号
		return matKey.toString();
	}

	/**
	 * Core dimensions joined with '@'. auxpty is appended raw here even when the material does not
	 * use auxiliary properties, so two rows that differ only in auxpty still get different keys.
	 */
	private static String getCalcDimenStr(DynamicObject dyo) {
		if (dyo == null) {
			return "";
		}
		StringBuilder calcDimenStr = new StringBuilder();
		// 核算维度：辅助属性、配置号、跟踪号、项目号、批号
		calcDimenStr.append(dyo.getString("auxpty"));
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("configuredcode"));
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("tracknumber"));
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("project")); // 项目
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("lotcoderule")); // 批号
		return calcDimenStr.toString();
	}

	/**
	 * 根据核算成本记录将领料数据拆分为按标准成本处理和按核算成本记录实际成本处理两部分
	 *
	 * @param costAccountMap
	 * @param bills
	 * @param scaProcessList
	 * @param acaProcessList
	 * @param sourceBillEntryIds
	 * @param costRecDateMap
	 */
	private static void splitScaAndAcaBill(Map<String, Object> costAccountMap, List<DynamicObject> bills, List<DynamicObject> scaProcessList,
			List<DynamicObject> acaProcessList, List<Long> sourceBillEntryIds,
			Map<String, Date> costRecDateMap) {
		// 根据领料源单分录获取核算成本记录
		List<Long> matUseSrcBillEntryIds = new ArrayList<>();
		// Source entry id 0 is never queried and can never be routed to the actual-cost path.
		bills.forEach(bill -> {
			long srcBillEntryId = bill.getLong("sourcebillentryid");
			if(srcBillEntryId != 0){
				matUseSrcBillEntryIds.add(srcBillEntryId);
			}
		});
		String fields = "entry.id entryid,storageorgunit, bookdate, costaccount, entry.bizbillentryid AS bizbillentryid, entry.accounttype AS accounttype,"
				+ "entry.assist auxpty,entry.material material,entry.noupdatecalfields noupdatecalfields,"
				+ "entry.matcostid matcostid,entry.standardcost standardcost,entry.unitstandardcost unitstandardcost";
		List<QFilter> qfList = new ArrayList<>();
		qfList.add(new QFilter("entry.bizbillentryid", "in", matUseSrcBillEntryIds));
		qfList.add(new QFilter("costaccount", "=", costAccountMap.get("costaccountId")));
		Long currentperiodId = (Long) costAccountMap.get("currentperiodId");
		// The bookdate range is applied only when the period resolves to start and end dates;
		// otherwise records from any date match.
		Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(currentperiodId);
		if (periodDate != null) {
			qfList.add(new QFilter("bookdate", ">=", periodDate[0]));
			qfList.add(new QFilter("bookdate", "<=", periodDate[1]));
		}
		DataSet costRecordDs = QueryServiceHelper.queryDataSet("costrecrod", "cal_costrecord_subentity",
				fields, qfList.toArray(new QFilter[0]), null);
		Map<String, Long> billOrgMap = new HashMap<>(16);
		Map<String, Object[]> billBizInfoMap = new HashMap<>(16);
		Set<Long>  existCostRecScaBizBillIds = new HashSet<>();

		StringBuilder dateKey = new StringBuilder();
		// 业务单据分录id -> 不更新核算字段配置
		Map<Long, String> nonUpdateCalFieldsMap = Maps.newHashMapWithExpectedSize(10);
		// 明细行可能重复,使用综合主键
		Map<String, Object[]> billStdCostMap = Maps.newHashMapWithExpectedSize(10);
		// 核算成本记录中的物料成本信息id
		Set<Long> matcostIds = Sets.newHashSetWithExpectedSize(10);
		for (Row row : costRecordDs) {
			Long bizbillentryid = row.getLong("bizbillentryid");
			Long storageorgunit = row.getLong("storageorgunit");
			dateKey.setLength(0);
			dateKey.append(row.getLong("costaccount")).append('@').append(bizbillentryid);
			// putIfAbsent keeps the first bookdate seen for each costaccountId@entry key.
			costRecDateMap.putIfAbsent(dateKey.toString(), row.getDate("bookdate"));
			// Only type-D records (compared case-insensitively) mark an entry as handled by
			// standard cost and supply its inventory org. billBizInfoMap takes every record, the
			// last one per key winning.
			if ("D".equalsIgnoreCase(row.getString("accounttype"))) {
					existCostRecScaBizBillIds.add(row.getLong("bizbillentryid"));
					billOrgMap.put(dateKey.toString(), storageorgunit);
			}
			billBizInfoMap.put(dateKey.toString(), new Object[] { row.getLong("entryid"), row.getLong("auxpty") });
			String noupdatecalfields = row.getString("noupdatecalfields");
			if (!StringUtils.isEmpty(noupdatecalfields)) {
				nonUpdateCalFieldsMap.put(bizbillentryid, noupdatecalfields);
			}
			Long matcostid = row.getLong("matcostid");
			// A record with a cost-info id supplies ready-made standard-cost data, so toScaBills
			// skips the price service for that entry.
			if(!CadEmptyUtils.isEmpty(matcostid)) {
				matcostIds.add(matcostid);
				// 构建标准成本table数据的对象属性
				billStdCostMap.put(dateKey.toString(), new Object[]{matcostid, row.getBigDecimal("standardcost"),
						row.getBigDecimal("unitstandardcost")});
			}
		}

		// Clearing tracknumber, project and configuredcode first means the pricing keys and the
		// bills built later both see 0 for those fields.
		setBillEnableTracknumber(bills, nonUpdateCalFieldsMap);
		// These maps overwrite the previous batch's entries in the shared account map and are read
		// by setBillData, wrapMatInfoParam, getMatUseBillMatKey and getBillCostInfoMap.
		costAccountMap.put("billOrgMap", billOrgMap);
		costAccountMap.put("billBizInfoMap", billBizInfoMap);
		costAccountMap.put("billStdCostMap", billStdCostMap);
		// 核算成本记录存在价目信息计数
		logger.info("材料耗用分配：核算成本记录存在的价目信息个数：{}", billStdCostMap.size());
		// 查询物料成本信息的关键列
		Map<Long, Object[]> matCostInfoMap = getMatCostInfoById(matcostIds);
		costAccountMap.put("matCostInfoMap", matCostInfoMap);
		// 不存在类型为D的核算成本记录的源单分录
		matUseSrcBillEntryIds.forEach(e -> {
			if (!existCostRecScaBizBillIds.contains(e)) {
				sourceBillEntryIds.add(e);
			}
		});

		bills.forEach(e -> {
			if (sourceBillEntryIds.contains(e.getLong("sourcebillentryid"))) {
				acaProcessList.add(e);
			} else {
				scaProcessList.add(e);
			}
		});
	}

	/**
	 * 根据物料成本信息id查询关键列信息
	 * @param matcostIds
	 * @return
	 */
	private static Map<Long, Object[]> getMatCostInfoById(Set<Long> matcostIds) {
		// Returns cost-info id mapped to {keycolid, keycol}. An empty id set returns an empty map
		// without querying.
		Map<Long,Object[]> matCostInfoMap = Maps.newHashMapWithExpectedSize(10);
		if (!matcostIds.isEmpty()) {
			QFilter filter = new QFilter("id", "in", matcostIds);
			DataSet ds = QueryServiceHelper.queryDataSet("getMatCostInfoById", "cad_matcostinfo", "id,keycolid,keycol",
					filter.toArray(), null);
			for (Row row : ds) {
				Long id = row.getLong("id");
				matCostInfoMap.put(id, new Object[] { row.getLong("keycolid"),row.getString("keycol")});
			}
		}
		return matCostInfoMap;
	}

	/**
	 * Each map value is JSON whose "setnull" array lists fields to blank, e.g.
	 * {"setnull":["tracknumber","project"]}. Bills whose source entry has such a setting get 0 in
	 * every field whose name starts with tracknumber, configuredcode or project.
	 */
	private static void setBillEnableTracknumber(List<DynamicObject> bills, Map<Long, String> nonUpdateCalFieldsMap) {

		// Nothing to clear; the bills are left unchanged.
		if(nonUpdateCalFieldsMap.isEmpty()){
			logger.info("材料分配单引入：没有设置跟踪号配置号的数据");
			return;
		}
		Set<Long> tracknumbers = Sets.newHashSetWithExpectedSize(10);
		Set<Long> projects = Sets.newHashSetWithExpectedSize(10);
		Set<Long> configuredcodes = Sets.newHashSetWithExpectedSize(10);
		for (Map.Entry<Long, String> entry : nonUpdateCalFieldsMap.entrySet()) {
			JSONObject jsonObj = JSON.parseObject(entry.getValue());
			JSONArray arr = jsonObj.getJSONArray("setnull");
			// A value without a setnull array, or with an empty one, contributes nothing.
			if(arr == null || arr.isEmpty()){
				continue;
			}
			Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
			for (int i = 0; i < arr.size(); i++) {
				nullFields.add(arr.getString(i));
			}
			for (String nullField : nullFields) {
				if (nullField != null && nullField.startsWith("tracknumber")) {
					tracknumbers.add(entry.getKey());
				}
				if (nullField != null && nullField.startsWith("configuredcode")) {
					configuredcodes.add(entry.getKey());
				}
				if (nullField != null && nullField.startsWith("project")) {
					projects.add(entry.getKey());
				}
			}
		}
		logger.info("材料分配单引入-清理跟踪号的业务单据分录id:{}", tracknumbers);
		logger.info("材料分配单引入-清理项目号的业务单据分录id:{}", projects);
		logger.info("材料分配单引入-清理配置号的业务单据分录id:{}", configuredcodes);
		if (tracknumbers.isEmpty() && projects.isEmpty() && configuredcodes.isEmpty()) {
			return;
		}
		for (DynamicObject bill : bills) {
			long srcBillEntryId = bill.getLong("sourcebillentryid");
			if (tracknumbers.contains(srcBillEntryId)) {
				bill.set("tracknumber", 0L);
			}
			if (projects.contains(srcBillEntryId)) {
				bill.set("project", 0L);
			}
			if (configuredcodes.contains(srcBillEntryId)) {
				bill.set("configuredcode", 0L);
			}
		}
	}

	private static void coAlloc(List<DynamicObject> dyns) {
		// Only bills with allocstatus other than "2" and a positive cost driver are allocated.
		// Direct-allocation bills have costdriver 0 and are excluded. MatAllocHelper.doAlloc
		// receives the ids of bills already saved by the caller.
		Set<Long> toAllocBills = new HashSet<>();
		dyns.forEach(t -> {
			if (!"2".equals(t.getString("allocstatus")) && t.getLong("costdriver") > 0L) {
				toAllocBills.add(t.getLong("id"));
			}
		});
		if (toAllocBills.size() > 0)
			MatAllocHelper.doAlloc(toAllocBills, "2");
	}

	/**
	 * Every row of a key that produced no bill gets a reason keyed billno_seq_accountnum naming
	 * the material, and the result is marked failed. matMap must hold each such row's material.
	 */
	private static void putNotMatMsg(Map<String, List<DynamicObject>> billMap,
			Map<String, Object> costAccountMap, Set<String> hasCostInfoMatSet, AllocResult res, Map<Long, DynamicObject> matMap) {
		String costAccountNum = (String) costAccountMap.get("costaccountnum");
		StringBuilder tipSb = new StringBuilder();
		String split = "_";
		for (Map.Entry<String, List<DynamicObject>> billKV : billMap.entrySet()) {
			if (hasCostInfoMatSet.contains(billKV.getKey())) {
				continue;
			}
			for (DynamicObject bill : billKV.getValue()) {
				tipSb.setLength(0);
				tipSb.append(bill.getString("billno")).append(split).append(bill.getString("seq")).append(split)
						.append(costAccountNum);
				Map<String, String> reasonMap = res.getReasonMap();
				Long matId = bill.getLong("material");
				reasonMap.put(tipSb.toString(), String.format(
						ResManager.loadKDString("物料“%s”的物料成本信息不存在。", "ScaMatAllocHelper_9", "macc-sca-algox"), matMap.get(matId).getString("materialname")));
				res.setSuccess(false);
			}
		}
	}

	private static void fillEntrySubElement(Long orgId, List<DynamicObject> tempList,
		Set<Long> hasCostInfoMatIdSet) {
		// Only bills with entry rows, i.e. direct-allocation bills, whose material got a price are
		// given the material's default element and sub-element.
		Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, hasCostInfoMatIdSet);
		for (DynamicObject bill : tempList) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
			if (rows == null || rows.isEmpty()) {
				continue;
			}
			Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
			if (matToSubEle == null) {
				continue;
			}
			for (DynamicObject row : rows) {
				row.set("elemententry", matToSubEle[0]);
				row.set("subelemententry", matToSubEle[1]);
			}
		}
	}


	/**
	 * 材料耗用分配，标准成本处理方法
	 * 
	 * @param allocBill
	 * @param bill
	 * @param costaccountMap
	 * @param matCostInfos
	 * @param isStartMatAllocSubEntry
	 */
	public static void setEntryDataForStd(DynamicObject allocBill, DynamicObject bill,
			Map<String, Object> costaccountMap, List<Map<String, Object>> matCostInfos,
			Boolean isStartMatAllocSubEntry) {
		// Builds one direct entry with sub-entries from price rows. The entry price is the sum of
		// each row's stdprice, and each sub amount is stdprice × qty rounded to amtprecision.
		// useamount must already be on the header, since the entry amount copies it.
		// isStartMatAllocSubEntry must not be null, because it is unboxed.
		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entryentity.addNew();
		entry.set("costobejctentry", bill.getLong("costobject")); // 成本对象
		entry.set("qty", bill.getBigDecimal("qty"));
		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
		// 存在价目信息
		BigDecimal totalStandardcost = BigDecimal.ZERO;
		BigDecimal stdQty = bill.getBigDecimal("qty");
		int seq = 1;
		Integer amtPrecision = (Integer) costaccountMap.get("amtprecision");
		if (!CadEmptyUtils.isEmpty(matCostInfos)) {
			for (Map<String, Object> info : matCostInfos) {
				// 汇总子要素标准单价
				BigDecimal standardcost = info.get("stdprice") == null ? BigDecimal.ZERO
						: (BigDecimal) info.get("stdprice");
				totalStandardcost = totalStandardcost.add(standardcost);
				BigDecimal standardamt = standardcost.multiply(stdQty).setScale(amtPrecision, RoundingMode.HALF_UP);
				// With sub-entries off, prices are still summed into the entry price but no
				// sub-entry is written.
				if (!isStartMatAllocSubEntry) {
					continue;
				}
				DynamicObject sub = subentryentity.addNew();
				sub.set("seq", seq);
				seq++;
				// 取子要素,以及分配基础的数据信息
				sub.set("element", info.get("element"));
				sub.set("subelement", info.get("subelement"));
				// A non-null qty marks a row based on an allocation basis. Its sub quantity is
				// issue qty × basis qty, e.g. 10 × 0.5 = 5. Otherwise the sub-entry reuses the
				// header material and uses the issue qty, or 1 when that qty is zero.
				if (info.get("qty") != null) {// 说明使用了分配基础
					sub.set("calcbasis", info.get("calcbasis"));
					sub.set("resource", info.get("resource"));
					sub.set("submaterial", info.get("submaterial"));
					sub.set("submatverison", info.get("submatvers"));
					sub.set("subauxpty", info.get("subauxproperty"));
					// 分配了分配基础，子数量不能为本期领用数量，而是分配基础单位耗用数量*本期领用单位数量(std_qty)
					BigDecimal subqty = stdQty.multiply((BigDecimal) info.get("qty"));
					sub.set("subqty", subqty);
				} else {
					sub.set("submaterial", allocBill.getLong("material"));
					sub.set("submatverison", allocBill.getLong("matversion"));
					sub.set("subauxpty", allocBill.getLong("auxpty"));
					sub.set("subqty", stdQty.compareTo(BigDecimal.ZERO) == 0 ? 1 : stdQty);
				}
				sub.set("standardcost", standardcost);
				sub.set("standardamt", standardamt);
				sub.set("subentrykeycol", info.get("subkeycol"));
				sub.set("subentrykeycolid", info.get("subkeycolid"));
			}
		}
		entry.set("price", totalStandardcost);
		entry.set("amount", allocBill.getBigDecimal("useamount"));
		// BigDecimalUtils.dealDiff is given the sub-entries in seq order, their standardamt, the
		// entry amount and the precision, only after all sub-entries exist.
		if (isStartMatAllocSubEntry) {
			BigDecimalUtils.dealDiff(subentryentity, "seq", "standardamt", entry.getBigDecimal("amount"),
					amtPrecision);
		}
	}

	/**
	 * 
	 * 计算头表数量单位金额
	 * 
	 * @param allocBill
	 * @param bill
	 * @param effeResList
	 * @param isEffeRes
	 * @param amtPrecision
	 */
	public static void countTotalStandardamtForStd(DynamicObject allocBill, DynamicObject bill,
			List<DynamicObject> effeResList, boolean isEffeRes, Integer amtPrecision) {
		// A null list sets a zero amount and leaves matcostinfo unset. A non-null list must not be
		// empty, because its first row supplies matcostinfo.
		if (effeResList == null) {
			allocBill.set("useamount", 0);
			return;
		}
		// 汇总主表标准金额，逻辑和引入标准成本方案保持统一
		BigDecimal totalStandardamt = BigDecimal.ZERO;
		BigDecimal qty = bill.getBigDecimal("qty");
		// Each row is rounded before summing, e.g. two rows at 0.333 with qty 1 at precision 2
		// give 0.33 + 0.33 = 0.66 rather than 0.67.
		for (DynamicObject entryRow : effeResList) {
			BigDecimal standardcost = entryRow.getBigDecimal("standardcost");
			// 需按引入分录粒度重新计算标准金额
			BigDecimal standardamt = standardcost.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
			totalStandardamt = totalStandardamt.add(standardamt);
		}
		allocBill.set("useamount", totalStandardamt.setScale(amtPrecision, RoundingMode.HALF_UP));
		allocBill.set("matcostinfo", effeResList.get(0).get("id"));
	}

	/*
	 * 是否使用算子方式进行材料耗用分配引入
	 */
	private static boolean getMatAllocUseAlgox() {
		// The parameter defaults to "0", so AlgoX is used only when it is explicitly "1".
		String matAllocUseAlgox = CadBgParamUtils.getScmParamForString("matAllocUseAlgox", "0");
		if ("1".equals(matAllocUseAlgox)) {
			return true;
		}
		return false;
	}
}
