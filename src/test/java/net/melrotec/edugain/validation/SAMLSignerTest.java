/*
 * Tests that a SAMLSigner built from the test PKI properties signs SAML 2 entity descriptors so
 * that each signature survives serialising and re-parsing and checks out against the be1
 * certificate, and that it refuses an unknown key or chain alias. OpenSAML is bootstrapped once,
 * entity() builds unsigned descriptors, and verify() re-reads and checks each signed one.
 */
package net.melrotec.edugain.validation;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.util.XMLObjectHelper;

import net.melrotec.edugain.TestPki;
import net.melrotec.edugain.base.Configurator;

public class SAMLSignerTest {

    @BeforeClass
    public static void bootstrap() throws Exception {
        // Populates the OpenSAML builder factory that entity() relies on; without it no builder is
        // found for the element.
        DefaultBootstrap.bootstrap();
    }

    private static EntityDescriptor entity(String id) {
        EntityDescriptor entity = (EntityDescriptor) Configuration.getBuilderFactory()
                .getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME).buildObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        // Both descriptors share the entity ID and differ only in the ID attribute, which the
        // signature reference must point at for the profile check in verify().
        entity.setEntityID(TestPki.BE1);
        entity.setID(id);
        return entity;
    }

    /** Serialises the signed object, reads it back and checks its signature with the BE certificate. */
    private static void verify(EntityDescriptor signed) throws Exception {
        String xml = XMLHelper.nodeToString(signed.getDOM());
        BasicParserPool pool = new BasicParserPool();
        pool.setNamespaceAware(true);
        EntityDescriptor parsed = (EntityDescriptor) XMLObjectHelper.unmarshallFromReader(pool, new StringReader(xml));
        // The profile check runs before the key check, so a signature over the wrong element fails
        // even when the key is right.
        new SAMLSignatureProfileValidator().validate(parsed.getSignature());
        new SignatureValidator(SecurityHelper.getSimpleCredential(TestPki.cert("be1"), null))
                .validate(parsed.getSignature());
    }

    @Test
    public void oneSignerSignsTwoSaml2ObjectsInARow() throws Exception {
        SAMLSigner signer = new SAMLSigner(TestPki.properties());
        EntityDescriptor first = entity("_first");
        EntityDescriptor second = entity("_second");
        signer.sign(first);
        signer.sign(second);
        assertTrue(first.isSigned() && second.isSigned());
        // Each signature must carry its own KeyInfo rather than one shared between the two
        // objects.
        assertNotEquals(first.getSignature().getKeyInfo(), second.getSignature().getKeyInfo());
        verify(first);
        verify(second);
    }

    @Test
    public void missingKeyOrChainAliasFails() throws Exception {
        for (String alias : new String[] { Configurator.PROPS_PRIV_KEY_ALIAS, Configurator.PROPS_CERT_CHAIN_ALIAS }) {
            // The properties are reloaded each round, so exactly one alias is wrong at a time.
            Properties props = TestPki.properties();
            props.setProperty(alias, "nobody");
            try {
                new SAMLSigner(props);
                fail("signer built without " + alias);
            } catch (ValidationException expected) {
                // refused
            }
        }
    }
}
