/*
 * Holds one egmd:OnlineCAService element as an OpenSAML object: an md:ServiceName child, an
 * optional md:ServiceDescription child and a Location attribute. Its marshaller writes Location,
 * and its unmarshaller fills all three from parsed XML. getOrderedChildren supplies the child
 * elements the marshaller writes under this one. MetaDataPublisher builds one of these for each
 * online CA interface and adds it to an OnlineCADescriptor.
 */
package net.melrotec.edugain.meta.metadata.onlineca;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.impl.AbstractSAMLObject;
import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.xml.XMLObject;

/**
 * The element <code>egmd:OnlineCAService</code>: an online certification authority service with
 * its name, optional description and <code>Location</code>.
 */
public class OnlineCAService extends AbstractSAMLObject implements SAMLObject {

	/** Element local name. */
	public static final String DEFAULT_ELEMENT_LOCAL_NAME = "OnlineCAService";

	/** Default element name. */
	public static final QName DEFAULT_ELEMENT_NAME = new QName(OnlineCADescriptor.EGMD_NS, DEFAULT_ELEMENT_LOCAL_NAME,
			OnlineCADescriptor.EGMD_PREFIX);

	/** Location attribute name. */
	public static final String LOCATION_ATTRIB_NAME = "Location";

	/** The service name (md:ServiceName). */
	private ServiceName name;

	/** The service description (md:ServiceDescription). */
	private ServiceDescription description;

	/** The service location. */
	private String location;

	public OnlineCAService(String namespaceURI, String elementLocalName, String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}

	public ServiceName getName() {
		return name;
	}

	public void setName(ServiceName name) {
		// prepareForAssignment makes this object the parent of the new child and drops any cached
		// DOM, so the next marshal rebuilds the element instead of reusing stale XML.
		this.name = prepareForAssignment(this.name, name);
	}

	public ServiceDescription getDescription() {
		return description;
	}

	public void setDescription(ServiceDescription description) {
		this.description = prepareForAssignment(this.description, description);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		// For a String, prepareForAssignment drops the cached DOM only when the value actually
		// changes.
		this.location = prepareForAssignment(this.location, location);
	}

	/**
	 * Name comes before description. A null part is left out, so a service with neither set
	 * marshals with no child elements.
	 */
	public List<XMLObject> getOrderedChildren() {
		ArrayList<XMLObject> children = new ArrayList<XMLObject>();
		if (name != null) {
			children.add(name);
		}
		if (description != null) {
			children.add(description);
		}
		return children;
	}
}
