// Stand-in for the platform job client, written for this project: dispatch runs the task class at once
// and records the job in entity sch_task (status COMPLETED or FAILED, runtime), where callers poll for it.
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {
    private static final Log logger = LogFactory.getLog(JobClient.class);

    public static String dispatch(JobInfo job) {
        long id = DBServiceHelper.genGlobalLongId();
        String status = "COMPLETED";
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new HashMap<>(job.getParams()));
        } catch (Throwable e) {
            logger.error("job " + job.getName() + " failed", e);
            status = "FAILED";
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_task");
        record.set("id", id);
        record.set("status", status);
        record.set("runtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return String.valueOf(id);
    }
}
