/*
 * Base of the work-in-process calculation processors. calculate first runs the subclass's
 * beforCalculate, where input data sets are registered through setDataSetInput. doCalculate then
 * feeds those data sets to an AlgoX job, grouped by the function's group fields. The function
 * receives the processor's args before the job is built. The key helpers build '#'-joined field
 * keys, which unionFieldRemovedBy can later shorten.
 */
package kd.macc.sca.algox.wip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.algox.wip.output.TempRow;

/**
 * 在产品计算处理器：beforCalculate 准备输入数据，doCalculate 按计算函数的分组逐组计算
 */
public abstract class AbstractCalcProcessor {

    protected static final Log logger = LogFactory.getLog(AbstractCalcProcessor.class);

    protected CalcDataArgs args;

    /**
     * May be null, and doCalculate then skips the calculation.
     */
    private final AbstractCalcFunction function;

    private DataSet[] inputs;

    protected AbstractCalcProcessor(AbstractCalcFunction function, CalcDataArgs args) {
        this.function = function;
        this.args = args;
    }

    /**
     * 执行计算：准备数据后计算
     */
    public CalcResult calculate() {
        beforCalculate(args);
        return doCalculate();
    }

    public abstract void beforCalculate(CalcDataArgs args);

    /**
     * 没有输入数据时不计算；否则按计算函数的分组字段分组，交给计算函数
     */
    protected CalcResult doCalculate() {
        // With no inputs or no function nothing runs, and an empty CalcResult is returned.
        if (inputs == null || inputs.length == 0 || function == null) {
            logger.info(getClass().getSimpleName() + "：没有需要计算的数据");
            return new CalcResult();
        }
        // Set before the job is built, since the function carries these args into the grouped
        // reduction.
        function.setArgs(getArgs());
        JobSession session = AlgoX.createSession(getClass().getName());
        List<Input> dataInputs = new ArrayList<>(inputs.length);
        Arrays.stream(inputs).forEach(ds -> dataInputs.add(new DataSetInput(ds)));
        // wrapDataSetX lets a subclass reshape the combined input before grouping; the default
        // returns it unchanged.
        DataSetX dataSetX = wrapDataSetX(session.fromInput(dataInputs.toArray(new Input[0])));
        dataSetX = dataSetX.groupBy(function.getGroupFields()).reduceGroup(function);
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String outputId = output.getId();
        dataSetX.output(output);
        // The job runs on commit and waits up to ten minutes. The output is read only to log how
        // many id rows the function emitted.
        session.commit(10, TimeUnit.MINUTES);
        try (DataSet result = session.readDataSet(outputId)) {
            logger.info(String.format("%s：计算完成，共 %s 行", getClass().getSimpleName(), result.count("id", false)));
        }
        return new CalcResult();
    }

    protected DataSetX wrapDataSetX(DataSetX dataSetX) {
        return dataSetX;
    }

    protected void setDataSetInput(DataSet... dataSets) {
        this.inputs = dataSets;
    }

    public CalcDataArgs getArgs() {
        return args;
    }

    public void setArgs(CalcDataArgs args) {
        this.args = args;
    }

    /**
     * 把字段值拼成 "值#值#..." 的键，基础资料取其主键
     */
    protected String unionField2Key(String fields, Row row) {
        return unionKey(fields, row::get);
    }

    protected String unionField2Key(String fields, DynamicObject obj) {
        return unionKey(fields, obj::get);
    }

    protected String unionField2Key(String fields, TempRow row) {
        return unionKey(fields, row::get);
    }

    /**
     * 去掉键中指定位置的字段值，例如 "a#b#c#" 去掉 1 后为 "a#c#"
     */
    protected String unionFieldRemovedBy(String key, int[] indexes) {
        // A trailing '#' leaves no empty last element, because split drops trailing empty strings;
        // e.g. "a#b#c#" gives three values.
        String[] values = key.split("#");
        StringBuilder newKey = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            final int index = i;
            if (Arrays.stream(indexes).noneMatch(x -> x == index)) {
                newKey.append(values[i]).append('#');
            }
        }
        return newKey.toString();
    }

    private String unionKey(String fields, Function<String, Object> getter) {
        StringBuilder key = new StringBuilder();
        for (String field : fields.split(",")) {
            Object value = getter.apply(field.trim());
            // Base data objects contribute their primary key, e.g. a material object with id 5
            // adds "5#".
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // An unset base data reads as 0, the same as an empty id read from a query.
            key.append(value == null ? "0" : value.toString()).append('#');
        }
        // Every field, the last one included, ends with '#', e.g. fields "a,b" with values 1 and
        // null give "1#0#".
        return key.toString();
    }
}
