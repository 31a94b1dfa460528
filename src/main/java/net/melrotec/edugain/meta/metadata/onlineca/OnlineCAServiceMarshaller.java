package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.common.impl.AbstractSAMLObjectMarshaller;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.w3c.dom.Element;

/**
 * Marshaller of {@link OnlineCAService}: writes the Location attribute; name and description are
 * marshalled as its children.
 */
public class OnlineCAServiceMarshaller extends AbstractSAMLObjectMarshaller {

	protected void marshallAttributes(XMLObject xmlObject, Element domElement) throws MarshallingException {
		OnlineCAService service = (OnlineCAService) xmlObject;
		if (service.getLocation() != null) {
			domElement.setAttributeNS(null, OnlineCAService.LOCATION_ATTRIB_NAME, service.getLocation());
		}
	}
}
