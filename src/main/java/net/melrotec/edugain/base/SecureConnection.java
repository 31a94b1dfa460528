package net.melrotec.edugain.base;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;

import org.apache.log4j.Logger;

/**
 *  Class providing SSL layer to connections with an entity or entities.
 */
public class SecureConnection
{

    private KeyStore keystore;
    private HttpsURLConnection connection;
    private SSLSocketFactory factory;
    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;
    private SSLContext context;
    private Properties properties;
    private Configurator cfg;
    private X509Certificate srv_crt;

    private Logger log = Logger.getLogger(SecureConnection.class);

    /**
     * Creates SecureConnection instance. The configuration is loaded from
     * <code>Configurator.getInstance()</code>.
     * @throws BaseException Internal error.
     */
    public SecureConnection() throws BaseException
    {
        cfg = Configurator.getInstance();

        try {
            keystore = cfg.loadKeyStore();
            loadFactory();
        } catch( BaseException ex ) {
            throw new BaseException( ex.getMessage() );
        }
    }

    /**
     * Creates SecureConnection instance. The configuration is provided by cfg
     * instance.
     * @param config <code>Configurator</code> instance providing configuration for the
     * connection.
     * @throws BaseException Internal error.
     */
    public SecureConnection( Configurator config ) throws BaseException
    {
        cfg = config;

        try {
            keystore = cfg.loadKeyStore();
            loadFactory();
        } catch( BaseException ex ) {
            throw new BaseException( ex.getMessage() );
        }
    }

    /**
     * Creates SecureConnection instance with the given keystore. The key password and the
     * truststore are taken from <code>Configurator.getInstance()</code>.
     * @param ks <code>KeyStore</code> stored in memory, required for the connection.
     * @throws BaseException Internal error.
     */
    public SecureConnection( KeyStore ks ) throws BaseException
    {
        keystore = ks;
        cfg = Configurator.getInstance();

        try {
            loadFactory();
        } catch( BaseException ex ) {
            throw new BaseException( ex.getMessage() );
        }
    }

    /**
     * Loads all required components for the connection.
     * @throws BaseException Internal error. 
     */
    private void loadFactory() throws BaseException
    {
        try {
            kmf = KeyManagerFactory.getInstance("NewSunX509");
            kmf.init( keystore, cfg.getProperties().getProperty( Configurator.PROPS_KEYSTORE_PASSWD ).toCharArray() );

            tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init( cfg.loadTrustStore() );

            context = SSLContext.getInstance("TLS");
            context.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );

            factory = context.getSocketFactory();
        } catch (KeyStoreException ex) {
            throw new BaseException( "Keystore error: " + ex.getMessage() );
        } catch (UnrecoverableKeyException ex) {
            throw new BaseException( "Keystore error: " + ex.getMessage() );
        } catch (NoSuchAlgorithmException ex) {
            throw new BaseException( "Keystore error: " + ex.getMessage() );
        } catch (KeyManagementException ex) {
            throw new BaseException( "Keystore error: " + ex.getMessage() );
        } catch (BaseException ex) {
            throw new BaseException( "eduGAIN error: " + ex.getMessage() );
        }
    }

    /**
     * Open SSL connection to the given URL.
     * Server's certificate will be validated by default.
     * @param url Adress connection is being made to.
     * @return HttpURLConnection Connection with applied SSL layer.
     * @throws BaseException Error
     */
    public HttpsURLConnection open( URL url ) throws BaseException
    {
        return open( url, true );
    }

    /**
     * Open SSL connection to the given URL.
     * Server's certificate validation depends on argument.
     * @param url Adress connection is being made to.
     * @param validate Turns on/off validate of certificate's correctness.
     * @return HttpURLConnection Connection with applied SSL layer.
     * @throws BaseException Error
     */
    public HttpsURLConnection open( URL url, boolean validate ) throws BaseException
    {
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory( factory );
            connection.connect();

            srv_crt = (X509Certificate) connection.getServerCertificates()[0];

        } catch (IOException ex) {
            throw new BaseException( "cannot open connection: " + ex.getMessage() );
        }

        if( validate ) {
            try {
                Validator validator = new Validator();
                validator.validate( srv_crt );

            } catch( ValidationException ex ) {
                throw new BaseException( "cannot validate server certificate" );
            }
        }

        return connection;
    }
    
}
