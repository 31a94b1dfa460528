/*
 * Example: the servlet container's part of a home site's Web SSO. It starts embedded Jetty on a
 * localhost port with WebSSORequestListener at /websso, sets the context parameters and the
 * componentId attribute, and names AcceptingAdaptor (the deploying application's part) as the
 * adaptor. It prints the URL that WebSSORequester builds for a sample request.
 * Arguments: the port (default 8090) and the configuration file (default the test PKI's).
 */
package net.melrotec.edugain.example;

import java.net.InetSocketAddress;
import java.net.URI;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.AuthenticationResponse;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.base.Response;
import net.melrotec.edugain.base.websso.WebSSORequestAdaptor;
import net.melrotec.edugain.base.websso.WebSSORequestListener;
import net.melrotec.edugain.base.websso.WebSSORequester;
import net.melrotec.edugain.base.websso.WebSSOResponder;

public class WebSSOExample {

    public static final String COMPONENT_ID = "urn:geant:edugain:component:be:FED1:be1";

    /**
     * Answers each request with an ACCEPTED response for the user's session, posted to the
     * request's shire and target.
     */
    public static class AcceptingAdaptor implements WebSSORequestAdaptor {

        private HttpServletRequest servletRequest;

        public void setServletContext(ServletContext context) {
        }

        /** Named by the context parameter pass_servlet_request_to_method. */
        public void setServletRequest(HttpServletRequest servletRequest) {
            this.servletRequest = servletRequest;
        }

        public void incomingAuthenticationRequest(AuthenticationRequest request, HttpServletResponse httpResponse)
                throws BaseException {
            AuthenticationResponse response = new AuthenticationResponse(request.getRequestID());
            response.setResult(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
            response.setSubjectHandle(servletRequest.getSession(true).getId());
            response.setProducerId(URI.create(request.getHomeSite()));
            response.setConsumerId(request.getProviderId());
            new WebSSOResponder().sendAuthenticationResponse(response, httpResponse, request.getShire(), request.getResource());
        }
    }

    /** Starts the listener on a localhost port (0: any free one) with the named adaptor class. */
    public static Server start(int port, String adaptorClassName) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setInitParameter("request_receiver_adaptor", adaptorClassName);
        context.setInitParameter("pass_servlet_request", "true");
        context.setInitParameter("pass_servlet_request_to_method", "setServletRequest");
        context.setAttribute("componentId", COMPONENT_ID);
        context.addServlet(WebSSORequestListener.class, "/websso");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Configurator.getInstance(args.length > 1 ? args[1] : "src/test/resources/pki/edugain.properties");
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, AcceptingAdaptor.class.getName());

        AuthenticationRequest sample = new AuthenticationRequest();
        sample.setHomeSite(server.getURI().resolve("/websso").toString());
        sample.setProviderId(URI.create("urn:geant:edugain:component:be:FED1:sp1"));
        sample.setShire(URI.create("https://sp.example.org/shire"));
        sample.setResource(URI.create("https://sp.example.org/protected?page=1&lang=en"));
        System.out.println("Web SSO listener started; a sample request: " + new WebSSORequester().getAuthenticationRequestURL(sample));
    }
}
