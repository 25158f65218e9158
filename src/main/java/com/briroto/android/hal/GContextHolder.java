package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.GBriroto;

/**
 * Holds the Android context and the notification resources the SDK works with.
 */
public interface GContextHolder
{
    /**
     * A null context is ignored.
     */
    void setContext(Context context);

    /**
     * The context last set; a null one never replaces it.
     */
    Context getContext();

    /**
     * A null gateway is ignored.
     */
    void setResourceGateway(GResourceGateway gateway);

    /**
     * The gateway last set; a null one never replaces it.
     */
    GResourceGateway getResourceGateway();

    /**
     * Checks that the host manifest has everything a full SDK instance needs; throws if not.
     */
    void verifyFullConfiguration(GBriroto briroto);

    /**
     * Checks that the host manifest declares the background service; throws if not.
     */
    void verifyLiteConfiguration(GBriroto briroto);
}
