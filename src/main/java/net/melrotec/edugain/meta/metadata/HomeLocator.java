package net.melrotec.edugain.meta.metadata;

/**
 * A home locator: one name=value pair of a metadata search.
 */
public class HomeLocator {

	/** The home locator type. */
	private String name;

	/** The home locator value. */
	private String value;

	public HomeLocator(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
