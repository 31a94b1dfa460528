package net.melrotec.edugain.base.websso;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.BaseException;

/**
 * Implemented by the deploying application and named in the context parameter
 * <code>request_receiver_adaptor</code>: WebSSORequestListener hands each incoming request to it.
 */
public interface WebSSORequestAdaptor {

    /**
     * Sets the servlet context of the listener.
     */
    public void setServletContext(ServletContext context);

    /**
     * Handles one authentication request and answers it on the given response.
     */
    public void incomingAuthenticationRequest(AuthenticationRequest request, HttpServletResponse httpResponse)
            throws ServletException, IOException, BaseException;
}
