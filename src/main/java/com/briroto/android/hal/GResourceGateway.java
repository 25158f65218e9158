package com.briroto.android.hal;

/**
 * Looks up the notification resources by index.
 */
public interface GResourceGateway
{
    /**
     * The drawable resource id at the index: 0-9 viewer-count badges, 10 arrived, 11 low battery,
     * 12 received, 13 warning.
     */
    int getDrawable(int pos);

    /**
     * The string resource id at the index, or -1.
     */
    int getString(int pos);
}
