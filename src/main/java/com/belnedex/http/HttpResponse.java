package com.belnedex.http;

/**
 * The outcome of an HttpRequest, which the game polls until isFinished is true.
 */
public class HttpResponse {
    // HTTP status, or a negative code for a timeout or a network error.
    private int _code = 0;
    private String _message = "";
    private byte[] _data = new byte[0];

    // Set when the request failed before a response was read.
    private String _error = "";
    private String _details = "";

    /**
     * Only meaningful once isFinished is true, since false here also means the request is still
     * running.
     */
    private boolean _failed = false;
    /**
     * Written last by every setter, from the response thread, so it is volatile.
     */
    private volatile boolean _finished = false;

    void setSuccess(int code, String message, byte[] data) {
        _code = code;
        _message = message;
        _data = data;
        _finished = true;
    }

    /**
     * An HTTP error status: the code and body are kept, and isFailed is true alongside them.
     */
    void setError(int code, String message, byte[] data) {
        _code = code;
        _message = message;
        _data = data;
        _failed = true;
        _finished = true;
    }

    /**
     * A failure before any response was read: the code stays 0 and the data stays empty.
     */
    void setError(String error, String details) {
        _error = error;
        _details = details;
        _failed = true;
        _finished = true;
    }

    public boolean isFinished() {
        return _finished;
    }

    public boolean isFailed() {
        return _failed;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    public byte[] getData() {
        return _data;
    }

    public String getError() {
        return _error;
    }

    public String getDetails() {
        return _details;
    }
}
