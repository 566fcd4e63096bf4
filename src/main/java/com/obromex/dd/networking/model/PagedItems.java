/*
 * Holds one page of Trip2 items with a count that is set separately from the list, so nothing here
 * keeps the two in step.
 */
package com.obromex.dd.networking.model;

import java.util.List;

public class PagedItems {
    private int count;
    private List<Trip2> items;

    public void setCount(int count) {
        this.count = count;
    }

    public List<Trip2> getItems() {
        return items;
    }

    public void setItems(List<Trip2> items) {
        this.items = items;
    }
}
