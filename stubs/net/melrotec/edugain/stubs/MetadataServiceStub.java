/*
 * STAND-IN for the eduGAIN metadata service (MDS), which cannot be had here; tests and the README
 * command start it on localhost. It keeps what is published in memory and answers lookups and
 * home-locator searches from it:
 *   PUT <base>/<fed>/<entity>   stores an md:EntityDescriptor
 *   GET <base>/<fed>/<entity>   returns it
 *   GET <base>/<fed>, <base>    an md:EntitiesDescriptor (Name = the federation) of the stored entities
 *   ?name=value&...             keeps the entities with an egmd:HLPattern of each Type whose pattern
 *                               matches the value by its MatchingAlgo (regexp or exact)
 * It listens over HTTP, and over HTTPS with client authentication.
 */
package net.melrotec.edugain.stubs;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class MetadataServiceStub implements HttpHandler {

    private static final String EGMD_NS = "urn:geant:edugain:metadata";

    /** The base path, e.g. /mds. */
    private final String base;

    /** federation -> entity -> md:EntityDescriptor document. */
    private final Map<String, Map<String, String>> federations = new TreeMap<>();

    /** Requests answered so far. */
    public final AtomicInteger requests = new AtomicInteger();

    private final List<HttpServer> servers = new ArrayList<>();

    public MetadataServiceStub(String base) {
        this.base = base;
    }

    /** Listens over HTTP on a localhost port (0: any free one); returns the port. */
    public int listenHttp(int port) throws IOException {
        return listen(HttpServer.create(new InetSocketAddress("localhost", port), 0));
    }

    /** Listens over HTTPS with the server key of keys, asking for a client certificate that trust trusts. */
    public int listenHttps(int port, KeyStore keys, KeyStore trust, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        return listen(server);
    }

    private int listen(HttpServer server) {
        server.createContext(base, this);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        List<String> path = new ArrayList<>();
        for (String part : exchange.getRequestURI().getPath().substring(base.length()).split("/")) {
            if (!part.isEmpty()) {
                path.add(part);
            }
        }
        try {
            if (exchange.getRequestMethod().equals("PUT") && path.size() == 2) {
                String document = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (federations) {
                    federations.computeIfAbsent(path.get(0), f -> new TreeMap<>()).put(path.get(1), document);
                }
                answer(exchange, 201, "");
            } else if (!exchange.getRequestMethod().equals("GET") || path.size() > 2) {
                answer(exchange, 405, "");
            } else if (path.size() == 2) {
                String document;
                synchronized (federations) {
                    document = federations.getOrDefault(path.get(0), Map.of()).get(path.get(1));
                }
                answer(exchange, document == null ? 404 : 200, document == null ? "" : document);
            } else {
                String fed = path.isEmpty() ? null : path.get(0);
                String entities = entities(fed, query(exchange.getRequestURI().getRawQuery()));
                answer(exchange, entities == null ? 404 : 200, entities == null ? "" : entities);
            }
        } catch (Exception e) {
            answer(exchange, 500, e.toString());
        }
    }

    /** The EntitiesDescriptor of the federation (null: of all), or null for an unknown federation. */
    private String entities(String fed, Map<String, String> locators) throws Exception {
        StringBuilder xml = new StringBuilder("<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\"");
        xml.append(fed == null ? ">" : " Name=\"" + fed + "\">");
        synchronized (federations) {
            if (fed != null && !federations.containsKey(fed)) {
                return null;
            }
            for (Map.Entry<String, Map<String, String>> federation : federations.entrySet()) {
                if (fed != null && !fed.equals(federation.getKey())) {
                    continue;
                }
                for (String document : federation.getValue().values()) {
                    if (matches(document, locators)) {
                        xml.append(document.replaceFirst("^\\s*<\\?xml[^>]*\\?>", ""));
                    }
                }
            }
        }
        return xml.append("</md:EntitiesDescriptor>").toString();
    }

    /** True when, for each home locator, the entity has an HLPattern of its type that matches its value. */
    private static boolean matches(String document, Map<String, String> locators) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList patterns = factory.newDocumentBuilder().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagNameNS(EGMD_NS, "HLPattern");
        for (Map.Entry<String, String> locator : locators.entrySet()) {
            boolean found = false;
            for (int i = 0; i < patterns.getLength() && !found; i++) {
                Element pattern = (Element) patterns.item(i);
                String value = pattern.getTextContent().trim();
                if (pattern.getAttributeNS(EGMD_NS, "Type").equals(locator.getKey())) {
                    String algo = pattern.getAttributeNS(EGMD_NS, "MatchingAlgo");
                    found = algo.equalsIgnoreCase("regexp") ? locator.getValue().matches(value)
                            : algo.equalsIgnoreCase("exact") && locator.getValue().equals(value);
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> pairs = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                pairs.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return pairs;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/samlmetadata+xml");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    /** Arguments: HTTP port, HTTPS port, the test PKI folder (defaults 8080, 8443, src/test/resources/pki). */
    public static void main(String[] args) throws Exception {
        String pki = args.length > 2 ? args[2] : "src/test/resources/pki";
        char[] password = "changeit".toCharArray();
        MetadataServiceStub mds = new MetadataServiceStub("/mds");
        int http = mds.listenHttp(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int https = mds.listenHttps(args.length > 1 ? Integer.parseInt(args[1]) : 8443,
                load(pki + "/mds.jks", password), load(pki + "/truststore.jks", password), password);
        System.out.println("MDS stand-in at http://localhost:" + http + "/mds and https://localhost:" + https + "/mds");
    }
}
