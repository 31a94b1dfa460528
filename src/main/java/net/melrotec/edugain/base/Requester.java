package net.melrotec.edugain.base;

public abstract interface Requester {

    /**
     * Sends the request and returns its response. Failures surface as BaseException.
     */
    public abstract Response request(Request request)
            throws BaseException;
}
