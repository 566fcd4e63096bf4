/*
 * Reads the "categories_stats" array into a list of CategoriesStateSpec.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.CategoriesStateSpec;

import java.util.ArrayList;

import org.json.JSONObject;

public class CategoriesResponse extends BaseResponse {

    private ArrayList<CategoriesStateSpec> categories;

    public void parse(String json) throws Exception {
        // getJSONArray throws a JSONException when the key is missing or is not an array, so parse
        // fails and categories keeps its earlier value.
        JSONObject jsonObject = new JsonPayload(json);
        categories = CategoriesStateSpec.parseList(jsonObject.getJSONArray("categories_stats"));
    }

    public ArrayList<CategoriesStateSpec> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<CategoriesStateSpec> categories) {
        this.categories = categories;
    }
}
