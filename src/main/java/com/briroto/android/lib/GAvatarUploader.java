package com.briroto.android.lib;

/**
 * Uploads the user's avatar while the SDK runs.
 */
interface GAvatarUploader
{
    void start(GBrirotoPrivate briroto);

    void stop();
}
