package com.garbevia.bestring.datamodel;

/**
 * One item type of the product file (the text of an &lt;ItemType&gt; under &lt;ItemTypes&gt;).
 */
public class ItemType {

    private String type;

    public ItemType(String type) {
        this.type = type;
    }

    public String toXMLString() {
        return "<ItemType>" + type + "</ItemType>\n";
    }
}
