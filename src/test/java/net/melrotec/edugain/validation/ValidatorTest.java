/*
 * Checks that a Validator maps the be1 test certificate to its component ID and refuses revoked,
 * untrusted and unlisted certificates, using the PKI that TestPki.configure() sets up once for the
 * class.
 */
package net.melrotec.edugain.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import net.melrotec.edugain.TestPki;

public class ValidatorTest {

    @BeforeClass
    public static void configure() throws Exception {
        TestPki.configure();
    }

    @Test
    public void validateReturnsTheComponentIdOfTheCertificate() throws Exception {
        ComponentID cid = new Validator().validate(TestPki.cert("be1"));
        assertEquals(TestPki.BE1, cid.toString());
        assertEquals("FED1", cid.getFederation());
        assertEquals("be1", cid.getName());
    }

    @Test
    public void refusesRevokedUntrustedAndUnlistedCertificates() throws Exception {
        Validator validator = new Validator(TestPki.properties());
        for (String name : new String[] { "revoked", "rogue", "unlisted" }) {
            // fail() raises an AssertionError, not a ValidationException, so an accepted
            // certificate fails the test instead of being caught.
            try {
                validator.validate(TestPki.cert(name));
                fail(name + " certificate accepted");
            } catch (ValidationException expected) {
                // refused
            }
        }
    }
}
