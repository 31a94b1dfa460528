/*
 * Tests the Web SSO flow end to end against two example listeners, one whose adaptor records the
 * request it receives and one given a class name that does not exist. A request built by request()
 * is turned into a URL by WebSSORequester and fetched over HTTP; the auto-posting form that comes
 * back is picked apart with regular expressions to check its escaping and the signed SAML response
 * it carries. The recorded request is static and cleared before every test, so each test sees only
 * what its own call delivered.
 */
package net.melrotec.edugain.base.websso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.SAMLResponse;

import net.melrotec.edugain.TestPki;
import net.melrotec.edugain.base.AuthenticationRequest;
import net.melrotec.edugain.base.AuthenticationResponse;
import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Response;
import net.melrotec.edugain.example.WebSSOExample;
import net.melrotec.edugain.meta.metadata.HomeLocator;

public class WebSSOTest {

    /** The example's adaptor, remembering the request it was handed. */
    public static class RecordingAdaptor extends WebSSOExample.AcceptingAdaptor {
        static AuthenticationRequest received;

        public void incomingAuthenticationRequest(AuthenticationRequest request, HttpServletResponse httpResponse)
                throws BaseException {
            received = request;
            // After recording, the inherited accepting behaviour still answers, so the form is
            // produced.
            super.incomingAuthenticationRequest(request, httpResponse);
        }
    }

    private static Server listener;
    private static Server misconfigured;

    @BeforeClass
    public static void start() throws Exception {
        TestPki.configure();
        listener = WebSSOExample.start(0, RecordingAdaptor.class.getName());
        // A class name that does not exist; requests to this listener must reach no adaptor.
        misconfigured = WebSSOExample.start(0, "net.melrotec.edugain.NoSuchAdaptor");
    }

    @AfterClass
    public static void stop() throws Exception {
        listener.stop();
        misconfigured.stop();
    }

    @Before
    public void forget() {
        // Cleared before each test so a request left by another test cannot defeat the null check
        // of the misconfigured case.
        RecordingAdaptor.received = null;
    }

    private static AuthenticationRequest request(Server server) {
        AuthenticationRequest request = new AuthenticationRequest();
        // The home site is this server's /websso path; shire and resource hold a quote, an
        // ampersand, a plus and a percent escape so the form's escaping can be checked.
        request.setHomeSite(server.getURI().resolve("/websso").toString());
        request.setProviderId(URI.create("urn:geant:edugain:component:be:FED1:sp1"));
        request.setShire(URI.create("https://sp.example.org/shire?from='home'"));
        request.setResource(URI.create("https://sp.example.org/page?a=1&b=x+y%20z"));
        return request;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails here, before the body is read.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String form, String regex) {
        // DOTALL lets a pattern span line breaks in the form; group 1 is the captured attribute
        // value, and no match fails with the whole form in the message.
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(form);
        if (!m.find()) {
            fail(regex + " not in " + form);
        }
        return m.group(1);
    }

    @Test
    public void requestReachesTheAdaptorAndIsAnsweredWithAnAutoPostingForm() throws Exception {
        AuthenticationRequest sent = request(listener);
        String form = get(new WebSSORequester().getAuthenticationRequestURL(sent));

        AuthenticationRequest received = RecordingAdaptor.received;
        assertEquals(sent.getProviderId(), received.getProviderId());
        assertEquals(sent.getShire(), received.getShire());
        assertEquals(sent.getResource(), received.getResource());
        // The adaptor sees the example's own component ID as home site, not the URL the request
        // was sent to.
        assertEquals(WebSSOExample.COMPONENT_ID, received.getHomeSite());

        // Inside the single-quoted action the quotes of the shire become &#39;; in TARGET the &
        // becomes &amp; while + and %20 stay as given.
        assertEquals("https://sp.example.org/shire?from=&#39;home&#39;", field(form, "action='([^']*)'"));
        assertEquals("https://sp.example.org/page?a=1&amp;b=x+y%20z", field(form, "name='TARGET' type='hidden' value='([^']*)'"));
        // The SAMLResponse field is decoded, parsed and verified with be1 before its content is
        // trusted by the asserts below.
        byte[] xml = Base64.decodeBase64(field(form, "name='SAMLResponse' type='hidden' value='([^']*)'"));
        SAMLResponse saml = new SAMLResponse(new ByteArrayInputStream(xml));
        saml.verify(TestPki.cert("be1"));
        AuthenticationResponse response = new AuthenticationResponse();
        response.fromSAML(saml);
        assertEquals(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED, response.getResult());
        // InResponseTo equals the ID of the request the adaptor received, tying the answer to that
        // request.
        assertEquals(received.getRequestID(), response.getInResponseTo());
        assertEquals(sent.getProviderId(), response.getConsumerId());
        assertEquals(URI.create(WebSSOExample.COMPONENT_ID), response.getProducerId());
    }

    @Test
    public void sendAuthenticationRequestRedirectsToTheRequestUrl() throws Exception {
        AuthenticationRequest request = request(listener);
        String[] location = new String[1];
        // A dynamic proxy stands in for the servlet response: sendRedirect stores its URL in
        // location and every other method returns null.
        HttpServletResponse httpResponse = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("sendRedirect")) {
                        location[0] = (String) args[0];
                    }
                    return null;
                });
        new WebSSORequester().sendAuthenticationRequest(request, httpResponse);
        String url = new WebSSORequester().getAuthenticationRequestURL(request);
        // Both URLs end in a time parameter that differs between calls, so it is cut off first:
        // '...&time=123' and '...&time=124' both compare as '...'.
        assertEquals(url.replaceAll("&time=\\d+$", ""), location[0].replaceAll("&time=\\d+$", ""));
    }

    @Test
    public void requestWithoutHomeSiteFailsWithOrWithoutHomeLocators() throws Exception {
        AuthenticationRequest request = request(listener);
        request.setHomeSite(null);
        // Runs once with no home locators and once with an email locator; both must fail without a
        // home site.
        for (ArrayList<HomeLocator> locators : Arrays.asList(null, new ArrayList<HomeLocator>(
                Arrays.asList(new HomeLocator("email", "bob@uni1.example.org"))))) {
            request.setHomeLocators(locators);
            try {
                new WebSSORequester().getAuthenticationRequestURL(request);
                fail("URL built without home site");
            } catch (BaseException expected) {
                // refused
            }
            try {
                // Null suffices here: the call is expected to throw BaseException before it
                // touches the response.
                new WebSSORequester().sendAuthenticationRequest(request, null);
                fail("redirect sent without home site");
            } catch (BaseException expected) {
                // refused
            }
        }
    }

    @Test
    public void unknownAdaptorClassReachesNoAdaptorAndAnswersAnError() throws Exception {
        String url = new WebSSORequester().getAuthenticationRequestURL(request(misconfigured));
        // The misconfigured listener answers 500, and the recording adaptor is never reached.
        assertEquals(500, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertNull(RecordingAdaptor.received);
    }
}
