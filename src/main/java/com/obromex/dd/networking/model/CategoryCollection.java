/*
 * Holds categories in name order and finds one by exact, case-sensitive name, returning null when
 * none matches.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryCollection {

    private List<Category> categories = new ArrayList<>();

    public Category findCategory(String name) {
        for (Category category : categories) {
            if (category.getName().equals(name))
                return category;
        }
        return null;
    }

    public CategoryCollection() {
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        // Sorts the given list in place by Category.compareTo and keeps that list rather than a
        // copy.
        Collections.sort(categories);
        this.categories = categories;
    }
}
