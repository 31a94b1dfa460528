/*
 * Fills an OnlineCAService from its parsed element. md:ServiceName and md:ServiceDescription
 * children become its name and description, and the Location attribute becomes its location.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.common.impl.AbstractSAMLObjectUnmarshaller;
import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Attr;

/**
 * Unmarshaller of {@link OnlineCAService}.
 */
public class OnlineCAServiceUnmarshaller extends AbstractSAMLObjectUnmarshaller {

	protected void processChildElement(XMLObject parentObject, XMLObject childObject) throws UnmarshallingException {
		OnlineCAService service = (OnlineCAService) parentObject;
		// The setter keeps a single value, so a second ServiceName would replace the first.
		if (childObject instanceof ServiceName) {
			service.setName((ServiceName) childObject);
		} else if (childObject instanceof ServiceDescription) {
			service.setDescription((ServiceDescription) childObject);
		} else {
			// Any other child goes to the base class.
			super.processChildElement(parentObject, childObject);
		}
	}

	protected void processAttribute(XMLObject xmlObject, Attr attribute) throws UnmarshallingException {
		// The match is on the local name alone, so a Location attribute in any namespace is taken.
		if (attribute.getLocalName().equals(OnlineCAService.LOCATION_ATTRIB_NAME)) {
			((OnlineCAService) xmlObject).setLocation(attribute.getValue());
		} else {
			super.processAttribute(xmlObject, attribute);
		}
	}
}
