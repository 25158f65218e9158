package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

class ImageDownloadJob extends HttpJob
{
	@Override
	public boolean checkResponse(int status, int contentLength)
	{
		// A 200 response with zero content length counts as a failure, because it holds no image.
		return ((200 == status) && (0 != contentLength));
	}

	@Override
	public void onPreProcess()
	{
		// A plain GET: the cookie and the auth header go as request headers
		HttpResourceLoader.openRequest(_httpConnection, url);
		if (!Helpers.isEmpty(cookie))
		{
			_httpConnection.setRequestHeader(Helpers.staticString("Cookie"), cookie);
		}
		if (!Helpers.isEmpty(authHeader))
		{
			_httpConnection.setRequestHeader(Helpers.staticString("Authorization"), authHeader);
		}
	}

	@Override
	public void onProcessResponse()
	{
		if (isSucceeded())
		{
			if (checkJsonResponse)
			{
				// A JSON content type means no image came back.
				String contentType = _httpConnection.getResponseHeader(Helpers.staticString("Content-Type"));
				// Only an exact "application/json" value is caught; a value carrying a charset
				// suffix is not.
				if (!Helpers.isEmpty(contentType) && contentType.equals("application/json"))
				{
					// Dump the packets...
					Debug.dumpPackets(_httpConnection.getResponseDataString());

					// ...Abort the job
					abort();

					// ...And get out
					return;
				}
			}

			// Grab the drawable from the fetched resource
			drawable = HttpResourceLoader.fetchDrawable(_httpConnection);
		}
	}

	@Override
	public void onComplete()
	{
		// do base class complete
		super.onComplete();

		// check state
		if (!_briroto.isStarted())
		{
			return;
		}

		// With no drawable, the image stays pending until more than 5 failures, which means at
		// least 6, and then it is marked with state 3.
		if (null == drawable)
		{
			// give up after too many failures
			if (_failures > 5)
			{
				image.setState(3);
				image.eventsOccurred(_briroto, 7, 1, image);
				abort();
			}
		}
		else
		{
			// set the details
			image.setDrawable(drawable);

			// update state
			image.setState(2);
			image.eventsOccurred(_briroto, 7, 1, image);
		}
	}

	@Override
	public void onAbort()
	{
		// do base class abort
		super.onAbort();

		// check state
		if (!_briroto.isStarted())
		{
			return;
		}

		// fire events
		image.setState(3);
		// Aborting after the core has stopped fires no event and leaves the image state as it was.
		image.eventsOccurred(_briroto, 7, 1, image);
	}

	public ImageDownloadJob()
	{
	}

	public ImageDownloadJob(GBrirotoPrivate briroto, GImagePrivate img, String url, String cookie)
	{
		// initialize
		_briroto = briroto;
		image = img;
		this.url = url;
		this.cookie = cookie;

		// and go
		image.setState(1);
	}

	protected GBrirotoPrivate _briroto;
	protected GImagePrivate image;
	protected String url;
	protected String cookie;
	protected String authHeader;
	protected GDrawablePrivate drawable;

	protected boolean checkJsonResponse = true;
}
