/*
 * Checks how MaintenanceSection orders its rows for a four-action service built from JSON, and how
 * it and NextMaintenanceAdapter select actions. Judging by the assertions, two actions are repairs
 * (one done, one open) and two are checks. Each test builds a fresh service, so no state passes
 * between tests.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.ubi.adapters.NextMaintenanceAdapter;
import com.obromex.ubi.adapters.fleetitems.MaintenanceActionRow;
import com.obromex.ubi.adapters.fleetitems.MaintenanceHeader;
import com.obromex.ubi.adapters.fleetitems.MaintenanceSection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the maintenance screens rest on: how a service is split into rows, what can be selected. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceRulesTest {

    /**
     * Action 2 is the only completed one. The tests expect the group_action values Perform and
     * Replace to make repairs, and Inspect and Check to make checks.
     */
    private static Maintenance service() throws Exception {
        JSONArray actions = new JSONArray()
                .put(action(1, "Inspect brake pads", "Inspect", false))
                .put(action(2, "Rotate tires", "Perform", true))
                .put(action(3, "Replace air filter", "Replace", false))
                .put(action(4, "Check fluids", "Check", false));
        return Maintenance.fromJson(new JSONObject().put("id", 7).put("mileage", 30000).put("actions", actions),
                Maintenance.MaintenanceTiming.PAST);
    }

    private static JSONObject action(long id, String title, String group, boolean completed) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("group_action", group).put("completed", completed);
    }

    @Test
    public void aPartlyDoneServiceListsDoneRepairsThenOpenOnesThenChecks() throws Exception {
        List<Object> rows = new MaintenanceSection(service()).getItems();
        // done repair, "not completed" divider, open repair, the footer with the buttons, then check and inspect
        assertEquals(6, rows.size());
        assertEquals("Rotate tires", ((MaintenanceActionRow) rows.get(0)).getAction().getTitle());
        // The divider is a bare Object: assertSame on the class fails for any subclass.
        assertSame(Object.class, rows.get(1).getClass());
        assertEquals("Replace air filter", ((MaintenanceActionRow) rows.get(2)).getAction().getTitle());
        assertTrue(rows.get(3) instanceof MaintenanceHeader);
        // The checks come out in the reverse of their JSON order.
        assertEquals("Check fluids", ((MaintenanceActionRow) rows.get(4)).getAction().getTitle());
        assertEquals("Inspect brake pads", ((MaintenanceActionRow) rows.get(5)).getAction().getTitle());
    }

    @Test
    public void aFullyDoneServiceHasNoCompleteButtons() throws Exception {
        Maintenance done = service();
        // Marks every repair completed and leaves the checks as they were. With no open repair
        // left, the section is expected to hold only action rows, with no divider or footer.
        for (MaintenanceAction a : done.getActions()) a.setCompleted(a.isRepairAction() || a.isCompleted());
        for (Object row : new MaintenanceSection(done).getItems()) {
            assertTrue(row instanceof MaintenanceActionRow);
        }
    }

    @Test
    public void selectAllTakesOnlyOpenRepairs() throws Exception {
        MaintenanceSection section = new MaintenanceSection(service());
        section.selectAllActions();
        List<MaintenanceAction> selected = section.getSelectedActions();
        // Of the four actions, only action 3 is an open repair: action 2 is done, and actions 1
        // and 4 are checks.
        assertEquals(1, selected.size());
        assertEquals(3, selected.get(0).getId());

        NextMaintenanceAdapter next = new NextMaintenanceAdapter(RuntimeEnvironment.getApplication());
        // A second service() call gives the adapter its own Maintenance, unaffected by the
        // section's selection.
        next.setMaintenance(service());
        assertFalse(next.isAllSelected());
        next.toggleAll();
        assertTrue(next.isAllSelected());
        assertEquals(1, next.getSelectedActions().size());
        // A second toggle clears the selection rather than keeping it.
        next.toggleAll();
        assertFalse(next.hasSelection());
    }
}
