package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * Writes operation log entries of the forms.
 */
public class WriteLogUtils {

    /**
     * Logs that the current user ran the operation on the form.
     */
    public static void addLog(ILogService logService, RequestContext context, String opName, String opDescription,
            String formId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(context.getCurrUserId()));
        // formId is stored as the business object id of the log entry.
        logInfo.setBizObjID(formId);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        // The time is taken when the entry is built here, not when the operation itself ran.
        logInfo.setOpTime(new Date());
        logService.addLog(logInfo);
    }
}
