/*
 * Tests Configurator on the TestPki configuration: CRL caching, reading the valid-components list,
 * key loading failures and the log filter it installs. Each test gets a fresh shared instance
 * through TestPki.configure, but the CRL hit counter is static and shared by all tests, so counts
 * are taken relative to its value at the start of the test.
 */
package net.melrotec.edugain.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import net.melrotec.edugain.TestPki;

public class ConfiguratorTest {

    @Test
    public void crlIsDownloadedOnceAndCachedUntilTheTimeout() throws Exception {
        Configurator cfg = TestPki.configure();
        // Baseline, since other tests may already have downloaded the CRL.
        int hits = TestPki.crlHits.get();
        // Two calls give the same CRL object and one download: the counter goes from n to n+1.
        assertSame(cfg.getCRL(), cfg.getCRL());
        assertEquals(hits + 1, TestPki.crlHits.get());

        // A timeout of 0 makes the cached CRL stale; the short sleep ensures time has passed, so
        // the next call downloads again and the counter reaches n+2.
        cfg.getProperties().setProperty(Configurator.PROPS_CRL_TIMEOUT, "0");
        Thread.sleep(20);
        cfg.getCRL();
        assertEquals(hits + 2, TestPki.crlHits.get());
    }

    @Test
    public void validComponentsSkipCommentLines() throws Exception {
        // The four IDs appear in file order; comment lines of the file are not among them.
        assertEquals(Arrays.asList("urn:geant:edugain:component:be:FED1:be1", "urn:geant:edugain:component:mds:FED1:mds",
                "urn:geant:edugain:component:be:FED1:revoked", "urn:geant:edugain:component:be:FED1:rogue"),
                TestPki.configure().loadDefaultValidComponents());
    }

    @Test
    public void wrongKeystorePasswordOrKeyAliasFails() throws Exception {
        Properties wrongPassword = TestPki.properties();
        wrongPassword.setProperty(Configurator.PROPS_KEYSTORE_PASSWD, "wrong");
        Properties missingAlias = TestPki.properties();
        missingAlias.setProperty(Configurator.PROPS_PRIV_KEY_ALIAS, "nobody");
        // A wrong keystore password and an alias with no key must each end in a BaseException when
        // the key is loaded.
        for (Properties props : new Properties[] { wrongPassword, missingAlias }) {
            try {
                Configurator.getInstance(props).getKey();
                fail("key loaded");
            } catch (BaseException expected) {
                // refused
            }
        }
    }

    @Test
    public void loggerFilterPassesOnlyTheConfiguredLoggers() throws Exception {
        TestPki.configure();
        // The first appender of the root logger is expected to carry the filter the configuration
        // installs.
        Appender appender = (Appender) Logger.getRootLogger().getAllAppenders().nextElement();
        Filter filter = appender.getFilter();
        // Events from this project's loggers pass, OpenSAML ones are denied.
        assertEquals(Filter.ACCEPT, filter.decide(event("net.melrotec.edugain.base.Configurator")));
        assertEquals(Filter.DENY, filter.decide(event("org.opensaml.SAMLConfig")));
    }

    private static LoggingEvent event(String logger) {
        return new LoggingEvent(Logger.class.getName(), Logger.getLogger(logger), Level.INFO, "message", null);
    }
}
