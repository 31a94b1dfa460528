package net.melrotec.edugain.validation;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;

import org.apache.log4j.Logger;

/**
 * Validates eduGAIN component certificates against the truststore, the CRL and, where configured,
 * the list of valid components that <code>Configurator</code> loads.
 */
public class Validator {

	private Configurator cfg;

	private Logger log = Logger.getLogger(Validator.class);

	/**
	 * Validator configured from <code>Configurator.getInstance()</code>.
	 * @throws ValidationException eduGAIN Exception
	 */
	public Validator() throws ValidationException {
		cfg = Configurator.getInstance();
	}

	/**
	 * Validator configured from the given properties.
	 * @param properties properties with configuration
	 * @throws ValidationException eduGAIN Exception
	 */
	public Validator(Properties properties) throws ValidationException {
		cfg = Configurator.getInstance(properties);
	}

	/**
	 * Validates a component certificate: it must be within its validity period, be issued by a
	 * certificate of the truststore, not be listed in the CRL and carry a component ID as subject
	 * CN; where the valid-components property is set, the ID must be listed there too.
	 * @param cert the certificate
	 * @return the component ID of the certificate
	 * @throws ValidationException when the certificate is refused
	 */
	public ComponentID validate(X509Certificate cert) throws ValidationException {
		if (cert == null) {
			throw new ValidationException("no certificate to validate");
		}
		try {
			cert.checkValidity();
		} catch (CertificateException ex) {
			throw new ValidationException("certificate of '" + cert.getSubjectX500Principal() + "' is not valid now: " + ex.getLocalizedMessage());
		}
		try {
			if (!isTrusted(cert, cfg.loadTrustStore())) {
				throw new ValidationException("certificate of '" + cert.getSubjectX500Principal() + "' is not issued by a trusted certificate");
			}
			X509CRL crl = cfg.getCRL();
			if (crl != null && crl.isRevoked(cert)) {
				throw new ValidationException("certificate of '" + cert.getSubjectX500Principal() + "' is revoked");
			}
		} catch (BaseException ex) {
			throw new ValidationException(ex.getMessage());
		}

		ComponentID cid = new ComponentID(commonName(cert));
		if (cfg.getProperty(Configurator.PROPS_VALID_COMPONENTS) != null) {
			try {
				if (!cfg.loadDefaultValidComponents().contains(cid.toString())) {
					throw new ValidationException("component '" + cid + "' is not a valid component");
				}
			} catch (BaseException ex) {
				throw new ValidationException(ex.getMessage());
			}
		}
		log.debug("certificate of component '" + cid + "' validated");
		return cid;
	}

	/**
	 * True when the certificate is, or is signed by, a certificate of the truststore.
	 */
	private boolean isTrusted(X509Certificate cert, KeyStore truststore) throws ValidationException {
		try {
			Enumeration<String> aliases = truststore.aliases();
			while (aliases.hasMoreElements()) {
				Certificate trusted = truststore.getCertificate(aliases.nextElement());
				if (trusted instanceof X509Certificate && ((X509Certificate) trusted).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					try {
						cert.verify(trusted.getPublicKey());
						return true;
					} catch (Exception ex) {
						log.debug("certificate not signed by '" + cert.getIssuerX500Principal() + "': " + ex.getLocalizedMessage());
					}
				}
			}
		} catch (KeyStoreException ex) {
			throw new ValidationException("truststore error: " + ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * The CN of the certificate subject.
	 */
	private String commonName(X509Certificate cert) throws ValidationException {
		try {
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException ex) {
			throw new ValidationException("cannot read certificate subject: " + ex.getLocalizedMessage());
		}
		throw new ValidationException("certificate of '" + cert.getSubjectX500Principal() + "' has no CN");
	}
}
