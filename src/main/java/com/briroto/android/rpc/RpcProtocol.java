package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * The RPC protocol of one connection in one role (Provider or Consumer): the methods by name, the
 * agreed version, and the dispatch of received messages. The app's gateway carries the messages.
 */
public class RpcProtocol implements GRpcProtocol
{
    /**
     * The Provider side of a connection, serving the Consumer through the given SDK; the requests
     * of the Consumer that need the app (invite answers, avatars, pairing) go to the sink.
     */
    public static RpcProtocol createProvider(GMessageGateway gateway, GBriroto briroto, GEventSink sink)
    {
        // The briroto must be a GBrirotoPrivate, or the cast throws.
        GBrirotoPrivate brirotoPrivate = (GBrirotoPrivate)briroto;
        // The context order (briroto, sink) is what providerUnpackBriroto and providerUnpackSink
        // read. The brand is null on this side.
        return new RpcProtocol(true, gateway, RpcMessages.packParameters(brirotoPrivate, sink), null);
    }

    /**
     * The Consumer side of a connection; what the Provider sends goes to the sink, and the brand
     * is given to the Provider in session_init.
     */
    public static RpcProtocol createConsumer(GMessageGateway gateway, GEventSink sink, String brand)
    {
        return new RpcProtocol(false, gateway, RpcMessages.packParameters(sink), brand);
    }

    private RpcProtocol(boolean provider, GMessageGateway gateway, GArray<Object> context, String brand)
    {
        _provider = provider;
        _gateway = gateway;
        _context = context;
        // 0.0 means no version agreed yet; upgrade() never stores anything below 1.0.
        _version = 0.0;
        _methods = new GHashtable<String, GRpcMethod>();
        _toProvider = new GHashtable<String, Boolean>();

        _connection = new RpcConnection();
        // The connection points back here, so methods can reach the protocol through
        // getProtocol().
        _connection.setProtocol(this);
        _connection.setBrand(brand);

        // Consumer to Provider.
        register(new SessionRequestMethod(), true);
        // Names must be unique across both lists. A later register() with the same name replaces
        // both the method and its direction.
        register(new SessionInitMethod(), true);
        register(new SendTicketMethod(), true);
        register(new SendRequestMethod(), true);
        register(new RequestInviteResponseMethod(), true);
        register(new InviteAvatarMethod(), true);
        register(new LocationUpdatesMethod(), true);
        register(new StopWatchingUserMethod(), true);
        register(new ShareToCardMethod(), true);
        register(new StopSharingToCardMethod(), true);
        register(new RequestToCardMethod(), true);
        register(new CardDetailsMethod(), true);
        register(new CallLogMethod(), true);
        register(new StartPairingMethod(), true);

        // Provider to Consumer.
        register(new SessionResponseMethod(), false);
        register(new ErrorResponseMethod(), false);
        register(new FavoritesListMethod(), false);
        register(new RecentTicketsListMethod(), false);
        register(new SharingStateMethod(), false);
        register(new SystemHealthMethod(), false);
        register(new SocialTokensListMethod(), false);
        register(new RequestInviteMethod(), false);
        register(new TicketInviteMethod(), false);
        register(new LocationUpdateMethod(), false);
        register(new StandaloneRequest(), false);
        register(new ShareToCardResponseMethod(), false);
        register(new StopSharingToCardResponseMethod(), false);
        register(new RequestToCardResponseMethod(), false);
        register(new CardDetailsRequest(), false);
        register(new CallLogResponse(), false);
    }

    /**
     * The connection this protocol serves; the gateway is handed it with every message to send.
     */
    public GConnection getConnection()
    {
        return _connection;
    }

    /**
     * Runs call() of the named method on this protocol's gateway and connection. A Provider puts
     * the briroto first in params (RpcMessages.packParameters(briroto, ...)).
     */
    public void call(String methodName, GArray<Object> params)
    {
        // Uses this protocol's own gateway and connection.
        call(_gateway, _connection, methodName, params);
    }

    /**
     * Takes one message from the peer, as JSON text, and runs handle() of its method.
     */
    public void receive(String text)
    {
        GPrimitive message = JsonSerializer.toPrimitive(text);
        // Text that does not parse, or parses to anything other than an object (such as an array),
        // is logged and dropped.
        if ((null == message) || (2 != message.type()))
        {
            Debug.log(4, Helpers.staticString("RPC: dropped a message that is not a JSON object"));
            return;
        }

        String name = RpcMessages.getMethodName(message);
        // A message without a method name falls through to the unknown-method drop below.
        GRpcMethod method = (null != name) ? _methods.get(name) : null;
        // Only the methods addressed to this side are handled here.
        if ((null == method) || (_toProvider.get(name).booleanValue() != _provider))
        {
            // Unknown names and methods meant for the other side are logged the same way.
            // _toProvider has an entry for every registered name, so get() is not null here.
            Debug.log(4, Helpers.staticString("RPC: dropped a message of unknown method ") + name);
            return;
        }

        // Every handler gets the same context list, whatever its method.
        method.handle(_gateway, _connection, message, _context);
    }

    //
    // GRpcProtocol interface
    //

    @Override
    public boolean upgrade(double version)
    {
        // Any version from 1.0 up to the newest this side speaks is accepted.
        double newest = _provider ? RpcConstants.PROVIDER_PROTOCOL_VERSION_DOUBLE()
                                  : RpcConstants.CONSUMER_PROTOCOL_VERSION_DOUBLE();
        // The NaN check is needed because every comparison with NaN is false, so NaN would pass
        // the range test. On a Provider, 1.0 to 1.6 is accepted; 0.9 or 1.7 returns false and
        // leaves _version unchanged.
        if (Double.isNaN(version) || (1.0 > version) || (version > newest))
        {
            return false;
        }
        // Both roles keep the agreed version here, and getConsumerVersion() reads it.
        _version = version;
        return true;
    }

    @Override
    public double getConsumerVersion()
    {
        return _version;
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, String methodName, GArray<Object> params)
    {
        // No direction check here: either side can run call() of any registered method.
        GRpcMethod method = _methods.get(methodName);
        if (null == method)
        {
            Debug.log(4, Helpers.staticString("RPC: no method ") + methodName);
            return;
        }
        // Params may be null, but methods that read params.at() need a list.
        method.call(gateway, connection, params);
    }

    //
    // Internals
    //

    private void register(GRpcMethod method, boolean toProvider)
    {
        // Both tables are keyed by getName(), so a method's name must not change after
        // registration.
        _methods.put(method.getName(), method);
        _toProvider.put(method.getName(), Boolean.valueOf(toProvider));
    }

    private final boolean _provider;
    private final GMessageGateway _gateway;
    private final GArray<Object> _context;
    private final RpcConnection _connection;
    private final GHashtable<String, GRpcMethod> _methods;
    private final GHashtable<String, Boolean> _toProvider;
    private double _version;
}
