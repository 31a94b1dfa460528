package net.melrotec.edugain.meta.metadata;

import java.util.ArrayList;

/**
 * The service provider (assertion consumer service) interface of a bridging element.
 */
public class SPInterface {

	/** The assertion consumer service location. */
	private String contactURL;

	/** The attributes the service requests. */
	private ArrayList<EGAttribute> requiredAttributes = new ArrayList<EGAttribute>();

	public String getContactURL() {
		return contactURL;
	}

	public void setContactURL(String contactURL) {
		this.contactURL = contactURL;
	}

	public ArrayList<EGAttribute> getRequiredAttributes() {
		return requiredAttributes;
	}
}
