package net.melrotec.edugain.meta.metadata;

/**
 * A home locator pattern: a home locator of the given type matches the bridging element when its
 * value matches the pattern value by the matching algorithm (e.g. regexp or exact).
 */
public class HLPattern {

	/** The home locator type. */
	private String type;

	/** The matching algorithm. */
	private String matchingAlgo;

	/** The pattern value. */
	private String value;

	public HLPattern(String type, String matchingAlgo, String value) {
		this.type = type;
		this.matchingAlgo = matchingAlgo;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getMatchingAlgo() {
		return matchingAlgo;
	}

	public String getValue() {
		return value;
	}
}
