package net.melrotec.edugain.meta.metadata;

/**
 * The online certification authority interface of a bridging element.
 */
public class CAInterface {

	/** The service name. */
	private String name;

	/** The service description, or null. */
	private String description;

	/** The service location. */
	private String contactURL;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContactURL() {
		return contactURL;
	}

	public void setContactURL(String contactURL) {
		this.contactURL = contactURL;
	}
}
