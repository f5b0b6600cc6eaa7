// Stand-in for the platform scheduled task base class, written for this project from its call sites.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
