/*
 * Reads an OnlineCADescriptor back from XML. Each OnlineCAService child is added to the
 * descriptor's service list; every other child, and all attributes, are handled by the
 * RoleDescriptor rules.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.saml2.metadata.impl.RoleDescriptorUnmarshaller;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;

/**
 * Unmarshaller of {@link OnlineCADescriptor}.
 */
public class OnlineCADescriptorUnmarshaller extends RoleDescriptorUnmarshaller {

	protected void processChildElement(XMLObject parentObject, XMLObject childObject) throws UnmarshallingException {
		if (childObject instanceof OnlineCAService) {
			((OnlineCADescriptor) parentObject).getOnlineCAServices().add((OnlineCAService) childObject);
		} else {
			super.processChildElement(parentObject, childObject);
		}
	}
}
