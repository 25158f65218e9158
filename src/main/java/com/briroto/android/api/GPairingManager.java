package com.briroto.android.api;

/**
 * Pairs another device with this account through a code; reports on listener 17.
 */
public interface GPairingManager extends GEventSink
{
}
