/*
 * Caches a make, model and years catalogue in make_model_year_table: one row per make and model
 * pair, with its years joined into a comma-terminated string. save wipes the table and rewrites
 * every pair in one transaction. load reads all rows, and fromCursor turns them back into a
 * CategoryCollection, regrouping the options under their make.
 */
package com.obromex.ubi.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.obromex.dd.networking.model.Category;
import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.networking.model.CategoryOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakeModelYearTable implements BaseColumns {

    static final String make = "make";
    static final String model = "model";
    static final String year = "years";

    public static String[] getColumns() {
        return new String[]{make, model, year};
    }

    /**
     * Builds one single-option Category per row, then groups them in hash maps keyed by the
     * Category and CategoryOption objects. Which rows merge therefore depends on how those types
     * define equals and hashCode, and the result follows HashMap iteration order, not row order.
     */
    public static CategoryCollection fromCursor(Cursor cursor) {
        CategoryCollection categoryCollection = new CategoryCollection();

        Map<Category, List<CategoryOption>> tempItemMap = new HashMap<>();
        Map<Category, Map<CategoryOption, List<String>>> tempValuesMap = new HashMap<>();

        List<Category> tempMines = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Category category = new Category(cursor.getString(0));
                CategoryOption item = new CategoryOption(cursor.getString(1));
                String valuesString = cursor.getString(2);

                // singletonList gives an immutable list, so the grouping below copies options into
                // new ArrayLists instead of adding to it.
                category.setItems(Collections.singletonList(item));
                category.getItems().get(0).setValues(rehidrateList(valuesString));

                tempMines.add(category);
                cursor.moveToNext();
            }
        }

        // Merge rows that share the same make and model
        for (Category tempMine : tempMines) {
            if (!tempItemMap.containsKey(tempMine)) {
                tempItemMap.put(tempMine, new ArrayList<CategoryOption>());
            }
            tempItemMap.get(tempMine).addAll(tempMine.getItems());
        }

        // For each category key, the values of every option are collected under the matching
        // option key, so equal options from several rows end up with one combined values list.
        for (Category key : tempItemMap.keySet()) {

            for (CategoryOption item : tempItemMap.get(key)) {

                if (!tempValuesMap.containsKey(key)) {
                    tempValuesMap.put(key, new HashMap<CategoryOption, List<String>>());
                }
                if (!tempValuesMap.get(key).containsKey(item)) {
                    tempValuesMap.get(key).put(item, new ArrayList<String>());
                }

                tempValuesMap.get(key).get(item).addAll(item.getValues());
            }

        }

        // Writes the combined lists back onto the key objects and gives each key category its
        // deduplicated option list; these key objects become the returned categories.
        for (Category category : tempValuesMap.keySet()) {

            for (CategoryOption item : tempValuesMap.get(category).keySet()) {
                item.setValues(tempValuesMap.get(category).get(item));
            }

            List<CategoryOption> cleanItems = new ArrayList<>(tempValuesMap.get(category).keySet());
            category.setItems(cleanItems);
        }

        List<Category> mines = new ArrayList<>(tempValuesMap.keySet());

        categoryCollection.setCategories(mines);

        return categoryCollection;
    }

    /**
     * Splits on commas, and String.split drops trailing empty strings. For example, "2019,2020,"
     * as written by save gives back [2019, 2020], while an empty string gives a list holding one
     * empty string.
     */
    private static List<String> rehidrateList(String str) {
        List<String> res = new ArrayList<>();
        String[] parts = str.split(",");
        for (String part : parts) {
            res.add(part);
        }
        return res;
    }


    /**
     * Returns null when the table is empty, not an empty collection. fromCursor calls moveToFirst
     * again, so the cursor position left by the check here does not matter.
     */
    public static CategoryCollection load(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = database.query("make_model_year_table", MakeModelYearTable.getColumns(), null, null, null, null, null);

            if (!cursor.moveToFirst()) return null;

            return MakeModelYearTable.fromCursor(cursor);


        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Replaces everything stored: clear runs first, so pairs absent from res disappear from the
     * table.
     */
    public static void save(SQLiteDatabase database, CategoryCollection res) {
        if (database == null || res == null) return;

        clear(database);

        SQLiteStatement statement = database.compileStatement("INSERT INTO make_model_year_table"
                + " ( " + MakeModelYearTable.make + ", " + MakeModelYearTable.model + ", " + MakeModelYearTable.year + ") VALUES (?,?,?);");

        // A single transaction around all inserts. If an insert throws, endTransaction still
        // runs and the transaction is rolled back.
        database.beginTransaction();
        try {
        for (Category mine : res.getCategories()) {
            for (CategoryOption item : mine.getItems()) {
                // Every value is followed by a comma, including the last one; rehidrateList relies
                // on split dropping that trailing empty piece.
                String dehidratedString = "";
                for (String valueItem : item.getValues()) {
                    dehidratedString += valueItem + ",";
                }

                // The one compiled statement is reused for every row, so its bindings are cleared
                // before the three new values are bound.
                statement.clearBindings();
                statement.bindString(1, mine.getName());
                statement.bindString(2, item.getName());
                statement.bindString(3, dehidratedString);
                statement.execute();
            }
        }
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();

            statement.close();
        }
    }

    public static void clear(SQLiteDatabase database) {
        if (database == null) return;

        database.delete("make_model_year_table", null, null);
    }
}
