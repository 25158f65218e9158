/*
 * Holds the started SDK and turns the results of pairing requests into events for the app.
 * confirmPairingCode posts a confirm request that carries a wrapped reference to this manager. The
 * result callbacks (getCodeSucceeded, getCodeFailed, pairingSucceeded, pairingFailed) each raise
 * one event on listener 17 with its own code: 4, 8, 1 or 2. The extra is the code on success and
 * the server error on failure. Listener and context handling is all delegated to a CommonSink.
 * start must run before confirmPairingCode can send anything.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Pairs devices through a code, on listener 17: this device gets a code (while logging in with a
 * pairing profile, see PairingRequest) or confirms the code another device shows.
 */
class PairingManager implements GPairingManagerPrivate
{
    public PairingManager()
    {
        _sink = new CommonSink(Helpers.staticString("Pairing"));
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public boolean confirmPairingCode(String code)
    {
        // Nothing is sent, and false comes back, before start, while the SDK is not started, or
        // for a null or empty code.
        if ((null == _briroto) || !_briroto.isStarted() || Helpers.isEmpty(code))
        {
            return false;
        }
        _briroto.getServerPost().invokeEndpoint(new PairingConfirmRequest(Helpers.<GPairingManagerPrivate>wrapThis(this), code), true);
        // True means only that the request was handed to the server post, not that the server
        // accepted the code.
        return true;
    }

    @Override
    public void getCodeSucceeded(String code)
    {
        // A code obtained for this device is code 4; the code itself is the extra, so listeners
        // can show it.
        eventsOccurred(_briroto, 17, 4, code);
    }

    @Override
    public void getCodeFailed(GServerError error)
    {
        // Failing to get a code is code 8, with the server's error as the extra.
        eventsOccurred(_briroto, 17, 8, error);
    }

    @Override
    public void pairingSucceeded(String code)
    {
        // A confirmed pairing is code 1, with the confirmed code as the extra.
        eventsOccurred(_briroto, 17, 1, code);
    }

    @Override
    public void pairingFailed(GServerError error)
    {
        // A rejected or failed confirmation is code 2, with the server's error as the extra.
        eventsOccurred(_briroto, 17, 2, error);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // The wrapped manager, not the CommonSink, is passed as the source, so listeners see this
        // manager as the sink that raised the event.
        _sink.eventsOccurred(Helpers.<GEventSink>wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private GBrirotoPrivate _briroto;
    private CommonSink _sink;
}
