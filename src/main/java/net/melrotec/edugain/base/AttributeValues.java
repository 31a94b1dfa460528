package net.melrotec.edugain.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * One released attribute: its name, its namespace and its values.
 */
public class AttributeValues implements Serializable {

    /** The attribute name. */
    private String attributeName;

    /** The attribute namespace. */
    private String attributeNameSpace;

    /** The values, in the order they were added. */
    private ArrayList<String> attributeValue = new ArrayList<String>();

    public String getAttributeNameSpace() {
        return attributeNameSpace;
    }

    public void setAttributeNameSpace(String nameSpace) {
        this.attributeNameSpace = nameSpace;
    }

    /**
     * Sets the attribute name and appends one value.
     *
     * @param name the attribute name
     * @param value the value to add
     */
    public void addValue(String name, String value) {
        this.attributeName = name;
        attributeValue.add(value);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Collection<String> getAttributeValue() {
        return attributeValue;
    }
}
