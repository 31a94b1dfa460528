package net.melrotec.edugain.validation;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.Configurator;

import org.apache.log4j.Logger;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSignedObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLObjectHelper;

/**
 * This class allows SAML signing. 
 * 
 */

public class SAMLSigner {
    
    /** Default SAML digital signature algorithm: http://www.w3.org/2000/09/xmldsig#rsa-sha1 */
		public static final String DEFAULT_SIGNATURE_ALG = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	/** Default digest algorithm: http://www.w3.org/2000/09/xmldsig#sha1 */
		public static final String DEFAULT_DIGEST_ALG = "http://www.w3.org/2000/09/xmldsig#sha1";
  
		private KeyStore keystore = null; // the keystore
		private Validator ev = null;
	  private String signaturealg; private String digestalg; // algorithms
	  private SAMLAssertion samlassertion = null;
	  private SAMLResponse samlresponse = null;
	  private SAMLRequest samlrequest = null;
    
		private ArrayList<X509Certificate> certchain = new ArrayList<X509Certificate>(); 
    private Certificate[] certificateChain = null;
    private Key key = null;
    private KeyInfo keyInfo = null;
    
    private Logger log = Logger.getLogger(SAMLSigner.class);
  
    private Configurator cfg;
		
		/**
		 * Constructor for the signing module
		 * @param properties properties with configuration
		 * @throws ValidationException eduGAIN Exception
		 */
		public SAMLSigner(Properties properties) throws ValidationException { 
			cfg = Configurator.getInstance(properties); 
			initialize(); 
		}
		
		/** Constructor with no arguments */
		public SAMLSigner() throws ValidationException{ 
			cfg = Configurator.getInstance(); 
			initialize();
		}
		
		/** 
		 * Initialization method 
		 * @throws ValidationException EduGAINValException
		 */
		private void initialize() throws ValidationException {
      Properties props = cfg.getProperties();

      // Each step below throws on failure, so a constructed signer always holds a key, a keystore
      // and a non-null certificate chain.
      try { key = cfg.getKey(); }
			catch (BaseException ex) { 
    			log.error("cannot initialize signer, key load error");
    			throw new ValidationException("cannot initialize signer, key load error" + ex.getLocalizedMessage()); 
  		}				

      // load certificates
      try { 
        keystore = cfg.loadKeyStore();
      }      
      catch (BaseException ex) { 
        log.error("cannot initialize signer, keystore load error");
        throw new ValidationException(
          "cannot initialize signer, keystore load error: " + ex.getLocalizedMessage()); 
      }				

      // get certificate chain
      try {
        // KeyStore returns null here when the alias is missing or names no entry with a chain;
        // that case is handled just below.
        certificateChain = keystore.getCertificateChain(
          props.getProperty(Configurator.PROPS_CERT_CHAIN_ALIAS));
      }
      catch (KeyStoreException e) {
        log.error("cannot load certificate chain: " + e.getLocalizedMessage());
        throw new ValidationException("cannot load certificate chain: " + e.getLocalizedMessage());
      }

      // handle error conditions
      if (certificateChain == null) {
        log.error("'"+Configurator.PROPS_CERT_CHAIN_ALIAS+
                    "' alias does not identify a certificate chain or does not exist");
        throw new ValidationException("'"+Configurator.PROPS_CERT_CHAIN_ALIAS+
                    "' alias does not identify a certificate chain or does not exist");
      }
			
			// creates new KeyInfo; its certificates are built by the OpenSAML 2 object builders
			try { Configurator.bootstrapOpenSAML2(); }
			catch (ConfigurationException e) { throw new ValidationException("cannot initialize OpenSAML: " + e.getLocalizedMessage()); }
			keyInfo = new KeyInfoBuilder().buildObject();

			// load certificateChain to local chain
			for(int i=0;i<certificateChain.length;i++){ 
  			// Keystore order is kept, signer certificate first. Every entry must be X.509; any
  			// other type raises a ClassCastException, which this method does not wrap.
  			certchain.add((X509Certificate)certificateChain[i]); 
  			try { KeyInfoHelper.addCertificate(keyInfo, (X509Certificate)certificateChain[i]); }
  			catch (CertificateEncodingException e) { throw new ValidationException("cannot encode certificate chain: " + e.getLocalizedMessage()); }
			}

			// get algorithms
			signaturealg = props.getProperty(Configurator.PROPS_SIGNATURE_ALG,DEFAULT_SIGNATURE_ALG);
			// Defaults apply only when the property is absent; the setters can replace either
			// value later, and sign reads the fields at call time.
			digestalg = props.getProperty(Configurator.PROPS_DIGEST_ALG,DEFAULT_DIGEST_ALG);
			
			log.info("signer successfully loaded");
		}
		
	//////////////////////////////////////////////////////////////////////////////////////
	// 
	// Getters & setters 
	//
	/**
	 * Gets signature algorithm
	 * @return XML URI that identifies the algorithm
	 */
	public String getSignatureAlgorithm() { return signaturealg; }
	
	/** 
	 * Sets signature algorithm
	 * @param uri XML URI identifying the algorithm
	 */
	public void setSignatureAlgorithm(String uri) { signaturealg = uri; }

		/**
	 * Gets digest algorithm
	 * @return XML URI that identifies the algorithm
	 */
	public String getDigestAlgorithm() { return digestalg; }
	
	/** 
	 * Sets digest algorithm
	 * @param uri XML URI identifying the algorithm
	 */
	public void setDigestAlgorithm(String uri) { digestalg = uri; }
	
	/**
	 * Returns the key used for signature
	 * @return  PrivateKey used for signature
	 */
	public Key getKey() { return key; }
  
	/**
	 * Returns the chain of certificates used for signature
	 * @return Collection of X509Ceritificates
	 */
	public Collection getChain() { return certchain; }
		

	
	/**
	 * Signs an ambiguous SignableSAMLObject. 
	 * @throws ValidationException EduGAINValException
	 */
		
	public SignableSAMLObject sign(SignableSAMLObject object) throws ValidationException {
		if(!object.isSigned()) { 
			// Always forced here, so this call signs and never comes back to this method;
			// sign(object, false) relies on that to avoid looping.
			sign(object,true); 
		}
		else { log.warn("trying to sign an already signed object"); }
		return object;
	}

	/**
	 * Signs an ambiguous SignableSAMLObject - optionally
	 * @param force if true sign even if already signed (overwrite), else sign only if not yet signed
	 * @throws ValidationException EduGAINValException
	 */

	public SignableSAMLObject sign(SignableSAMLObject object, boolean force) throws ValidationException {
		// With force false this delegates to sign(object), which signs only an unsigned object and
		// otherwise just logs a warning.
		if(force){ 
			try { 
				
				// 1. Create the object to represent the signature
				Signature signature = new SignatureBuilder().buildObject(); 
			
				// 2. The content reference to the parent SAML object is added by setSignature in
				// step 5. It points at the object itself, so the signature covers that object's content.
							
			// 3. Add the key to the signature
				signature.setSigningCredential(SecurityHelper.getSimpleCredential(certchain.get(0), (PrivateKey) key)); 
			
			// 4. Set the signature algorithm and the key info to the signature
				signature.setSignatureAlgorithm(signaturealg); 
				signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
				// Each signature gets a copy of the KeyInfo built in initialize, as an XMLObject has
				// one parent only.
				signature.setKeyInfo(XMLObjectHelper.cloneXMLObject(keyInfo));

			// 5. Set the signature as the signature to the parent object; its content reference
			// digests with digestalg
				object.setSignature(signature);
				((SAMLObjectContentReference) signature.getContentReferences().get(0)).setDigestAlgorithm(digestalg);
			
				// Runs last, once the key, algorithm, reference and KeyInfo are set and the
				// signature is attached to the object, on the object's marshalled DOM.
				XMLObjectHelper.marshall(object);
				Signer.signObject(signature);	
			}
			
			catch (Exception ex) { 
			    // Any failure, unchecked ones included, becomes a ValidationException that keeps
			    // only the cause's message.
			    log.error("error while signing SAML object: " + ex.getLocalizedMessage());
			    throw new ValidationException("error while signing SAML Object: " + ex.getLocalizedMessage()); 
			}
			
			// Reached only when signing succeeded.
			log.info("SAML object signed with key #"+Key.serialVersionUID);
		}
		
		else{ sign(object); }
		return object;
	}


	/**
	 * Signs an ambiguous SAMLSignedObject (either assertion, request or response)
	 * @throws ValidationException EduGAINValException
	 */

	public SAMLSignedObject sign(SAMLSignedObject object) throws ValidationException {
		if(!object.isSigned()) { 
			sign(object,true); 
		}
		else{ log.warn("trying to sign an already signed object"); }
		return object;
	}

	/**
	 * Signs an ambiguous SAMLSignedObject - optionally
	 * @param force if true sign even if already signed (overwrite), else sign only if not yet signed
	 * @throws ValidationException EduGAINValException
	 */

	public SAMLSignedObject sign(SAMLSignedObject object, boolean force) throws ValidationException {
		// Same delegation as the SignableSAMLObject overload: force false signs only an unsigned
		// object.
		if(force){ 
			try {
			    // The internal certchain list is passed as is, with both current algorithm fields.
			    object.sign(signaturealg,digestalg, key, certchain);
			}
			catch (SAMLException ex) { 
			    log.error("error while signing SAML object: " + ex.getLocalizedMessage());
			    throw new ValidationException("error while signing SAML Object: " + ex.getLocalizedMessage()); 
			}
			log.info("SAML object signed with key #"+Key.serialVersionUID);}
		else{ sign(object); }
		return object;
	}	
	
	
	/**
	 * Signs a SAMLAssertion
	 * @deprecated Use the {@code sign(SAMLSignedObject object, boolean force)} method instead. It signs any SAMLSignableObject.
	 * @throws ValidationException EduGAINValException
	 */
	@Deprecated
	public SAMLAssertion signAssertion(SAMLAssertion assertion) throws ValidationException {
		// An already signed assertion comes back unchanged, with only a warning logged.
		sign(assertion);
		return assertion;
	}
	
	/**
	 * Signs a SAMLAssertion - optionally
	 * @deprecated Use the {@code sign(SAMLSignedObject object, boolean force)} method instead. It signs any SAMLSignableObject.
	 * @param force if true sign even if already signed (overwrite), else sign only if not yet signed
	 * @throws ValidationException EduGAINValException
	 */
	@Deprecated
	public SAMLAssertion signAssertion(SAMLAssertion assertion, boolean force) throws ValidationException {
		sign(assertion,force);
		return assertion;
	}

	/**
	 * Signs a SAMLResponse
	 * @deprecated Use the {@code sign(SAMLSignedObject object, boolean force)} method instead. It signs any SAMLSignableObject.
	 * @throws ValidationException EduGAINValException
	 */
	@Deprecated
	public SAMLResponse signResponse(SAMLResponse response) throws ValidationException {
		sign(response);
		return response;
	}
	
	/**
	 * Signs a SAMLResponse - optionally
	 * @deprecated Use the {@code sign(SAMLSignedObject object, boolean force)} method instead. It signs any SAMLSignableObject.
	 * @param force if true sign even if already signed (overwrite), else sign only if not yet signed
	 * @throws ValidationException EduGAINValException
	 */
	@Deprecated
	public SAMLResponse signResponse(SAMLResponse response, boolean force) throws ValidationException {
		sign(response,force);
		return response;
	}

	/**
	 * Signs a SAMLRequest
	 * @deprecated Use the {@code sign(SAMLSignedObject object, boolean force)} method instead. It signs any SAMLSignableObject.
	 * @throws ValidationException EduGAINValException
	 */
	@Deprecated
	public SAMLRequest signRequest(SAMLRequest request) throws ValidationException {
		sign(request);
		return request;
	}
	
	/**
	 * Signs a SAMLRequest - optionally
	 * @deprecated Use the {@code sign(SAMLSignedObject object, boolean force)} method instead. It signs any SAMLSignableObject.
	 * @param force if true sign even if already signed (overwrite), else sign only if not yet signed
	 * @throws ValidationException EduGAINValException
	 */
	@Deprecated
	public SAMLRequest signRequest(SAMLRequest request, boolean force) throws ValidationException {
		sign(request, force);
		return request;
	}
		
}
