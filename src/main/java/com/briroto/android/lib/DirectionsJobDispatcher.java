/*
 * Turns a directions request into one queued job, choosing the job class from the integer "src"
 * value of the provider.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DirectionsJobDispatcher
{
	public static void dispatchDirectionsJob(GJobQueue queue, GPrimitive provider, GPrimitive params, GDirectionsPrivate request)
	{
		// what type of request to make depends on the provider
		int source = (int)provider.getLong(Helpers.staticString("src"));
		// Source 4 also needs the "base_url" and "access_token" entries the caller put into
		// params. Any source other than 1, 3 or 4 adds no job, so nothing is fetched for the
		// request.
		switch (source)
		{
			case 1:
				queue.addJob(new LocalDirectionsJob(request));
				break;
			case 3:
				queue.addJob(new ProviderDirectionsJob(provider, request));
				break;
			case 4:
				String baseUrl = params.getString(CoreFactory.createString("base_url"));
				String accessToken = params.getString(CoreFactory.createString("access_token"));
				queue.addJob(new TokenDirectionsJob(baseUrl, provider, accessToken, request));
				break;
			default:
				break;
			}
	}
}
