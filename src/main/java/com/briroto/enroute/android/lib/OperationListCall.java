package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;

/**
 * Fetches ongoing operations of the signed-in agent and builds a fresh Operation for each entry,
 * none with a ticket yet.
 */
class OperationListCall extends ApiCall
{
	public OperationListCall(GApiCallListener listener)
	{
        _listener = listener;
	}

	@Override
	public String url()
    {
		// Ongoing operations of the current agent
        return StaticStrings.str("agent/self/operations?state=ongoing");
    }
    
    @Override
    public void process(GPrimitive response)
    {
        // The response size is only used as a starting capacity; an empty array yields an empty
        // list, not null.
        GVector<GOperation> operations = new GVector<GOperation>(response.size());
		GPrimitive operationList = response;	// Response was just the array of Operations

		// Loop through the Operations and create operation list
		for (GPrimitive operation : operationList.getArray())
		{
			operations.addElement(new Operation(operation));
		}

        _listener.complete(operations, null);
    }
}
