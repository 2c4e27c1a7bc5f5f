/*
 * Hooks a Runnable into Fabric's world render event by reflection. It loads the event holder class
 * and its callback interface by name, reads the static event field, and registers a dynamic proxy
 * that implements the callback. The world-package END_MAIN event is tried first, and the older END
 * event only if that attempt fails. Each attempt returns false on any reflective, linkage or
 * runtime failure, so register returns true only when one event accepted the listener.
 */
package com.zenvevio.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;

/**
 * Resolves the Fabric full-frame render event by reflection.
 *
 * Tries world.WorldRenderEvents.END_MAIN (callback EndMain) first and falls back
 * to WorldRenderEvents.END (callback End).
 */
public final class RenderFrameCompat {
    private static final String LEGACY_EVENTS = "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents";
    private static final String CURRENT_EVENTS = "net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents";

    private RenderFrameCompat() {
    }

    public static boolean register(Runnable callback, Logger logger) {
        // A null callback is rejected before any class lookup happens.
        if (callback == null) {
            return false;
        }
        // The short-circuit || tries the legacy event only when the current one fails, so the
        // callback is never registered on both.
        return register(CURRENT_EVENTS, "END_MAIN", "EndMain", callback, logger)
                || register(LEGACY_EVENTS, "END", "End", callback, logger);
    }

    private static boolean register(String eventsClassName, String fieldName, String callbackName, Runnable callback, Logger logger) {
        try {
            Class<?> eventsClass = Class.forName(eventsClassName);
            // Class.forName requires the binary name Outer$Inner for a nested interface.
            Class<?> callbackClass = Class.forName(eventsClassName + "$" + callbackName);
            Field eventField = eventsClass.getField(fieldName);
            Object event = eventField.get(null);
            // The field's declared type is looked up, as the event's own class may not be public.
            Method registerMethod = findRegisterMethod(eventField.getType());
            if (registerMethod == null) {
                return false;
            }

            // The proxy is defined in the callback interface's own class loader so that the
            // interface is visible to it.
            Object listener = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class<?>[] {callbackClass},
                    (proxy, method, args) -> {
                        // Object methods also reach this handler. Answering them here keeps the
                        // proxy usable in logs and hash-based collections. Otherwise hashCode
                        // would run the callback and return null, which fails on unboxing to int.
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                case "toString" -> "AdaptiveCapsRenderFrameListener";
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "equals" -> proxy == (args == null ? null : args[0]);
                                default -> null;
                            };
                        }
                        // The event's arguments are ignored; only the runnable is run.
                        callback.run();
                        // The proxy must return a value matching the callback's return type, and a
                        // null for a primitive type would throw on unboxing. defaultValue supplies
                        // the zero for that type instead.
                        return defaultValue(method.getReturnType());
                    }
            );

            registerMethod.invoke(event, listener);
            logger.debug("[ZenveVio Capes] Callback de frame registrado em {}.{}.", eventsClassName, fieldName);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private static Method findRegisterMethod(Class<?> eventClass) {
        for (Method method : eventClass.getMethods()) {
            // The parameter type is not checked. If the listener does not fit, invoke throws, and
            // the caller's catch turns that into false.
            if ("register".equals(method.getName()) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    private static Object defaultValue(Class<?> type) {
        // Reference types and void get null, and a void return value is discarded. Each primitive
        // gets its boxed zero; for example, a boolean-returning callback gets false.
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        // After the checks above, double is the only primitive type left.
        return 0d;
    }
}
