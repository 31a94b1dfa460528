/*
 * Turns one bridging element's BEMetaData into an OpenSAML EntityDescriptor tree, marshals it,
 * serialises it and uploads it. bePublish bootstraps OpenSAML and builds the tree. It then
 * marshals the tree to DOM, writes the requested-attribute values into that DOM, and serialises
 * and PUTs the result. Configuration, marshalling and I/O failures, and any non-2xx status, all
 * surface as MetaPublishException. buildEntityDescriptor adds one role descriptor for each
 * non-null interface, in the order IDP, AA, SP, online CA. It always adds an Organization whose
 * Extensions hold the home locator patterns.
 */
package net.melrotec.edugain.meta.publish;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.CAInterface;
import net.melrotec.edugain.meta.metadata.EGAttribute;
import net.melrotec.edugain.meta.metadata.HLPattern;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCADescriptor;
import net.melrotec.edugain.meta.metadata.onlineca.OnlineCAService;

import org.opensaml.Configuration;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeAuthorityDescriptor;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.AttributeService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.util.XMLObjectHelper;
import org.w3c.dom.Element;

/**
 * Publishes the metadata of one bridging element to the Metadata Service: the BEMetaData becomes
 * the md:EntityDescriptor that MetaDataUnmarshaller reads back, sent with HTTP PUT to
 * <code>&lt;mdsBase&gt;/&lt;federationID&gt;/&lt;entityID&gt;</code>.
 */
public class MetaDataPublisher {

	/** The eduGAIN metadata namespace of the home locator patterns. */
	private static final String EGMD_NS = OnlineCADescriptor.EGMD_NS;

	public void bePublish(URL mdsBase, String federationID, String entityID, BEMetaData beMetaData)
			throws MetaPublishException {
		String xml;
		try {
			// This must precede buildEntityDescriptor, because build and buildAny look up builders
			// in OpenSAML's global factory.
			Configurator.bootstrapOpenSAML2();
			EntityDescriptor entity = buildEntityDescriptor(beMetaData);
			// After this call every RequestedAttribute has a DOM element, which the loop below
			// appends to through getDOM.
			Element dom = XMLObjectHelper.marshall(entity);
			// OpenSAML 2.6.4's RequestedAttribute hands its marshaller no children, so its values
			// (XSAny, the default provider) are marshalled into its element here.
			SPSSODescriptor sp = entity.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
			// buildEntityDescriptor adds at most one AttributeConsumingService, and only when the
			// SP requires attributes, so otherwise this loop is skipped.
			if (sp != null && sp.getDefaultAttributeConsumingService() != null) {
				for (RequestedAttribute attribute : sp.getDefaultAttributeConsumingService().getRequestAttributes()) {
					for (XMLObject value : attribute.getAttributeValues()) {
						// The default provider's marshaller writes each XSAny value straight into
						// the RequestedAttribute's existing element as a new child.
						Configuration.getMarshallerFactory().getMarshaller(Configuration.getDefaultProviderQName())
								.marshall(value, attribute.getDOM());
					}
				}
			}
			// Serialisation happens after the loop above, so the string includes the appended
			// values.
			xml = XMLHelper.nodeToString(dom);
		} catch (ConfigurationException e) {
			throw new MetaPublishException("OpenSAML configuration error: " + e.getMessage());
		} catch (MarshallingException e) {
			throw new MetaPublishException("cannot marshal metadata: " + e.getMessage());
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mdsBase.toString() + "/" + federationID + "/" + entityID).openConnection();
			conn.setRequestMethod("PUT");
			// This is required before getOutputStream so the connection carries a request body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/samlmetadata+xml");
			OutputStream out = conn.getOutputStream();
			out.write(xml.getBytes("UTF-8"));
			out.close();
			// Reading the response code completes the request and waits for the reply.
			int code = conn.getResponseCode();
			// Integer division keeps only the hundreds digit. 201 / 100 is 2 and passes; 404 / 100
			// is 4 and throws with the code and reason phrase.
			if (code / 100 != 2) {
				throw new MetaPublishException("REST error: " + code + "\n" + conn.getResponseMessage());
			}
		} catch (IOException e) {
			throw new MetaPublishException("cannot publish metadata: " + e.getMessage());
		}
	}

	private EntityDescriptor buildEntityDescriptor(BEMetaData bemd) {
		// The component ID becomes the entityID.
		EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
		entity.setEntityID(bemd.getComponentID());

		// Each descriptor supports only the SAML 2.0 protocol and carries one endpoint whose
		// binding is fixed for its role. Here the IDP uses HTTP-Redirect.
		if (bemd.getIDPInterface() != null) {
			IDPSSODescriptor idp = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
			idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
			SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
			sso.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
			sso.setLocation(bemd.getIDPInterface().getContactURL());
			idp.getSingleSignOnServices().add(sso);
			// The released attributes become saml:Attribute children of the IDPSSODescriptor.
			addAttributes(idp.getAttributes(), Attribute.DEFAULT_ELEMENT_NAME, bemd.getIDPInterface().getAttributes());
			entity.getRoleDescriptors().add(idp);
		}
		if (bemd.getAAInterface() != null) {
			AttributeAuthorityDescriptor aa = build(AttributeAuthorityDescriptor.DEFAULT_ELEMENT_NAME);
			aa.addSupportedProtocol(SAMLConstants.SAML20P_NS);
			AttributeService service = build(AttributeService.DEFAULT_ELEMENT_NAME);
			// The attribute service is bound to SOAP 1.1.
			service.setBinding(SAMLConstants.SAML2_SOAP11_BINDING_URI);
			service.setLocation(bemd.getAAInterface().getContactURL());
			aa.getAttributeServices().add(service);
			addAttributes(aa.getAttributes(), Attribute.DEFAULT_ELEMENT_NAME, bemd.getAAInterface().getAttributes());
			entity.getRoleDescriptors().add(aa);
		}
		if (bemd.getSPInterface() != null) {
			SPSSODescriptor sp = build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
			sp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
			AssertionConsumerService acs = build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			// The assertion consumer service is bound to HTTP-POST and gets index 0, as the only
			// one added.
			acs.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
			acs.setLocation(bemd.getSPInterface().getContactURL());
			acs.setIndex(0);
			sp.getAssertionConsumerServices().add(acs);
			// When no attributes are required the SP gets no AttributeConsumingService, and the
			// value loop in bePublish then has nothing to patch.
			if (!bemd.getSPInterface().getRequiredAttributes().isEmpty()) {
				AttributeConsumingService consuming = build(AttributeConsumingService.DEFAULT_ELEMENT_NAME);
				consuming.setIndex(0);
				// RequestedAttribute extends Attribute, so it is filled the same way, but its
				// values reach the XML only through the loop in bePublish.
				addAttributes(consuming.getRequestAttributes(), RequestedAttribute.DEFAULT_ELEMENT_NAME,
						bemd.getSPInterface().getRequiredAttributes());
				sp.getAttributeConsumingServices().add(consuming);
			}
			entity.getRoleDescriptors().add(sp);
		}
		if (bemd.getCAInterface() != null) {
			CAInterface ca = bemd.getCAInterface();
			OnlineCADescriptor caDescr = build(OnlineCADescriptor.DEFAULT_ELEMENT_NAME);
			OnlineCAService service = build(OnlineCAService.DEFAULT_ELEMENT_NAME);
			ServiceName name = build(ServiceName.DEFAULT_ELEMENT_NAME);
			// The name and description are tagged with the language en.
			name.setName(new LocalizedString(ca.getName(), "en"));
			service.setName(name);
			// A null description leaves out md:ServiceDescription entirely.
			if (ca.getDescription() != null) {
				ServiceDescription description = build(ServiceDescription.DEFAULT_ELEMENT_NAME);
				description.setDescription(new LocalizedString(ca.getDescription(), "en"));
				service.setDescription(description);
			}
			service.setLocation(ca.getContactURL());
			caDescr.getOnlineCAServices().add(service);
			entity.getRoleDescriptors().add(caDescr);
		}

		// The Organization and its Extensions are added even with no patterns, which yields an
		// empty md:Extensions.
		Organization organization = build(Organization.DEFAULT_ELEMENT_NAME);
		Extensions extensions = build(new QName(SAMLConstants.SAML20MD_NS, Extensions.LOCAL_NAME, SAMLConstants.SAML20MD_PREFIX));
		for (HLPattern hlp : bemd.getHLPatterns()) {
			// Each pattern becomes a generic egmd:HLPattern element with egmd:Type and
			// egmd:MatchingAlgo attributes and the pattern value as its text. For example,
			// HLPattern("t", "regexp", "a.*") gives egmd:MatchingAlgo="regexp" and the text a.*.
			XSAny pattern = buildAny(new QName(EGMD_NS, "HLPattern", "egmd"));
			pattern.getUnknownAttributes().put(new QName(EGMD_NS, "Type", "egmd"), hlp.getType());
			pattern.getUnknownAttributes().put(new QName(EGMD_NS, "MatchingAlgo", "egmd"), hlp.getMatchingAlgo());
			pattern.setTextContent(hlp.getValue());
			extensions.getUnknownXMLObjects().add(pattern);
		}
		organization.setExtensions(extensions);
		entity.setOrganization(organization);
		return entity;
	}

	/**
	 * Adds one SAML attribute, of the given element, for each attribute, with its values.
	 */
	private <A extends Attribute> void addAttributes(List<A> target, QName element, ArrayList<EGAttribute> attributes) {
		// An empty list adds nothing. Each value becomes an untyped saml:AttributeValue holding
		// the value as text, kept in list order.
		for (EGAttribute attr : attributes) {
			A attribute = build(element);
			attribute.setName(attr.getName());
			for (String value : attr.getAttrValues()) {
				XSAny attributeValue = buildAny(AttributeValue.DEFAULT_ELEMENT_NAME);
				attributeValue.setTextContent(value);
				attribute.getAttributeValues().add(attributeValue);
			}
			target.add(attribute);
		}
	}

	/**
	 * The cast is unchecked, so the caller's T must match the object the registered builder
	 * returns. OnlineCADescriptor and OnlineCAService are built here too, so builders for their
	 * QNames must be registered with the factory.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends XMLObject> T build(QName element) {
		return (T) Configuration.getBuilderFactory().getBuilder(element).buildObject(element);
	}

	/**
	 * The XSAny builder is used for any element name and gives an element without schema type that
	 * holds whatever text and attributes are set on it.
	 */
	private static XSAny buildAny(QName element) {
		return (XSAny) Configuration.getBuilderFactory().getBuilder(XSAny.TYPE_NAME).buildObject(element);
	}
}
