/*
 * Stacks three spinners vertically. populate stores the catalog, fills the makes, then cascades
 * through showModels into showYears, each looking up the current selection one level above. The
 * listeners rerun the cascade only when the selected name differs from the one the lower lists
 * were built for (shownMake, shownModel), so reselecting the same make keeps the chosen model and
 * year. The getters return an empty string while the prompt entry is selected.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obromex.dd.networking.model.Category;
import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.networking.model.CategoryOption;
import com.obromex.dd.networking.model.Vehicle;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Make, model and year pickers fed by the make/model/year catalog (categories are makes, their
 * items models, the items' values years). Each list starts with a prompt entry that stands for
 * "nothing chosen"; choosing a make refills the models, choosing a model refills the years.
 */
public class MMYSpinners extends LinearLayout {

    private final Spinner makeSpinner;
    private final Spinner modelSpinner;
    private final Spinner yearSpinner;
    /**
     * Starts empty so the constructor's cascade finds no make or model and shows only prompts.
     */
    private CategoryCollection categories = new CategoryCollection();
    private Category shownMake;
    private CategoryOption shownModel;

    public MMYSpinners(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        makeSpinner = addSpinner();
        modelSpinner = addSpinner();
        yearSpinner = addSpinner();
        makeSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onSelected() {
                // Passing the current model and year keeps them selected when the new make's lists
                // hold the same names, compared ignoring case.
                if (shownMake == null || !shownMake.getName().equals(getMake())) showModels(getModel(), getYear());
            }
        });
        modelSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onSelected() {
                if (shownModel == null || !shownModel.getName().equals(getModel())) showYears(getYear());
            }
        });
        // At construction all three spinners hold just their prompt entry.
        fill(makeSpinner, R.string.mmy_make, Collections.emptyList(), null);
        showModels(null, null);
    }

    private Spinner addSpinner() {
        Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    /**
     * Lists the catalog's makes and selects the vehicle's make, model and year where the catalog
     * holds them.
     */
    public void populate(Vehicle vehicle, CategoryCollection categories) {
        this.categories = categories;
        // The makes must be filled before showModels, because showModels reads the make from the
        // spinner rather than from the vehicle.
        fill(makeSpinner, R.string.mmy_make, categories.getCategories(), vehicle.getCarMake());
        showModels(vehicle.getCarModel(), vehicle.getCarYear());
    }

    public void setData(Vehicle vehicle, CategoryCollection categories) {
        // Same as populate.
        populate(vehicle, categories);
    }

    private void showModels(String model, String year) {
        // shownMake records which make the model list was built for; the make listener compares
        // against it.
        shownMake = categories.findCategory(getMake());
        fill(modelSpinner, R.string.mmy_model, shownMake != null ? shownMake.getItems() : Collections.emptyList(), model);
        showYears(year);
    }

    private void showYears(String year) {
        // shownModel likewise records which model the year list was built for.
        shownModel = shownMake != null ? shownMake.findItem(getModel()) : null;
        fill(yearSpinner, R.string.mmy_year, shownModel != null ? shownModel.getValues() : Collections.emptyList(), year);
    }

    private void fill(Spinner spinner, int promptResId, List<?> items, String selected) {
        List<String> names = new ArrayList<>();
        names.add(getContext().getString(promptResId));
        // Selection stays 0, the prompt, when selected is null or not among the items.
        int selection = 0;
        for (Object item : items) {
            // equalsIgnoreCase(null) is false, so a null selection matches nothing; if names
            // repeat, the last match wins. Items ["Ford","Honda"] with "honda" give [prompt, Ford,
            // Honda] and selection 2.
            if (item.toString().equalsIgnoreCase(selected)) selection = names.size();
            names.add(item.toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The spinner's listener may still fire after this, which is why the listeners compare
        // names before refilling.
        spinner.setSelection(selection, false);
    }

    private static String selectedName(Spinner spinner) {
        // Position 0 is the prompt, so it reads as nothing chosen.
        return spinner.getSelectedItemPosition() > 0 ? (String) spinner.getSelectedItem() : "";
    }

    public String getMake() {
        return selectedName(makeSpinner);
    }

    public String getModel() {
        return selectedName(modelSpinner);
    }

    public String getYear() {
        return selectedName(yearSpinner);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling or disabling passes on to all three spinners.
        super.setEnabled(enabled);
        makeSpinner.setEnabled(enabled);
        modelSpinner.setEnabled(enabled);
        yearSpinner.setEnabled(enabled);
    }

    private abstract static class SelectionListener implements AdapterView.OnItemSelectedListener {
        abstract void onSelected();

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSelected();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
