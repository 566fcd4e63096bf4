/*
 * Names an option and stores its values as strings in numeric order. setValues parses each string
 * to an integer and hands the list to setValuesAsInts, which sorts the numbers and writes them
 * back as text.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public  class CategoryOption implements Comparable{

    private  String name;

    private final List<String> values = new ArrayList<>();

    @Override
    public int compareTo(Object another) {
        return this.compareByName((CategoryOption) another);
    }

    public CategoryOption() {
    }

    public CategoryOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Sorts the passed list in place, then replaces every current value; ordering is numeric, so
     * 10 and 9 become "9", "10" rather than the string order "10", "9".
     */
    public void setValuesAsInts(List<Integer> values) {
        if (values.size() > 1)
            Collections.sort(values);
        this.values.clear();
        for (Integer intValue : values) {
            this.values.add(String.valueOf(intValue));
        }
    }

    public void setValues(List<String> values) {
        List<Integer> list = new ArrayList<>();
        for (String value : values) {
            // A value that is not an integer throws NumberFormatException here, before any current
            // value is cleared.
            list.add(Integer.valueOf(value));
        }
        setValuesAsInts(list);
    }

    @Override
    public String toString() {
        return name;
    }

    public int compareByName(CategoryOption another) {
        return this.getName().compareTo(another.getName());
    }

    @Override
    public boolean equals(Object obj) {
        return obj.toString().equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        int result = 31 * getName().hashCode();

        return result;
    }
}
