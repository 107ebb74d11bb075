// Helper for the stand-in plug-ins LuckPerms and AuraSkills: an implementation of a big real API interface that answers only the methods a stand-in knows.
package com.brinevia.stubs.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ApiProxy {
    private ApiProxy() { }

    /** What a method answers; null for a method the stand-in has no answer for. */
    public interface Answer {
        Object answer(Method method, Object[] args);
    }

    /** The interface implemented by the answer; any other method throws UnsupportedOperationException. */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> type.getSimpleName() + " (stand-in)";
                };
            }
            Object out = answer.answer(method, args);
            if (out == null) throw new UnsupportedOperationException("The stand-in's " + type.getSimpleName() + " has no " + method.getName());
            return out;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Calls a provider class's own static (package-private) register or unregister method. */
    public static void provide(Class<?> provider, String name, Class<?> type, Object api) {
        try {
            Method method = type == null ? provider.getDeclaredMethod(name) : provider.getDeclaredMethod(name, type);
            method.setAccessible(true);
            method.invoke(null, type == null ? new Object[0] : new Object[] {api});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(provider.getSimpleName() + "." + name + " failed", e);
        }
    }
}
