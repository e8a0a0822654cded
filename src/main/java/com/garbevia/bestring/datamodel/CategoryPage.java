package com.garbevia.bestring.datamodel;

import java.util.ArrayList;

/**
 * One page of a menu category and the products shown on it.
 */
public class CategoryPage {

    private String name;
    private ArrayList<DisplayProduct> items = new ArrayList<DisplayProduct>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addItem(DisplayProduct item) {
        items.add(item);
    }

    public ArrayList<DisplayProduct> getItems() {
        return items;
    }
}
