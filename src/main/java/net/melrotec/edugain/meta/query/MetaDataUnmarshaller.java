/*
 * Turns metadata XML text into OpenSAML objects and maps them onto the program's own metadata
 * classes. The constructor registers the OnlineCA element providers with OpenSAML's global
 * configuration, so parsing yields OnlineCADescriptor objects that mapToBEMetaData can cast.
 * mapToFedMetaData maps each entity through mapToBEMetaData, which takes the first descriptor of
 * each role, delegates to the role mappers and then collects HLPattern extensions. A
 * MetaQueryException from a missing HLPattern part reaches the caller. Any other exception while
 * mapping is printed, and the partly filled object is returned.
 */
package net.melrotec.edugain.meta.query;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.meta.metadata.AAInterface;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.CAInterface;
import net.melrotec.edugain.meta.metadata.EGAttribute;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HLPattern;
import net.melrotec.edugain.meta.metadata.IDPInterface;
import net.melrotec.edugain.meta.metadata.SPInterface;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptor;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptorBuilder;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptorMarshaller;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptorUnmarshaller;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAService;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAServiceBuilder;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAServiceMarshaller;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAServiceUnmarshaller;

import org.opensaml.Configuration;
import org.opensaml.saml2.metadata.AttributeAuthorityDescriptor;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Unmarshals metadata from XML String to Java objects.
 * Implemented using OpenSAML libraries.
 */
@SuppressWarnings({ "deprecation", "unused" })
public class MetaDataUnmarshaller {

	// Registration is global and repeats with every new instance; without it OnlineCA elements
	// would not unmarshal into the OnlineCA types cast to later.
	public MetaDataUnmarshaller() {
		Configuration.registerObjectProvider(OnlineCAService.DEFAULT_ELEMENT_NAME, new OnlineCAServiceBuilder(), 
				new OnlineCAServiceMarshaller(),new OnlineCAServiceUnmarshaller(), null);

		Configuration.registerObjectProvider(OnlineCADescriptor.DEFAULT_ELEMENT_NAME, new OnlineCADescriptorBuilder(),
				new OnlineCADescriptorMarshaller(),new OnlineCADescriptorUnmarshaller(), null);
	}

	/**
	 * @param xmlsb - Xml in format of string
	 * @return OpenSAML xml object (EntityDescriptor or EntitiesDescriptor) 
	 */
	public XMLObject unmarshallMetaData(StringBuffer xmlsb) throws MetaQueryException{
		XMLObject mdroot=null;
		BasicParserPool ppMgr = new BasicParserPool();
		// Namespace awareness is needed so element QNames match the registered unmarshallers.
		ppMgr.setNamespaceAware(true);
		try {
			// OpenSAML must be bootstrapped before the unmarshaller factory is asked for anything.
			Configurator.bootstrapOpenSAML2();
			Document xmlDoc = ppMgr.parse(new StringReader(xmlsb.toString()));
			Element root = xmlDoc.getDocumentElement();

			UnmarshallerFactory umf = Configuration.getUnmarshallerFactory();
			Unmarshaller um = umf.getUnmarshaller(root);

			// Only the local name is compared, so the namespace of the root is not checked here;
			// the casts just confirm the unmarshalled type.
			if (XMLHelper.getNodeQName(root).getLocalPart().equals("EntityDescriptor")) {	
				mdroot	= (EntityDescriptor)um.unmarshall(root);//cast XMLObject to EntityDescriptor
			}
			else if (XMLHelper.getNodeQName(root).getLocalPart().equals("EntitiesDescriptor")) {
				mdroot = (EntitiesDescriptor)um.unmarshall(root);
			}else {
				throw new MetaQueryException("Root of SAML 2.0 document must be of type EntityDescriptor or EntitiesDescriptor");
			}
		} catch (XMLParserException e) {
			throw new MetaQueryException("cannot parse metadata: " + e.getMessage());
		} catch (UnmarshallingException e) {
			throw new MetaQueryException("cannot unmarshall metadata: " + e.getMessage());
		} catch (ConfigurationException e) {
			throw new MetaQueryException("cannot initialize OpenSAML: " + e.getMessage());
		}

		return mdroot;
	}

	/**
	 * @param entitiesDescr - OpenSAML xml root object
	 * @return generic Federation Metadata Object
	 * @throws MetaQueryException 
	 */
	public FederationMetaData mapToFedMetaData(EntitiesDescriptor entitiesDescr) throws MetaQueryException{

		FederationMetaData fedmd = new FederationMetaData();

		try {

			// Without a Name attribute the federation keeps its default name.
			if (entitiesDescr.getName() != null) {
				fedmd.setFedName(entitiesDescr.getName());
			}

			// Only direct EntityDescriptor children are mapped, in document order; nested
			// EntitiesDescriptor groups are not descended into.
			List<EntityDescriptor> entityDescrs = entitiesDescr.getEntityDescriptors();
			for (EntityDescriptor entityDescr : entityDescrs) {

				BEMetaData bemd = mapToBEMetaData(entityDescr);
				fedmd.getBeMetaDataList().add(bemd);
			}
		} catch (MetaQueryException e) {
			// Rethrown so an HLPattern error aborts the whole federation instead of being printed
			// like other failures.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fedmd;

	}

	// The entity ID is set first, so it survives even if a later step fails and is only printed.
	public BEMetaData mapToBEMetaData(EntityDescriptor entityDescr) throws MetaQueryException{

		BEMetaData bemd = new BEMetaData();

		try {			
			bemd.setComponentID(entityDescr.getEntityID());
			// Only the first descriptor of each role is used; later ones of the same type are
			// ignored.
			if (!entityDescr.getRoleDescriptors(IDPSSODescriptor.DEFAULT_ELEMENT_NAME).isEmpty()) {
				IDPSSODescriptor idpDescr = (IDPSSODescriptor) entityDescr.getRoleDescriptors(IDPSSODescriptor.DEFAULT_ELEMENT_NAME).get(0);

				IDPInterface idpInterf = mapToIDPInterface(idpDescr);
				bemd.setIDPInterface(idpInterf);
			}
			if (!entityDescr.getRoleDescriptors(AttributeAuthorityDescriptor.DEFAULT_ELEMENT_NAME).isEmpty()) {
				AttributeAuthorityDescriptor aaDescr = (AttributeAuthorityDescriptor) entityDescr.getRoleDescriptors(AttributeAuthorityDescriptor.DEFAULT_ELEMENT_NAME).get(0);

				AAInterface aaInterf = mapToAAInterface(aaDescr);
				bemd.setAAInterface(aaInterf);
			}
			if (!entityDescr.getRoleDescriptors(SPSSODescriptor.DEFAULT_ELEMENT_NAME).isEmpty()) {
				SPSSODescriptor spDescr = (SPSSODescriptor) entityDescr.getRoleDescriptors(SPSSODescriptor.DEFAULT_ELEMENT_NAME).get(0);

				SPInterface spInterf = mapToSPInterface(spDescr);
				bemd.setSPInterface(spInterf);
			}
			if (!entityDescr.getRoleDescriptors(OnlineCADescriptor.DEFAULT_ELEMENT_NAME).isEmpty()) {
				OnlineCADescriptor caDescr = (OnlineCADescriptor) entityDescr.getRoleDescriptors(OnlineCADescriptor.DEFAULT_ELEMENT_NAME).get(0);

				CAInterface caInterf = mapToCAInterface(caDescr);
				bemd.setCAInterface(caInterf);
			}

			//get HLPatterns
			for (XMLObject hlpxmlobj : entityDescr.getOrganization().getExtensions().getUnknownXMLObjects()) {
				if (hlpxmlobj.getElementQName().getLocalPart().equals("HLPattern")) {
					HLPattern hlp = mapToHLPattern(hlpxmlobj);
					bemd.getHLPatterns().add(hlp);
				}
			}
		} catch (MetaQueryException e) {
			// a malformed HLPattern
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bemd;

	}

	/**
	 * Instantiates Identity Provider Interface object using OpenSAML xml object
	 * @param idpDescr - OpenSAML xml object
	 * @return IDPInterface - generic java object
	 */
	public IDPInterface mapToIDPInterface(IDPSSODescriptor idpDescr){
		IDPInterface idpInterf = new IDPInterface();
		// The contact URL is the first SingleSignOnService location.
		idpInterf.setContactURL(idpDescr.getSingleSignOnServices().get(0).getLocation());

		List<org.opensaml.saml2.core.Attribute> attributes = idpDescr.getAttributes();
		for (org.opensaml.saml2.core.Attribute attribute : attributes) {

			EGAttribute attr = new EGAttribute();
			attr.setName(attribute.getName());

			List<XMLObject> attributeValues = attribute.getAttributeValues();
			for (XMLObject attributeValue : attributeValues) {

				// Each value is read as XSAny text. A value unmarshalled as another type throws
				// ClassCastException, which mapToBEMetaData catches and prints.
				String value = ((XSAny)attributeValue).getTextContent();

				attr.getAttrValues().add(value);

			}
			idpInterf.getAttributes().add(attr);
		}
		return idpInterf;
	}

	/**
	 * Instantiates Attribute Authority Interface object using OpenSAML xml object
	 * @param aaDescr - OpenSAML xml object
	 * @return AAInterface - generic java object
	 */
	private AAInterface mapToAAInterface(AttributeAuthorityDescriptor aaDescr){
		AAInterface aaInterf = new AAInterface();
		// The contact URL is the first AttributeService location.
		aaInterf.setContactURL(aaDescr.getAttributeServices().get(0).getLocation());

		List<org.opensaml.saml2.core.Attribute> attributes = aaDescr.getAttributes();
		for (org.opensaml.saml2.core.Attribute attribute : attributes) {

			EGAttribute attr = new EGAttribute();
			attr.setName(attribute.getName());

			List<XMLObject> attributeValues = attribute.getAttributeValues();
			for (XMLObject attributeValue : attributeValues) {

				String value = ((XSAny)attributeValue).getTextContent();

				attr.getAttrValues().add(value);

			}
			aaInterf.getAttributes().add(attr);
		}
		return aaInterf;
	}

	/**
	 * Instantiates Service Provider Interface object using OpenSAML xml object
	 * @param spDescr - OpenSAML xml object
	 * @return SPInterface - generic java object
	 */
	public SPInterface mapToSPInterface(SPSSODescriptor spDescr) {
		SPInterface spInterf = new SPInterface();
		// The contact URL comes from the first AssertionConsumerService.
		spInterf.setContactURL(spDescr.getAssertionConsumerServices().get(0).getLocation());
		
		if (!spDescr.getAttributeConsumingServices().isEmpty()) {
			// Only the first AttributeConsumingService is read, and each requested attribute goes
			// to the required list whatever its isRequired flag.
			List<RequestedAttribute> reqAttributes = spDescr.getAttributeConsumingServices().get(0).getRequestAttributes();
			for (RequestedAttribute attribute : reqAttributes) {
				
				EGAttribute attr = new EGAttribute();
				attr.setName(attribute.getName());
				
				List<XMLObject> attributeValues = attribute.getAttributeValues();
				for (XMLObject attributeValue : attributeValues) {
					
					String value = ((XSAny)attributeValue).getTextContent();

					attr.getAttrValues().add(value);
					
				}
				spInterf.getRequiredAttributes().add(attr);
			}
		}
		return spInterf;
	}

	public CAInterface mapToCAInterface(OnlineCADescriptor caDescr) {
		CAInterface caInterf = new CAInterface();
		
		// Name, description and location all come from the first OnlineCAService; the description
		// is optional, the name is not.
		caInterf.setName(caDescr.getOnlineCAServices().get(0).getName().getName().getLocalString());
		if (caDescr.getOnlineCAServices().get(0).getDescription()!=null){
			caInterf.setDescription(caDescr.getOnlineCAServices().get(0).getDescription().getDescription().getLocalString());
		}
		caInterf.setContactURL(caDescr.getOnlineCAServices().get(0).getLocation());
		return caInterf;
	}

	/**
	 * Extracts Home Locator Patterns from OpenSAML object
	 * @param xmlobj - HomeLocator xml node
	 * @return HLPattern object
	 * @throws MetaQueryException 
	 */
	private HLPattern mapToHLPattern(XMLObject xmlobj) throws MetaQueryException {

		// QName equality uses namespace URI and local part, not prefix, so the attributes must be
		// in the urn:geant:edugain:metadata namespace to be found.
		Map<QName, String> xmlAttributes = ((XSAny)xmlobj).getUnknownAttributes();
		String hlType = xmlAttributes.get(new QName("urn:geant:edugain:metadata", "Type", "egmd"));
		if (hlType == null) {
			throw new MetaQueryException("HLPattern type not defined");
		}
		String hlMatchingAlgo = xmlAttributes.get(new QName("urn:geant:edugain:metadata", "MatchingAlgo", "egmd"));
		if (hlMatchingAlgo == null) {
			throw new MetaQueryException("HLPattern MatchingAlgo not defined");
		}
		// Any missing part throws, and the exception is passed up through mapToBEMetaData and
		// mapToFedMetaData.
		String hlValue = ((XSAny)xmlobj).getTextContent();
		if (hlValue == null) {
			throw new MetaQueryException("HLPattern value not defined");
		}
		return new HLPattern(hlType, hlMatchingAlgo, hlValue);

	}
}
