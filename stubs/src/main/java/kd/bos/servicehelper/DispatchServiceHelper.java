// Stand-in for the platform's cross-application dispatcher, written for this project: service S of another
// application is the stand-in class standin.service.S, and its public method of the called name and
// argument count is invoked by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
        Object[] values = args == null ? new Object[0] : args;
        try {
            Class<?> service = Class.forName("standin.service." + serviceName);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == values.length) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : service.getDeclaredConstructor().newInstance();
                    return m.invoke(target, values);
                }
            }
            throw new KDBizException("no service method " + serviceName + "." + methodName + " with " + values.length + " arguments");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(cause, new ErrorCode(cloudId, String.valueOf(cause)));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode(cloudId, String.valueOf(e)));
        }
    }
}
