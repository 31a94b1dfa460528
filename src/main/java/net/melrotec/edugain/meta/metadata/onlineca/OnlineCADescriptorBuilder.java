/*
 * Builds OnlineCADescriptor objects for OpenSAML's builder factory. The no-argument form uses the
 * egmd namespace, local name and prefix; the other form takes any element name.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.common.impl.AbstractSAMLObjectBuilder;

/**
 * Builder of {@link OnlineCADescriptor}.
 */
public class OnlineCADescriptorBuilder extends AbstractSAMLObjectBuilder<OnlineCADescriptor> {

	public OnlineCADescriptor buildObject() {
		return buildObject(OnlineCADescriptor.EGMD_NS, OnlineCADescriptor.DEFAULT_ELEMENT_LOCAL_NAME,
				OnlineCADescriptor.EGMD_PREFIX);
	}

	public OnlineCADescriptor buildObject(String namespaceURI, String localName, String namespacePrefix) {
		return new OnlineCADescriptor(namespaceURI, localName, namespacePrefix);
	}
}
