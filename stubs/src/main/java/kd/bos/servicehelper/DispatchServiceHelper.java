// Stand-in for the host platform: calls an application's service, found as the class kd.<cloud>.<app>.service.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        String className = "kd." + cloudId + "." + appId + ".service." + serviceName;
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), paras);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + className + "." + methodName + " failed", e);
        }
        throw new IllegalStateException("no service " + className + "." + methodName);
    }
}
