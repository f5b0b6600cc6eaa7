// Stand-in for the platform operation message, written for this project from its call sites.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
