package net.melrotec.edugain.meta.metadata.onlineca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.impl.RoleDescriptorImpl;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.util.XMLObjectChildrenList;

/**
 * The eduGAIN metadata role <code>egmd:OnlineCADescriptor</code>: a RoleDescriptor holding the
 * online certification authority services of an entity.
 */
public class OnlineCADescriptor extends RoleDescriptorImpl {

	/** The eduGAIN metadata namespace. */
	public static final String EGMD_NS = "urn:geant:edugain:metadata";

	/** The eduGAIN metadata namespace prefix. */
	public static final String EGMD_PREFIX = "egmd";

	/** Element local name. */
	public static final String DEFAULT_ELEMENT_LOCAL_NAME = "OnlineCADescriptor";

	/** Default element name. */
	public static final QName DEFAULT_ELEMENT_NAME = new QName(EGMD_NS, DEFAULT_ELEMENT_LOCAL_NAME, EGMD_PREFIX);

	/** The online CA services. */
	private final XMLObjectChildrenList<OnlineCAService> onlineCAServices = new XMLObjectChildrenList<OnlineCAService>(this);

	public OnlineCADescriptor(String namespaceURI, String elementLocalName, String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}

	public List<OnlineCAService> getOnlineCAServices() {
		return onlineCAServices;
	}

	/** The online CA services carry no md:Endpoint, so there are none. */
	public List<Endpoint> getEndpoints() {
		return Collections.emptyList();
	}

	public List<Endpoint> getEndpoints(QName type) {
		return Collections.emptyList();
	}

	public List<XMLObject> getOrderedChildren() {
		ArrayList<XMLObject> children = new ArrayList<XMLObject>(super.getOrderedChildren());
		children.addAll(onlineCAServices);
		return children;
	}
}
