package com.amazon.ags2p.http;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * An HTTP Client used from Unity.
 */
public class UnityHttpClient {
    /** TAG - for logging */
    public static String TAG = "UnityHttpClient";
    /** A hostname verifier which verifies that the host matches the certificate. */
    private final HostnameVerifier strictVerifier = new StrictHostnameVerifier();
    /** An SSL Socket Factory which only allows TLS protocol. */
    private final SSLSocketFactory tlsFactory = new TLSSocketFactory();
    /** The string to use as a delimiter between multiple HTTP headers with the same key. */
    private final String httpHeaderDelimiter;
    /**
     * The string to use as to escape the delimiter between multiple HTTP headers with the same key.
     */
    private final String httpHeaderEscape;

    /**
     * Constructs a new UnityHttpClient.
     *
     * @param httpHeaderDelimiter The delimiter to use in parsing multiple HTTP headers with the same key.
     * @param httpHeaderEscape The escape character to use in parsing multiple HTTP headers with the same key.
     */
    public UnityHttpClient(String httpHeaderDelimiter, String httpHeaderEscape) {
        this.httpHeaderDelimiter = httpHeaderDelimiter;
        this.httpHeaderEscape = httpHeaderEscape;
    }

    private String escapeHttpHeader(String in) {
        // replaceAll treats the delimiter as a regex and the replacement as a replacement string,
        // so '$' or '\' in either alters the result.
        return in.replaceAll(httpHeaderDelimiter, httpHeaderEscape + httpHeaderDelimiter);
    }

    private String unescapeHttpHeader(String out) {
        // Reverses escapeHttpHeader on one split part, e.g. with delimiter "," and escape "\\" the
        // text "a\\,b" becomes "a,b".
        return out.replaceAll(httpHeaderEscape + httpHeaderDelimiter, httpHeaderDelimiter);
    }

    /**
     * Populates an HttpURLConnection instance with a set of request headers.
     * @param conn Connection to populate.
     * @param headerKeys List of keys
     * @param headerValues List of values
     */
    private void populateHttpRequestHeaders(HttpURLConnection conn, String[] headerKeys, String[] headerValues) {
        // Empty key array adds no headers; a null array throws before this check.
        if (headerKeys.length <= 0) {
            // Bail out early.
            return;
        }
        for (int i = 0; i < headerKeys.length; i++) {
            String key = headerKeys[i];
            String rawValue = headerValues[i];
            // Splits only on a delimiter not preceded by the escape string; both are used as
            // regular expressions, so regex metacharacters in either change the matching.
            String[] values = rawValue.split("(?<!" + httpHeaderEscape + ")" + httpHeaderDelimiter);
            for (int j = 0; j < values.length; j++) {
                // Each split part becomes its own header line under the same key, so one key can
                // carry several values.
                conn.addRequestProperty(key, unescapeHttpHeader(values[j]));
            }
        }
    }

    /**
     * Make an HTTP Request given various parameters.
     *
     * @param uri The URI to connect to.
     * @param verb The HTTP verb to connect with.
     * @param headerKeys An array of HTTP header keys
     * @param headerValues An array of HTTP header values. Each index matches up 1-1 with the headerKeys array.
     * @param requestBody The body of the HTTP request.
     * @param connectTimeoutMillis The connection timeout of the request
     * @param requestTimeoutMillis The socket timeout of the request.
     * @return A UnityHttpResponse instance populated once the execution has completed successfully or erred.
     */
    @SuppressLint("DefaultLocale")
    public UnityHttpResponse makeRequest(
            String uri,
            String verb,
            String[] headerKeys,
            String[] headerValues,
            byte[] requestBody,
            int connectTimeoutMillis,
            int requestTimeoutMillis
    ) {
        Log.i(TAG, verb + " " + uri);

        UnityHttpResponse response = new UnityHttpResponse();
        // Both strings are required by header splitting and joining, so requests are refused
        // before any connection is opened.
        if (httpHeaderDelimiter == null || httpHeaderEscape == null) {
            response.setError("HTTP Header Delimiter or Escape Character has not been set!", "");
            Log.e(TAG, response.errorMessage);
            return response;
        }

        URL baseUrl;
        try {
            baseUrl = new URL(uri);
        } catch (MalformedURLException e) {
            response.setError("Input URL " + uri + " is invalid!", "");
            Log.e(TAG, response.errorMessage, e);
            return response;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)baseUrl.openConnection();
            conn.setConnectTimeout(connectTimeoutMillis);
            conn.setReadTimeout(requestTimeoutMillis);
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection)conn).setHostnameVerifier(strictVerifier);
                ((HttpsURLConnection)conn).setSSLSocketFactory(tlsFactory);
            }

            // All use cases through this path will want to use the response of the server.
            conn.setDoInput(true);

            // Headers are paired by index, so differing lengths are rejected; the connection is
            // opened but not yet connected at this point.
            if (headerKeys.length != headerValues.length) {
                response.setError("HTTP Request header key and value lengths don't match.", "");
                Log.e(TAG, response.errorMessage);
                return response;
            }
            populateHttpRequestHeaders(conn, headerKeys, headerValues);

            try {
                // The verb is upper-cased because HttpURLConnection accepts only upper-case method
                // names and throws ProtocolException otherwise.
                conn.setRequestMethod(verb.toUpperCase());
            } catch (ProtocolException e) {
                response.setError("Invalid HTTP verb \"" + verb + "\" received.", "");
                Log.e(TAG, response.errorMessage, e);
                return response;
            }

            // Only send output when there is a request body.
            if (requestBody != null && requestBody.length > 0) {
                conn.setDoOutput(true);

                // The body length is known, so stream it with a fixed length.
                conn.setFixedLengthStreamingMode(requestBody.length);
                // Writing the body connects and sends the request on the calling thread; only the
                // response is read on the background thread.
                conn.getOutputStream().write(requestBody);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            }
        } catch (IOException e) {
            response.setError("Connection Error: " + e.getMessage(), "");
            Log.e(TAG, response.errorMessage, e);
            // Any failure while setting up or sending releases the connection here, because no
            // background thread takes ownership of it.
            if (conn != null) {
                conn.disconnect();
            }
            return response;
        }

        // The response is returned unfinished; callers poll isFinished, which the thread sets
        // through setSuccess or setError.
        new UnityHttpThread(conn, response).start();

        return response;
    }

    /**
     * A thread which actually executes the Http Request.
     */
    private class UnityHttpThread extends Thread {
        private final HttpURLConnection conn;
        private final UnityHttpResponse response;

        /**
         * Constructs a new UnityHttpThread.
         *
         * @param conn The HttpURLConnection to execute.
         * @param response The response instance to populate with the result.
         */
        public UnityHttpThread(HttpURLConnection conn, UnityHttpResponse response) {
            this.conn = conn;
            this.response = response;
            setName(getClass().getName());
        }

        /*
         * Executes the request, reports any unexpected exception in the response,
         * and always disconnects afterwards.
         */
        @Override
        public void run() {
            try {
                doRequest();
            } catch (Exception e) {
                response.setError("Unknown error " + e.getMessage(), "");
                Log.e(TAG, response.errorMessage, e);
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Ignore failures while disconnecting.
                }
            }
        }

        /**
         * Checks whether a status code counts as successful.
         * @param responseCode code to check
         * @return true if code is 2xx or 304
         */
        private boolean isGoodStatus(int responseCode) {
            // 2xx codes and 304 count as success, e.g. 204 and 304 pass while 302 and 404 fail.
            return (responseCode/100) == 2 || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED;
        }

        /**
         * Reads data from an InputStream and closes it afterwards.
         *
         * @param stream The stream to read.
         * @return The bytes read from the stream.
         */
        private byte[] readBytesFromStream(InputStream stream) throws IOException {
            if (stream == null) {
                return new byte[]{};
            }

            InputStream bis = new BufferedInputStream(stream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The 800 byte buffer only sets the read chunk size; the whole body is collected in
            // memory.
            byte[] bytes = new byte[800];
            int bytesRead;
            try {
                bytesRead = bis.read(bytes);
                for (; bytesRead != -1; bytesRead = bis.read(bytes)) {
                    baos.write(bytes, 0, bytesRead);
                }
                return baos.toByteArray();
            } finally {
                baos.close();
                stream.close();
                bis.close();
            }
        }

        /**
         * Reads text from an InputStream and closes it afterwards.
         *
         * @param stream The stream to read.
         * @return The text read from the stream.
         */
        private String readStringFromStream(InputStream stream) throws IOException {
            if (stream == null) {
                return "";
            }

            // The platform default charset decodes the text, and readLine drops line breaks, so
            // multi-line error bodies are joined without separators.
            BufferedReader is = new BufferedReader(new InputStreamReader(stream));
            StringBuilder data = new StringBuilder(256);

            try {
                String line = is.readLine();
                while (line != null ) {
                    data.append(line);
                    line = is.readLine();
                }
            } finally {
                is.close();
                stream.close();
            }

            return data.toString();
        }

        /**
         * Actually do the HTTP Request.
         */
        private void doRequest() {
            String responseMessage = "";
            String errorBody = "";
            try {
                // getResponseMessage is read first so the status text is available even if
                // getInputStream below throws.
                responseMessage = conn.getResponseMessage();
                int responseCode = conn.getResponseCode();

                // HttpURLConnection throws IOException from getInputStream for error statuses such
                // as 4xx and 5xx, so their body is read from the error stream, which may be null.
                InputStream responseStream = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
                byte[] responseBody = readBytesFromStream(responseStream);

                if (!isGoodStatus(responseCode)) {
                    response.setError(
                            responseCode,
                            "Returned unsuccessful status code: " + responseCode,
                            responseMessage,
                            responseBody
                    );
                } else {
                    populateHttpResponseHeaders();
                    response.setSuccess(responseCode, conn.getResponseMessage(), responseBody);
                }
            } catch (IOException ioe) {
                try {
                    // The error stream holds the server's body for failed statuses; it may be
                    // null, which yields an empty string.
                    errorBody = readStringFromStream(conn.getErrorStream());
                } catch (Exception e) {
                    Log.e(TAG, "Exception reading error stream: " + e.getMessage(), e);
                }
                try {
                    // Headers are still collected on failure so callers can inspect them alongside
                    // the error.
                    populateHttpResponseHeaders();
                } catch (Exception e) {
                    Log.e(TAG, "Could not get response headers: " + e.getMessage(), e);
                }
                // This overload keeps statusCode at 0 and the body empty even when the server
                // returned a status.
                response.setError(
                        "Unknown Exception: " + ioe.getMessage() + ". Response Body: \"" + errorBody + "\"",
                        responseMessage
                );
                Log.e(TAG, response.errorMessage, ioe);
            }
        }

        /**
         * Reads response headers into the response.
         */
        private void populateHttpResponseHeaders() {
            Map<String, List<String>> headers = conn.getHeaderFields();

            ArrayList<String> responseHeaderKeys = new ArrayList<String>();
            ArrayList<String> responseHeaderValues = new ArrayList<String>();

            Set<String> keys = headers.keySet();
            for (String key : keys) {
                // The status line appears under a null key in getHeaderFields, so it is skipped
                // here.
                if (key == null || key.isEmpty()) {
                    continue;
                }
                List<String> values = headers.get(key);

                if (values.size() <= 0) {
                    continue;
                }
                responseHeaderKeys.add(key);
                // Each value is escaped before joining so a delimiter inside a value survives
                // splitting on the receiving side.
                String currentValue = escapeHttpHeader(values.get(0));
                for (int j = 1; j < values.size(); j++) {
                    currentValue += httpHeaderDelimiter;
                    currentValue += escapeHttpHeader(values.get(j));
                }
                responseHeaderValues.add(currentValue);
            }
            // Header arrays stay null unless this method completes, including on the non-success
            // status path.
            response.responseHeaderKeys = responseHeaderKeys.toArray(new String[0]);
            response.responseHeaderValues = responseHeaderValues.toArray(new String[0]);
        }
    }
}
