/*
 * Builds listeners for any interface with java.lang.reflect.Proxy; each call other than equals,
 * hashCode and toString is appended to the one shared calls list, so listeners made by one
 * Recorder log into a single ordered record.
 */
package net.bradetec.start;

import android.os.Message;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Listeners that write down each call they get, as "method[args]" (a Message by its what code), in order. */
public final class Recorder {
    public final List<String> calls = new ArrayList<String>();

    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    // Identity equality and identity hash agree, so proxies behave as distinct
                    // keys in maps and sets.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    List<Object> shown = new ArrayList<Object>();
                    // Proxy passes null args for a no-parameter method, giving an entry without
                    // brackets, e.g. "onDone" versus "onDone[5, x]".
                    for (Object a : args == null ? new Object[0] : args) {
                        shown.add(a instanceof Message ? ((Message) a).what : a);
                    }
                    calls.add(method.getName() + (shown.isEmpty() ? "" : shown.toString()));
                    return null;
            }
        }));
    }
}
