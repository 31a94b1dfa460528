package net.melrotec.edugain.meta.rest;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.publish.MetaDataPublisher;
import net.melrotec.edugain.meta.publish.MetaPublishException;
import net.melrotec.edugain.meta.query.MetaDataRequester;
import net.melrotec.edugain.meta.query.MetaQueryException;
import net.melrotec.edugain.validation.ComponentID;
import net.melrotec.edugain.validation.ValidationException;
import net.melrotec.edugain.validation.Validator;
import net.melrotec.edugain.validation.eduGAINComponentID;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.XMLObject;

/**
 * The Class RESTClientImpl implements REST client access
 * to eduGAIN metadata (download from MDS, find in metadata, search for
 * metadata by HomeLocator) 
 * It uses services of MetaDataRequester class to obtain metadata 
 * as XMLObject and then translate it to suitable TrustEngine metadata class 
 * FederationMetaData. <br>
 * When running in self contained deployment configuration
 * it builds URL of MDS service extending basis MDS URL with
 * federation and entity elements.<br>
 * RESTClientImpl implements mandatory client message 
 * validation method (with use of local eduGAIN validator)
 *
 */
public class RESTClientImpl implements RESTClient  {
	
	/** basic eduGAIN MDS URL Base  */
	private URL mdsBaseUrl;
	/** built of eduGAIN MDS URL 
	 *  when ran in self contained configuration,
	 *  built using federation and eventually entity names */
	private URL mdsUrl;
	/** Validating component ID of client */
	private ComponentID valCompID;
	/** MetaDataRequester used to low level metadata access in XMLObject format */
	private MetaDataRequester mdRequester;
	/** MetaDataPublisher used to low level metadata entity publishing */
	private MetaDataPublisher mdPublisher;
	/** eduGAIN Message validator used to verify certificates */
	private Validator egValidator;
	
	/**
	 * Default constructor 
	 * expected to be modified by calls to set eduGAIN MDS endpoint.
	 * The validator is configured from the properties provided by Configurator.
	 */
	public RESTClientImpl() {
		// Properties come from the Configurator singleton rather than from the caller, unlike the
		// other constructors.
		mdRequester = new MetaDataRequester();
		mdPublisher = new MetaDataPublisher();
		try {
			Configurator config = Configurator.getInstance();
			Properties props = config.getProperties();
			egValidator = new Validator(props);
		} catch (ValidationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor accepting common Properties set from 
	 * property file provided by Configurator
	 * @param props properties set containing eduGAIN root certificates and
	 * TrustEngine configuration options relevant to validation
	 */
	public RESTClientImpl(Properties props) {
		mdRequester = new MetaDataRequester();
		mdPublisher = new MetaDataPublisher();
		try {
			egValidator = new Validator(props);
		} catch (ValidationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructor setting the eduGAIN MDS base URL.
	 * @param mdsBase eduGAIN MDS base URL
	 * @param props properties set relevant to validation
	 */
	public RESTClientImpl(URL mdsBase, Properties props) {
		// mdsBase is stored as given, including null, in which case the URL-less methods depend on
		// setMdsBaseUrl being called first.
		mdsBaseUrl = mdsBase;
		mdRequester = new MetaDataRequester();
		mdPublisher = new MetaDataPublisher();
		try {
			egValidator = new Validator(props);
		} catch (ValidationException e) {
			e.printStackTrace();
		}
	}
			
	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaData(java.net.URL, java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> lookupMetaData(URL mdsBase, X509Certificate mdsCertif) throws MetaQueryException, ValidationException {
		// Every method validates the caller certificate first, before any URL is built or any
		// metadata is fetched. valCompID is assigned only if validate returns, so a
		// ValidationException aborts the call and leaves the previous valCompID in place.
		this.valCompID = egValidator.validate(mdsCertif);
		// The eduGAIN scope lookups fetch straight from the given base URL. They leave mdsUrl
		// unchanged and run no eduGAINComponentID name checks on the returned root.
		XMLObject root = mdRequester.getXMLMetaData(mdsBase, "md:EntitiesDescriptor");
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}

	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaData(java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> lookupMetaData(X509Certificate mdsCertif) throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		// The variants without a URL argument read mdsBaseUrl. It is null unless the URL
		// constructor or setMdsBaseUrl supplied it.
		XMLObject root = mdRequester.getXMLMetaData(mdsBaseUrl, "md:EntitiesDescriptor");
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}

	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaDataRoot(java.net.URL, java.security.cert.X509Certificate)
	 */
	public XMLObject lookupMetaDataRoot(URL mdsBase, X509Certificate mdsCertif) throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		// Returns the raw root without the name checks that the federation scope variants apply.
		return mdRequester.getXMLMetaData(mdsBase, "md:EntitiesDescriptor");
	}

	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaDataRoot(java.security.cert.X509Certificate)
	 */
	public XMLObject lookupMetaDataRoot(X509Certificate mdsCertif) throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		return mdRequester.getXMLMetaData(mdsBaseUrl, "md:EntitiesDescriptor");
	}

	/**
	 * In  explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaData(java.net.URL, java.lang.String, java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> lookupMetaData(URL mdsBase, String federationID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			// The federation scope URL is "<base>/<federationID>", for example ".../mds" and
			// "FED1" give ".../mds/FED1". A base that already ends in '/' yields a double slash,
			// such as ".../mds//FED1".
			mdsUrl = new URL(mdsBase.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		//signature data mapping from eduGAIN to SAML domain
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		// The federation and entity name checks run before getFedMetaData, so if either throws, no
		// BEMetaData list is built from this root.
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}

	/**
	 * In  explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaData(java.lang.String, java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> lookupMetaData(String federationID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		//signature data mapping from eduGAIN to SAML domain
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}

	/**
	 * In  explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaDataRoot(java.net.URL, java.lang.String, java.security.cert.X509Certificate)
	 */
	public XMLObject lookupMetaDataRoot(URL mdsBase, String federationID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBase.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		// This returns the raw root only after the same name checks that the list-returning
		// variant applies.
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		return root;
	}

	/**
	 * In  explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaDataRoot(java.lang.String, java.security.cert.X509Certificate)
	 */
	public XMLObject lookupMetaDataRoot(String federationID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "/" + federationID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		return root;
	}

	/**
	 * In  explicit federation and entity scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaData(java.net.URL, java.lang.String, java.lang.String, java.security.cert.X509Certificate)
	 */
	public BEMetaData lookupMetaData(URL mdsBase, 
			String federationID, String entityID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			// The entity scope URL has the shape "<base>/<federationID>/<entityID>", for example
			// base ".../mds", federation "FED1" and entity "E1" give ".../mds/FED1/E1". The IDs
			// are concatenated unencoded, so a '/' or '?' inside them changes the path or starts a
			// query.
			mdsUrl = new URL(mdsBase.toString() + "/" + federationID + "/" + entityID );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// A single entity is requested as "md:EntityDescriptor", not the EntitiesDescriptor used
		// for federation and search scope.
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntityDescriptor");
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		// Unlike federation scope, the entity check here is given the requested entityID.
		cid.checkEntityName(entityID);
		
		// The single EntityDescriptor root is turned into one BEMetaData rather than a
		// FederationMetaData list.
		return mdRequester.getBEMetaData(root);
	}
	
	/**
	 * In  explicit federation and entity scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaData(java.lang.String, java.lang.String, java.security.cert.X509Certificate)
	 */
	public BEMetaData lookupMetaData(String federationID, String entityID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "/" + federationID + "/" + entityID );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntityDescriptor");
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName(entityID);
		
		return mdRequester.getBEMetaData(root);
	}
	
	/**
	 * In  explicit federation and entity scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaDataRoot(java.net.URL, java.lang.String, java.lang.String, java.security.cert.X509Certificate)
	 */
	public XMLObject lookupMetaDataRoot(URL mdsBase, 
			String federationID, String entityID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBase.toString() + "/" + federationID + "/" + entityID );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntityDescriptor");
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName(entityID);
		
		return root;
	}
	
	/**
	 * In  explicit federation and entity scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#lookupMetaDataRoot(java.lang.String, java.lang.String, java.security.cert.X509Certificate)
	 */
	public XMLObject lookupMetaDataRoot(String federationID, String entityID,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "/" + federationID + "/" + entityID );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntityDescriptor");
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName(entityID);
		
		return root;
	}
	
	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaData(java.net.URL, java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> searchMetaData(URL mdsBase, ArrayList<HomeLocator> homeloc, 
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			// The search URL is "<base>?<query>" with the query built from the HomeLocator list. A
			// base that already carries a query would end up with a second '?'.
			mdsUrl = new URL(mdsBase.toString() + "?" + 
							mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		// The eduGAIN scope search names no federation, so the no-argument name checks are used.
		cid.checkFederationName();
		cid.checkEntityName();
		
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}

	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaData(java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> searchMetaData(ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "?" + 
							mdRequester.buildQueryString(homeloc));
System.out.println(mdsUrl.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName();
		cid.checkEntityName();
		
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}

	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaDataRoot(java.net.URL, java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public XMLObject searchMetaDataRoot(URL mdsBase, ArrayList<HomeLocator> homeloc,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBase.toString() + "?" + 
							mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName();
		cid.checkEntityName();
		
		return root;
	}

	/**
	 * In  eduGAIN scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaDataRoot(java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public XMLObject searchMetaDataRoot(ArrayList<HomeLocator> homeloc, 
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "?" + 
							mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName();
		cid.checkEntityName();
		
		return root;
	}

	/**
	 * In explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaData(java.net.URL, java.lang.String, java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> searchMetaData(URL mdsBase, String federationID, 
			ArrayList<HomeLocator> homeloc,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			// The federation scope search puts the path segment before the query:
			// "<base>/<federationID>?<query>".
			mdsUrl = new URL(mdsBase.toString() + "/" + federationID +
							 "?" + 
					mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		// The federation name is checked against the requested federationID, while entities are
		// checked without an expected name because a search may return many.
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}

	/**
	 * In explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaData(java.lang.String, java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public ArrayList<BEMetaData> searchMetaData(String federationID, ArrayList<HomeLocator> homeloc,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "/" + federationID +
					 "?" + 
					mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		FederationMetaData fedMd = mdRequester.getFedMetaData(root);
		return fedMd.getBeMetaDataList();
	}
	
	/**
	 * In explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaDataRoot(java.net.URL, java.lang.String, java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public XMLObject searchMetaDataRoot(URL mdsBase, String federationID, 
			ArrayList<HomeLocator> homeloc,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBase.toString() + "/" + federationID +
							 "?" + 
					mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		return root;
	}

	/**
	 * In explicit federation scope 
	 * @see net.melrotec.edugain.meta.rest.RESTClient#searchMetaDataRoot(java.lang.String, java.util.ArrayList, java.security.cert.X509Certificate)
	 */
	public XMLObject searchMetaDataRoot(String federationID, 
			ArrayList<HomeLocator> homeloc,
			X509Certificate mdsCertif) 
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			mdsUrl = new URL(mdsBaseUrl.toString() + "/" + federationID +
			 "?" + 
					mdRequester.buildQueryString(homeloc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		XMLObject root = mdRequester.getXMLMetaData(mdsUrl, "md:EntitiesDescriptor");
		// signature fields extraction 		
		eduGAINComponentID cid = new eduGAINComponentID((SignableSAMLObject)root);
		cid.checkFederationName(federationID);
		cid.checkEntityName();
		
		return root;
}

	public void publishMetaData(URL mdsBase, String federationID, String entityID,
			X509Certificate mdsCertif, 
			BEMetaData beMetaData)
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		try {
			// Publishing never touches mdsUrl, so getMdsUrl still reports the URL of the last
			// lookup or search.
			mdPublisher.bePublish(mdsBase, federationID, entityID, beMetaData);
		} catch (MetaPublishException e) {
			// Callers see only MetaQueryException. The publish failure survives only as text in
			// its message, not as a chained cause.
			throw new MetaQueryException("Meta Publish exception:" + e.getMessage());
		}
	}

	public void publishMetaData(String federationID, String entityID,
			X509Certificate mdsCertif, 
			BEMetaData beMetaData)
			throws MetaQueryException, ValidationException {
		this.valCompID = egValidator.validate(mdsCertif);
		// Publishing validates the certificate just like the read operations, so valCompID also
		// changes on publish.
		try {
			// mdsBaseUrl must already be set, since this variant has no URL argument to fall back
			// on.
			mdPublisher.bePublish(mdsBaseUrl, federationID, entityID, beMetaData);
		} catch (MetaPublishException e) {
			throw new MetaQueryException("Meta Publish exception:" + e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see net.melrotec.edugain.meta.rest.RESTClient#getMdsUrl()
	 */
	public URL getMdsUrl() {
		// Returns null until a federation, entity or search call has built a URL. Each such call
		// overwrites it, so concurrent calls on one instance see each other's values.
		return this.mdsUrl;
	}

	/**
	 * Gets the mds base url.
	 *
	 * @return the mdsBaseUrl
	 */
	public URL getMdsBaseUrl() {
		return this.mdsBaseUrl;
	}

	/**
	 * Sets the MDS base url.
	 *
	 * @param mdsBase the mdsBaseUrl to set
	 */
	public void setMdsBaseUrl(URL mdsBase) {
		// Affects only later calls that take no URL argument. mdsUrl keeps whatever the last call
		// built.
		this.mdsBaseUrl = mdsBase;
	}

	/**
	 * Gets the component ID obtained from the last certificate validation.
	 *
	 * @return the valCompID
	 */
	public ComponentID getValCompID() {
		// Returns null until a validate call on this instance has returned. It is overwritten by
		// every later successful validation, including those of publish calls.
		return this.valCompID;
	}


}
