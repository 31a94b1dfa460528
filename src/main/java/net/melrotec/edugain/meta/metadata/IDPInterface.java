package net.melrotec.edugain.meta.metadata;

import java.util.ArrayList;

/**
 * The identity provider (single sign-on service) interface of a bridging element.
 */
public class IDPInterface {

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
