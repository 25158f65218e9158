package com.briroto.stub.server;

/**
 * The whole stub server: every area's endpoints on one server, sharing the core accounts.
 */
public class StubApis
{
    /**
     * A started server with all endpoints.
     */
    public static StubServer startAll() throws Exception
    {
        StubServer server = new StubServer();
        CoreState core = server.keep(new CoreState());
        new CoreEndpoints(core).register(server);
        TicketEndpoints tickets = new TicketEndpoints(core).register(server);
        new UserEndpoints(core).register(server);
        new LocationEndpoints(core).register(server);
        new RoutingProviderStandIn().register(server);
        new GroupEndpoints(core, tickets).register(server);
        new CardEndpoints(core).register(server);
        new EnRouteEndpoints(core, tickets).register(server);
        return server.start();
    }

    /**
     * Starts the whole stub server and prints its host; it runs until the process is stopped.
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println(startAll().host());
    }
}
