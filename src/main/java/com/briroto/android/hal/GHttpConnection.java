package com.briroto.android.hal;

/**
 * One HTTP request and its response.
 */
public interface GHttpConnection
{
    /**
     * Must be called first, and only once.
     */
    void setUrl(String url);

    String getUrl();

    void setConnectTimeout(int milliseconds);

    void setReadTimeout(int milliseconds);

    void setFollowRedirects(boolean value);

    /**
     * 1 GET, 2 POST, 3 PUT, 4 DELETE.
     */
    void setRequestMethod(int requestMethod);

    /**
     * Request settings must come before establish, which sends the request.
     */
    void setRequestHeader(String name, String value);

    void setCookie(String name, String value);

    void setRequestData(String str);

    /**
     * Only the first length bytes of data form the request body.
     */
    void setRequestData(byte[] data, int length);

    /**
     * The request method set (see setRequestMethod).
     */
    int methodType();

    /**
     * Sends the request and reads the response.
     */
    void establish();

    /**
     * The HTTP status, or 0 if unknown.
     */
    int getResponseCode();

    String getResponseHeader(String name);

    String getCookie(String name);

    String getResponseDataString();

    byte[] getResponseData();

    /**
     * The number of valid bytes in getResponseData.
     */
    int getResponseDataLength();

    /**
     * Aborts the connection; safe from any thread.
     */
    void close();
}
