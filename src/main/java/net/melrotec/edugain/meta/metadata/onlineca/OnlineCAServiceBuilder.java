/*
 * Builds OnlineCAService objects for OpenSAML's builder factory. The no-argument form pairs
 * OnlineCADescriptor's egmd namespace and prefix with the OnlineCAService local name.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;

/**
 * Builder of {@link OnlineCAService}.
 */
public class OnlineCAServiceBuilder extends AbstractSAMLObjectBuilder<OnlineCAService> {

	public OnlineCAService buildObject() {
		return buildObject(OnlineCADescriptor.EGMD_NS, OnlineCAService.DEFAULT_ELEMENT_LOCAL_NAME,
				OnlineCADescriptor.EGMD_PREFIX);
	}

	public OnlineCAService buildObject(String namespaceURI, String localName, String namespacePrefix) {
		return new OnlineCAService(namespaceURI, localName, namespacePrefix);
	}
}
