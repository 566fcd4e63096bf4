package com.obromex.ubi;

import static com.obromex.ubi.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.selective.drive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** The owner adds a searched destination for Drew's Camry and edits the saved one. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DestinationTest {

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void aSearchedPlaceIsSavedAndAnEditedDestinationToo() throws Exception {
        SignedInPhone.signIn("owner@tenant.example", "owner-pass-1", 443); // the places service's host
        SelectedVehicleStore.setVehicleId(101); // the vehicle picked on the home screen
        DestinationActivity screen = SignedInPhone.open(DestinationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DestinationActivity.class).putExtra("_id", 101L));
        ListView list = screen.findViewById(R.id.listView_search_address);
        // The list starts with one entry before any search.
        waitFor(() -> list.getCount() == 1);

        // A search lists the matching places; the picked one opens as a new destination.
        ((TextView) screen.findViewById(R.id.address_search)).setText("Ferry");
        // Search results are place rows with a tvAddress, unlike the saved rows with a tvName, so
        // this waits for the search's own row.
        waitFor(() -> list.getCount() == 1 && list.getAdapter().getView(0, null, list).findViewById(R.id.tvAddress) != null);
        View place = list.getAdapter().getView(0, null, list);
        assertEquals("1 Ferry Building, San Francisco, CA 94111", ((TextView) place.findViewById(R.id.tvAddress)).getText().toString());
        list.performItemClick(place, 0, 0);
        // Counted before saving, so exactly one new limit must appear.
        int before = Backend.store().all("limits").size();
        save(screen);
        waitFor(() -> Backend.store().all("limits").size() == before + 1);
        // back on the list screen, whose view (and list) the fragment made anew
        waitFor(() -> screen.findViewById(R.id.listView_search_address) != null
                && ((ListView) screen.findViewById(R.id.listView_search_address)).getCount() == 2);
        ListView saved = screen.findViewById(R.id.listView_search_address);

        View row = saved.getAdapter().getView(0, null, saved);
        // Row 0 is the destination that was already saved, the one the backend holds as limit 5.
        assertEquals("101 California St, San Francisco, CA 94111", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        saved.performItemClick(row, 0, 0);
        save(screen);
        // "Arriving & leaving" is stored as trigger_type "both"; the edit keeps the radius of 100.
        waitFor(() -> "both".equals(Backend.store().find("limits", 5).optString("trigger_type")));
        assertEquals(100, Backend.store().find("limits", 5).optInt("radius"));
    }

    /** Sets "arriving & leaving" and saves the destination the details screen shows. */
    private static Button save(DestinationActivity screen) throws Exception {
        SignedInPhone.settle();
        Button save = screen.findViewById(R.id.btnSave);
        waitFor(() -> save.getVisibility() == View.VISIBLE);
        ((Spinner) screen.findViewById(R.id.type_spinner)).setSelection(0); // arriving & leaving
        SignedInPhone.settle();
        save.performClick();
        SignedInPhone.settle();
        // Confirms the dialog the save opens; the save goes out only after it.
        SignedInPhone.press(DialogAction.POSITIVE);
        return save;
    }
}
