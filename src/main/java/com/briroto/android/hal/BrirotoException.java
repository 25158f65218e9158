package com.briroto.android.hal;

/**
 * Thrown when the host app is not set up as the SDK needs, such as a missing manifest declaration.
 */
public class BrirotoException extends RuntimeException
{
    public BrirotoException(String message)
    {
        // Unchecked, so it passes through setup calls without being declared.
        super(message);
    }
}
