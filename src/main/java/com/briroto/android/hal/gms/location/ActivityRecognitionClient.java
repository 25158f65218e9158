package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;

/**
 * Activity recognition client; the gms6 and gms7 layers implement it over Play Services.
 */
public abstract class ActivityRecognitionClient
{
    public abstract void connect();

    public abstract void disconnect();

    /**
     * Results arrive by callbackIntent; removal needs a matching PendingIntent.
     */
    public abstract void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent);

    public abstract void removeActivityUpdates(PendingIntent callbackIntent);
}
