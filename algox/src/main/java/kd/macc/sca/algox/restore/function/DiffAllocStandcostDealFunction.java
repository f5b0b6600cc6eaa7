/*
 * Reduces one group of allocation rows into one output row per cost subelement. Dimension fields
 * are taken from the group's first row into a template row. Each new subelement gets its own copy
 * of that template, and its standard amounts are summed into curramt. Quantity is summed once per
 * distinct matallocentryid and then written to every output row. Input fields are looked up
 * through the superclass's sourceRowMeta, and output fields through rowMeta.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 按子要素汇总分配单的标准金额，数量按分配单分录去重后汇总
 *
 */
public class DiffAllocStandcostDealFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * Output layout. Every index in reduce comes from rowMeta.getFieldIndex, so renaming a field
	 * here requires the same change to its lookups.
	 */
	private RowMeta rowMeta = new RowMeta(new Field[] {
			new Field("manuorg", DataType.LongType),
			new Field("material", DataType.LongType),
			new Field("mversion", DataType.LongType),
			new Field("auxpty", DataType.LongType),
			new Field("configuredcode", DataType.LongType),
			new Field("tracknumber", DataType.LongType),
			new Field("project", DataType.LongType),
			new Field("lot", DataType.StringType),
			new Field("keycol", DataType.StringType),
			new Field("keycolid", DataType.LongType),
			new Field("costcenter", DataType.LongType),
			new Field("costobject", DataType.LongType),
			new Field("relacostobject", DataType.LongType),
			new Field("costelement", DataType.LongType),
			new Field("costsubelement", DataType.LongType),
			new Field("currqty", DataType.BigDecimalType),
			new Field("curramt", DataType.BigDecimalType),
	});
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		
		int i = 0;
		// Template holding the group-level values. It is copied per subelement, so each output row
		// shares these dimensions but keeps its own amount.
		RowX baseRow = new RowX(rowMeta.getFieldCount());
		// Input entry ids already counted into sumQty. A repeated id adds nothing, so an entry
		// spread over several subelement rows contributes its qty once. All rows with a null id
		// count as a single entry.
		Set<Long> hasSumMatAllocEntryIds = Sets.newHashSetWithExpectedSize(10);
		Map<Long,RowX> subelementStdRow = Maps.newHashMapWithExpectedSize(10);
		BigDecimal sumQty = BigDecimal.ZERO;
		while(iterator.hasNext()){
			RowX curRow = iterator.next();
			// Only the first row fills the template, so these fields are never read from later
			// rows of the group.
			if (i == 0){
				baseRow.set(rowMeta.getFieldIndex("material"), curRow.getLong(sourceRowMeta.getFieldIndex("material")));
				baseRow.set(rowMeta.getFieldIndex("manuorg"), curRow.getLong(sourceRowMeta.getFieldIndex("manuorg")));
				baseRow.set(rowMeta.getFieldIndex("mversion"), curRow.getLong(sourceRowMeta.getFieldIndex("mversion")));
				baseRow.set(rowMeta.getFieldIndex("auxpty"), curRow.getLong(sourceRowMeta.getFieldIndex("auxpty")));
				baseRow.set(rowMeta.getFieldIndex("configuredcode"), curRow.getLong(sourceRowMeta.getFieldIndex("configuredcode")));
				baseRow.set(rowMeta.getFieldIndex("tracknumber"), curRow.getLong(sourceRowMeta.getFieldIndex("tracknumber")));
				baseRow.set(rowMeta.getFieldIndex("project"), curRow.getLong(sourceRowMeta.getFieldIndex("project")));
				baseRow.set(rowMeta.getFieldIndex("lot"), curRow.getString(sourceRowMeta.getFieldIndex("lot")));
				baseRow.set(rowMeta.getFieldIndex("keycol"), curRow.getString(sourceRowMeta.getFieldIndex("keycol")));
				Long keycolid = curRow.getLong(sourceRowMeta.getFieldIndex("keycolid"));
				// A null keycolid is stored as 0, so the output column is never null.
				if (keycolid == null) keycolid = 0L;
				baseRow.set(rowMeta.getFieldIndex("keycolid"), keycolid);
				baseRow.set(rowMeta.getFieldIndex("costcenter"), curRow.getLong(sourceRowMeta.getFieldIndex("costcenter")));
				baseRow.set(rowMeta.getFieldIndex("costobject"), curRow.getLong(sourceRowMeta.getFieldIndex("costobject")));
				// relacostobject starts as the row's own costobject value.
				baseRow.set(rowMeta.getFieldIndex("relacostobject"), curRow.getLong(sourceRowMeta.getFieldIndex("costobject")));
				// curramt starts at zero so the add in the loop works on every copy.
				baseRow.set(rowMeta.getFieldIndex("curramt"), BigDecimal.ZERO);
				baseRow.set(rowMeta.getFieldIndex("currqty"), BigDecimal.ZERO);
			}
			Long matallocentryid = curRow.getLong(sourceRowMeta.getFieldIndex("matallocentryid"));
			if (hasSumMatAllocEntryIds.add(matallocentryid)){
				sumQty = sumQty.add(BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("qty"))));
			}
			Long costelement = curRow.getLong(sourceRowMeta.getFieldIndex("costelement"));
			Long costsubelement = curRow.getLong(sourceRowMeta.getFieldIndex("costsubelement"));
			// Rows are keyed by costsubelement. All rows with a null subelement merge into one
			// entry.
			RowX rowx = subelementStdRow.get(costsubelement);
			BigDecimal standardamt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("substandardamt")));
			
			if (rowx == null){
				rowx = baseRow.copy();
				subelementStdRow.put(costsubelement, rowx);
				rowx.set(rowMeta.getFieldIndex("costelement"), costelement);
				rowx.set(rowMeta.getFieldIndex("costsubelement"), costsubelement);
			}
			// Example: rows (entry 1, sub A, qty 5, amt 10), (entry 1, sub B, qty 5, amt 4) and
			// (entry 2, sub A, qty 3, amt 6) give A curramt 16 and B curramt 4. Both rows get
			// currqty 8.
			rowx.set(rowMeta.getFieldIndex("curramt"), rowx.getBigDecimal(rowMeta.getFieldIndex("curramt")).add(standardamt));
			
			i++;
		}
		// sumQty is final only after the whole group has been read, so it is set here. Rows come
		// out in HashMap order, and an empty group emits nothing.
		for (RowX row : subelementStdRow.values()) {
			row.set(rowMeta.getFieldIndex("currqty"), sumQty);
			collector.collect(row);
		}
	}

}
