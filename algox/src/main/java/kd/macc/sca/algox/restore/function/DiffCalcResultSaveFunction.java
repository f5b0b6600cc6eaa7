/*
 * Writes difference-analysis result entries to the database. reduce turns each input row whose
 * cost object is in the supplied map into two parameter arrays, and executeBatch inserts them into
 * a main entry table and a companion table. Both arrays share one generated entry id and the
 * mapped header id. Values are bound by position, so the order of setParamVal calls must match the
 * column lists of the two statements. Amounts are rounded to the configured precision, batches are
 * flushed as they grow, and nothing is passed on to the collector.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * @Description 差异分析计算结果分录保存
 */
public class DiffCalcResultSaveFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Parameters are bound by position, so this column list fixes the order in which reduce must
	 * append values: entry id, header id, ten dimension fields, then the start and current detail
	 * blocks; no fall-diff column appears here.
	 */
	private final static String INSERT_SQL1 = "insert into t_sca_comdiffresultentry(fentryid,fid,"
			+ "ftype1,frelacostobjectid1,felementid1,fsubelementid1,fmaterialid1,fauxptyid1,fmatversionid1,fkeycol1,fkeycol1id,fbaseunitid1,"
			+ "fstartqty1,fstartamt1,fstartactcostupamt1,fstartdiffqty1,fstartmadediff1,fstartmadeupamt1,fstartunjoindiffamt1,fstartstdcostupamt1,"
			+ "fstartorddiff1,fstartinvoicediff1,fstartfeediff1,fstartotherdiff1,fstartreservediffx1,fstartreservediffw1,fstartreservediffy1,"
			+ "fcurrqty1,fcurramt1,fcurractcostupamt1,fcurrdiffqty1,fcurrmadediff1,fcurrmadeupamt1,fcurrunjoindiffamt1,fcurrstdcostupamt1,"
			+ "fcurrorddiff1,fcurrinvoicediff1,fcurrfeediff1,fcurrotherdiff1,fcurrreservediffx1,fcurrreservediffw1,fcurrreservediffy1) values("
			+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Companion row keyed by the same entry id; it holds the start and current fall-diff values
	 * and the comp, end and total blocks, which include their own fall-diff columns.
	 */
	private final static String INSERT_SQL2 = "insert into t_sca_comdiffresultentry_v(fentryid,fid,fstartfalldiff1,fcurrfalldiff1,"
			+ "fcompqty1,fcompamt1,fcompactcostupamt1,fcompdiffqty1,fcompmadediff1,fcompmadeupamt1,fcompunjoindiffamt1,fcompstdcostupamt1,"
			+ "fcomporddiff1,fcompinvoicediff1,fcompfeediff1,fcompotherdiff1,fcompfalldiff1,fcompreservediffx1,fcompreservediffw1,fcompreservediffy1,"
			+ "fendqty1,fendamt1,fendactcostupamt1,fenddiffqty1,fendmadediff1,fendmadeupamt1,fendunjoindiffamt1,fendstdcostupamt1,"
			+ "fendorddiff1,fendinvoicediff1,fendfeediff1,fendotherdiff1,fendfalldiff1,fendreservediffx1,fendreservediffw1,fendreservediffy1,"
			+ "ftotalqty1,ftotalamt1,ftotalactcostupamt1,ftotaldiffqty1,ftotalmadediff1,ftotalmadeupamt1,ftotalunjoindiffamt1,ftotalstdcostupamt1,"
			+ "ftotalorddiff1,ftotalinvoicediff1,ftotalfeediff1,ftotalotherdiff1,ftotalfalldiff1,ftotalreservediffx1,ftotalreservediffw1,ftotalreservediffy1) "
			+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	// 成本对象id->分析结果表id
	private Map<Long, Long> costobjectDiffCalcResultIdMap = null;

	/**
	 * Rows are held in memory until the pending count exceeds this value, so with 5000 the first
	 * flush happens at 5001 rows; the constructor overrides this default.
	 */
	private long batchSize = 5000;

	/**
	 * Used only as the sharding hint value in executeBatch, so the inserts are routed by this
	 * period.
	 */
	private long periodId = 0;

	/**
	 * Decimal places for HALF_UP rounding of amount values; with 2, 1.005 becomes 1.01.
	 */
	private int amtPrecision = 0;

	/**
	 * Keys matched exactly by isSetAmtPricision; values read under these names are written with
	 * their scale unchanged.
	 */
	private String[] qtyFiled = new String[] { "startqty", "currqty", "compqty", "endqty", "totalqty" };

	public DiffCalcResultSaveFunction(Map<Long, Long> costobjectDiffCalcResultIdMap, long periodId, long batchSize,
			int amtPrecision) {
		this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
		this.batchSize = batchSize;
		this.periodId = periodId;
		this.amtPrecision = amtPrecision;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// Rows are only written to the database and never collected, so the declared output shape
		// is simply the input shape.
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// 新增分析结果分录
		List<Object[]> paramObj1Lists = Lists.newArrayList();
		List<Object[]> paramObj2Lists = Lists.newArrayList();
		for (RowX row : iterable) {
			// 成本对象id
			Long costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
			// 不是通用的成本对象
			if (!costobjectDiffCalcResultIdMap.containsKey(costobjectId)) {
				// Rows whose cost object has no result header id are not saved, since there would
				// be no parent fid to attach them to.
				continue;
			}
			// 新增分录id
			Long entryId = ID.genLongId();
			// 分析结果表id
			Long fid = this.costobjectDiffCalcResultIdMap.get(costobjectId);

			// Building the first table's parameters; the append order below must follow
			// INSERT_SQL1's column order exactly.
			List<Object> paramObjects1 = Lists.newArrayList();
			paramObjects1.add(entryId);
			paramObjects1.add(fid);
			// 字段那一部分
			setParamVal(new String[] { "type", "relacostobject", "element", "subelement", "material", "auxpty",
					"mversion", "keycol", "keycolid", "baseunit" }, row, sourceRowMeta, paramObjects1, true);
			// 期初明细部分
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR, "start"), row, sourceRowMeta,
					paramObjects1, true);
			// Passing false drops any key containing falldiff, because INSERT_SQL1 has no
			// fall-diff columns; those values are written to the second table instead.
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"), row, sourceRowMeta,
					paramObjects1, false);
			// 本期明细部分
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR, "curr"), row, sourceRowMeta,
					paramObjects1, true);
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"), row, sourceRowMeta,
					paramObjects1, false);

			// 期初及本期跌价差异部分
			List<Object> paramObjects2 = Lists.newArrayList();
			// Same entry id and fid as the first row, so the two table rows stay linked one to
			// one.
			paramObjects2.add(entryId);
			paramObjects2.add(fid);
			setParamVal(new String[] { "startfalldiff", "currfalldiff" }, row, sourceRowMeta, paramObjects2, true);
			// 本期发生汇总部分
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR, "comp"), row, sourceRowMeta,
					paramObjects2, true);
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"), row, sourceRowMeta,
					paramObjects2, true);
			// 期末汇总部分
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR, "end"), row, sourceRowMeta,
					paramObjects2, true);
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end"), row, sourceRowMeta,
					paramObjects2, true);
			// 总计部分
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR, "total"), row, sourceRowMeta,
					paramObjects2, true);
			setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total"), row, sourceRowMeta,
					paramObjects2, true);

			paramObj1Lists.add(paramObjects1.toArray());
			paramObj2Lists.add(paramObjects2.toArray());
			// 批量保存
			if (paramObj1Lists.size() > this.batchSize) {
				// Both lists grow together, so flushing and clearing them at the same point keeps
				// each entry's two table rows in the same pair of batches.
				executeBatch(INSERT_SQL1, paramObj1Lists);
				executeBatch(INSERT_SQL2, paramObj2Lists);
				paramObj1Lists.clear();
				paramObj2Lists.clear();
			}
		}
		// Writes what is left after the last flush; a group whose rows were all filtered out
		// causes no database call.
		if (!paramObj1Lists.isEmpty()) {
			executeBatch(INSERT_SQL1, paramObj1Lists);
			executeBatch(INSERT_SQL2, paramObj2Lists);
		}
	}

	/**
	 * Each call opens a sharding hint on t_sca_diffcalcresult for this period and runs the batch
	 * in a new transaction rather than joining one the caller holds; try-with-resources closes
	 * both after the statement.
	 */
	protected void executeBatch(String sql, List<Object[]> entrys) {
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
				new HintCondition[] { new HintCondition("fperiodid", "=", this.periodId) })) {
			try (TXHandle txHandle = TX.requiresNew()) {
				DB.executeBatch(DBRoute.of("cal"), sql, entrys);
			}
		}
	}

	/**
	 * Appends one value per key, in key order, read through DiffCalcHelper.getAlgoXRowVal; when
	 * isDealFallDiff is false, keys containing falldiff are skipped and add no parameter.
	 * BigDecimal values not named in qtyFiled are rounded to amtPrecision.
	 */
	private void setParamVal(String[] fieldKeys, RowX row, RowMeta rowmeta, List<Object> paramObj,
			boolean isDealFallDiff) {
		for (String field : fieldKeys) {
			if (isDealFallDiff || !field.contains("falldiff")) {
				Object val = DiffCalcHelper.getAlgoXRowVal(row, rowmeta, field, true);
				if (val instanceof BigDecimal && isSetAmtPricision(field)) {
					val = ((BigDecimal) val).setScale(amtPrecision, RoundingMode.HALF_UP);
				}
				paramObj.add(val);
			}
		}
	}

	/**
	 * Returns false only for an exact match with one of the quantity keys, so rounding is skipped
	 * for those names and applied to all others.
	 */
	private boolean isSetAmtPricision(String field) {
		for (String qty : qtyFiled) {
			if (field.equals(qty)) {
				return false;
			}
		}
		return true;
	}
}
