// Stand-in for the Mono for Android runtime, so that the peer's registration and activation run
// outside a Mono host.
package mono.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each activation asked for, in order; no managed object is created.
 */
public final class TypeManager
{
    /** One call to {@link #Activate}: the managed type name and the Java peer. */
    public static final class Activation
    {
        public final String typeName;
        public final Object instance;

        Activation(String typeName, Object instance)
        {
            this.typeName = typeName;
            this.instance = instance;
        }
    }

    private static final List<Activation> _activations = new ArrayList<>();

    private TypeManager()
    {
    }

    public static synchronized void Activate(String typeName, String signature, Object instance, Object[] args)
    {
        // Signature and args are ignored here; Mono for Android uses them to pick the managed
        // constructor.
        _activations.add(new Activation(typeName, instance));
    }

    /** @return a copy of the activations so far, oldest first */
    public static synchronized List<Activation> getActivations()
    {
        return new ArrayList<>(_activations);
    }
}
