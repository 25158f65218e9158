/*
 * Loads images over HTTP for URIs whose scheme begins with "http" and returns them as decoded
 * drawables. Each load makes up to five attempts, each with a fresh connection whose timeouts come
 * from a RetryBackoff, plus a watchdog task posted on the handler that closes the connection if it
 * runs past the platform timeout. Connections being established are recorded in a mutex-guarded
 * list so stop can close them from another thread.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

class HttpResourceLoader extends SchemeContentProvider
{
    /**
     * Watchdog posted with a delay: when it runs it closes the connection unless abort was called
     * first, which covers the case where cancelling the posted task comes too late to stop it.
     */
    private class ConnectionAbortTask implements Runnable
    {
        public ConnectionAbortTask(GHttpConnection httpConnection)
        {
            _httpConnection = httpConnection;
            _aborted = false;
        }

        public void abort()
        {
            _aborted = true;
        }

        @Override
        public void run()
        {
            if (!_aborted)
            {
                _httpConnection.close();
            }
        }

        private GHttpConnection _httpConnection;
        private boolean _aborted;
    }

    public HttpResourceLoader(GHandler handler)
    {
        _handler = handler;
        _mutex = HalFactory.createMutex();
        _connections = new GVector<GHttpConnection>();
            
        setScheme(Helpers.staticString("http"));
    }

    /**
     * Checks only that the scheme starts with "http", so "https" also matches, while "ftp" or an
     * empty scheme does not.
     */
    @Override
    public boolean isMatches(GUri uri)
    {
        boolean result = false;
        String scheme = uri.getScheme();
        if (!Helpers.isEmpty(scheme))
        {
            if (0 == scheme.indexOf("http", 0))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public GCommon load(GUri uri)
    {
        GDrawablePrivate drawable = null;
        String url = uri.getUriString();
        // The backoff supplies the connect, read and platform timeouts for each attempt and the
        // pause after a failed one.
        RetryBackoff backOff = new RetryBackoff();
        backOff.setTimeout(5000);

        // Stops after the first attempt that yields a drawable or after five attempts; an
        // exception in one attempt is logged and the loop goes on, so the result is null only when
        // all five fail.
        for (int i = 0; (i < 5) && (null == drawable); i++)
        {
            try
            {
                GHttpConnection httpConnection = HalFactory.createHttpConnection();
                openRequest(httpConnection, url);
                httpConnection.setConnectTimeout(backOff.getOsConnectTimeout());
                httpConnection.setReadTimeout(backOff.getOsReadTimeout());
                ConnectionAbortTask connectionAbortTask = new ConnectionAbortTask(httpConnection);
                _handler.postDelayed(connectionAbortTask, backOff.getPlatformTimeout());

                // The connection is tracked only while establish may block, so closeAll from stop
                // can close it; afterwards the watchdog is disarmed both by its flag and by
                // cancelling the posted task, and the response is read before the connection is
                // closed.
                trackConnection(httpConnection);
                try
                {
                    httpConnection.establish();
                }
                catch (Exception e)
                {
                    Debug.ex(e, false);
                }
                untrackConnection(httpConnection);
                connectionAbortTask.abort();
                _handler.cancel(connectionAbortTask);
                GDrawablePrivate fetched = fetchDrawable(httpConnection);
                httpConnection.close();
                drawable = fetched;
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }

            // A failed attempt sleeps for the next backoff interval before the loop checks its
            // limit.
            if (null == drawable)
            {
                Concurrent.sleep(backOff.getNextBackOffMillis());
            }
        }

        return drawable;
    }

    @Override
    public void stop()
    {
        closeAll();
    }

    // ------------------------------------------------------------------------
    // STATIC METHODS
    // ------------------------------------------------------------------------

    public static void openRequest(GHttpConnection httpConnection, String url)
    {
        configureRequest(httpConnection, url, null, null);
    }

    /**
     * A non-empty data string selects request method 2 with that body and, if given, a
     * Content-Type header; otherwise method 1 is used and dataType is ignored.
     */
    public static void configureRequest(GHttpConnection httpConnection, String url, String data, String dataType)
    {
        httpConnection.setUrl(url);

        if (!Helpers.isEmpty(data))
        {
            httpConnection.setRequestMethod(2);
            httpConnection.setRequestData(data);

            // This could be empty/null
            if (!Helpers.isEmpty(dataType))
            {
                httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), dataType);
            }
        }
        else
        {
            httpConnection.setRequestMethod(1);
        }
    }

    /**
     * Returns a drawable only for response code 200 with a positive data length that decompresses
     * successfully; a 404, or a 200 with zero bytes, gives null.
     */
    public static GDrawablePrivate fetchDrawable(GHttpConnection httpConnection)
    {
        // Obtain response
        int responseCode = httpConnection.getResponseCode();
        int bufferLength = httpConnection.getResponseDataLength();

        // Anything to process?
        GDrawablePrivate result = null;
        if ((200 == responseCode) && (bufferLength > 0))
        {
            result = (GDrawablePrivate)CoreFactory.createDrawable();

            // Decompress contents into drawable
            result.setBuffer(httpConnection.getResponseData(), bufferLength, false);
            if (!result.decompress(true))
            {
                result = null;
            }
        }

        return result;
    }

    private void trackConnection(GHttpConnection connection)
    {
        try
        {
            _mutex.block();
            _connections.addElement(connection);
            _mutex.unblock();
        }
        catch (Exception e)
        {
        }
    }

    private void untrackConnection(GHttpConnection connection)
    {
        try
        {
            _mutex.block();
            _connections.removeElement(connection);
            _mutex.unblock();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Closes every tracked connection but leaves each in the list; each load removes its own entry
     * once establish returns.
     */
    private void closeAll()
    {
        try
        {
            _mutex.block();

            int size = _connections.size();
            for (int i = 0; i < size; i ++)
            {
                GHttpConnection connection = _connections.elementAt(i);
                connection.close();
            }

            _mutex.unblock();
        }
        catch (Exception e)
        {
        }
    }

    private GHandler _handler;

    private GMutex _mutex;
    private GVector<GHttpConnection> _connections;
}
