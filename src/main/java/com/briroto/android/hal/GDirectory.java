/*
 * Interface for one SDK directory, returned by HalFactory.openDirectory or createDirectory; its
 * files are read, written and deleted by name.
 */
package com.briroto.android.hal;

/**
 * A directory of the SDK's private files.
 */
public interface GDirectory
{
    boolean hasFile(String name);

    boolean deleteFile(String name);

    String readText(String name);

    boolean writeText(String name, String contents);

    byte[] readBinary(String name);

    boolean writeBinary(String name, byte[] binary, int length);

    GVector<String> getContents();
}
