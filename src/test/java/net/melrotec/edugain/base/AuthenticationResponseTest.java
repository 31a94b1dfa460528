/*
 * Tests that an AuthenticationResponse survives translation to a signed SAML 1 response and back.
 * roundTrip carries each response through toSAML, Base64 and re-parsing, verifies every signature
 * with the be1 certificate, then reads it back with fromSAML, so each test compares what it built
 * with what a receiver would see. Class setup installs the test configuration as the shared
 * Configurator and loads be1 once for all tests.
 */
package net.melrotec.edugain.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLResponse;

import net.melrotec.edugain.TestPki;

public class AuthenticationResponseTest {

    /**
     * Certificate of the test key be1, loaded once in the class setup; every signature check in
     * this class uses it.
     */
    private static X509Certificate be1;

    @BeforeClass
    public static void configure() throws Exception {
        // Makes the test configuration the shared Configurator before any test runs; on first use
        // this also starts the local CRL server.
        TestPki.configure();
        be1 = TestPki.cert("be1");
    }

    /** Encodes, parses and verifies the signed response and reads it back. */
    static AuthenticationResponse roundTrip(AuthenticationResponse response) throws Exception {
        // Encoding to Base64 and decoding again yields the exact XML bytes a receiver gets, so the
        // parse below starts from the wire form, not the in-memory object.
        byte[] xml = Base64.decodeBase64(response.toSAML().toBase64());
        SAMLResponse parsed = new SAMLResponse(new ByteArrayInputStream(xml));
        // The response and each assertion in it are verified with be1; a broken or missing
        // signature makes verify throw and fails the test.
        parsed.verify(be1);
        for (Iterator<?> it = parsed.getAssertions(); it.hasNext();) {
            ((SAMLAssertion) it.next()).verify(be1);
        }
        // ID, InResponseTo and result are compared here for every caller, so each test only checks
        // the fields its own case sets.
        AuthenticationResponse back = new AuthenticationResponse();
        back.fromSAML(parsed);
        assertEquals(response.getResponseID(), back.getResponseID());
        assertEquals(response.getInResponseTo(), back.getInResponseTo());
        assertEquals(response.getResult(), back.getResult());
        return back;
    }

    /**
     * Puts every value under one attribute name in the Shibboleth URI namespace; the test below
     * expects a multi-valued attribute such as affiliation to come back with member and staff in
     * this order.
     */
    private static AttributeValues attribute(String name, String... values) {
        AttributeValues attr = new AttributeValues();
        attr.setAttributeNameSpace("urn:mace:shibboleth:1.0:attributeNamespace:uri");
        for (String value : values) {
            attr.addValue(name, value);
        }
        return attr;
    }

    @Test
    public void acceptedResponseIsSignedAndReadBack() throws Exception {
        // The constructor argument is the ID of the request being answered; it comes back as
        // InResponseTo.
        AuthenticationResponse response = new AuthenticationResponse("_request1");
        response.setResult(Response.EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
        response.setSubjectHandle("alice");
        response.setProducerId(new URI(TestPki.BE1));
        response.setConsumerId(new URI("https://sp.example.org/shire"));
        ArrayList<AttributeValues> attrs = new ArrayList<AttributeValues>();
        attrs.add(attribute("urn:oid:eduPersonAffiliation", "member", "staff"));
        attrs.add(attribute("urn:oid:mail", "alice@example.org"));
        response.setAttributeValueList(attrs);

        AuthenticationResponse back = roundTrip(response);

        assertEquals("alice", back.getSubjectHandle());
        assertEquals(new URI(TestPki.BE1), back.getProducerId());
        assertEquals(new URI("https://sp.example.org/shire"), back.getConsumerId());
        // Two attributes were set, so two come back in the order added: index 0 affiliation, index
        // 1 mail.
        assertEquals(2, back.getAttributeValueList().size());
        AttributeValues affiliation = back.getAttributeValueList().get(0);
        assertEquals("urn:oid:eduPersonAffiliation", affiliation.getAttributeName());
        assertEquals(Arrays.asList("member", "staff"), new ArrayList<String>(affiliation.getAttributeValue()));
        assertEquals("urn:mace:shibboleth:1.0:attributeNamespace:uri", affiliation.getAttributeNameSpace());
        assertEquals(Arrays.asList("alice@example.org"),
                new ArrayList<String>(back.getAttributeValueList().get(1).getAttributeValue()));
    }

    @Test
    public void connectToCarriesInterfacesInTheStatusMessage() throws Exception {
        AuthenticationResponse response = new AuthenticationResponse("_request2");
        response.setResult(Response.EDUGAIN_NAMESPACE_RESULT_CONNECT_TO);
        response.setConsumerId(new URI("https://sp.example.org/shire"));
        response.setInterfaces(new ArrayList<URI>(Arrays.asList(new URI("https://a.example.org/sso"), new URI("urn:b"))));

        AuthenticationResponse back = roundTrip(response);

        assertEquals(response.getInterfaces(), back.getInterfaces());
        assertEquals("https://a.example.org/sso urn:b", back.getResultMessage());
    }

    /**
     * OpenSAML 1.1 refuses to parse a response whose status is not Success, so it is read back as built.
     * A response with no result at all is refused.
     */
    @Test
    public void errorResultHasNoAssertionsAndNoResultIsRefused() throws Exception {
        // Each error result is read straight from the object toSAML returned instead of through
        // roundTrip.
        for (javax.xml.namespace.QName result : Arrays.asList(Response.EDUGAIN_NAMESPACE_RESULT_FAULT,
                Response.EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS)) {
            AuthenticationResponse response = new AuthenticationResponse("_request3");
            response.setResult(result);
            SAMLResponse saml = response.toSAML();
            // An error result carries no assertion, and reading it back leaves attributes and
            // subject handle null.
            assertFalse(saml.getAssertions().hasNext());
            saml.verify(be1);
            AuthenticationResponse back = new AuthenticationResponse();
            back.fromSAML(saml);
            assertEquals(result, back.getResult());
            assertEquals("_request3", back.getInResponseTo());
            assertTrue(back.getAttributeValueList() == null && back.getSubjectHandle() == null);
        }
        try {
            // A response whose result was never set must be refused by toSAML with exactly this
            // message.
            new AuthenticationResponse("_request4").toSAML();
            fail("a response without a result was translated");
        } catch (BaseException expected) {
            assertEquals("No results found. Please call setResult() before translating to SAML", expected.getMessage());
        }
    }
}
