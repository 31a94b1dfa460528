package net.melrotec.edugain.meta.metadata;

import java.util.ArrayList;

/**
 * The attribute authority (attribute service) interface of a bridging element.
 */
public class AAInterface {

	/** The service location. */
	private String contactURL;

	/** The attributes the service releases. */
	private ArrayList<EGAttribute> attributes = new ArrayList<EGAttribute>();

	public String getContactURL() {
		return contactURL;
	}

	public void setContactURL(String contactURL) {
		this.contactURL = contactURL;
	}

	public ArrayList<EGAttribute> getAttributes() {
		return attributes;
	}
}
