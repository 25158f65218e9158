package com.briroto.android.hal;

/**
 * Checks for, installs and invokes other applications.
 */
public interface GInvocationAgent
{
    /**
     * All four take an intent made by HalFactory.createIntent.
     */
    boolean isInstalled(GIntent intent);

    boolean install(GIntent intent);

    boolean startActivity(GIntent intent);

    boolean sendBroadcast(GIntent intent);
}
