/*
 * Groups a flat JSON array of vehicles, each a make, a model and a list of years, into a
 * CategoryCollection. parseVehicle builds a Category holding one option per entry. parse then
 * merges Categories that compare equal, gathering all their options under the first instance seen.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.Category;
import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.networking.model.CategoryOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListParser {

    public static CategoryCollection parse(JSONArray response) {
        CategoryCollection collection = new CategoryCollection();
        Category category;
        // entries with the same make are merged into one category
        Map<Category, List<CategoryOption>> itemsMap = new HashMap<>();
        for (int ii = 0; ii < response.length(); ii++) {
            try {
                // getJSONObject throws for a non-object element; the catch logs it and moves on,
                // so that entry is dropped.
                category = parseVehicle(response.getJSONObject(ii));
                if (!itemsMap.containsKey(category)) {
                    itemsMap.put(category, new ArrayList<CategoryOption>());
                }
                // HashMap matches keys by Category's equals and hashCode, and the first equal
                // instance stays the key. For example, two equal entries with models X and Y end
                // as one key whose list holds X then Y.
                itemsMap.get(category).addAll(category.getItems());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (Category ic : itemsMap.keySet()) {
            // Replaces each key's single-option list with its merged list.
            ic.setItems(itemsMap.get(ic));
        }
        // The categories follow HashMap iteration order, not input order.
        List<Category> categories = new ArrayList<>(itemsMap.keySet());
        collection.setCategories(categories);
        return collection;
    }

    private static Category parseVehicle(JSONObject o) {
        Category category = new Category();
        List<CategoryOption> items = new ArrayList<>();
        category.setName(o.optString("make"));
        CategoryOption o1 = new CategoryOption();
        o1.setName(o.optString("model"));
        List<Integer> years = new ArrayList<>();
        JSONArray array = o.optJSONArray("years");
        // The years array is expected; optInt stores 0 for a non-numeric year.
        for (int i = 0; i < array.length(); i++) {
            years.add(array.optInt(i));
        }
        o1.setValuesAsInts(years);
        items.add(o1);
        category.setItems(items);
        return category;
    }
}
