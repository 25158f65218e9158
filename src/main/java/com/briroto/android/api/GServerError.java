package com.briroto.android.api;

/**
 * An error reported by the server for an account request.
 */
public interface GServerError
{
}
