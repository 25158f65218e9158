/*
 * Registers the app for push messages: create() starts a TokenTask, which fetches a token in the
 * background and passes it to GCM.handleRegistration. When that returns false, run() is posted on
 * the handler after retryDelayMillis; it counts the attempt and starts a fresh task.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.briroto.android.hal.gms.common.GoogleCloudMessaging;
import com.briroto.android.hal.gms.common.InstanceId;
import com.briroto.android.lib.Debug;

/**
 * Requests a push token on an AsyncTask. When the token is not accepted it posts itself again, up
 * to four times.
 */
class PushRegistrar implements Runnable
{
    public PushRegistrar(Context context)
    {
        this.context = context;
        // new Handler() binds to the constructing thread's Looper, so that thread needs one, and
        // retried run() calls execute there.
        this.handler = new Handler();
    }

    public static PushRegistrar create(Context context)
    {
        PushRegistrar rc = new PushRegistrar(context);
        rc.registerForPush();
        return rc;
    }

    private void registerForPush()
    {
        // Register
        Debug.log(1, "[InstanceIdService::registerForPUSH] Registering for PUSH...");
        new TokenTask().execute();
    }

    @Override
    public void run()
    {
        attemptCount++;
        retryDelayMillis *= 1;
        registerForPush();
    }

    Context context;
    public Handler handler = null;
    public int attemptCount = 0;
    public long retryDelayMillis = 3 * 1000;

    private class TokenTask extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            onRegistered(result);
        }

        protected String fetchToken(Void... params)
        {
            return InstanceId.getInstance(context).getToken("YOUR_PUSH_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE());
        }

        protected void onRegistered(String token)
        {
            if (!GCM.handleRegistration(context, token))
            {
                // attemptCount is 0 on the first try, so after a failed fourth retry the count is
                // 4 and nothing more is posted.
                if (attemptCount < 4)
                {
                    handler.postDelayed(PushRegistrar.this, retryDelayMillis);
                }
            }
        }
    };
}
