/*
 * Asks a remote API whether it is active by running one HTTP job on a single-thread job queue,
 * then reports true or false to a listener. checkStatus builds the queue and queues a StatusJob
 * only when a base URL exists and no job is in flight. The job builds the status URL, parses the
 * JSON reply, and on completion or abort calls finishCheck. finishCheck clears the job, stops and
 * drops the queue, then notifies the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GApiStatusListener;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class ApiStatusChecker implements GApiStatus
{
	public ApiStatusChecker(String key)
	{
		baseUrl = UrlParser.cleanupBaseUrl(key);
		_handler = HalFactory.createHandler();
	}

	public boolean checkStatus(GApiStatusListener listener)
	{
		boolean queued = false;
		// While a check is running, statusJob is set, so this returns false without touching the
		// queue; a null base URL also returns false.
		if ( (null != baseUrl) && (null == statusJob) && (null != baseUrl) )
		{
			// Initialize the job queue and start it with one thread.
			_jobQueue = new JobQueueImpl(_handler);
			_jobQueue.start(1);
			_jobQueue.setActive(true);

			// Allocate the status job, and add it to the queue.
			statusJob = new StatusJob(Helpers.wrapThis(this), listener);
			_jobQueue.addJob(statusJob);
			queued = true;
		}

		return queued;
	}

	/**
	 * Clearing statusJob here is what lets a later checkStatus call queue a new job.
	 */
	private void finishCheck(boolean active, GApiStatusListener listener)
	{
		// nullify the job to send next request
		statusJob = null;

		// stop the job queue once the job is done
		_jobQueue.stop(true);
		_jobQueue = null;

		// notify the callback
		if ( null != listener )
		{
			listener.statusUpdated(active);
		}
	}

	private static class StatusJob extends HttpJob
	{
		public StatusJob(ApiStatusChecker owner, GApiStatusListener listener)
		{
			this.owner = owner;
			this.listener = listener;
		}

		public void onPreProcess()
		{
			// Build the URL.
			StringBuilder inputUrl = new StringBuilder(256);
			inputUrl.append(StaticConfig.HTTPS());
			inputUrl.append(owner.baseUrl);
			inputUrl.append(StaticConfig.BASE_URL_SUFFIX());
			inputUrl.append(StaticConfig.API_STATUS_URL_PATH());

			// Set the URL in the connector.
			_httpConnection.setUrl(inputUrl.toString());
		}

		public void onProcessResponse()
		{
			if ( isSucceeded() )
			{
				GPrimitive p = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());
				if ( null != p )
				{
					result = p.getString(Helpers.staticString("result"));
					// Only a result of "ok" leads into the nested "response" object, whose
					// "status" value replaces result.
					if( !Helpers.isEmpty(result) && result.equals("ok") )
					{
						GPrimitive r = p.get(Helpers.staticString("response"));
						if( null != r )
						{
							result = r.getString(Helpers.staticString("status"));
						}
					}
				}

				// A missing or empty result becomes "failure" after a successful request, so the
				// active flag handed to finishCheck comes out false.
				if ( Helpers.isEmpty(result) )
				{
					result = Helpers.staticString("failure");
				}
			}
		}
	    
	    public void onComplete()
	    {
	        super.onComplete();

	        if ( !isSucceeded() )
	        {
	        	// Failed attempts are tolerated until more than four have been counted; the job is
	        	// then aborted and the listener is told the API is inactive.
	        	if ( _failures > 4 )
	        	{
	        		abort();
	        		owner.finishCheck(false, listener);
	        	}
	        }
	        else
	        {
	        	// The API counts as active only when the final result string is exactly "ok".
	        	owner.finishCheck(result.equals("ok"), listener);
	        }
	    }

        public void onAbort()
        {
        	super.onAbort();
        	owner.finishCheck(false, listener);
        }

		private ApiStatusChecker owner;
		private GApiStatusListener listener;
		private String result;
	}

	// internal state
	private GHandler _handler;
	private GJobQueue _jobQueue;
	private GJob statusJob;
	private String baseUrl;
}
