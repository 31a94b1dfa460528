/*
 * Central configuration holder: it reads a properties file (or takes a ready Properties object),
 * configures log4j and OpenSAML's SAMLConfig from it, and then serves a lazily loaded keystore,
 * truststore, private key and valid-components list, plus a CRL cached for a set time. Callers
 * reach it through getInstance, which keeps one shared instance in ref. The no-argument and path
 * overloads build that instance only on the first call, while the Properties overload replaces it
 * every time. Each constructor runs the same steps in order: load the properties, configure log4j,
 * install the logger-name filter on the root appenders, reset the CRL timestamp, then pass the
 * properties to SAMLConfig. The loaders keep their results in fields, so later calls reuse them
 * until the instance is replaced.
 */
package net.melrotec.edugain.base;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.DenyAllFilter;
import org.apache.log4j.varia.StringMatchFilter;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.SAMLConfig;
import org.opensaml.xml.ConfigurationException;

public final class Configurator {

    /**
     * Keys looked up in the loaded properties; the four org.opensaml.ssl keys give the keystore
     * and truststore paths and passwords read by loadKeyStore and loadTrustStore.
     */
    public static String PROPS_CONFIG_FILE = "net.melrotec.edugain.base.configuration";
    public static String PROPS_LOG_LOGGER_FILTER = "net.melrotec.edugain.base.log.filter.logger";
    public static String PROPS_CRL_URL = "net.melrotec.edugain.validation.crl.url";
    public static String PROPS_CRL_TIMEOUT = "net.melrotec.edugain.validation.crl.timeout";
    public static String PROPS_VALID_COMPONENTS = "net.melrotec.edugain.validation.valid-components";
    public static String PROPS_PRIV_KEY_ALIAS = "net.melrotec.edugain.validation.private-key-alias";
    public static String PROPS_PRIV_KEY_PASSWD = "net.melrotec.edugain.validation.private-key-password";
    public static String PROPS_CERT_CHAIN_ALIAS = "net.melrotec.edugain.validation.certificate-chain-alias";
    public static String PROPS_SIGNATURE_ALG = "net.melrotec.edugain.validation.signature-alg";
    public static String PROPS_DIGEST_ALG = "net.melrotec.edugain.validation.digest-alg";
    public static String PROPS_MDS_URL = "net.melrotec.edugain.meta.mds";
    public static String PROPS_KEYSTORE_FILE = "org.opensaml.ssl.keystore";
    public static String PROPS_KEYSTORE_PASSWD = "org.opensaml.ssl.keystore-pwd";
    public static String PROPS_TRUSTSTORE_FILE = "org.opensaml.ssl.truststore";
    public static String PROPS_TRUSTSTORE_PASSWD = "org.opensaml.ssl.truststore-pwd";
    protected Properties properties;
    /**
     * The shared instance returned by getInstance; null until the first successful construction.
     */
    protected static Configurator ref;
    protected SAMLConfig config;
    protected static String DEFAULT_CRL_URL = "http://pki.edugain.org/crl/crl.der";
    /**
     * Default CRL lifetime in seconds, used by getCRL when the timeout property is missing.
     */
    protected static String DEFAULT_CRL_TIMEOUT = "3600";
    /**
     * Replaced by the configuration system property when the no-argument constructor runs; because
     * the field is static, the new path stays for the life of the class.
     */
    protected static String DEFAULT_CONFIG_FILE = "/etc/eduGAIN/edugain_client.properties";
    protected static String DEFAULT_LOG_FILTER = "net.melrotec.edugain";
    /**
     * Null means the valid-components file has not been read yet.
     */
    protected ArrayList<String> components = null;
    protected X509CRL crl;
    /**
     * Time of the last successful CRL download; the constructors clear it to the epoch, so the
     * first getCRL call always downloads.
     */
    protected Calendar crl_tmstamp = new GregorianCalendar();
    protected URL crl_url;
    protected Integer crl_timeout;
    protected Logger log = Logger.getLogger(Configurator.class);
    /**
     * Caches filled on first use by loadKeyStore, loadTrustStore and getKey; null means not loaded
     * yet.
     */
    protected KeyStore keystore = null;
    protected KeyStore truststore = null;
    protected Key key = null;

    /**
     * Used by getInstance(Properties): takes the given properties as they are, without reading any
     * file.
     */
    protected Configurator(Properties eduGAINprops) {
        properties = eduGAINprops;
        // log4j has to be configured before setLoggerFilter runs, because the filter is attached
        // to the appenders that this call creates.
        PropertyConfigurator.configure(properties);
        setLoggerFilter();
        crl_tmstamp.clear();
        // SAMLConfig is a process-wide singleton, so every Configurator that is built pushes its
        // properties into the same object.
        config = SAMLConfig.instance();
        config.setProperties(eduGAINprops);
        log.info("custom configuration loaded");
    }

    protected Configurator()
            throws BaseException {
        // When the system property is set, it overrides the default path for this read and for
        // every later read of DEFAULT_CONFIG_FILE.
        String file = System.getProperty(PROPS_CONFIG_FILE);
        if (file != null) {
            DEFAULT_CONFIG_FILE = file;
        }

        // A missing or unreadable file is logged as fatal and turned into a BaseException;
        // getInstance then ends the JVM.
        try (InputStream in = new FileInputStream(DEFAULT_CONFIG_FILE)) {
            loadProperties(in);
        } catch (IOException ex) {
            log.fatal("can't load file " + DEFAULT_CONFIG_FILE);
            throw new BaseException("Can't load file " + DEFAULT_CONFIG_FILE);
        }

        PropertyConfigurator.configure(properties);
        setLoggerFilter();
        crl_tmstamp.clear();
        config = SAMLConfig.instance();
        config.setProperties(properties);
        log.info("default configuration loaded");
    }

    /**
     * Works like the default constructor but reads the given path and leaves DEFAULT_CONFIG_FILE
     * untouched.
     */
    protected Configurator(String pathToProps)
            throws BaseException {
        try (InputStream in = new FileInputStream(pathToProps)) {
            loadProperties(in);
        } catch (IOException ex) {
            log.fatal("can't load file " + pathToProps);
            throw new BaseException("Can't load file " + pathToProps);
        }

        PropertyConfigurator.configure(properties);
        setLoggerFilter();
        crl_tmstamp.clear();
        config = SAMLConfig.instance();
        config.setProperties(properties);
        log.info("custom configuration loaded from " + pathToProps);
    }

    /**
     * Loads the OpenSAML 2 configuration (builders, marshallers, unmarshallers) once: its default
     * provider is there only after bootstrap.
     * @throws ConfigurationException when OpenSAML 2 cannot be initialized
     */
    public static void bootstrapOpenSAML2() throws ConfigurationException {
        // A builder registered for the default provider QName shows that bootstrap has already
        // run, so repeated calls skip it.
        if (Configuration.getBuilderFactory().getBuilder(Configuration.getDefaultProviderQName()) == null) {
            DefaultBootstrap.bootstrap();
        }
    }

    /**
     * Always builds a new instance and replaces ref. Callers holding the previous instance keep
     * its caches, while later getInstance calls get the new one.
     */
    public static Configurator getInstance(Properties props) {
        ref = new Configurator(props);
        return ref;
    }

    public static Configurator getInstance() {
        // Created on first call; a BaseException from the constructor ends the JVM with status -1
        // instead of reaching the caller.
        if (ref == null) {
            try {
                ref = new Configurator();
            } catch (BaseException ex) {
                System.exit(-1);
            }
        }
        return ref;
    }

    public static Configurator getInstance(String propsPath) {
        // If an instance already exists, propsPath is ignored and the existing instance is
        // returned.
        if (ref == null) {
            try {
                ref = new Configurator(propsPath);
            } catch (BaseException ex) {
                System.exit(-1);
            }
        }
        return ref;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String property) {
        return properties.getProperty(property);
    }

    public String getProperty(String property, String value) {
        return properties.getProperty(property, value);
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Refusing clone stops copies of the shared instance from being made this way.
        throw new CloneNotSupportedException();
    }

    /**
     * Replaces the whole Properties object but does not reconfigure log4j or SAMLConfig, so after
     * construction it only affects later property lookups.
     */
    public void loadProperties(InputStream inStream)
            throws IOException {
        properties = new Properties();
        properties.load(inStream);
        log.info("custom properties loaded");
    }

    private KeyStore loadKeyStore(String ks, String pwd)
            throws BaseException {
        InputStream is = null;
        // pwd must not be null; loadTrustStore passes an empty default, but loadKeyStore passes
        // none.
        char[] password = pwd.toCharArray();
        KeyStore keystore = null;

        try {
            // Only the JKS format is accepted.
            keystore = KeyStore.getInstance("jks");
        } catch (KeyStoreException e) {
            log.error("keystore exception: " + e.getLocalizedMessage());
            throw new BaseException("Keystore exception: " + e.getLocalizedMessage());
        }

        try {
            is = new FileInputStream(ks);
        } catch (FileNotFoundException e) {
            log.error("couldn't find keystore " + ks);
            throw new BaseException("couldn't find keystore " + ks);
        }

        if ((keystore != null) && (is != null)) {
            try (InputStream in = is) {
                // KeyStore.load reports both a wrong password and a corrupt file as IOException,
                // so both get the password message; any other failure, such as a missing algorithm
                // or a certificate error, goes to the generic branch.
                keystore.load(in, password);
            } catch (IOException e) {
                log.error("unable to load keystore with provided password");
                throw new BaseException("Unable to load keyStore '" + ks + "' with provided password.");
            } catch (Exception e) {
                log.error("unexpected error: " + e.getLocalizedMessage());
                throw new BaseException("Unexpected error " + e.getLocalizedMessage());
            }
        }

        log.info("keystore loaded: " + ks);
        return keystore;
    }

    public KeyStore loadKeyStore()
            throws BaseException {
        // Loaded once; later calls return the cached store even if the properties change.
        if (keystore == null) {
            keystore = loadKeyStore(properties.getProperty(PROPS_KEYSTORE_FILE), properties.getProperty(PROPS_KEYSTORE_PASSWD));
        }

        return keystore;
    }

    public KeyStore loadTrustStore()
            throws BaseException {
        if (truststore == null) {
            // A missing truststore password is passed as an empty password.
            truststore = loadKeyStore(properties.getProperty(PROPS_TRUSTSTORE_FILE), properties.getProperty(PROPS_TRUSTSTORE_PASSWD, ""));
        }

        return truststore;
    }

    public ArrayList<String> loadDefaultValidComponents()
            throws BaseException {
        // Cached after the first call. The list is assigned before the file is opened, so after a
        // failed read, later calls return the empty or partial list instead of reading again.
        if (components == null) {
            components = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new FileReader(properties.getProperty(PROPS_VALID_COMPONENTS)))) {

                String line = null;
                while ((line = br.readLine()) != null) {
                    // The whole line must match, so a line whose first non-blank character is # is
                    // skipped, e.g. '  # note'; a line like 'CN=host # note' and empty lines are
                    // kept as entries.
                    Pattern p = Pattern.compile("\\s*#.*");
                    Matcher m = p.matcher(line);
                    if (!m.matches()) {
                        components.add(line);
                    }
                }
            } catch (FileNotFoundException e) {
                log.error("unable to load valid components file: " + e.getLocalizedMessage());
                throw new BaseException("Unable to load valid-components file '" + properties.getProperty(PROPS_VALID_COMPONENTS) + "' (valid-components): " + e.getLocalizedMessage());
            } catch (IOException e) {
                log.error("unable to load valid components file: " + e.getLocalizedMessage());
                throw new BaseException("Unable to load valid-components file '" + properties.getProperty(PROPS_VALID_COMPONENTS) + "' (IOException): " + e.getLocalizedMessage());
            }
            log.warn("default valid components loaded. Note this is intended only for development purpouses and is an insecure behaviour!");
        }

        return components;
    }

    public X509CRL getCRL()
            throws BaseException {
        // The URL is resolved once per instance; later changes to the property are not seen.
        if (crl_url == null) {
            try {
                crl_url = new URL(properties.getProperty(PROPS_CRL_URL, DEFAULT_CRL_URL));
            } catch (MalformedURLException ex) {
                log.error("unable to retrieve CRL: " + ex.getLocalizedMessage());
                throw new BaseException("Unable to retrieve CRL: " + ex.getLocalizedMessage());
            }
        }
        // Read on every call; a non-numeric value throws NumberFormatException, which is not
        // wrapped in BaseException.
        crl_timeout = Integer.parseInt(properties.getProperty(PROPS_CRL_TIMEOUT, DEFAULT_CRL_TIMEOUT));

        // refresh the CRL once it is older than the configured timeout (in seconds)
        Calendar threshold = new GregorianCalendar();
        // Example with a timeout of 3600: a CRL fetched at 10:00 is reused at 10:30 (threshold
        // 09:30). A call at 11:00:01 has threshold 10:00:01, which is later than the timestamp, so
        // it downloads again.
        threshold.add(Calendar.SECOND, -crl_timeout);
        if (crl_tmstamp.before(threshold)) {
            try {
                HttpURLConnection conn = (HttpURLConnection) crl_url.openConnection();
                conn.connect();

                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // The timestamp is updated only after a CRL parses, so on any failure the previous
                // CRL is kept and the next call tries again.
                this.crl = (X509CRL) factory.generateCRL(conn.getInputStream());
                crl_tmstamp = new GregorianCalendar();
                log.info("expired CRL, successfully retrieved from " + crl_url);
            } catch (IOException ex) {
                log.error("unable to retrieve CRL: " + ex.getLocalizedMessage());
                throw new BaseException("Unable to retrieve CRL: " + ex.getLocalizedMessage());
            } catch (CertificateException ex) {
                log.error("unable to retrieve CRL: " + ex.getLocalizedMessage());
                throw new BaseException("Unable to retrieve CRL: " + ex.getLocalizedMessage());
            } catch (CRLException ex) {
                log.error("unable to retrieve CRL: " + ex.getLocalizedMessage());
                throw new BaseException("Unable to retrieve CRL: " + ex.getLocalizedMessage());
            }
        }
        log.debug("CRL requested");
        return this.crl;
    }

    /**
     * force true reads the key from the keystore again; force false returns the cached key, which
     * is null if none has been read yet. The keystore is loaded first in either case.
     */
    public Key getKey(boolean force)
            throws BaseException {
        loadKeyStore();
        if (force) {
            try {
                System.out.println(properties.getProperty(PROPS_PRIV_KEY_ALIAS));
                // The alias and the key password both come from the properties; the key password
                // property must be set.
                this.key = keystore.getKey(properties.getProperty(PROPS_PRIV_KEY_ALIAS), properties.getProperty(PROPS_PRIV_KEY_PASSWD).toCharArray());
            } catch (UnrecoverableKeyException ex) {
                log.error("unable to recover private key with alias '" + properties.getProperty(PROPS_PRIV_KEY_ALIAS) + "' and the configured password");
                throw new BaseException("Unable to recover private key with alias '" + properties.getProperty(PROPS_PRIV_KEY_ALIAS) + "' and the configured password");
            } catch (NoSuchAlgorithmException ex) {
                log.error("algorithm not supported when recovering key '" + properties.getProperty(PROPS_PRIV_KEY_ALIAS) + "' from keystore");
                throw new BaseException("Algorithm not supported when recovering key '" + properties.getProperty(PROPS_PRIV_KEY_ALIAS) + "' from keystore");
            } catch (KeyStoreException ex) {
                log.error("keystore error: " + ex.getLocalizedMessage());
                throw new BaseException("Keystore error: " + ex.getLocalizedMessage());
            }

            // KeyStore.getKey returns null for an unknown alias or a non-key entry; that case is
            // reported here as a BaseException.
            if (key == null) {
                log.error("'" + properties.getProperty(PROPS_PRIV_KEY_ALIAS) + "' does not identify a key entry or does not exist");
                throw new BaseException("'" + properties.getProperty(PROPS_PRIV_KEY_ALIAS) + " does not identify a key entry or does not exist");
            }
        }
        return this.key;
    }

    public Key getKey()
            throws BaseException {
        // Reads the key only the first time; afterwards the cached key is returned without
        // touching the keystore.
        if (key == null) {
            key = getKey(true);
        }
        return key;
    }

    /**
     * For each root-logger appender, the filters are replaced by the LoggerFilter followed by
     * DenyAllFilter. Events from matching logger names are accepted, and all others fall through
     * to the deny filter. Example with the default pattern: events from a
     * 'net.melrotec.edugain.base.Request' logger are written, while events from an 'org.opensaml'
     * logger are dropped.
     */
    protected void setLoggerFilter() {
        Enumeration appenders = Logger.getRootLogger().getAllAppenders();

        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            Configurator.LoggerFilter filter_logger = new Configurator.LoggerFilter();
            // The fallback is the regex net\.melrotec\.edugain, with literal dots.
            filter_logger.setStringToMatch(properties.getProperty(PROPS_LOG_LOGGER_FILTER, "net\\.melrotec\\.edugain"));
            filter_logger.setAcceptOnMatch(true);
            // Clearing first stops repeated construction from stacking filters on the same
            // appender.
            appender.clearFilters();
            appender.addFilter(filter_logger);
            appender.addFilter(new DenyAllFilter());
        }
    }

    /**
     * The configured string is used as a regular expression matched anywhere in the logger name,
     * not in the message. Dots must be escaped: "net\\.melrotec\\.edugain" accepts
     * "net.melrotec.edugain.base.Configurator".
     */
    protected final class LoggerFilter extends StringMatchFilter {

        /**
         * A match returns ACCEPT when acceptOnMatch is true. When it is false, a match returns
         * NEUTRAL, so the next filter (DenyAllFilter here) decides. A logger name that does not
         * match returns DENY at once.
         */
        public int decide(LoggingEvent event) {
            // The pattern is compiled again for every event; the .* on both sides makes matches()
            // work as a substring search.
            Pattern p = Pattern.compile(".*" + super.getStringToMatch() + ".*");
            Matcher m = p.matcher(event.getLoggerName());

            if (m.matches()) {
                return getAcceptOnMatch() ? ACCEPT : NEUTRAL;
            }
            return DENY;
        }
    }
}
