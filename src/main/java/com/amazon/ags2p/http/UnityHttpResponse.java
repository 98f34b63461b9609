package com.amazon.ags2p.http;

/**
 * A holder for response-related data from a Unity HTTP Request.
 */
public class UnityHttpResponse {
    /** 0 means an error occurred prior to a response being received. */
    public int statusCode = 0;
    /** Empty means an error occurred prior to a response being received. */
    public byte[] responseBody = new byte[0];
    /**
     * Filled with the HTTP status text on success, or with whatever message the failing path
     * supplied.
     */
    public String statusMessage = "";
    public String[] responseHeaderKeys;
    public String[] responseHeaderValues;
    public String errorMessage = "";
    public boolean isError = false;
    /**
     * Set last by every setter; true means no further fields will change.
     */
    public boolean isFinished = false;

    /**
     * Marks the response as a successful response.
     *
     * @param statusCode The HTTP Status Code returned.
     * @param statusMessage The HTTP Status Message returned.
     * @param content The response body.
     */
    public void setSuccess(int statusCode, String statusMessage, byte[] content) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        responseBody = content;
        isError = false;
        isFinished = true;
    }

    /**
     * Marks the response as an error.
     *
     * @param statusCode The status code of the response.
     * @param errorMessage The human-readable error message.
     * @param statusMessage The HTTP status message.
     * @param content The response body.
     */
    public void setError(int statusCode, String errorMessage, String statusMessage, byte[] content) {
        this.statusCode = statusCode;
        this.responseBody = content;
        // Sets the code and body, then delegates so isError and isFinished are set with the
        // messages.
        setError(errorMessage, statusMessage);
    }

    /**
     * Marks the response as an error.
     *
     * @param errorMessage The human-readable error message.
     * @param statusMessage The HTTP status message, or an empty string.
     */
    public void setError(String errorMessage, String statusMessage) {
        this.errorMessage = errorMessage;
        this.statusMessage = statusMessage;
        isError = true;
        isFinished = true;
    }

    /**
     * Argument order differs from the four-argument overload: statusMessage comes before
     * errorMessage here, so swapped arguments compile silently.
     */
    public void setError(int statusCode, String statusMessage, String errorMessage) {
        this.statusCode = statusCode;
        setError(errorMessage, statusMessage);
    }
}
