// Stand-in for the platform service factory, written for this project: a service is an object of the
// requested interface that prints each call it gets.
package kd.bos.service;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            System.out.println("[" + type.getSimpleName() + "] " + method.getName() + Arrays.toString(args));
            return null;
        });
    }
}
