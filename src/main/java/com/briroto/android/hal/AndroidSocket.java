package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Implementation of the GSocket interface using java.net sockets.
 * <p>
 * Internal use only.  SDK users should never need to call directly
 * into this class.
 * 
 */
class AndroidSocket implements GSocket
{
    /**
     * The size of the read buffer in bytes.  This limits the maximum amount
     * of data that can be received in a single read.
     */
    public static final int BUFFER_SIZE = 65535;

    /** SSL socket factory */
    private static SocketFactory secureFactory;
    /** Plain socket factory */
    private static SocketFactory plainFactory;

    /**
     * Default constructor.
     */
    public AndroidSocket()
    {
        // Initialize
        _listener = null;
        // Each instance connects at most once; _opened is never reset, so a closed socket cannot
        // be reopened.
        _opened = false;
        _connected = false;
        _socket = null;
    }

    /**
     * Open the socket.
     * <p>
     * The connection is made asynchronously and the specified status
     * listener notified through <code>connected()</code>.
     * <p>
     * If the request fails for any reason the status listener is notified
     * through <code>failed()</code>.
     * 
     * @param host The server name to connect to.
     * @param port The port number to connect to.
     * @param sslRequested TRUE to use SSL for this connection, FALSE otherwise.
     * @param listener The listener to get status updates.
     */
    public void open(
            String host,
            String port,
            boolean sslRequested,
            GSocketListener listener)
    {
        // Can only call this once, and valid listener?
        if (!_opened)
        {
            _opened = true;
            if (null != listener) {
                // A null listener makes open() do nothing after marking the socket opened, and no
                // notification is ever sent.
                _listener = listener;
                // Store settings
                _host = host;
                _secure = sslRequested;
                if (!ConnectivityChecker.isConnected()) {
                    Debug.log(1, "[BrirotoSocket.open] Not connected");
                    // notifyFailed sends failed() first and then queues a stop; at this point the
                    // thread pool is not set, so the stop is skipped.
                    notifyFailed();
                    return;
                }
                // A non-numeric port fails immediately instead of at connect time.
                try { _port = Integer.valueOf(port); }
                catch (Throwable e) {
                    notifyFailed();
                    return;
                }
                // Start async connect
                start();
            }
        }
    }

    /**
     * Requests that the interface close the socket.
     * <p>
     * Closing is asynchronous so the socket might still be in the open
     * state after this call returns, and the listener may still get
     * <code>messageReceived()</code> notifications for in-flight data.
     */
    public void close()
    {
        // Close
        _closeRequested = true;
        if (_connected) {
            // close() before the connect task succeeds is picked up by the connect task, which
            // then closes the new socket instead of calling connected().
            stopAsync();
        }
    }

    /**
     * Writes the contents of the request to the socket.
     * <p>
     * Nothing is written if the socket is not connected.  If writing fails,
     * the listener is notified that the socket disconnected.
     * 
     * @param message The request data.
     */
    public void write(byte[] message)
    {
        // Run a task to write the data
        try
        {
            if (_connected) {
                // Writes are queued on the shared pool and written one at a time in call order;
                // a failed write triggers disconnected(), not failed().
                _pendingWrites.offer(message);
                _threadPool.submit(new WriteTask(message));
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Attempts to connect to the pending host/port.
     */
    private void start()
    {
        try {
            _threadPool = BrirotoThreadPool.instance();
            _threadPool.submit(new ConnectTask());
        }
        catch (Throwable e) {
            notifyFailed();
        }
    }

    /**
     * Run helper
     */
    private class ConnectTask implements Runnable
    {
        public void run()
        {
            try {
                // Creating the socket blocks (DNS, TCP and for SSL the handshake), so it runs off
                // the caller's thread.
                _socket = createSocket();
                if (null == _socket) {
                    notifyFailed();
                    return;
                }

                // connected() is called before the read task is queued, so a listener writing from
                // connected() is already allowed.
                _connected = true;
                if (_closeRequested) {
                    stop();
                    return;
                }
                // An exception thrown by the listener is caught below and reported as failed(),
                // even though the socket is open.
                _listener.connected(AndroidSocket.this);

                // Submit a read task
                _threadPool.submit(new ReadTask());
            }
            catch (Throwable e) {
                notifyFailed();
            }
        }
    }

    /**
     * Starts the stop activity asynchronously.
     */
    private void stopAsync()
    {
        // Start a task to stop the socket
        try {
            if (null != _threadPool) {
                _threadPool.submit(new StopTask());
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Run helper to stop the socket
     */
    private class StopTask implements Runnable
    {
        public void run() { stop(); }
    }

    /**
     * Stops the socket and releases all resources.
     */
    private void stop()
    {
        // Mark as not connected
        _connected = false;

        // Close the socket
        try {
            if (null != _socket) {
                _socket.close();
            }
        }
        catch (Throwable e) {}

        // Release
        _socket = null;
    }

    /**
     * Creates a socket to the specified host and port, using SSL if
     * requested.
     *
     * @return The connected socket, or null on failure.
     */
    private Socket createSocket()
    {
        // Create the instance using port and requested security
        Socket socket = null;
        // A factory that failed to initialize in the static block is null, and then every open of
        // that kind fails.
        SocketFactory factory = _secure ? secureFactory : plainFactory;
        if (null != factory) {
            try {
                socket = factory.createSocket(_host, _port);
                // For SSL the handshake and host name check run right away, and a socket for the
                // wrong host is closed before use.
                if (_secure && !isHostVerified(socket, _host)) {
                    socket.close();
                    socket = null;
                }
            }
            catch (Throwable e) {
                // Failed somehow
                if (null != socket) {
                    try { socket.close(); }
                    catch (Throwable e2) {}
                }
                socket = null;
            }
        }

        // Done
        return socket;
    }

    /**
     * Completes the TLS handshake and checks that the server certificate
     * matches the requested host name.
     *
     * @return TRUE if the certificate matches the host, FALSE otherwise.
     */
    private static boolean isHostVerified(Socket socket, String host) throws Exception
    {
        // A non-SSL socket from the secure factory is rejected rather than used without
        // encryption.
        if (!(socket instanceof SSLSocket)) {
            return false;
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        sslSocket.startHandshake();
        // Uses the platform default HTTPS host name verifier against the completed handshake
        // session.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession());
    }

    /**
     * Notify the listener that the socket entered the failed state
     */
    private void notifyFailed()
    {
        // Notify
        try {
            // Listener exceptions are ignored so that the stop still runs.
            _listener.failed(this);
        }
        catch (Throwable e) {}
        // Stop the socket
        stopAsync();
    }

    /**
     * Notify the listener that the socket entered the disconnected state
     */
    private void notifyDisconnected()
    {
        // Only notify once
        if (!_disconnected) {
            // Mark as closed
            _disconnected = true;
            // Notify
            try {
                // _disconnected is volatile but the check and set are not atomic, so two tasks
                // failing at once could both notify.
                _listener.disconnected(AndroidSocket.this);
            }
            catch (Throwable e) {}
            // Close
            close();
        }
    }

    /**
     * Task to receive data.
     */
    private class ReadTask implements Runnable
    {
        public void run()
        {
            // Input stream of the socket
            InputStream input = null;
            try {
                // Create the read buffer
                byte[] data = new byte[BUFFER_SIZE];

                // Read data while connected
                if (_connected && (null != _socket)) {
                    // Grab the input stream
                    input = _socket.getInputStream();
                    // While data is available or connected...
                    while (-1 != input.available()) {
                        // Read data
                        int bytes = input.read(data);

                        // If there are no more bytes to read, finish
                        if (-1 == bytes) {
                            // End of stream means the peer closed; this falls through to
                            // notifyDisconnected.
                            break;
                        }

                        // Hand the buffer to the listener
                        _listener.messageReceived(AndroidSocket.this, data, bytes);
                    }
                }
            }
            catch (Throwable e) {
                // Failed somehow
            }

            // Notify
            notifyDisconnected();

            // If we have an input stream, then close it
            if (null != input) {
                // Closing the input stream of a socket also closes the socket.
                try { input.close(); }
                catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Task to write data
     */
    private class WriteTask implements Runnable
    {
        /** The data to write */
        private byte[] _data;

        /**
         * Constructor.
         *
         * @param data The data to write.
         */
        public WriteTask(byte[] data)
        {
            // The array is not copied; the caller must not change it before the task runs.
            _data = data;
        }

        public void run()
        {
            // Write
            try {
                // If stop() has already cleared _socket this throws a NullPointerException, which
                // is reported as a disconnect.
                synchronized (_pendingWrites) {
                    byte[] data = _pendingWrites.poll();
                    OutputStream output = _socket.getOutputStream();
                    output.write(data);
                    output.flush();
                }
            }
            catch (Throwable e) {
                // Failed
                notifyDisconnected();
            }
        }
    }

    /** TRUE if the socket should use SSL */
    private boolean _secure;
    /** Thread pool */
    private BrirotoThreadPool _threadPool;
    /** TRUE if the open method has been called, FALSE otherwise */
    private boolean _opened = false;
    /** TRUE after the socket enters the connected state, FALSE otherwise */
    private volatile boolean _connected = false;
    /** Set to TRUE once close() has been called */
    private volatile boolean _closeRequested;
    /** Data waiting to be written, in call order */
    private final ConcurrentLinkedQueue<byte[]> _pendingWrites = new ConcurrentLinkedQueue<byte[]>();
    /** Set to TRUE if the socket entered the disconnected state */
    private volatile boolean _disconnected;
    /** Listener that gets socket status notifications */
    private GSocketListener _listener;
    /** Host this class was opened with */
    private String _host;
    /** Port this class was opened with */
    private int _port;
    /** Underlying socket */
    private Socket _socket;

    // Static block to create the socket factories
    static
    {
        // Create standard and secure socket factories
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the platform default key managers, trust managers and random
            // source, so server certificates are checked against the system trust store.
            context.init(null, null, null);
            secureFactory = context.getSocketFactory();
        }
        catch (Throwable e) {}
        try {
            plainFactory = SocketFactory.getDefault();
        }
        catch (Throwable e) {}
    }

}
