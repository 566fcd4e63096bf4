/*
 * Tests the round trip of the make/model/year catalog through MakeModelYearTable.save and load.
 * Each test gets a fresh in-memory SQLite database holding the table. The helper methods build
 * Category makes that hold CategoryOption models with their year values. Loading is expected to
 * sort makes, models and years. A second save is expected to replace the first, and an empty table
 * is expected to load as null.
 */
package com.obromex.ubi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Category;
import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.networking.model.CategoryOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The make/model/year catalog the vehicle form's spinners are fed from. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MakeModelYearTableTest {

    private SQLiteDatabase db;

    @Before
    public void createTable() {
        // A null path makes SQLite create an in-memory database, and @Before makes a new one for
        // each test.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE make_model_year_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, make TEXT, model TEXT, years TEXT)");
    }

    private static Category make(String name, CategoryOption... models) {
        Category category = new Category(name);
        // The models are copied into an ArrayList, so the category holds a mutable list.
        category.setItems(new ArrayList<>(Arrays.asList(models)));
        return category;
    }

    private static CategoryOption model(String name, String... years) {
        CategoryOption option = new CategoryOption(name);
        option.setValues(Arrays.asList(years));
        return option;
    }

    @Test
    public void savedCatalogLoadsBackSortedByMakeModelAndYear() {
        CategoryCollection catalog = new CategoryCollection();
        List<Category> makes = new ArrayList<>();
        // The input is deliberately out of order: Toyota comes before Ford, Corolla before Camry,
        // and 2019 before 2009; the load is expected to return Ford, then Camry, then the years
        // 2009 and 2019.
        makes.add(make("Toyota", model("Corolla", "2019", "2009"), model("Camry", "2020")));
        makes.add(make("Ford", model("Focus", "2015", "2016")));
        catalog.setCategories(makes);

        MakeModelYearTable.save(db, catalog);
        CategoryCollection loaded = MakeModelYearTable.load(db);

        assertEquals(2, loaded.getCategories().size());
        assertEquals("Ford", loaded.getCategories().get(0).getName());
        Category toyota = loaded.findCategory("Toyota");
        assertEquals("Camry", toyota.getItems().get(0).getName());
        assertEquals(Arrays.asList("2009", "2019"), toyota.findItem("Corolla").getValues());
    }

    @Test
    public void savingReplacesTheCatalogAndAnEmptyTableLoadsNull() {
        // An empty table loads as null, not as an empty collection.
        assertNull(MakeModelYearTable.load(db));
        CategoryCollection first = new CategoryCollection();
        first.setCategories(new ArrayList<>(Arrays.asList(make("Kia", model("Rio", "2018")))));
        MakeModelYearTable.save(db, first);
        CategoryCollection second = new CategoryCollection();
        second.setCategories(new ArrayList<>(Arrays.asList(make("Audi", model("A4", "2021")))));
        // After the second save only Audi remains, so Kia's rows must have been removed, not kept
        // next to the new ones.
        MakeModelYearTable.save(db, second);

        CategoryCollection loaded = MakeModelYearTable.load(db);
        assertEquals(1, loaded.getCategories().size());
        assertNull(loaded.findCategory("Kia"));
        assertEquals(Arrays.asList("2021"), loaded.findCategory("Audi").findItem("A4").getValues());
    }
}
