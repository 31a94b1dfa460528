/*
 * Tests SecureConnection against HTTPS listeners of the stub, each on a fresh port with a key from
 * the test PKI and client certificates checked against the test truststore. A trusted server
 * answers 404 for the unpublished path, which shows the handshake succeeded; listeners with the
 * revoked or rogue key must be refused with a BaseException.
 */
package net.melrotec.edugain.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.melrotec.edugain.TestPki;
import net.melrotec.edugain.stubs.MetadataServiceStub;

public class SecureConnectionTest {

    private static MetadataServiceStub servers = new MetadataServiceStub("/mds");

    @BeforeClass
    public static void configure() throws Exception {
        TestPki.configure();
    }

    @AfterClass
    public static void stop() {
        servers.stop();
    }

    private static URL serverWith(String key) throws Exception {
        // Each call opens one more listener on its own free port with the named key.
        int port = servers.listenHttps(0, TestPki.keyStore(key), TestPki.keyStore("truststore"), "changeit".toCharArray());
        return new URL("https://localhost:" + port + "/mds/FED1");
    }

    @Test
    public void opensClientAuthenticatedConnectionToATrustedServer() throws Exception {
        URL url = serverWith("mds");
        // 404 is expected because nothing is published under FED1; the server is reached both with
        // the default keystore and with be1's.
        assertEquals(404, new SecureConnection().open(url).getResponseCode());
        assertEquals(404, new SecureConnection(TestPki.keyStore("be1")).open(url).getResponseCode());
    }

    @Test
    public void refusesRevokedAndUntrustedServers() throws Exception {
        for (String key : new String[] { "revoked", "rogue" }) {
            URL url = serverWith(key);
            try {
                new SecureConnection().open(url);
                fail(key + " server accepted");
            } catch (BaseException expected) {
                // refused
            }
        }
    }
}
