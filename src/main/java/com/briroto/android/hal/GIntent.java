/*
 * Interface that collects the parts of an intent, such as action, target, data, flags and extras,
 * for a GInvocationAgent to check, install, start or broadcast.
 */
package com.briroto.android.hal;

/**
 * An intent to hand to a GInvocationAgent.
 */
public interface GIntent
{
    void setAction(String action);

    void setClassName(String className);

    void setData(String uri);

    void setFlags(int flags);

    void setPackage(String packageName);

    void setType(String mimeType);

    void putExtra(String name, String value);

    void putExtra(String name, int value);

    void putExtra(String name, long value);

    void putExtra(String name, float value);

    void putExtra(String name, double value);

    void putExtra(String name, boolean value);
}
