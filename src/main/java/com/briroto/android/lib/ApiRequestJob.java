package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonParser;

/**
 * HTTP job that sends a request to an API endpoint and parses the JSON response.
 */
class ApiRequestJob extends HttpJob
{
	public ApiRequestJob(boolean secure, String path, GApiEndpoint endpoint)
	{
		// store secure/clear flag
		m_secure = secure;

		// store path
		m_path = path;

		// store endpoint
		m_endpoint = endpoint;
	}

	@Override
	public void onPreProcess()
	{
		// create the API url
		m_url = ApiRequest.buildUrl(m_secure, m_path, m_endpoint);

		// store in http job
		_httpConnection.setUrl(m_url);

		// fill out the details, grab the POST data, if any
		String post = m_endpoint.post();

		// determine request method
		int requestMethod = pickMethod(m_endpoint.methodType(), post);

		// Proper content type
		if (!Helpers.isEmpty(post))
		{
			// The JSON content type is set only when there is a body; an empty or null post sends
			// no such header.
			_httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
		}

		// copy into HTTP job
		_httpConnection.setRequestMethod(requestMethod);
		_httpConnection.setRequestData(post);

		// Debug
		Debug.dumpPackets(post);
	}

	@Override
	public void onProcessResponse()
	{
		// deal with the goods
		if (isSucceeded())
		{
			// get the service data
			String data = _httpConnection.getResponseDataString();

			// Debug
			Debug.dumpPackets(data);

			// process, set return value
			GJsonParser parser = new JsonParser();
			parser.pushHandler(m_endpoint.getHandler(parser));
			// Success follows the JSON parse result, so a 200 response with bad JSON counts as
			// failed.
			boolean result = parser.parse(data);
			parser.clearStack();
			_success = result;
		}
	}

	@Override
	public void onComplete()
	{
		// do base class complete
		super.onComplete();

		// success/failure
		if(!isSucceeded())
		{
			// process it
			cancelIfNotRetryable(false);
		}
		else
		{
			// The endpoint applies the parsed result here; a false return is logged with the
			// endpoint's own error details.
			if (m_endpoint.process())
			{
				Debug.log(3, m_url + " succeeded");
			}
			else
			{
				Debug.log(4, m_url +
						" failed with error: " + m_endpoint.getError() +
						" details: " + m_endpoint.getErrorDetail());
			}
		}
	}

	@Override
	public void onRetry()
	{
		// do base class retry
		super.onRetry();

		// process it
		cancelIfNotRetryable(true);
	}

	/**
	 * The endpoint decides retries from the failure count; when it declines, it is cancelled
	 * before the job aborts.
	 */
	private void cancelIfNotRetryable(boolean isRetryAttempt)
	{
		// ask for retry instructions
		if (!m_endpoint.shouldRetry(isRetryAttempt, _failures))
		{
			// endpoint no longer is interested
			m_endpoint.cancel();

			// abort us
			abort();
		}
	}

	private boolean m_secure;
	private String m_path;
	private String m_url;
	private GApiEndpoint m_endpoint;
}
