package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Posts a caller-built feedback primitive as the request body without changing it.
 */
class AgentFeedbackSubmissionCall extends ApiCall
{
    @Override
    public int methodType()
    {
        // Set the request to a POST
        return 2;
    }

    @Override
    public String url()
    {
        // Feedback submission endpoint
        return StaticStrings.str("feedback/agents/submit");
    }

    @Override
    public GPrimitive post()
    {
        // Just return the feedback primitive
        return _feedback;
    }

    @Override
    public void process(GPrimitive primitive)
    {
        // Complete! We don't care about the returned value
        _listener.complete(null, null);
    }

    public AgentFeedbackSubmissionCall(GPrimitive feedback, GApiCallListener listener)
    {
        _listener = listener;
        _feedback = feedback;
    }

    private GPrimitive _feedback;
}
