/*
 * Builds the API call that marks one operation complete and, whatever the response holds, hands
 * that same operation back to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class OperationCompleteCall extends ApiCall
{
	public OperationCompleteCall(GOperationPrivate op, GApiCallListener listener)
	{
		_operation = op;
		_listener  = listener;
	}

	@Override
	public String url()
    {
        // operation/:id/complete
        return StaticStrings.str("operation/") + Helpers.toString(_operation.getId()) + StaticStrings.str("/complete");
    }
    
    @Override
    public void process(GPrimitive response)
    {
        // For id 42 the path is operation/42/complete.
        _listener.complete(_operation, null);
    }

	private GOperationPrivate _operation;
}
