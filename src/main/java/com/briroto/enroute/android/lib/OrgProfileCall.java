/*
 * Fetches the caller's organization with its config for the current OS and hands the parsed
 * Organization to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Platform;

class OrgProfileCall extends ApiCall
{
	public OrgProfileCall(GApiCallListener listener)
	{
        _listener = listener;
	}

	@Override
	public String url()
    {
        return StaticStrings.str("org/self?config=true&os=") + Platform.getOsName();
    }
    
    @Override
    public void process(GPrimitive response)
    {
        // The whole response is taken as the organization object.
        Organization org = new Organization(response);
        _listener.complete(org, null);
    }
}
