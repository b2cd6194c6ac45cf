/*
 * Stand-in for the script runtime, whose engine (native libraries built for Android) cannot run
 * on this JVM. The app's script side registers, for each generated binding class, how to make its
 * script object; initInstance links a new binding to one, and callJSMethod runs that object's
 * method of the given name.
 */
package com.tns;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Runtime {

    /**
     * A script object: runs its method of the given name with the arguments and returns the result.
     */
    public interface ScriptObject {
        Object call(String methodName, Object[] args);
    }

    private static final Map<Class<?>, Function<Object, ScriptObject>> registered = new ConcurrentHashMap<>();
    private static final Map<Object, ScriptObject> linked = Collections.synchronizedMap(new WeakHashMap<>());

    private Runtime() {
    }

    /**
     * Called by the script side: scriptObjects makes the script object of each new instance of javaClass.
     */
    public static void register(Class<?> javaClass, Function<Object, ScriptObject> scriptObjects) {
        registered.put(javaClass, scriptObjects);
    }

    public static void initInstance(Object instance) {
        Function<Object, ScriptObject> scriptObjects = registered.get(instance.getClass());
        if (scriptObjects == null) {
            throw new IllegalStateException("No script object registered for " + instance.getClass().getName());
        }
        linked.put(instance, scriptObjects.apply(instance));
    }

    /**
     * returnType is ignored here; the real runtime converts the script result to that type.
     */
    public static Object callJSMethod(Object instance, String methodName, Class<?> returnType, Object[] args) {
        ScriptObject scriptObject = linked.get(instance);
        if (scriptObject == null) {
            throw new IllegalStateException("No script object linked to " + instance.getClass().getName());
        }
        return scriptObject.call(methodName, args);
    }
}
