/*
 * For each group of rows, builds every pairing of a distinct source material key with a distinct
 * target material key and emits one row per pair in a fixed sixteen-column layout. reduce first
 * lets dealNonUpdateCalFields zero out the tracking, configuration or project values that the
 * row's JSON marks as setnull. It then joins six dimension values into an @-separated key and
 * files the key under source (type "0") or target (any other type). Pairs are kept in a set, so
 * duplicates collapse, and pairs whose two keys are equal are skipped. Each key is then split back
 * into columns.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**按物料层级分维度分组处理函数对象*/
public class DiffMaterialLvlDealGroupFunction extends GroupReduceFunction {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;
	//预定义返回结果的元数据
    /**预定义返回数据的字段结构*/
    private static final RowMeta targetRowMeta = new RowMeta(new Field[]{
    		new Field("submaterial", DataType.LongType),
    		new Field("submaterialnumber", DataType.StringType),
    		new Field("subauxpty", DataType.LongType),
    		new Field("submatversion", DataType.LongType),
    		new Field("subconfiguredcode", DataType.LongType),
    		new Field("subtracknumber", DataType.LongType),
    		new Field("subproject", DataType.LongType),
    		new Field("sublot", DataType.StringType),
    		new Field("material", DataType.LongType),
    		new Field("materialnumber", DataType.StringType),
    		new Field("auxpty", DataType.LongType),
    		new Field("matversion", DataType.LongType),
    		new Field("configuredcode", DataType.LongType),
    		new Field("tracknumber", DataType.LongType),
    		new Field("project", DataType.LongType),
    		new Field("lot", DataType.StringType)
    		
    		});

	public DiffMaterialLvlDealGroupFunction(){}
	
	@Override
	public RowMeta getResultRowMeta(){
		return targetRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector){
		Set<String> srcBillMatIDs = new HashSet<>(16);
		Set<String> targBillMatIDs = new HashSet<>(16);

		//物料id仅做去重处理
		Set<String> matGroupSet = Sets.newHashSet();

		Iterator<RowX> iterator = iterable.iterator();
		RowX row = null;
		while (iterator.hasNext()) {
			row = iterator.next();
			
			// This runs before the key is built, so a dimension cleared here is 0 in the key, and
			// rows that differ only in that dimension merge into one key.
			dealNonUpdateCalFields(row);
			
			// Key example: material 101, auxpty 0, configuredcode 0, tracknumber 5, project 0 and
			// lot "L1" give "101@0@0@5@0@L1".
			String materialData = String.format("%s@%s@%s@%s@%s@%s", 
					row.getLong(getSourceRowMeta().getFieldIndex("materialid")),
					row.getLong(getSourceRowMeta().getFieldIndex("auxpty")),
					row.getLong(getSourceRowMeta().getFieldIndex("configuredcode")),
					row.getLong(getSourceRowMeta().getFieldIndex("tracknumber")),
					row.getLong(getSourceRowMeta().getFieldIndex("project")),
					row.getString(getSourceRowMeta().getFieldIndex("lot"))
					);
			
			if("0".equals(row.getString(getSourceRowMeta().getFieldIndex("type")))) {
				srcBillMatIDs.add(materialData);
			}else {
				targBillMatIDs.add(materialData);
			}
		}

		for(String srcMatId : srcBillMatIDs) {
			for(String tarMatId : targBillMatIDs) {
				// Equal keys mean the same material on both sides, so no self-pairing row is
				// produced.
				if(!srcMatId.equals(tarMatId)) {
					// "---" separates the two keys so they can be split apart below, and "@"
					// separates the dimensions; neither may occur inside a lot value, or the split
					// below would misplace the parts.
					matGroupSet.add(String.format("%s---%s", srcMatId, tarMatId));
				}
			}
		}



		for(String matGroupStr : matGroupSet) {
			String[] arr = matGroupStr.split("---");
			// sub is the source key and fills the sub-prefixed columns; main is the target key and
			// fills the plain columns.
			String[] sub = arr[0].split("@");
			String[] main = arr[1].split("@");
			
			RowX newRow = new RowX(16);
			// Values follow the targetRowMeta order: material numbers are set to a single space
			// and matversion to 0, because the key carries neither. An empty lot leaves no
			// trailing token after split ("101@0@0@5@0@" gives five parts), so the length check
			// puts in an empty string.
			newRow.setValues(new Object[] {Long.valueOf(sub[0]), " ", Long.valueOf(sub[1]), 0L,Long.valueOf(sub[2]), 
					Long.valueOf(sub[3]), Long.valueOf(sub[4]), sub.length < 6 ? "" : sub[5],
					Long.valueOf(main[0]), " ", Long.valueOf(main[1]), 0L, Long.valueOf(main[2]), 
					Long.valueOf(main[3]), Long.valueOf(main[4]), main.length < 6 ? "" : main[5]});

			collector.collect(newRow);
		}
	}
	
	
    /**
     * Reads JSON text such as {"setnull":["project"]} from noupdatecalfields and sets tracknumber,
     * configuredcode or project to 0 only when that name is listed. Other names in the array are
     * ignored. Empty text, or a missing or empty array, leaves the row unchanged.
     */
    private void dealNonUpdateCalFields(RowX row) {
    	String noupdatecalfields = row.getString(sourceRowMeta.getFieldIndex("noupdatecalfields"));
    	
    	if(StringUtils.isEmpty(noupdatecalfields)) return;
    	
    	JSONObject jsonObj = JSON.parseObject(noupdatecalfields);
    	JSONArray arr = jsonObj.getJSONArray("setnull");
    	if (arr == null || arr.isEmpty()) {
    		return;
    	}
    	
    	// The set drops repeated names, although a repeat would only set the same 0 again.
    	Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
    	for(int i = 0;i < (arr.size());i++) {
    		nullFields.add(arr.getString(i));
    	}
    	

        for(String nullField:nullFields) {
        	if("tracknumber".equals(nullField))
        		row.set(sourceRowMeta.getFieldIndex("tracknumber"), 0L);
        	if("configuredcode".equals(nullField))
        		row.set(sourceRowMeta.getFieldIndex("configuredcode"), 0L);
        	if("project".equals(nullField))
        		row.set(sourceRowMeta.getFieldIndex("project"), 0L);
        }
    
    }

	
}
