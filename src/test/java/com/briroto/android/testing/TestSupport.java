package com.briroto.android.testing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.stub.server.StubApis;
import com.briroto.stub.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the host app: one stub server for the whole run, the app's manifest
 * setting pointed at it, SDK instances created and started through BrirotoFactory, and waits that
 * keep the main looper running.
 */
public class TestSupport
{
    /**
     * The key the SDK instances are created with; whether the stub server checks it is not shown
     * here.
     */
    public static final String API_KEY = "test-key";

    /**
     * The stub server with every area's endpoints, started once for the run.
     */
    public static synchronized StubServer server()
    {
        // Started lazily and only once. The method is synchronized, so concurrent first calls
        // still share one server.
        if (null == _server)
        {
            try
            {
                _server = StubApis.startAll();
            }
            catch (Exception e)
            {
                // If the start fails, _server stays null and the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return _server;
    }

    public static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Does what the host app's manifest does: names the stub server in the SDK's setting, and
     * gives the app a version and build number.
     */
    public static void installApp()
    {
        Context context = context();
        // The package manager hands out this same mutable info, so the SDK reads these values as
        // if they came from the manifest.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = "1.0";
        info.versionCode = 1;
        // The package has no meta-data bundle until something creates one, and putString on null
        // would throw.
        if (null == info.applicationInfo.metaData)
        {
            info.applicationInfo.metaData = new Bundle();
        }
        // Repeated calls overwrite the same key, so calling this before every start is harmless.
        info.applicationInfo.metaData.putString("com.briroto.android.SERVER", server().host());
    }

    /**
     * A new SDK on the stub server, started, active and logged in to its account.
     */
    public static GBriroto startSdk(String name)
    {
        return startSdk(name, null);
    }

    /**
     * As startSdk(name), with the settings an app makes before start (login profile,
     * enablePrivateGroups, ...) made by beforeStart.
     */
    public static GBriroto startSdk(String name, java.util.function.Consumer<GBriroto> beforeStart)
    {
        installApp();
        GBriroto briroto = BrirotoFactory.createBriroto(context(), API_KEY, "1.0", name);
        if (null != beforeStart)
        {
            beforeStart.accept(briroto);
        }
        // This check runs on the instance the factory just returned. If it is already started, the
        // login wait below would be judging an earlier test's SDK.
        if (briroto.isStarted())
        {
            throw new AssertionError("an earlier test left its SDK running: stop it");
        }
        // The listener is added before start so no event of the login is missed. It is removed
        // afterwards so the returned SDK carries no test listener.
        Events events = new Events();
        briroto.addListener(events);
        briroto.start();
        briroto.setActive(true);
        // The code is a bit mask, so any event of type 1 with bit 8 set ends the wait.
        if (!waitFor(() -> events.has(1, 8)))
        {
            throw new AssertionError("the SDK did not log in: " + events);
        }
        briroto.removeListener(events);
        return briroto;
    }

    /**
     * Runs the main looper until the condition holds or 10 s have passed; true if it holds.
     */
    public static boolean waitFor(BooleanSupplier condition)
    {
        // This uses wall-clock time, not looper time: idle() only runs what is due now. The stub
        // server's answers arrive on other threads in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // The looper runs before each check so callbacks posted from other threads are
            // delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            try
            {
                // The sleep gives background threads time to post their results.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
    }

    /**
     * A listener that records every event it gets.
     */
    public static class Events implements GEventListener
    {
        public static class Event
        {
            Event(GBriroto source, int type, int code, Object extra)
            {
                this.source = source;
                this.type = type;
                this.code = code;
                this.extra = extra;
            }

            public final GBriroto source;
            public final int type;
            public final int code;
            public final Object extra;

            @Override
            public String toString()
            {
                // Prints as type/0xcode, so code 9 shows as "1/0x9".
                return type + "/0x" + Integer.toHexString(code);
            }
        }

        @Override
        public synchronized void eventsOccurred(GBriroto source, int type, int code, Object extra)
        {
            _events.add(new Event(source, type, code, extra));
        }

        /**
         * The latest event of the type with any of the code's bits, or null.
         */
        public synchronized Event find(int type, int code)
        {
            // The scan runs from the end, so a repeated event returns its latest occurrence.
            for (int i = _events.size() - 1; i >= 0; i--)
            {
                Event event = _events.get(i);
                // Matches any shared bit: a code of 9 finds events with bit 1 or bit 8 set.
                if ((event.type == type) && (0 != (event.code & code)))
                {
                    return event;
                }
            }
            return null;
        }

        /**
         * Needs no lock of its own, because find() takes it.
         */
        public boolean has(int type, int code)
        {
            return null != find(type, code);
        }

        @Override
        public synchronized String toString()
        {
            return _events.toString();
        }

        private final List<Event> _events = new ArrayList<>();
    }

    private static StubServer _server;
}
