package com.briroto.android.hal;

import android.os.Build;
import android.os.Looper;

import com.briroto.android.lib.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * Most HALs should have an implementation of this class which should be
 * used to create objects which will implement GHttpConnection.
 * <p>
 * Internal use only.  SDK users should never need to call directly
 * into this class.
 * 
 */
class AndroidHttpConnection implements GHttpConnection
{
    // Static block to disable keep alive on SDK versions below 8
    static
    {
        try
        {
            // Keep-alive is turned off process-wide on SDK levels below 8. This runs once, when
            // the class loads.
            if (Build.VERSION.SDK_INT < 8)
            {
                System.setProperty("http.keepAlive", "false");
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Default constructor.  
     */
    public AndroidHttpConnection()
    {
        // Initialize
        _connection = null;
        _url = null;
        // GET
        _requestMethod = 1;
        _responseData = null;
        _responseString = null;
    }

    /**
     * Sets the object's URL.
     * <p>
     * Must be called before any other method and must only be called once.
     * 
     * @param url The URL.
     */
    public void setUrl(String url)
    {
        // Initialize
        HttpURLConnection connection = null;
        try {
            // The full URL, including any query string, goes to the debug log.
            Debug.log(1, "URL: \"" + url + "\"");

            // Check we are connected
            if (!ConnectivityChecker.isConnected()) {
                Debug.log(1, "[BrirotoHttpConnection.setUrl] Not connected");
                // When offline, _connection stays null, so every later setter becomes a no-op and
                // getResponseCode returns 0.
                return;
            }

            // Validate url and create a connection
            URL o = new URL(url);
            // openConnection does no network I/O; the request is sent when establish() or the
            // first response read happens.
            connection = (HttpURLConnection) o.openConnection();
            if (null != connection) {
                // Apply a browser-compatible hostname verifier on HTTPS connections
                applyHostnameVerifier(o, connection);
            }
            // _url is set only when no exception occurs, so getUrl() returns null for a malformed
            // URL.
            _url = url;
            _connection = connection;
        }
        catch (Throwable e) {
            // Invalidate
            _connection = null;
        }

        // Did it fail?
        if (null == _connection) {
            // Failure is only logged; callers find out through a null connection and response code
            // 0.
            Debug.log(5, "Failed to open URL: \"" + url + "\"");
        }
    }

    /**
     * Gets the object's URL.
     * 
     * @return Object's URL, or null.
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * Sets the socket connection timeout.
     * <p>
     * Must be called before calling <code>establish()</code>.
     * 
     * @param milliseconds The timeout value in milliseconds.
     */
    public void setConnectTimeout(int milliseconds)
    {
        // Set timeout
        try {
            if (null != _connection) {
                _connection.setConnectTimeout(milliseconds);
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Sets the read timeout.
     * <p>
     * Must be called before calling <code>establish()</code>.
     * 
     * @param milliseconds The timeout value in milliseconds.
     */
    public void setReadTimeout(int milliseconds)
    {
        // Set timeout
        try {
            if (null != _connection) {
                _connection.setReadTimeout(milliseconds);
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Sets whether new URLs should be followed automatically.
     *
     * @param value TRUE to follow new URLs, FALSE to not.
     */
    public void setFollowRedirects(boolean value)
    {
        // Set new setting
        try {
            if (null != _connection) {
                _connection.setInstanceFollowRedirects(value);
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Sets the object's request method.
     * <p>
     * Must be called before calling <code>establish()</code>.
     * 
     * @param requestMethod 2 for POST, 3 for PUT, 4 for DELETE, anything else for GET.
     */
    public void setRequestMethod(int requestMethod)
    {
        // Set request method
        try {
            if (null != _connection) {
                // The method is recorded only when a connection exists, so methodType() keeps
                // returning GET (1) after setUrl failed.
                _requestMethod = requestMethod;
                _connection.setDoInput(true);
                if (2 == requestMethod) {
                    // POST and PUT enable output so establish() can write a body; DELETE and GET
                    // disable it, so a body set for them fails when the output stream is opened.
                    _connection.setDoOutput(true);
                    _connection.setRequestMethod("POST");
                }
                else if (3 == requestMethod) {
                    _connection.setDoOutput(true);
                    _connection.setRequestMethod("PUT");
                }
                else if (4 == requestMethod) {
                    _connection.setDoOutput(false);
                    _connection.setRequestMethod("DELETE");
                }
                else {
                    _connection.setDoOutput(false);
                    _connection.setRequestMethod("GET");
                }
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Sets one of more HTTP request headers.
     * <p>
     * Must be called before calling <code>establish()</code>.
     * 
     * @param name Header name.
     * @param value Header value.
     */
    public void setRequestHeader(String name, String value)
    {
        // Set header
        try {
            if (null != _connection) {
                _connection.setRequestProperty(name, value);
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Sets a cookie for the next HTTP request.
     * <p>
     * Must be called before calling <code>establish()</code>.
     * 
     * @param name Cookie name.
     * @param value Cookie value.
     */
    public void setCookie(String name, String value)
    {
        // Cookies are not supported; the call only logs.
        Helpers.logTODO();
    }

    /**
     * Sets string data to use as the HTTP request body.
     * <p>
     * Must be called before calling <code>establish()</code>.  If actually
     * sending a request, data must be set.
     * 
     * @param str Body of data in the form of a string.
     */
    public void setRequestData(String str)
    {
        // Clear
        _requestData = null;
        // The body is cleared first, so a null string or an encoding failure leaves no body
        // instead of the old one.
        _requestLength = 0;

        // Set new setting
        try {
            if (null != str) {
                // Encoded as UTF-8, so the length is in bytes, not characters.
                _requestData = str.getBytes("UTF-8");
                _requestLength = _requestData.length;
            }
        } catch (Throwable e) {
            Debug.ex(e, false);
        }
    }

    /**
     * Sets binary data to use as the HTTP request body.
     * <p>
     * Must be called before calling <code>establish()</code>.  If actually
     * sending a request, data must be set.
     * 
     * @param data Body of data.
     * @param length Number of bytes in the body of data.
     */
    public void setRequestData(byte[] data, int length)
    {
        _requestData = data;
        // length may be less than data.length; only the first length bytes are sent.
        _requestLength = length;
    }

    /**
     * Gets the object's request method.
     * 
     * @return Returns the request method set.
     */
    public int methodType()
    {
        return _requestMethod;
    }

    /**
     * Establishes and sends the request to the server.
     * <p>
     * Writes the request data, if any, to the connection.  The response
     * can then be read with <code>getResponseCode()</code> and
     * <code>getResponseData()</code>.
     * 
     * @see #getResponseData()
     * @see #getResponseCode()
     * @see #close()
     */
    public void establish()
    {
        // Validate connection
        if (null != _connection)
        {
            // Log out memory info
            DebugBase.logMemory(null);
            // Send body data if we have some
            if (_requestLength > 0) {
                // Grab an output stream
                OutputStream output = null;
                try {
                    // Grab the output stream first
                    if (null != _connection) {
                        // Fixed length streaming has to be set before the output stream is opened,
                        // and sends a Content-Length header instead of buffering the whole body.
                        _connection.setFixedLengthStreamingMode(_requestLength);
                    }
                    output = openOutput();
                    if (null != output)
                    {
                        // A body is sent only when _requestLength > 0; write failures are logged
                        // and swallowed, and surface later as an error or 0 from getResponseCode.
                        output.write(_requestData, 0, _requestLength);
                        output.flush();
                    }
                }
                catch (Throwable e) {
                    Debug.ex(e, false);
                }
                finally {
                    // Always close the stream
                    if (null != output) {
                        try { output.close(); }
                        catch (Throwable e) {
                            Debug.ex(e, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the response code from the request.
     * 
     * @return The HTTP response code, or 0 if unknown.
     */
    public int getResponseCode()
    {
        Throwable error = null;

        // Validate connection
        if (null != _connection) {
            // Grab the response code
            try {
                // Return code if we got one
                return _connection.getResponseCode();
            }
            catch (Throwable e) {
                // HttpURLConnection may throw on some responses even though headers came back, so
                // a "status" header such as "401 Unauthorized" is parsed for its first token.
                error = e;
                try {
                    // On failure there may still be a "status" header, attempt to read it
                    String line = _connection.getHeaderField("status");
                    if (!Helpers.isEmpty(line)) {
                        Vector parts = Helpers.strSplit(line, ' ');
                        int code = Helpers.parseInt((String) parts.elementAt(0));
                        if (code > 0) {
                            return code;
                        }
                    }
                }
                catch (Throwable e2) {
                    Debug.ex(e2, false);
                }
            }

        }

        // If we have an error, assume code and ignore exception
        if (null != error) {
            // Some platform HTTP stacks report a 401 with no WWW-Authenticate header by throwing
            // an IOException with this exact message, so it is mapped back to 401. Only the exact
            // IOException class matches, not subclasses.
            if (error.getClass().equals(IOException.class) &&
                Helpers.safeEquals(error.getMessage(), "Received authentication challenge is null"))
            {
                return 401;
            }
            Debug.log(4, "BrirotoHttpConnection.getResponseCode() threw " + error.getMessage());
        }

        // We failed somehow...
        return 0;
    }

    /**
     * Gets a response header's value.
     * 
     * @param name Header name (case-insensitive).
     * 
     * @return Header value, or null if header was not received.
     */
    public String getResponseHeader(String name)
    {
        // Grab a header
        try {
            // Return header, if we got one
            if (null != _connection) {
                return _connection.getHeaderField(name);
            }
        }
        catch (Throwable e) {}

        // We failed somehow...
        return null;
    }

    /**
     * Gets the cookie received with the response.
     * 
     * @return Cookie, or null.
     */
    public String getCookie(String name)
    {
        Helpers.logTODO();
        return null;
    }

    /**
     * Gets the response data as a String.
     * <p>
     * Uses the platform's default charset.
     * 
     * @return String containing the response data, or null.
     */
    public String getResponseDataString()
    {
        // Cached after the first call. Decoding uses the platform default charset, not the
        // response's declared charset.
        if (_responseString!=null) return _responseString;
        byte[] data = getResponseData();
        if (data==null) return null;
        // A zero-length body gives null data and so null here, not an empty string.
        _responseString = new String(data);
        return _responseString;
    }

    /**
     * Gets the data received with the response.
     *
     * @return Byte array containing the data, or null
     */
    public byte[] getResponseData()
    {
        // If we haven't read yet, do so now
        if (!_responseRead) { readResponse(); }
        // Return the data we now have
        return _responseData;
    }

    /**
     * Gets the length from the data received with the response.
     *
     * @return Length of the data, or 0
     */
    public int getResponseDataLength()
    {
        int length = 0;

        // Validate
        try {
            // Grab data
            byte[] data = getResponseData();
            if (null != data) {
                length = data.length;
            }
            else if (null != _connection) {
                // When no body was read, this falls back to the declared Content-Length, which may
                // be -1 if unknown.
                length = _connection.getContentLength();
            }
        }
        catch (Throwable e) {
            Debug.ex(e, false);
        }

        // Done
        return length;
    }

    /**
     * Attempts to close the socket.  This will also cancel existing
     * transmissions. 
     * <p>
     * This should be safe to call from any thread.
     */
    public void close()
    {
        // If we need to close, then do so
        if (null != _connection) {
            try {
                // If we are on the main thread, do this asynchronously
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // Disconnecting can do network I/O, so on the main thread it is handed to the
                    // pool and close() runs again there. _connection is still set on return.
                    BrirotoThreadPool.instance().submit(new CloseTask());
                    return;
                }
            }
            catch (Throwable e) {
            }
            // We aren't on the main thread, just close it
            try { _connection.disconnect(); }
            catch (Throwable e) {
            }
            // After this every method treats the object as unconnected; a later readResponse()
            // returns nothing.
            _connection = null;
        }
    }

    /**
     * Run helper
     */
    private class CloseTask implements Runnable
    {
        public void run() { close(); }
    }

    /**
     * Attempts to open the connection's output stream.
     *
     * @return Stream to the connection's output
     */
    private OutputStream openOutput()
    {
        // Validate
        if (null != _connection) {
            try {
                // Attempt to open the stream
                return _connection.getOutputStream();
            }
            catch (Throwable e) {
                Debug.ex(e, false);
            }
        }

        // Failed somehow
        return null;
    }

    /**
     * Attempts to open the connection's input stream.  If the input stream
     * cannot be opened, but the error stream can, it returns the error
     * stream.
     *
     * @return Stream to the connection's input or error stream
     */
    private InputStream openInput()
    {
        InputStream input = null;

        // Validate
        if (null != _connection) {
            // Grab the input stream
            try {
                // Attempt to read from the input stream
                input = _connection.getInputStream();
            }
            catch (Throwable e) {
                Debug.ex(e, false);
                input = null;
            }

            // If we don't have input data, attempt to read from the error stream
            if (null == input) {
                Debug.log(4, "Failed to get input stream.  Attempting to get error stream.");
                try {
                    // For HTTP error statuses getInputStream throws, and the body is available
                    // only through the error stream, which may be null.
                    input = _connection.getErrorStream();
                    Debug.log(4, "Error stream: " + ((null != input) ? "not null" : "null"));
                }
                catch (Throwable e) {
                    Debug.ex(e, false);
                }
            }

            // Create a gzipped stream if the server reports the data is gzipped
            try {
                String encoding = _connection.getHeaderField("Content-Encoding");
                if (!Helpers.isEmpty(encoding) && encoding.equalsIgnoreCase("gzip")) {
                    // A null input makes the GZIPInputStream constructor throw; it is caught and
                    // the null is returned.
                    input = new GZIPInputStream(input);
                }
            }
            catch (Throwable e) {
                Debug.ex(e, false);
            }
        }

        // Return whatever we have
        return input;
    }

    /**
     * Reads the response from the server
     *
     * @return TRUE if the response was read, FALSE otherwise
     */
    private boolean readResponse()
    {
        boolean success = false;

        // Validate connection and no successful read yet
        if (null != _connection && !_responseRead) {
            InputStream input = null;
            // Read the response
            _responseRead = true;
            try {
                // If we have content, then grab the content length
                int length = (int) _connection.getContentLength();
                Debug.log(1, "Response content-length: " + length);
                // An explicit Content-Length of 0 counts as success with null data. An unknown
                // length (-1) still reads until end of stream.
                if (length == 0) {
                    // No body data
                    success = true;
                    return success;
                }

                // Open the input stream
                input = openInput();
                if (null != input) {
                    // Create a buffer to store the incoming data
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    // Small or unknown (negative) lengths use a 1K read buffer,
                    // larger ones twice the length up to 8K
                    int sz = (length <= 512) ? 
                             1024 : Math.min(8192, length * 2);
                    // For example length 2000 gives a 4000-byte buffer, and 100000 is capped at
                    // 8192. This sets only the chunk size; the body can be any length.
                    byte[] bytes = new byte[sz];

                    // Read bytes into the buffer
                    while (true) {
                        // Attempt to read
                        length = input.read(bytes, 0, bytes.length);

                        // Did we reach the end?
                        if (length < 0) {
                            break;
                        }

                        // Write the new data to the buffer
                        buffer.write(bytes, 0, length);
                    }
                    Debug.log(1, "Response bytes read: " + buffer.size());

                    // Return the full response
                    _responseData = buffer.toByteArray();
                    success = true;
                }
            }
            catch (Throwable e) {
                Debug.ex(e, false);
            }
            finally {
                // If we have an input stream, then close it
                if (null != input) {
                    try { input.close(); }
                    catch (Throwable e) {
                        Debug.ex(e, false);
                    }
                }
            }
        }

        // Done
        return success;
    }

    /**
     * Public and static so other callers can apply the same verifier to their connections; plain
     * HTTP connections are left unchanged.
     */
    public static void applyHostnameVerifier(URL url, HttpURLConnection urlConnection) {
        String protocol = url.getProtocol();
        if (protocol.equalsIgnoreCase("https")) {
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new BrowserCompatHostnameVerifier());
        }
    }

    /** Actual HTTP connection */
    private HttpURLConnection _connection;
    /** URL */
    private String _url;
    /** Current request method */
    private int _requestMethod;
    /** TRUE once an attempt to read the response has been made */
    private boolean _responseRead;
    /** Data received from the server */
    private byte[] _responseData;
    /** As a string rep cache */
    private String _responseString;
    /** Request data buffer */
    private byte[] _requestData;
    /** Request data length */
    private int _requestLength;
}
