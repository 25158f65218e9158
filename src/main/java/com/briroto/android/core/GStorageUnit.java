package com.briroto.android.core;

/**
 * A single unit of persistent storage holding one primitive.
 */
public interface GStorageUnit
{
    void save(GPrimitive primitive);

    GPrimitive load();

    void remove();
}
