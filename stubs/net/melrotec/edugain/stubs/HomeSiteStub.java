/*
 * STAND-IN for a home site that answers SAML 1.1 authorization decision queries over the SOAP
 * binding, which cannot be had here; tests and the README command start it on localhost (embedded
 * Jetty). It is started with a policy of permitted "subject action resource" triples, checks the
 * signature of each query with the certificate it carries, and answers InResponseTo the query,
 * to the component named by that certificate's CN: status Success + Accepted when the policy
 * permits the query, a requester error + InvalidCredentials when it does not.
 */
package net.melrotec.edugain.stubs;

import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAuthorizationDecisionQuery;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.provider.SOAPHTTPBindingProvider;

import net.melrotec.edugain.base.Response;

public class HomeSiteStub extends HttpServlet {

    private static final String SOAP_BINDING = "urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding";

    /** The permitted "subject action resource" triples. */
    private final Set<String> policy;

    /** The last query received. */
    public volatile SAMLRequest lastRequest;

    private Server server;

    public HomeSiteStub(List<String> permitted) {
        policy = new HashSet<String>(permitted);
    }

    /** Starts on a localhost port (0: any free one), answering at any path; returns the port. */
    public int start(int port) throws Exception {
        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(this), "/*");
        server.setHandler(context);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    protected void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        try {
            SOAPHTTPBindingProvider binding = new SOAPHTTPBindingProvider(SOAP_BINDING, null);
            try {
                SAMLRequest request = binding.receive(httpRequest, 1);
                lastRequest = request;
                X509Certificate signer = (X509Certificate) request.getX509Certificates().next();
                request.verify(signer);

                SAMLAuthorizationDecisionQuery query = (SAMLAuthorizationDecisionQuery) request.getQuery();
                String asked = query.getSubject().getNameIdentifier().getName() + " "
                        + ((SAMLAction) query.getActions().next()).getData() + " " + query.getResource();
                List<QName> codes = policy.contains(asked)
                        ? Arrays.asList(SAMLException.SUCCESS, Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED)
                        : Arrays.asList(SAMLException.REQUESTER, Response.EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS);
                binding.respond(httpResponse, new SAMLResponse("_" + UUID.randomUUID(), new Date(), request.getId(), commonName(signer), null,
                        new SAMLException(codes, asked)), null);
            } catch (SAMLException ex) {
                binding.respond(httpResponse, null, ex);
            }
        } catch (Exception ex) {
            httpResponse.setStatus(500);
        }
    }

    private static String commonName(X509Certificate cert) throws Exception {
        for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN")) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }

    /** Arguments: the port, then triples of subject, action and resource that the policy permits. */
    public static void main(String[] args) throws Exception {
        List<String> permitted = new ArrayList<String>();
        for (int i = 1; i + 2 < args.length; i += 3) {
            permitted.add(args[i] + " " + args[i + 1] + " " + args[i + 2]);
        }
        int port = new HomeSiteStub(permitted).start(Integer.parseInt(args[0]));
        System.out.println("home site stand-in at http://localhost:" + port + "/ permitting " + permitted);
    }
}
