package com.briroto.android.hal;

/**
 * Sends SMS messages.
 */
public interface GSmsProvider
{
    /**
     * 1 if the device can send SMS, 3 if not.
     */
    int canDeviceSendSms();

    /**
     * Returns true if the message was sent or queued; the listener hears the outcome.
     */
    boolean sendSms(String destination, String message, GSmsListener listener);
}
