/*
 * Builds the API call that reports a phase change for one operation and returns that operation to
 * the listener once the server answers.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOperation;

class OperationPhaseCall extends ApiCall
{
	public OperationPhaseCall(GOperation op, String phase, GApiCallListener listener)
	{
		_operation = op;
        _phase     = phase;
		_listener  = listener;
	}

	@Override
	public String url()
    {
        // operation/:id/phase_changed?phase=new_phase
        return StaticStrings.str("operation/") + Helpers.toString(_operation.getId()) + StaticStrings.str("/phase_changed?phase=") + _phase + StaticStrings.str("&populate_ticket=true");
    }
    
    @Override
    public void process(GPrimitive response)
    {
        _listener.complete(_operation, null);
    }

	private GOperation _operation;
	private String _phase;
}
