/*
 * Fills a null long column from another column of the same row, so a value missing after a right
 * join takes the value from the joined side. Both column names come from the constructor, and the
 * schema is unchanged.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * VER：将右连接中为空的字段注入右边的字段
 *
 */
public class DiffTransOutDealRightJoinFunction extends MapFunction {


    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;
    private String sourceField="";
    private String targetField="";
    public DiffTransOutDealRightJoinFunction(String sourceField,String targetField){
            this.sourceField = sourceField;
            this.targetField = targetField;
    }
    
	@Override
	public RowMeta getResultRowMeta(){
		return this.sourceRowMeta;
	}

	@Override
	public RowX map(RowX row){
		//目标字段为空时取源字段的值
        int targetIndex = sourceRowMeta.getFieldIndex(targetField);
        Long entryid = row.getLong(targetIndex);
        // Only null counts as missing; a 0 in the target column is kept.
        if (entryid==null){
            row.set(targetIndex, row.getLong(sourceRowMeta.getFieldIndex(sourceField)));
        }

		return row;
	}
	
}
