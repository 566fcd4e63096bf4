/*
 * Names a group of options and keeps them sorted by name. Ordering uses case-sensitive String
 * comparison while equals and hashCode ignore case, so "Fuel" and "fuel" are equal yet do not
 * compare as 0. findItem looks items up by exact name and returns null when none matches.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Category implements Comparable{
    private String name;
    private List<CategoryOption> items = new ArrayList<>();

    @Override
    public int compareTo(Object another) {
        return compareByName((Category) another);
    }

    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }

    public List<CategoryOption> getItems() {
        return items;
    }

    public void setItems(List<CategoryOption> items) {
        // Sorts the caller's list in place and keeps that same list, so later changes the caller
        // makes to it show up here.
        if (items.size() > 1)
            Collections.sort(items);
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public CategoryOption findItem(String name) {
        for (CategoryOption option : items) {
            if (option.getName().equals(name))
                return option;
        }
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int compareByName(Category another) {
        return this.getName().compareTo(another.getName());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches any non-null object whose toString equals the name, ignoring case, and hashCode
        // ignores case the same way.
        return obj != null && obj.toString().equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Each character is folded to lower case, in line with equalsIgnoreCase, so "Ab" and "aB"
        // hash alike; name "a" gives 97 times 31, which is 3007, and a null name gives 0.
        if (getName() != null)
            for (char c : getName().toCharArray())
                result = 31 * result + Character.toLowerCase(Character.toUpperCase(c));
        result = 31 * result;
        return result;
    }
}
