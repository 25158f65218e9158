package com.briroto.example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.CommonSink;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.rpc.GConnection;
import com.briroto.android.rpc.GMessageGateway;
import com.briroto.android.rpc.RpcMessages;
import com.briroto.android.rpc.RpcProtocol;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.EnRouteFactory;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;
import com.briroto.stub.server.CoreState;
import com.briroto.stub.server.StubApis;
import com.briroto.stub.server.StubServer;
import com.briroto.stub.server.TicketEndpoints;

import net.jaltania.android.WebResponse;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app using the SDK, with Robolectric as its Android host: it starts the stub server, names it
 * in the app's manifest setting, runs two SDK instances that share a ticket and read it back, and
 * an EnRoute agent that starts a task. Each step prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        StubServer server = StubApis.startAll();
        say("stub server at " + server.host());

        // The host app's manifest: its version, and the SDK's server setting
        Context context = RuntimeEnvironment.getApplication();
        // These are set before any SDK instance is created below, so every instance is made under
        // this version and server setting.
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.versionName = "1.0";
        app.versionCode = 1;
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("com.briroto.android.SERVER", server.host());
        // The user lets the app use the device's location
        shadowOf((Application)context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Two users of the app, each with an SDK instance of its own name
        GBriroto ann = BrirotoFactory.createBriroto(context, "example-key", "1.0", "ann");
        GBriroto bob = BrirotoFactory.createBriroto(context, "example-key", "1.0", "bob");
        // A one-element array, because the lambda below may only capture an effectively final
        // local and still has to change the count.
        int[] loggedIn = { 0 };
        for (GBriroto briroto : new GBriroto[] { ann, bob })
        {
            // Listener 1 (the SDK), code 8: logged in to its account
            briroto.addListener((source, type, code, extra) -> loggedIn[0] += ((1 == type) && (0 != (code & 8))) ? 1 : 0);
            // start() must come before setActive(true): before start, setActive counts nothing and
            // returns -1.
            briroto.start();
            briroto.setActive(true);
        }
        // The counter is shared by both instances, so it reaches 2 only after each has reported
        // its login once.
        waitFor(() -> 2 == loggedIn[0]);
        say("ann's account " + ann.getUserManager().getSelf().getId() + ", bob's account " + bob.getUserManager().getSelf().getId());

        // Ann shares her location for an hour, with an e-mail invite to Bob
        GTicket ticket = BrirotoFactory.createTicket(3600000, "On my way", BrirotoFactory.createPlace(47.3779, 8.5403, "Main station"));
        ticket.addInvite(BrirotoFactory.createInvite(2, "Bob", "bob@example.com"));
        ann.sendTicket(ticket);
        // State 16 is the "active" bit of the ticket states. The code is also waited for because
        // the next line reads it.
        waitFor(() -> (16 == ticket.getState()) && (null != ticket.getInvites().at(0).getCode()));
        String code = ticket.getInvites().at(0).getCode();
        say("ann's ticket " + ticket.getId() + ", invite " + code + " " + ticket.getInvites().at(0).getUrl());

        // Her device reports where she is; the SDK uploads it at its post rate
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.3744);
        fix.setLongitude(8.5410);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // This advances the main looper's clock by two minutes. Delayed work, such as the upload
        // at the post rate, then runs without waiting that long in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        CoreState.Account annOnServer = server.area(CoreState.class).find(ann.getUserManager().getSelf().getId());
        waitFor(() -> !annOnServer.locations.isEmpty());
        say("the server holds ann's fix " + annOnServer.locations.get(0));

        // Bob decodes the invite and views the ticket and its location
        bob.decodeInvite(code, 0);
        waitFor(() -> null != bob.getUserManager().findTicketByInviteCode(code));
        GTicket seen = bob.getUserManager().findTicketByInviteCode(code);
        GPlace destination = seen.getDestination();
        say("bob decoded " + code + ": \"" + seen.getMessage() + "\" from " + seen.getUser().getId() + " to " + destination.getName()
                + " (" + destination.getLatitude() + ", " + destination.getLongitude() + ")");
        // The track may still be empty; without this check the index below would be -1.
        if (0 < seen.getTrack().length())
        {
            com.briroto.android.core.GLocation last = seen.getTrack().getLocations().get(seen.getTrack().length() - 1);
            say("ann's location as bob sees it: " + last.getLatitude() + ", " + last.getLongitude());
        }

        // A server response read through WebResponse
        try (CloseableHttpClient http = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("https", new Tls()).build())).build())
        {
            WebResponse status = new WebResponse(http.execute(new HttpGet("https://" + server.host() + "/v2/status")));
            say("status " + status.getStatusCode() + " " + status.getContentType() + ": "
                    + new String(status.getResponseStream().readAllBytes(), "UTF-8"));
            status.close();
        }

        // A companion device (the Consumer) sends a ticket through ann's phone (the Provider); the
        // app's gateway hands each side's messages to the other, here in one process
        RpcProtocol[] side = new RpcProtocol[2];
        GMessageGateway gateway = new GMessageGateway()
        {
            @Override
            public void sendData(GConnection connection, GPrimitive message)
            {
                ((connection == side[0].getConnection()) ? side[1] : side[0]).receive(JsonSerializer.toString(message));
            }

            @Override
            public void disconnect(GConnection connection)
            {
            }
        };
        CommonSink phone = new CommonSink("phone");
        phone.addListener((source, type, events, extra) -> say("phone RPC event " + type + "/0x" + Integer.toHexString(events)));
        CommonSink companion = new CommonSink("companion");
        companion.addListener((source, type, events, extra) -> say("companion event " + type + "/0x" + Integer.toHexString(events)));
        side[0] = RpcProtocol.createProvider(gateway, ann, phone);
        side[1] = RpcProtocol.createConsumer(gateway, companion, "watch");
        // Both sides are set by now. sendData reads both, and the gateway hands each message over
        // within this call.
        side[1].call("session_request", RpcMessages.packParameters());
        say("companion attached, brand " + side[0].getConnection().getBrand());
        // 1800000 ms = 30 × 60 × 1000, half an hour.
        GTicket sent = BrirotoFactory.createTicket(1800000, "Sent from my watch", BrirotoFactory.createPlace(47.3667, 8.55, "Bellevue"));
        sent.addInvite(BrirotoFactory.createInvite(2, "Bob", "bob@example.com"));
        side[1].call("send_ticket", RpcMessages.packParameters(sent));
        // The ticket is looked for in ann's history, because the provider side sends it with her
        // SDK instance.
        waitFor(() -> null != made(ann, "Sent from my watch"));
        GTicket made = made(ann, "Sent from my watch");
        TicketEndpoints tickets = server.area(TicketEndpoints.class);
        waitFor(() -> null != tickets.ticket(made.getId()));
        say("the server holds the companion's ticket " + made.getId() + " of account " + tickets.ownerOf(made.getId()));

        // A stopped instance cannot start again; EnRoute works with its own core SDK instance,
        // reached through getBriroto.
        ann.stop();
        bob.stop();

        // EnRoute: an agent logs in, lists the tasks and starts one
        GEnRouteManager enroute = EnRouteFactory.createEnRouteManager(context);
        enroute.setAuthenticationMode(EnRouteConstants.AUTH_MODE_CREDENTIALS);
        enroute.setBaseUrl(server.host());
        boolean[] synced = { false };
        // Listener 1, event bit 16. The |= keeps the flag true once it is set, even if later
        // events lack the bit.
        enroute.addListener((source, type, events, extra1, extra2) -> synced[0] |= (1 == type) && (0 != (events & 16)));
        enroute.start();
        enroute.loginWithCredentials("driver", "driver-pass");
        waitFor(() -> synced[0]);
        GTaskManager tasks = enroute.getTaskManager();
        // The task list may still be empty right after the sync, so this waits for the first task.
        waitFor(() -> 0 < tasks.getTasks().length());
        for (int i = 0; i < tasks.getTasks().length(); i++)
        {
            say("driver's task " + tasks.getTasks().at(i).getId() + ": " + tasks.getTasks().at(i).getDescription());
        }
        GTask task = tasks.getTasks().at(0);
        tasks.startTask(task);
        waitFor(() -> null != task.getOperation());
        // The core SDK reads its tickets again 5 s after a task starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> null != task.getOperation().getTicket());
        // The operation's ticket is found in the core SDK's history by its ticket id.
        GTicket operation = enroute.getBriroto().getHistoryManager().findTicketByTicketId(task.getOperation().getTicketId());
        say("operation ticket " + operation.getId() + " to " + operation.getDestination().getName()
                + ", invite " + operation.getInvites().at(0).getCode());
        enroute.stop();
        server.stop();
    }

    /**
     * The ticket of the SDK's history with the message, once the SDK has made it.
     */
    private static GTicket made(GBriroto briroto, String message)
    {
        // This returns the first ticket with the message in state 16 ("active"). It returns null
        // while there is none yet, which waitFor reads as not done.
        for (int i = 0; i < briroto.getHistoryManager().getTickets().length(); i++)
        {
            GTicket ticket = briroto.getHistoryManager().getTickets().at(i);
            if (message.equals(ticket.getMessage()) && (16 == ticket.getState()))
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * TLS sockets from the JVM's default context, which trusts the stub server's certificate, with
     * the host name checked. (httpclient's own TLS factory can't load beside the older Apache HTTP
     * classes that Robolectric's Android jar carries.)
     */
    private static class Tls extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory
    {
        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException
        {
            // The plain TCP connection is made first, then wrapped in TLS on the same socket. The
            // host name from HttpHost is used for the certificate name check.
            return createLayeredSocket(super.connectSocket(timeout, socket, host, remote, local, context),
                    host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException
        {
            // With autoClose set to true, closing the TLS socket also closes the plain socket
            // beneath it.
            SSLSocket tls = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            // This makes the handshake check that the certificate names this host. Without it, any
            // certificate the default context trusts would be accepted for any host.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            return tls;
        }
    }

    private static void say(String text)
    {
        System.out.println("[example] " + text);
    }

    /**
     * Runs the app's main looper until the condition holds; gives up after 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The 10 s deadline runs on the wall clock, not the looper's clock, so idleFor does not
        // use it up.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new IllegalStateException("no answer in 10 s");
            }
            // This runs what is pending on the main looper, where SDK callbacks are posted. The
            // short sleep lets other threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
