/*
 * Splits each input row into one output row per nonzero difference amount. reduce reads every
 * field of DiffCalcHelper.DIFF_FIELD_ARR and maps the field name to a difference type code. For
 * each nonzero amount it emits a copy of the row, with that code in difftype and the amount in the
 * configured amount field. Input rows themselves are not emitted. When enabled,
 * dealNonUpdateCalFields first zeroes fields listed in the row's noupdatecalfields JSON, so the
 * copies carry those zeroed values.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

public class DiffCheckDifftypeTranFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	// 金额字段
	private String amtField = "amount";
	// 是否处理非更新计算字段
	private boolean isDealNoUpdateCalField = false;

	/**
	 * Builds a function that writes each split amount into amtField and leaves noupdatecalfields
	 * untouched.
	 */
	public DiffCheckDifftypeTranFunction(String amtField) {
		this.amtField = amtField;
	}

	public DiffCheckDifftypeTranFunction(String amtField, boolean isDealNoUpdateCalField) {
		this.amtField = amtField;
		this.isDealNoUpdateCalField = isDealNoUpdateCalField;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<RowX>(10);
		for (RowX row : iterable) {
			if (isDealNoUpdateCalField) {
				dealNonUpdateCalFields(row);
			}

			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
				// 获取差异类型
				String type = this.getDiffTypeField(field);
				// 将所有需要转到差异类型的金额为0或者null的行数过滤掉
				if (val != null && BigDecimal.ZERO.compareTo(val) != 0 && type != null) {
					// For example, a row with orddiff 5, feediff 0 and madediff -2 yields two
					// copies: type G with amount 5 and type Q with amount -2; fields with no type
					// mapping are skipped.
					RowX newRow = row.copy();
					newRow.set(sourceRowMeta.getFieldIndex("difftype"), type);
					newRow.set(sourceRowMeta.getFieldIndex(this.amtField), val);
					rows.add(newRow);
				}
			}
		}
		// 将所有转好的差异类型的行收集
		for (RowX row : rows) {
			collector.collect(row);
		}
	}

	/**
	 * Expects JSON with a setnull array of field names; an empty string, or a missing or empty
	 * setnull array, leaves the row unchanged. Only tracknumber and configuredcode are acted on,
	 * and each is set to 0L in place; other names are ignored, and duplicate names collapse in the
	 * set.
	 */
	private void dealNonUpdateCalFields(RowX row) {
		String noupdatecalfields = row.getString(sourceRowMeta.getFieldIndex("noupdatecalfields"));
		if (StringUtils.isEmpty(noupdatecalfields)) {
			return;
		}
		JSONObject jsonObj = JSON.parseObject(noupdatecalfields);

		JSONArray arr = jsonObj.getJSONArray("setnull");
		if (arr == null || arr.isEmpty()) {
			return;
		}
		Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
		for (int i = 0; i < arr.size(); i++) {
			nullFields.add(arr.getString(i));
		}

		for (String nullField : nullFields) {
			if ("tracknumber".equals(nullField)) {
				row.set(this.sourceRowMeta.getFieldIndex("tracknumber"), 0l);
			}
			if ("configuredcode".equals(nullField)) {
				row.set(this.sourceRowMeta.getFieldIndex("configuredcode"), 0l);
			}
		}
	}

	/**
	 * Returns null for any field without a code, which reduce treats as not to be split out.
	 */
	private String getDiffTypeField(String diffField) {
		String type = null;
		switch (diffField) {
		case "orddiff":
			type = "G";
			break;
		case "invoicediff":
			type = "H";
			break;
		case "feediff":
			type = "K";
			break;
		case "stdcostupamt":
			type = "M";
			break;
		case "diffqty":
			type = "P";
			break;
		case "madediff":
			type = "Q";
			break;
		case "unjoindiffamt":
			type = "R";
			break;
		case "madeupamt":
			type = "S";
			break;
		case "otherdiff":
			type = "T";
			break;
		case "falldiff":
			type = "C";
			break;
		default:
			break;
		}
		return type;
	}
}
