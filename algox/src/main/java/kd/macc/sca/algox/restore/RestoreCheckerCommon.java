/*
 * Builds readable check-result lines for materials caught in nested (cyclic) cost paths. Each
 * material carries an id path and a number path, both separated by "@". The method first collects
 * every id on those paths. It then runs three lookups with those ids: material names, material
 * allocation bills, and inventory group-relation records. Finally, for each adjacent pair on a
 * path, it adds one detail entry to singleCheckContext that names the bills linking that pair.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;

/**
 *
 * 反结算校验公共类
 *
 */
public class RestoreCheckerCommon {

	private static final Log logger = LogFactory.getLog(RestoreCheckerCommon.class);

	/**
	 *
	 * 处理嵌套的物料信息
	 *
	 */
	public static void dealNestMaterial(CalcCheckContext param, SingleCalcCheckContext singleCheckContext, List<CalcMaterial> nestMats) {
		// Ids from all paths are gathered into one set, so each of the queries below runs once
		// rather than once per material. Any segment that is not numeric makes Long.parseLong
		// throw.
		Set<Long> nestPathMatIds = new HashSet<>(16);
		for (CalcMaterial nestMat : nestMats) {
			String idPath = nestMat.getPath();
			// 路径中的物料id以@分隔
			String[] split = idPath.split("@");
			for (String id : split) {
				nestPathMatIds.add(Long.parseLong(id));
			}
		}

		// 获取所有嵌套的物料
		// 新建一个Map<String,String> 记录 materialId,name
		Map<String, String> matIdAndName = new HashMap<>(16);
		QFilter matIdQf = new QFilter("id", "in", nestPathMatIds);
		DataSet materialBills = QueryServiceHelper.queryDataSet("material",
				"bd_material", "id,name",
				matIdQf.toArray(), null);
		for (Row materialBill : materialBills) {
			// Names are keyed by the id as a string, so they can be looked up directly with the
			// split path segments.
			matIdAndName.put(materialBill.getString("id"), materialBill.getString("name"));
		}

		// 查材料分配单：以 源物料@目的物料 为键记录单据编号
		Map<String, List<String>> matIdAndMatAllocBillNo = new HashMap<>(16);
		QFilter matAllocQf = new QFilter("material", "in", nestPathMatIds);
		matAllocQf.and("costaccount", "=", param.getCostAccountId());
		matAllocQf.and("period", "=", param.getPeriodId());
		// Only allocation bills in status "2" for the sca app, in the current cost account and
		// period, are listed.
		matAllocQf.and("allocstatus", "=", "2");
		matAllocQf.and("appnum", "=", "sca");
		DataSet matAllocBills = QueryServiceHelper.queryDataSet("matalloc",
				"sca_matalloc", "material,billno,entryentity.costobejctentry.material.id srcmat",
				matAllocQf.toArray(), null);
		for (Row matAllocBill : matAllocBills) {
			// The key is source material then target material, so it matches the "parent@child"
			// lookup used for adjacent path ids below.
			String matAllocKey = matAllocBill.getString("srcmat") + "@" + matAllocBill.getString("material");
			matIdAndMatAllocBillNo.computeIfAbsent(matAllocKey, v -> new ArrayList<>()).add(matAllocBill.getString("billno"));
		}
		// 存货核算-成组关系记录
		Map<String, List<String>> matIdAndCalBillNo = new HashMap<>(16);
		QFilter billGroupQF = new QFilter("entryentity.material", "in", nestPathMatIds);
		billGroupQF.and("entryentity.costaccount.id", "=", param.getCostAccountId());
		billGroupQF.and("entryentity.period", "=", param.getPeriodId());
		DataSet accountGroupRecords = QueryServiceHelper.queryDataSet("account_grouprecord",
				"cal_account_grouprecord", "bizgrouprecordid",
				billGroupQF.toArray(), null);
		// Group-relation records are found in two steps: header rows matched by material give
		// bizgrouprecordid, and those ids select the bill records.
		Set<Long> bizGroupRecordId = Sets.newHashSet();
		for(Row r : accountGroupRecords) {
			bizGroupRecordId.add(r.getLong("bizgrouprecordid"));
		}

		DataSet groupBillRecords = QueryServiceHelper.queryDataSet("groupbillrecord",
				"cal_groupbillrecord", "id,entryentity.billno as billno, entryentity.material material ,entryentity.type type",
				new QFilter("id", "in", bizGroupRecordId).toArray(), null);
		// 源物料
		Map<Long, String> groupIdAndSrcMatId = new HashMap<>(16);
		for (Row groupBillRecord : groupBillRecords) {
			String type = groupBillRecord.getString("type");
			// Type "0" rows record the source material of a group, and type "1" rows are paired
			// with it under the key "material@source". A type "1" row is dropped if its group's
			// type "0" row has not been read earlier in the data set.
			if ("0".equals(type)) {
				groupIdAndSrcMatId.put(groupBillRecord.getLong("id"), groupBillRecord.getString("material"));
			} else if ("1".equals(type)) {
				String srcMatId = groupIdAndSrcMatId.get(groupBillRecord.getLong("id"));
				if (srcMatId != null) {
					String calBillKey = groupBillRecord.getString("material") + "@" + srcMatId;
					matIdAndCalBillNo.computeIfAbsent(calBillKey, v -> new ArrayList<>())
							.add(groupBillRecord.getString("billno"));
				}
			}
		}
		for (CalcMaterial nestMat : nestMats) {
			String[] numberPaths = nestMat.getNumberPath().split("@");
			String[] idPaths = nestMat.getPath().split("@");

			// A path with a single id has no parent/child link to report.
			if (idPaths.length < 2) {
				continue;
			}
			String[] matInfos = new String[idPaths.length];
			StringBuilder matNumberAndName = new StringBuilder();
			for (int i = 0; i < idPaths.length; i++) {
				String name = matIdAndName.get(idPaths[i]);
				if (name != null) {
					matInfos[i] = numberPaths[i] + "/" + name;
				} else {
					matInfos[i] = numberPaths[i];
				}
				matNumberAndName.append("->").append(matInfos[i]);
			}
			String matNumberAndNameStr = matNumberAndName.toString();
			// This strips the leading "->". Example: ids "11@22@33" with numbers "A@B@C" give
			// "A/n11->B/n22->C/n33", where an id with no name keeps its number alone.
			matNumberAndNameStr = matNumberAndNameStr.length() > 2 ? matNumberAndNameStr.substring(2) : matNumberAndNameStr;
			String parentPath = idPaths[0];
			// For the three-id example, this loop emits two entries, one for 11->22 and one for
			// 22->33. parentPath advances to the child at the end of each pass.
			for (int i = 1; i < idPaths.length; i++) {
				StringBuilder result = new StringBuilder(matNumberAndNameStr);
				result.append('\n');
				List<String> matAllocBillNos = matIdAndMatAllocBillNo.get(parentPath + "@" + idPaths[i]);
				if (matAllocBillNos != null && !matAllocBillNos.isEmpty()) {
					result.append(matInfos[i - 1]).append("->").append(matInfos[i])
							.append(ResManager.loadKDString("涉及的材料分配单有：", "RestoreCheckerCommon_0", "macc-sca-algox", new Object[0]));
					for (String billno : matAllocBillNos) {
						result.append("【").append(billno).append('】');
					}
				}
				List<String> calBillNos = matIdAndCalBillNo.get(parentPath + "@" + idPaths[i]);
				if (calBillNos != null && !calBillNos.isEmpty()) {
					result.append(ResManager.loadKDString("存货核算-成组关系记录的单据编号有：", "RestoreCheckerCommon_1", "macc-sca-algox", new Object[0]));
					for (String billno : calBillNos) {
						result.append("【").append(billno).append('】');
					}
				}
				String checkDetailMsg = result.toString();
				// Messages longer than 255 characters are logged in full, and only the first 254
				// characters are stored in the detail result.
				if(checkDetailMsg.length() > 255) {
					logger.info("详细嵌套信息：" + checkDetailMsg);
					// 截取前 254 个字符
					checkDetailMsg = checkDetailMsg.substring(0,254);
				}
				CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
				info.setCheckDetailResult(checkDetailMsg);
				singleCheckContext.getCheckDetailResult().add(info);
				parentPath = idPaths[i];
			}
		}
	}


}
