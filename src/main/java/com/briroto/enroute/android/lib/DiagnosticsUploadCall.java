package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * The DiagnosticsUploadCall class represents the api call for submitting diagnostics logs.
 * @hide
 */
class DiagnosticsUploadCall extends ApiCall
{
    ////
    // members
    ////

    private GPrimitive _data;


    ////
    // public methods
    ////

    public DiagnosticsUploadCall(GPrimitive data, GApiCallListener listener)
    {
        _data = data;
        _listener = listener;
    }


    ////
    // ApiCall methods
    ////

    @Override
    public int methodType()
    {
        // Passed to httpMethodEnumToString when batched; this call is a POST to logs/submit.
        return 2;
    }

    @Override
    public String url()
    {
        return H.str("logs/submit");
    }

    @Override
    public GPrimitive post()
    {
        return _data;
    }

    @Override
    public void process(GPrimitive response)
    {
        // a valid response completes the call
        _listener.complete(_data, null);
    }
}
