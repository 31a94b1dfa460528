package net.melrotec.edugain.meta.rest;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;
import net.melrotec.edugain.meta.query.MetaQueryException;
import net.melrotec.edugain.validation.ValidationException;

import org.opensaml.xml.XMLObject;

/**
 * Interface for classes that are REST clients. Each of the REST operations 
 * Read, Search and Publish 
 * on eduGAIN Metadata Service has multiple signatures on eduGAIN MDS-API:
 * <ul>
 * <li>in non federated (eduGAIN scope)  and federation scope 
 * <li> in, mapped  and not mapped MDS URL endpoints cases
 * </ul>
 */
public interface RESTClient {

	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining 
	 * the list of BEMetaData objects from all eduGAIN federations
	 * @param mdsBase eduGAIN MDS URL
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> lookupMetaData(URL mdsBase, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining 
	 * the list of BEMetaData objects from all eduGAIN federations
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> lookupMetaData(X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining 
	 * the raw XMLObject for all federations
	 * @param mdsBase eduGAIN MDS URL
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject lookupMetaDataRoot(URL mdsBase, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining 
	 * the raw XMLObject for all federations
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject lookupMetaDataRoot(X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Lookups eduGAIN metadata downloaded from MDS for one federation 
	 * @param mdsBase eduGAIN MDS URL
	 * @param federationID eduGAIN federation name
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> lookupMetaData(URL mdsBase, String federationID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Lookups eduGAIN metadata downloaded from MDS for one federation 
	 * @param federationID eduGAIN federation name
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> lookupMetaData(String federationID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Lookups eduGAIN metadata downloaded from MDS for one federation 
	 * to obtaining the raw XMLObject 
	 * @param mdsBase eduGAIN MDS URL
	 * @param federationID eduGAIN federation name
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject lookupMetaDataRoot(URL mdsBase, String federationID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Lookups eduGAIN metadata downloaded from MDS for one federation 
	 * to obtaining the raw XMLObject  
	 * @param federationID eduGAIN federation name
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject lookupMetaDataRoot(String federationID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining 
	 * the BEMetaData object for one provided federation and entity
	 * @param mdsBase eduGAIN MDS URL
	 * @param federationID eduGAIN federation name
	 * @param entityID entity name to locate
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return BEMetaData object with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	BEMetaData lookupMetaData(URL mdsBase, String federationID, String entityID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining 
	 * the BEMetaData object for one provided federation and entity
	 * @param federationID eduGAIN federation name
	 * @param entityID entity name to locate
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return BEMetaData object with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	BEMetaData lookupMetaData(String federationID, String entityID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining the raw XMLObject
	 * for one provided federation and entity
	 * @param mdsBase eduGAIN MDS URL
	 * @param federationID eduGAIN federation name
	 * @param entityID entity name to locate
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject lookupMetaDataRoot(URL mdsBase, String federationID, String entityID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Lookups eduGAIN metadata downloaded from MDS to obtaining the raw XMLObject
	 * for one provided federation and entity
	 * @param federationID eduGAIN federation name
	 * @param entityID entity name to locate
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject lookupMetaDataRoot(String federationID, String entityID, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining
	 * the list of BEMetaData object from all federations
	 * for non federated eduGAIN URL base variant 
	 * @param mdsBase eduGAIN MDS URL
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> searchMetaData(URL mdsBase, ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining
	 * the list of BEMetaData object from all federations
	 * for non federated eduGAIN URL base variant 
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> searchMetaData(ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining the raw XMLObject
	 * for KVP search in all federations
	 * @param mdsBase eduGAIN MDS URL
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject searchMetaDataRoot(URL mdsBase, ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining the raw XMLObject
	 * for KVP search in all federations
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject searchMetaDataRoot(ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining
	 * the list of BEMetaData object from one provided federation
	 * @param mdsBase eduGAIN MDS URL
	 * @param federationID eduGAIN federation name
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> searchMetaData(URL mdsBase, String federationID, ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining
	 * the list of BEMetaData object from one provided federation
	 * @param federationID eduGAIN federation name
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return array list of BEMetaData objects with metadata
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	ArrayList<BEMetaData> searchMetaData(String federationID, ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining the raw XMLObject
	 * for KVP search in one provided federation
	 * @param mdsBase eduGAIN MDS URL
	 * @param federationID eduGAIN federation name
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject searchMetaDataRoot(URL mdsBase, String federationID, ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;
	
	/**
	 * Searches eduGAIN metadata downloaded from MDS to obtaining the raw XMLObject
	 * for KVP search in one provided federation
	 * @param federationID eduGAIN federation name
	 * @param homeloc list of HomeLocators search objects
	 * @param mdsCertif X509Certificate to authenticate 
	 * @return XMLObject found
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	XMLObject searchMetaDataRoot(String federationID, ArrayList<HomeLocator> homeloc, X509Certificate mdsCertif) throws MetaQueryException, ValidationException;

	/**
	 * Publishes eduGAIN metadata from BEMetaData into MDS
	 * @param mdsBase eduGAIN MDS URL
	 * @param federationID eduGAIN federation name
	 * @param entityID entity name to publish
	 * @param mdsCertif X509Certificate to authenticate 
	 * @param beMetaData BEMetaData object with metadata 
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	void publishMetaData(URL mdsBase, String federationID, String entityID,  X509Certificate mdsCertif, BEMetaData beMetaData) throws MetaQueryException, ValidationException;

	/**
	 * Publishes eduGAIN metadata from BEMetaData into MDS
	 * @param federationID eduGAIN federation name
	 * @param entityID entity name to publish
	 * @param mdsCertif X509Certificate to authenticate 
	 * @param beMetaData BEMetaData object with metadata 
	 * @throws MetaQueryException obtaining or processing metadata error
	 * @throws ValidationException message validation failure
	 */
	void publishMetaData(String federationID, String entityID, X509Certificate mdsCertif, BEMetaData beMetaData) throws MetaQueryException, ValidationException;
	/**
	 * @return eduGAIN MDS URL built for the last metadata access 
	 */
	URL getMdsUrl();

	/**
	 * @return eduGAIN MDS base URL for metadata access 
	 */
	URL getMdsBaseUrl();
	
}
