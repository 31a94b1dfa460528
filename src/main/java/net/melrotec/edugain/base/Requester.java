/*
 * A single operation: send a Request and return its Response, or throw BaseException.
 */
package net.melrotec.edugain.base;

public interface Requester {

    Response request(Request request)
            throws BaseException;
}
