/*
 * Tests AuthorizationRequester against a home-site stub on a free local port that holds one
 * permission, alice may read the protected resource. ask fills a request with subject, action
 * 'read' and that resource, sends it and casts the answer; the stub keeps the last request it
 * received, so a test can check what went over the wire as well as what came back.
 */
package net.melrotec.edugain.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAuthorizationDecisionQuery;

import net.melrotec.edugain.TestPki;
import net.melrotec.edugain.stubs.HomeSiteStub;

public class AuthorizationRequesterTest {

    private static final String RESOURCE = "https://sp.example.org/protected";
    /**
     * One permission line of the form subject, action, resource; the tests expect any other
     * subject to be refused.
     */
    private static HomeSiteStub homeSite = new HomeSiteStub(Arrays.asList("alice read " + RESOURCE));
    private static String endpoint;

    @BeforeClass
    public static void start() throws Exception {
        TestPki.configure();
        // Port 0 lets the stub pick a free port, which start returns; the SOAP path is appended to
        // it.
        endpoint = "http://localhost:" + homeSite.start(0) + "/soap";
    }

    @AfterClass
    public static void stop() throws Exception {
        homeSite.stop();
    }

    private static AuthorizationResponse ask(AuthorizationRequest request, String subject) throws Exception {
        // Only an unset home site is filled in, so a test can point the request at another address
        // first.
        if (request.getHomeSite() == null) {
            request.setHomeSite(endpoint);
        }
        request.setSubjectHandle(subject);
        request.setAction("read");
        request.setResource(new URI(RESOURCE));
        return (AuthorizationResponse) new AuthorizationRequester().request(request);
    }

    @Test
    public void permittedQueryIsAcceptedInResponseToTheSignedRequest() throws Exception {
        AuthorizationRequest request = new AuthorizationRequest();
        AuthorizationResponse response = ask(request, "alice");

        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED, response.getResult());
        assertEquals(request.getRequestID(), response.getInResponseTo());
        assertEquals(new URI(TestPki.BE1), response.getConsumerId());

        // The request the stub received must verify with be1's certificate and carry the request
        // ID, which the response echoes as InResponseTo.
        homeSite.lastRequest.verify(TestPki.cert("be1"));
        SAMLAuthorizationDecisionQuery query = (SAMLAuthorizationDecisionQuery) homeSite.lastRequest.getQuery();
        assertEquals("alice", query.getSubject().getNameIdentifier().getName());
        assertEquals("read", ((SAMLAction) query.getActions().next()).getData());
        assertEquals(RESOURCE, query.getResource());
        assertEquals(request.getRequestID(), homeSite.lastRequest.getId());
    }

    @Test
    public void refusedQueryComesBackAsInvalidCredentials() throws Exception {
        AuthorizationResponse response = ask(new AuthorizationRequest(), "mallory");
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS, response.getResult());
        // The refused triple comes back as the result message.
        assertEquals("mallory read " + RESOURCE, response.getResultMessage());
    }

    @Test
    public void unreachableHomeSiteFailsInsteadOfAnsweringEmpty() throws Exception {
        AuthorizationRequest request = new AuthorizationRequest();
        // Opening and closing a server socket leaves a local port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            request.setHomeSite("http://localhost:" + closed.getLocalPort() + "/soap");
        }
        try {
            ask(request, "alice");
            fail("no error for an unreachable home site");
        } catch (BaseException expected) {
            // reported
        }
    }
}
