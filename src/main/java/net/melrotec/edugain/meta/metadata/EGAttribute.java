package net.melrotec.edugain.meta.metadata;

import java.util.ArrayList;

/**
 * An attribute named in metadata, with its values.
 */
public class EGAttribute {

	/** The attribute name. */
	private String name;

	/** The attribute values. */
	private ArrayList<String> attrValues = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String> getAttrValues() {
		return attrValues;
	}
}
