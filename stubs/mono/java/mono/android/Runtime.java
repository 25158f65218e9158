// Stand-in for the Mono for Android runtime, so that the peer's registration and activation run
// outside a Mono host.
package mono.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each registered managed type name with the Java class and method list given for it.
 * Nothing is bound: the native methods still need a Mono host.
 */
public final class Runtime
{
    private static final Map<String, Class<?>> _types = new HashMap<>();
    private static final Map<String, String> _methods = new HashMap<>();

    private Runtime()
    {
    }

    public static synchronized void register(String typeName, Class<?> type, String methods)
    {
        _types.put(typeName, type);
        _methods.put(typeName, methods);
    }

    /** @return the class registered under the managed type name, or null */
    public static synchronized Class<?> getRegisteredType(String typeName)
    {
        return _types.get(typeName);
    }

    /** @return the method list registered under the managed type name, or null */
    public static synchronized String getRegisteredMethods(String typeName)
    {
        return _methods.get(typeName);
    }
}
