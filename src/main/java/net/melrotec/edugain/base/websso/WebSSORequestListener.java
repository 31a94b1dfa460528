package net.melrotec.edugain.base.websso;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.BaseException;

/**
 * Servlet implementing listener for WebSSO requests.
 * Call to the service is consumed and passed into WebSSORequestAdaptor implementing class
 */
public final class WebSSORequestListener extends HttpServlet {

   
    
    protected void doProcessHTTPRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException, BaseException
    {
        WebSSORequestAdaptor receiver_adaptor = null;
        
        ServletContext context = getServletContext();
        String receiverAdaptorClassName = context.getInitParameter("request_receiver_adaptor");
        String adaptorNeedsRequestToBePassed = context.getInitParameter("pass_servlet_request");
        
        // getting an instance of receiving class (adaptor - implementation of WebSSORequestAdaptor that
        // is depending on a particular implementation and plugs BE into eduGAIN)
        try {
            Class receiverAdaptorClass = Class.forName(receiverAdaptorClassName);
            receiver_adaptor = (WebSSORequestAdaptor) receiverAdaptorClass.newInstance();

            if( "true".equalsIgnoreCase(adaptorNeedsRequestToBePassed) ) {
                String adaptorMethodNameReceivingRequest = context.getInitParameter("pass_servlet_request_to_method");
                if( adaptorMethodNameReceivingRequest != null ) {
                    try {
                        Method method = receiver_adaptor.getClass().getMethod( adaptorMethodNameReceivingRequest, 
                                HttpServletRequest.class );
                        method.invoke( receiver_adaptor, httpRequest );
                    } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                            | InvocationTargetException | IllegalAccessException ex) {
                        throw new BaseException("WebSSOHomeBE: the request can not be passed to method '"
                                + adaptorMethodNameReceivingRequest + "' of adaptor class '" + receiverAdaptorClassName + "'.");
                    }
                }
            }
            // setting servlet context for the adaptor class
            receiver_adaptor.setServletContext(context);
        } catch (ClassNotFoundException ex) {
            throw new BaseException("WebSSOHomeBE: Adaptor class '"+receiverAdaptorClassName+"' not found.");
        } catch (InstantiationException ex) {
            throw new BaseException("WebSSOHomeBE: Adaptor class '"+receiverAdaptorClassName+"' can not be insantiated.");
        } catch (IllegalAccessException ex) {
            throw new BaseException("WebSSOHomeBE: Can not access (illegal access) adaptor class '"+receiverAdaptorClassName+"'.");
        }
        
        // mapping incomming request to AuthenticationRequest object that is format-agnostic
        AuthenticationRequest authnRequest = new AuthenticationRequest();

        authnRequest.setHomeSite( (String)context.getAttribute("componentId"));
        authnRequest.setRequestID();

        try {
            authnRequest.setProviderId(
                    new URI( httpRequest.getParameter("providerId") ) );

            authnRequest.setResource(
                    new URI( httpRequest.getParameter("target") ) );

            authnRequest.setShire(
                    new URI( httpRequest.getParameter("shire") ) );
        } catch (URISyntaxException ex) {
            throw new BaseException("WebSSOHomeBE: wrong URI syntax.\n" + ex.getMessage());
        } catch (NullPointerException ex) {
            // getParameter gives the values decoded already, and null for a missing one
            throw new BaseException("WebSSOHomeBE: providerId, target and shire are required.");
        }

        receiver_adaptor.incomingAuthenticationRequest(authnRequest, httpResponse);                
    }

    
    /** 
     * Handles the HTTP <code>GET</code> method call.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            doProcessHTTPRequest(request, response);
        } catch (BaseException ex) {
            // the container answers with an error status
            throw new ServletException(ex.getMessage(), ex);
        }
    }

    /** 
     * Handles the HTTP <code>POST</code> method call.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        try {
            doProcessHTTPRequest(request, response);
        } catch (BaseException ex) {
            // the container answers with an error status
            throw new ServletException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns printable identification of the servlet.
     */
    public String getServletInfo() {
        return "eduGAIN Web SSO Home Bridging element";
    }

}
