package kd.macc.sca.algox.alloc.output;

/**
 * 计算处理器的执行结果
 */
public class CalcResult {
}
