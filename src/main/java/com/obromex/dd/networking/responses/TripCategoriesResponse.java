/*
 * Parses trip categories as a list, falls back to one item, and always reads a status message.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.TripCategory;

import java.util.ArrayList;

public class TripCategoriesResponse extends BaseResponse {

    private ArrayList<TripCategory> items;
    private TripCategory singleItem;
    private String message;

    /**
     * The single item is parsed only when the list is empty. The message is read from the same
     * text in both cases.
     */
    public void parse(String json) throws Exception {
        items = TripCategory.parseList(json);
        if (items.isEmpty()) {
            singleItem = TripCategory.parse(json);
        }
        message = TripCategory.getStatus(json);
    }

    public ArrayList<TripCategory> getItems() {
        return items;
    }

    public TripCategory getSingleItem() {
        return singleItem;
    }

    public String getMessage() {
        return message;
    }

    public void setItems(ArrayList<TripCategory> items) {
        this.items = items;
    }
}
