/*
 * Events logged through any logEvent overload go to the debug log and are appended as maps to a
 * shared array, which keeps only the newest MAX_EVENTS. start posts an UploadTask on the SDK's
 * handler when the upload frequency is positive. Each run takes the array, replacing it with an
 * empty one, queues one job posting the events with the log file, and schedules the next run. stop
 * cancels the pending task and drops the SDK reference, so a task that still runs afterwards does
 * nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Records diagnostic events (state changes, network failures, arrivals, crashes) in the log and,
 * when the config sets a log upload frequency ("g.logUpFrq", in milliseconds), uploads them with
 * the file log to the log url ("g.logUrl": a path under the API base of the server, or a full url)
 * at that frequency: POST {"device", "time", "events": [{"time", "category", "key", "value",
 * "ticket"}], "log"}.
 */
class DiagnosticsImpl implements GDiagnosticsManager
{
    public DiagnosticsImpl()
    {
        // Type 1 is the list kind, the same one decodeFavorites checks before calling size() and
        // get(i).
        _events = new Primitive(1);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // scheduleUpload reads the config through _briroto, so the field must be set first.
        scheduleUpload();
    }

    @Override
    public void stop()
    {
        // Calling stop twice, or before start, is harmless: each field is checked or simply
        // cleared.
        if ((null != _briroto) && (null != _uploadTask))
        {
            _briroto.getHandler().cancel(_uploadTask);
        }
        // Clearing the task makes the identity check in UploadTask.run fail for a task already
        // posted, so it neither uploads nor reschedules.
        _uploadTask = null;
        _briroto = null;
    }

    @Override
    public void logEvent(String category)
    {
        logEvent(null, category, null, null);
    }

    @Override
    public void logEvent(String category, String key, String value)
    {
        logEvent(null, category, key, value);
    }

    /**
     * May be called from any thread (crash reports come from the failing one).
     */
    @Override
    public void logEvent(GTicket ticket, String category, String key, String value)
    {
        // The volatile field is read once, so a stop on another thread cannot null it between this
        // check and its use for the event's time.
        GBrirotoPrivate briroto = _briroto;
        String ticketId = (null == ticket) ? null : ticket.getId();
        Debug.log(3, "[Diagnostics] " + category + (null != key ? " " + key + "=" + value : "") +
                (null != ticketId ? " ticket " + ticketId : ""));

        GPrimitive event = new Primitive(2);
        // Before start, or after stop, the system clock is used instead of the SDK's time.
        event.put(Helpers.staticString("time"), (null != briroto) ? briroto.getTime() : System.currentTimeMillis());
        event.put(Helpers.staticString("category"), category);
        if (null != key)
        {
            event.put(Helpers.staticString("key"), key);
            event.put(Helpers.staticString("value"), value);
        }
        if (null != ticketId)
        {
            event.put(Helpers.staticString("ticket"), ticketId);
        }
        // The lock is needed because logEvent runs on any thread while upload swaps the array on
        // the handler.
        synchronized (this)
        {
            _events.put(event);
            // Only the latest events are kept for the upload
            if (_events.size() > MAX_EVENTS)
            {
                GPrimitive kept = new Primitive(1);
                // With 201 events, indices 1 to 200 are copied, so only the oldest one is dropped.
                for (int i = _events.size() - MAX_EVENTS; i < _events.size(); ++i)
                {
                    kept.put(_events.get(i));
                }
                _events = kept;
            }
        }
    }

    private void scheduleUpload()
    {
        long frequency = _briroto.getConfigPrivate().getLogUploadFrequency();
        // With a frequency of 0 or less no task is posted, which also ends the chain of uploads.
        if (frequency > 0)
        {
            _uploadTask = new UploadTask(Helpers.wrapThis(this));
            _briroto.getHandler().postDelayed(_uploadTask, frequency);
        }
    }

    private void upload()
    {
        // Reached when stop ran after this task was posted; nothing is sent or rescheduled.
        if (null == _briroto)
        {
            return;
        }

        GPrimitive events;
        synchronized (this)
        {
            // Events are taken out even when no log url is set, so they are dropped then instead
            // of accumulating.
            events = _events;
            _events = new Primitive(1);
        }

        GConfigPrivate config = _briroto.getConfigPrivate();
        String logUrl = config.getLogUrl();
        if (!Helpers.isEmpty(logUrl))
        {
            if (logUrl.indexOf("://") < 0)
            {
                // A relative path such as "diag/log" is joined to HTTPS() and the prepared server
                // base.
                logUrl = StaticConfig.HTTPS() + UrlParser.prepareBaseUrlServer(_briroto.getBaseUrl()) + logUrl;
            }
            long time = _briroto.getTime();
            GPrimitive body = new Primitive(2);
            body.put(Helpers.staticString("device"), config.getDeviceId());
            body.put(Helpers.staticString("time"), time);
            body.put(Helpers.staticString("events"), events);
            // The same time stamps the body and selects the log file sent with it.
            body.put(Helpers.staticString("log"), Debug.getLogFile(time));

            LogUploadJob job = new LogUploadJob(logUrl, JsonSerializer.toString(body));
            job.setAuthorization(_briroto.getServerPost().getAccessToken());
            _briroto.getJobQueue().addJob(job);
        }

        // Rescheduling rereads the frequency each round, so a new config value takes effect at the
        // next run.
        scheduleUpload();
    }

    private static class UploadTask implements Runnable
    {
        public UploadTask(DiagnosticsImpl diagnostics)
        {
            _diagnostics = diagnostics;
        }

        @Override
        public void run()
        {
            // A replaced or stopped task no longer matches _uploadTask and is ignored.
            if (this == _diagnostics._uploadTask)
            {
                _diagnostics.upload();
            }
        }

        private DiagnosticsImpl _diagnostics;
    }

    /**
     * Posts one log; gives up after a few failed tries.
     */
    private static class LogUploadJob extends HttpJob
    {
        public LogUploadJob(String url, String body)
        {
            _url = url;
            _body = body;
        }

        @Override
        public void onPreProcess()
        {
            _httpConnection.setUrl(_url);
            _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
            _httpConnection.setRequestMethod(2);
            _httpConnection.setRequestData(_body);
        }

        @Override
        public void onComplete()
        {
            super.onComplete();
            // A failed job is aborted once its failure count reaches MAX_TRIES (3), and a warning
            // is logged.
            if (!isSucceeded() && (_failures >= MAX_TRIES))
            {
                Debug.log(4, "[Diagnostics] log upload to " + _url + " failed");
                abort();
            }
        }

        private String _url;
        private String _body;
    }

    private static final int MAX_EVENTS = 200;
    private static final int MAX_TRIES = 3;

    /**
     * Volatile because logEvent reads it from any thread while start and stop write it.
     */
    private volatile GBrirotoPrivate _briroto;
    private GPrimitive _events;
    private UploadTask _uploadTask;
}
