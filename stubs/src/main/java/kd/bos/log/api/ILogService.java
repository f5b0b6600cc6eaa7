// Stand-in for the platform operation-log service, written for this project; ServiceFactory hands out one
// that prints each call.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo logInfo);
}
