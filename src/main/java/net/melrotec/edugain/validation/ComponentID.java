package net.melrotec.edugain.validation;

/**
 * An eduGAIN component ID: a URN of the form
 * <code>urn:geant:edugain:component:&lt;type&gt;:&lt;federation&gt;:&lt;name&gt;</code>, parsed into
 * its parts. A part that the URN leaves out is the empty string.
 */
public class ComponentID {

	/** The prefix every component ID starts with. */
	public static final String PREFIX = "urn:geant:edugain:component:";

	/** The URN as given. */
	private String urn;

	/** The component type, e.g. be. */
	private String type;

	/** The federation the component belongs to. */
	private String federation;

	/** The component name within its federation. */
	private String name;

	/**
	 * Parses a component ID.
	 * @param urn the URN
	 * @throws ValidationException when the URN does not start with the prefix or names no type
	 */
	public ComponentID(String urn) throws ValidationException {
		if (urn == null || !urn.startsWith(PREFIX)) {
			throw new ValidationException("'" + urn + "' is not an eduGAIN component ID");
		}
		String[] parts = urn.substring(PREFIX.length()).split(":", 3);
		if (parts[0].isEmpty()) {
			throw new ValidationException("component ID '" + urn + "' names no component type");
		}
		this.urn = urn;
		this.type = parts[0];
		this.federation = parts.length > 1 ? parts[1] : "";
		this.name = parts.length > 2 ? parts[2] : "";
	}

	public String getFederation() {
		return federation;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return urn;
	}
}
