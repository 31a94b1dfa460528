package net.melrotec.edugain;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.stubs.MetadataServiceStub;

/**
 * The test PKI of src/test/resources/pki, with a CRL distribution point on a localhost port.
 */
public final class TestPki {

    public static final String DIR = "src/test/resources/pki/";
    public static final String BE1 = "urn:geant:edugain:component:be:FED1:be1";

    /** Requests the CRL server has answered. */
    public static final AtomicInteger crlHits = new AtomicInteger();

    private static String crlUrl;

    /** The test configuration, its CRL URL pointing at the CRL server. */
    public static synchronized Properties properties() throws IOException {
        if (crlUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            byte[] crl = Files.readAllBytes(Paths.get(DIR + "crl.der"));
            server.createContext("/crl.der", exchange -> {
                crlHits.incrementAndGet();
                exchange.sendResponseHeaders(200, crl.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(crl);
                }
            });
            server.start();
            crlUrl = "http://localhost:" + server.getAddress().getPort() + "/crl.der";
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(DIR + "edugain.properties")) {
            props.load(in);
        }
        props.setProperty(Configurator.PROPS_CRL_URL, crlUrl);
        return props;
    }

    /** Makes a fresh Configurator of the test configuration the shared instance. */
    public static Configurator configure() throws IOException {
        return Configurator.getInstance(properties());
    }

    /** The certificate of the key in the test keystore NAME.jks. */
    public static X509Certificate cert(String name) throws Exception {
        return (X509Certificate) keyStore(name).getCertificate(name);
    }

    public static KeyStore keyStore(String name) throws Exception {
        return MetadataServiceStub.load(DIR + name + ".jks", "changeit".toCharArray());
    }
}
