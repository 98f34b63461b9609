package com.belnedex.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import com.amazon.ags2p.http.TLSSocketFactory;

/**
 * Sends HTTP requests. Manages its own thread and HTTP connection.
 * This class should attempt to hide, as much as possible, the actual implementation of the
 * HTTP requests, as far as the "applications can send and receive HTTP requests" is concerned.
 */
public class HttpRequest {
    // HTTP request.
    private final String _url;
    /**
     * Passed unchanged to setRequestMethod, so an unknown verb fails in send with a
     * ProtocolException.
     */
    private final String _method;

    private final byte[] _data;
    /**
     * A key maps to every value given for it, in order; each value becomes its own request
     * property.
     */
    private final HashMap<String, Vector<String>> _headers;
    /**
     * Applied only as the connect timeout; no read timeout is set, so reading the response can
     * wait indefinitely.
     */
    private final int _timeoutMilliseconds;

    /**
     * When true, the pinned key check replaces the default socket factory and no explicit hostname
     * verifier is set.
     */
    private final boolean _usePinning;
    private final String _publicKey;

    private HttpResponse _response;

    /**
     * Header arrays are paired by index, so headerKeys[i] goes with headerValues[i].
     */
    public HttpRequest(
        String url,
        String method,
        String[] headerKeys,
        String[] headerValues,
        byte[] data,
        int timeoutMilliseconds,
        boolean usePinning,
        String publicKey) {

        _url = url;
        _method = method;
        _data = data;
        _headers = new HashMap<String, Vector<String>>();

        _timeoutMilliseconds = timeoutMilliseconds;

        _usePinning = usePinning;
        _publicKey = publicKey;

        _response = new HttpResponse();
        // A length mismatch records an error and stops here, so no request goes out.
        if(headerKeys.length != headerValues.length) {
            _response.setError(
                String.format("[HttpRequest] Header keys length (%d) does not match header values length (%d).", headerKeys.length, headerValues.length),
                "");
            return;
        }

        // Uses addHeader, so a key repeated in headerKeys keeps all its values rather than the
        // last one.
        for(int i = 0; i < headerKeys.length; ++i) {
            addHeader(headerKeys[i], headerValues[i]);
        }

        send();
    }

    public HttpResponse getResponse() {
        return _response;
    }

    private boolean hasHeader(String key) {
        return _headers.containsKey(key);
    }

    private void addHeader(String key, String value) {
        if(!hasHeader(key)) {
            _headers.put(key, new Vector<String>());
        }

        _headers.get(key).add(value);
    }

    /**
     * Unlike addHeader, this drops any earlier values, leaving exactly one for the key.
     */
    private void setHeader(String key, String value) {
        if(!hasHeader(key)) {
            _headers.put(key, new Vector<String>());
        }
        else {
            _headers.get(key).clear();
        }

        _headers.get(key).add(value);
    }

    /**
     * Every failure before the response thread starts is written to _response and returns, so the
     * caller reads the outcome from getResponse rather than from an exception.
     */
    private void send() {
        // Open URL.
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(_url);
        }
        catch(MalformedURLException ex) {
            // Can't even create an HttpURLConnection.
            // Bail out.
            _response.setError(
                String.format("[HttpRequest] %s is not a valid URL.", _url),
                ex.toString());

            return;
        }

        try {
            // Create client.
            connection = (HttpURLConnection)url.openConnection();
            if(connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;

                // The pinning path installs a TLS context whose only trust manager is
                // PublicKeyTrustManager.
                if(_usePinning) {
                    TrustManager[] trustManagers = new TrustManager[] {
                        new PublicKeyTrustManager(_publicKey)
                    };

                    assert trustManagers != null;

                    // Public key pinning.
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");

                        assert sslContext != null;

                        // Null key managers and a null random source make init use the provider
                        // defaults for both.
                        sslContext.init(null, trustManagers, null);
                        httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    catch(Exception ex) {
                        // Can't use the client SSL context or socket factory.
                        // Bail out.
                        _response.setError(
                            String.format("[HttpRequest] Unable so set SSL context: %s.", ex.toString()),
                            ex.toString());

                        return;
                    }
                }
                else {
                    // Without pinning, the connection gets a strict hostname check and the
                    // TLS-only TLSSocketFactory socket factory instead.
                    httpsConnection.setHostnameVerifier(new StrictHostnameVerifier());
                    httpsConnection.setSSLSocketFactory(new TLSSocketFactory());
                }
            }

            connection.setDoInput(true);
            connection.setConnectTimeout(_timeoutMilliseconds);

            // Properties are added, not set, so a key with several values is sent several times.
            for(Iterator<Map.Entry<String, Vector<String>>> it = _headers.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, Vector<String>> pair = it.next();

                final Vector<String> headerValues = pair.getValue();
                for(int i = 0; i < headerValues.size(); ++i) {
                    connection.addRequestProperty(pair.getKey(), headerValues.elementAt(i));
                }
            }

            // The method must be set before getOutputStream, which opens the connection.
            try {
                connection.setRequestMethod(_method);
            }
            catch(ProtocolException ex) {
                // Invalid command.
                _response.setError(
                    String.format("[HttpRequest] Invalid HTTP method: %s.", _method),
                    ex.toString());

                return;
            }

            // A body is written only when data is non-empty; null or zero-length data sends no
            // body.
            if(_data != null && _data.length > 0) {
                connection.setDoOutput(true);
                // Fixed-length mode sends Content-Length up front so the body is not buffered in
                // full first.
                connection.setFixedLengthStreamingMode(_data.length);
                OutputStream out = connection.getOutputStream();
                out.write(_data);
                out.flush();
                out.close();
            }
        }
        catch(IOException ex) {
            // Error:
            //      Connection could be null.
            //      Something interrupted the connection creation.
            _response.setError(
                "[HttpRequest] Send error.",
                ex.toString());

            // The connection may still be null if openConnection threw.
            if(connection != null) {
                connection.disconnect();
            }

            return;
        }

        // Reading the response happens off the calling thread, so send returns before the result
        // is known.
        new HttpThread(connection, _response).start();
    }

    /**
     * Reads the response of an opened connection on its own thread.
     */
    private class HttpThread extends Thread {
        private final HttpURLConnection _connection;
        private final HttpResponse _response;

        private HttpThread(HttpURLConnection connection, HttpResponse response) {
            _connection = connection;
            _response = response;

            setName(getClass().getName());
        }

        public void run() {
            try {
                // Retrieve the results.
                // TODO: Is this a blocking task? Need to check whether the main game thread is really unblocked doing that.
                try {
                    // This call, like getResponseCode, blocks this thread until the server answers
                    // or the connection fails.
                    final String message = _connection.getResponseMessage();
                    final int code = _connection.getResponseCode();

                    // The request successful only if the response code is 2XX or 304.
                    // 304 => not modified (temporary redirection of the data, maybe from a cache).
                    // Otherwise, we consider it a failure.
                    // TODO: make it so that we can pass in a different range of valid answers.
                    final boolean successful = ((code / 100) == 2) || (code == HttpURLConnection.HTTP_NOT_MODIFIED);

                    if(!successful) {
                        // Error bodies are not read, so a failed response always carries an empty
                        // byte array.
                        _response.setError(code, message, new byte[0]);
                    }
                    else {
                        // Download was successful. Let's retrieve the data.
                        InputStream inputStream = new BufferedInputStream(_connection.getInputStream());

                        byte[] data = readStream(inputStream);
                        _response.setSuccess(code, message, data);
                    }
                }
                catch(final SocketTimeoutException ex) {
                    // -1001: timed out.
                    _response.setError(-1001, "[HttpRequest] Request timeout.", new byte[0]);
                }
                catch(final IOException ex) {
                    // -1009: no network connection.
                    // TODO: map findings to the corresponding iOS error codes.
                    _response.setError(-1009, "[HttpRequest] " + ex.toString(), new byte[0]);
                }
            }
            catch(Exception ex) {
                // TODO: map findings to the corresponding iOS error codes.
                _response.setError("[HttpRequest] Unknown exception." , ex.toString());
            }
            finally {
                try {
                    // Always runs, so the connection is released whether the read succeeded or
                    // threw.
                    _connection.disconnect();
                }
                catch(Exception ex) {
                    // You can't do much about it.
                }
            }
        }

        private byte[] readStream(InputStream inputStream) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            // Reads in 4096-byte chunks until end of stream; the whole body is held in memory.
            byte[] data = new byte[4096];

            while((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            inputStream.close();

            buffer.flush();
            buffer.close();

            return buffer.toByteArray();
        }
    }
}
