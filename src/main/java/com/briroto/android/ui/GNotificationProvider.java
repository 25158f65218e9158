package com.briroto.android.ui;

import android.app.Service;

import com.briroto.android.api.GBriroto;

/**
 * Shows the SDK's status-bar notifications while its background service runs.
 */
public interface GNotificationProvider
{
    /**
     * Gets the service that started and its SDK; serviceStopped() follows when it ends.
     */
    void serviceStarted(Service service, GBriroto briroto);

    void serviceStopped();
}
