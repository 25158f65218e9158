// Stand-in for the Mono for Android runtime, so that the peer's registration and activation run
// outside a Mono host.
package mono.android;

/**
 * A Java peer of a managed object; the managed side keeps Java objects alive through it.
 */
public interface IGCUserPeer
{
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
