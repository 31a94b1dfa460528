/*
 * Tests RESTClientImpl against a local metadata service stub. Before the tests, a full back end
 * be1 and a smaller be2 are published in FED1 and an SP-only be3 in FED2, over HTTP, while the
 * same stub also serves HTTPS with the mds key. Tests then look metadata up at entity, federation
 * and eduGAIN scope, search by home locator, and check that answers naming the wrong federation or
 * entity, untrusted MDS certificates, redirects, missing entities and unreachable services are
 * handled. describe flattens a metadata object reflectively so a lookup can be compared field by
 * field with what was published.
 */
package net.melrotec.edugain.meta.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.xml.XMLObject;

import net.melrotec.edugain.TestPki;
import net.melrotec.edugain.meta.metadata.AAInterface;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.CAInterface;
import net.melrotec.edugain.meta.metadata.EGAttribute;
import net.melrotec.edugain.meta.metadata.HLPattern;
import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.metadata.IDPInterface;
import net.melrotec.edugain.meta.metadata.SPInterface;
import net.melrotec.edugain.meta.query.MetaQueryException;
import net.melrotec.edugain.stubs.MetadataServiceStub;
import net.melrotec.edugain.validation.ValidationException;

public class RESTClientImplTest {

    /**
     * Component ID prefix of back ends; ids() strips it, so an ID reads as e.g. FED1:be1.
     */
    private static final String CID = "urn:geant:edugain:component:be:";
    private static MetadataServiceStub mds = new MetadataServiceStub("/mds");
    private static String httpBase;
    private static String httpsBase;
    private static X509Certificate mdsCert;
    private static RESTClientImpl client;
    private static BEMetaData be1;

    @BeforeClass
    public static void publish() throws Exception {
        TestPki.configure();
        // Port 0 gives each listener a free port; the HTTPS one checks clients against the test
        // truststore, and the tests expect both to serve the same published data.
        httpBase = "http://localhost:" + mds.listenHttp(0) + "/mds";
        httpsBase = "https://localhost:" + mds.listenHttps(0, TestPki.keyStore("mds"), TestPki.keyStore("truststore"),
                "changeit".toCharArray()) + "/mds";
        mdsCert = TestPki.cert("mds");
        // The client's default base is the HTTP listener; every call without a URL goes there.
        client = new RESTClientImpl(new URL(httpBase), TestPki.properties());

        be1 = new BEMetaData();
        be1.setComponentID(CID + "FED1:be1");
        IDPInterface idp = new IDPInterface();
        idp.setContactURL("https://be1.example.org/sso");
        idp.getAttributes().add(attribute("urn:oid:eduPersonAffiliation", "member", "staff"));
        idp.getAttributes().add(attribute("urn:oid:mail"));
        be1.setIDPInterface(idp);
        AAInterface aa = new AAInterface();
        aa.setContactURL("https://be1.example.org/aa");
        // A value with non-ASCII letters checks that text survives publishing and lookup
        // unchanged.
        aa.getAttributes().add(attribute("urn:oid:cn", "Alice", "Zoë Müller"));
        be1.setAAInterface(aa);
        SPInterface sp = new SPInterface();
        sp.setContactURL("https://be1.example.org/acs");
        sp.getRequiredAttributes().add(attribute("urn:oid:mail", "required"));
        be1.setSPInterface(sp);
        CAInterface ca = new CAInterface();
        ca.setName("Online CA");
        ca.setDescription("Short-lived certificates");
        ca.setContactURL("https://be1.example.org/ca");
        be1.setCAInterface(ca);
        // Two home-locator patterns, a regular expression on email and an exact domain, used by
        // the search test.
        be1.getHLPatterns().add(new HLPattern("email", "regexp", ".*@uni1\\.example\\.org"));
        be1.getHLPatterns().add(new HLPattern("domain", "exact", "uni1.example.org"));
        client.publishMetaData("FED1", "be1", mdsCert, be1);

        BEMetaData be2 = new BEMetaData();
        be2.setComponentID(CID + "FED1:be2");
        be2.setIDPInterface(new IDPInterface());
        be2.getIDPInterface().setContactURL("https://be2.example.org/sso");
        be2.getHLPatterns().add(new HLPattern("email", "regexp", ".*@uni2\\.example\\.org"));
        // Published through the overload with an explicit base URL, here the same HTTP listener.
        client.publishMetaData(new URL(httpBase), "FED1", "be2", mdsCert, be2);
        // be3 is in FED2, so FED1 scope lists only be1 and be2 while eduGAIN scope lists all
        // three.
        client.publishMetaData("FED2", "be3", mdsCert, be3());
    }

    @AfterClass
    public static void stop() {
        mds.stop();
    }

    /**
     * Built fresh on each call so the refusal test can publish it under wrong paths.
     */
    private static BEMetaData be3() {
        BEMetaData be3 = new BEMetaData();
        be3.setComponentID(CID + "FED2:be3");
        be3.setSPInterface(new SPInterface());
        be3.getSPInterface().setContactURL("https://be3.example.org/acs");
        return be3;
    }

    private static EGAttribute attribute(String name, String... values) {
        EGAttribute attr = new EGAttribute();
        attr.setName(name);
        attr.getAttrValues().addAll(Arrays.asList(values));
        return attr;
    }

    /** Every field, followed into the metadata objects and lists. */
    private static String describe(Object o) throws Exception {
        // Null and strings print as is; a List prints each element; any other object prints every
        // field its own class declares, recursively, so two equal descriptions mean equal
        // published content.
        if (o == null || o instanceof String) {
            return String.valueOf(o);
        }
        StringBuilder text = new StringBuilder(o.getClass().getSimpleName()).append('{');
        if (o instanceof List) {
            for (Object element : (List<?>) o) {
                text.append(describe(element)).append(',');
            }
        } else {
            for (Field field : o.getClass().getDeclaredFields()) {
                // Lets non-public fields be read.
                field.setAccessible(true);
                text.append(field.getName()).append('=').append(describe(field.get(o))).append(';');
            }
        }
        return text.append('}').toString();
    }

    private static Set<String> ids(List<BEMetaData> list) {
        Set<String> ids = new TreeSet<String>();
        for (BEMetaData bemd : list) {
            // Strips the prefix, so urn:geant:edugain:component:be:FED1:be2 becomes FED1:be2; the
            // TreeSet makes comparison independent of order.
            ids.add(bemd.getComponentID().substring(CID.length()));
        }
        return ids;
    }

    private static Set<String> ids(String... ids) {
        return new TreeSet<String>(Arrays.asList(ids));
    }

    private static int entities(XMLObject root) {
        // Counts the entities directly under the root, which at these scopes is expected to be an
        // EntitiesDescriptor.
        return ((EntitiesDescriptor) root).getEntityDescriptors().size();
    }

    @Test
    public void entityScopeLookupGivesBackWhatWasPublished() throws Exception {
        // be1 is read back over HTTP and, through a second client, over HTTPS; both must match
        // what was published.
        assertEquals(describe(be1), describe(client.lookupMetaData("FED1", "be1", mdsCert)));
        assertEquals(describe(be1), describe(new RESTClientImpl(new URL(httpsBase), TestPki.properties())
                .lookupMetaData("FED1", "be1", mdsCert)));
    }

    @Test
    public void federationAndEduGainScopesListTheirEntities() throws Exception {
        assertEquals(ids("FED1:be1", "FED1:be2"), ids(client.lookupMetaData("FED1", mdsCert)));
        assertEquals(2, entities(client.lookupMetaDataRoot(new URL(httpBase), "FED1", mdsCert)));
        Set<String> all = ids("FED1:be1", "FED1:be2", "FED2:be3");
        assertEquals(all, ids(client.lookupMetaData(mdsCert)));
        assertEquals(all, ids(client.lookupMetaData(new URL(httpBase), mdsCert)));
        assertEquals(3, entities(client.lookupMetaDataRoot(mdsCert)));
        assertEquals(3, entities(client.lookupMetaDataRoot(new URL(httpBase), mdsCert)));
    }

    @Test
    public void searchFindsOnlyTheMatchingHomeLocatorPattern() throws Exception {
        ArrayList<HomeLocator> email = new ArrayList<HomeLocator>(Arrays.asList(new HomeLocator("email", "bob@uni1.example.org")));
        assertEquals(ids("FED1:be1"), ids(client.searchMetaData(email, mdsCert)));
        assertEquals(ids("FED1:be1"), ids(client.searchMetaData("FED1", email, mdsCert)));
        // With the matching domain added be1 is still the one hit; with uni2's domain no entity
        // matches both locators, since be1 fails the domain and be2 the email.
        email.add(new HomeLocator("domain", "uni1.example.org"));
        assertEquals(ids("FED1:be1"), ids(client.searchMetaData(email, mdsCert)));
        email.set(1, new HomeLocator("domain", "uni2.example.org"));
        assertEquals(ids(), ids(client.searchMetaData(email, mdsCert)));
    }

    @Test
    public void answersNamingAnotherFederationOrEntityAreRefused() throws Exception {
        // A separate stub, so the wrongly placed be3 leaves the shared one untouched.
        MetadataServiceStub other = new MetadataServiceStub("/mds");
        URL otherBase = new URL("http://localhost:" + other.listenHttp(0) + "/mds");
        try {
            // be3's ID is FED2:be3; under FED1/be3 the federation differs and under FED2/be9 the
            // entity name differs, so each lookup must raise ValidationException.
            for (String path : new String[] { "FED1/be3", "FED2/be9" }) {
                String[] fedEntity = path.split("/");
                client.publishMetaData(otherBase, fedEntity[0], fedEntity[1], mdsCert, be3());
                try {
                    client.lookupMetaDataRoot(otherBase, fedEntity[0], fedEntity[1], mdsCert);
                    fail("FED2:be3 accepted as " + path);
                } catch (ValidationException expected) {
                    // refused
                }
            }
            // The other stub's FED1 now holds be3, whose ID names FED2, so listing FED1 must be
            // refused too.
            client.lookupMetaData(otherBase, "FED1", mdsCert);
            fail("FED2 entity accepted as FED1");
        } catch (ValidationException expected) {
            // refused
        } finally {
            other.stop();
        }
    }

    /** HttpURLConnection follows no redirect from HTTP to HTTPS: MetaDataRequester does. */
    @Test
    public void redirectToTheHttpsServiceIsFollowed() throws Exception {
        HttpServer redirect = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        redirect.createContext("/", exchange -> {
            // Drops the leading /mds, four characters, from the path and appends the rest to the
            // HTTPS base: /mds/FED1/be1 becomes httpsBase + /FED1/be1.
            exchange.getResponseHeaders().set("Location", httpsBase + exchange.getRequestURI().getPath().substring(4));
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirect.start();
        try {
            URL base = new URL("http://localhost:" + redirect.getAddress().getPort() + "/mds");
            assertEquals(describe(be1), describe(client.lookupMetaData(base, "FED1", "be1", mdsCert)));
        } finally {
            redirect.stop(0);
        }
    }

    @Test
    public void untrustedMdsCertificateStopsTheCallBeforeAnyRequest() throws Exception {
        // The stub counts requests; an unchanged count shows the rogue certificate was refused
        // before the service was contacted.
        int requests = mds.requests.get();
        try {
            client.lookupMetaData("FED1", TestPki.cert("rogue"));
            fail("rogue MDS certificate accepted");
        } catch (ValidationException expected) {
            assertEquals(requests, mds.requests.get());
        }
    }

    @Test
    public void missingEntityAndUnreachableServiceSurfaceAsMetaQueryException() throws Exception {
        URL unreachable;
        // Opening and closing a server socket leaves a local port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachable = new URL("http://localhost:" + closed.getLocalPort() + "/mds");
        }
        // A missing entity on the live service and a refused connection must both surface as
        // MetaQueryException.
        for (URL base : new URL[] { new URL(httpBase), unreachable }) {
            try {
                client.lookupMetaData(base, "FED1", "nobody", mdsCert);
                fail("no MetaQueryException from " + base);
            } catch (MetaQueryException expected) {
                // reported
            }
        }
    }
}
