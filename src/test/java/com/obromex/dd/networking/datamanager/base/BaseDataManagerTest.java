/*
 * Unit tests for BaseDataManager's load, refresh and delivery rules. FakeManager records each
 * fetch it is asked for and keeps only the callback, so a test completes the database or network
 * fetch by calling that callback when it chooses. Recorder writes each delivery as "SOURCE:data"
 * and each error as "ORIGIN!message", so a whole sequence is compared with one list. The tests
 * check that network data reaches listeners only after the database is read again, that a listener
 * loading from its own callback does not stop delivery to the others, and that a skipped or failed
 * network fetch leaves the next refresh free to fetch again.
 */
package com.obromex.dd.networking.datamanager.base;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.octo.android.robospice.SpiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDataManagerTest {

    /** Keeps the callbacks of the last fetches so the test decides how each one ends. */
    static class FakeManager extends BaseDataManager<String> {
        /**
         * Each new fetch overwrites these, so a test always completes the most recent one.
         */
        Callback<String> database, network;
        int databaseFetches, networkFetches;

        @Override
        protected void onStart() {
        }

        @Override
        protected void onStop() {
        }

        @Override
        protected void fetchFromDatabase(SpiceManager spiceManager, Callback<String> cb) {
            // Counts the request and holds its callback; nothing is delivered until the test calls
            // it.
            databaseFetches++;
            database = cb;
        }

        @Override
        protected void fetchFromNetwork(SpiceManager spiceManager, Callback<String> cb) {
            networkFetches++;
            network = cb;
        }
    }

    static class Recorder implements DataListener<String> {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onData(DataSource source, String data) {
            // Example: LOCAL with "stored" is recorded as "LOCAL:stored".
            seen.add(source + ":" + data);
        }

        @Override
        public void onError(Origin origin, boolean last, Exception e) {
            // Example: NETWORK with "offline" is recorded as "NETWORK!offline".
            seen.add(origin + "!" + e.getMessage());
        }
    }

    @Test
    public void remoteDataReachesListenersOnlyThroughTheDatabase() {
        FakeManager manager = new FakeManager();
        Recorder listener = new Recorder();
        manager.start(RuntimeEnvironment.getApplication());
        manager.load(listener);
        // A first load asks both sources once.
        assertEquals(1, manager.databaseFetches);
        assertEquals(1, manager.networkFetches);

        // Finishing the network fetch delivers nothing to the listener; instead it causes a second
        // database read.
        manager.network.onData(DataListener.DataSource.REMOTE, "from server");
        assertEquals(2, manager.databaseFetches);
        assertEquals(new ArrayList<String>(), listener.seen);

        // Only this database result reaches the listener, with source LOCAL.
        manager.database.onData(DataListener.DataSource.LOCAL, "stored");
        assertEquals(List.of("LOCAL:stored"), listener.seen);

        // With data at hand a later load hands it over at once and refreshes both sources.
        Recorder late = new Recorder();
        manager.load(late);
        assertEquals(List.of("LOCAL:stored"), late.seen);
        // The second network fetch shows the late load started a refresh as well.
        assertEquals(2, manager.networkFetches);
    }

    @Test
    public void aListenerLoadingFromItsCallbackLeavesTheOthersNotified() {
        FakeManager manager = new FakeManager();
        Recorder later = new Recorder();
        // This listener calls load from inside onData, while the manager is still handing out the
        // result.
        Recorder opener = new Recorder() {
            @Override
            public void onData(DataSource source, String data) {
                super.onData(source, data);
                manager.load(later);
            }
        };
        Recorder other = new Recorder();
        manager.start(RuntimeEnvironment.getApplication());
        manager.load(opener);
        manager.load(other);

        manager.database.onData(DataListener.DataSource.LOCAL, "stored");
        // The listener added before the delivery still gets the data, and the one added from
        // inside the callback gets it too.
        assertEquals(List.of("LOCAL:stored"), other.seen);
        assertEquals(List.of("LOCAL:stored"), later.seen);
    }

    @Test
    public void skippedNetworkRereadsDatabaseAndErrorsFreeTheNextFetch() {
        FakeManager manager = new FakeManager();
        Recorder listener = new Recorder();
        manager.start(RuntimeEnvironment.getApplication());
        manager.refresh(listener);
        // A refresh starts a network fetch.
        assertEquals(1, manager.networkFetches);

        manager.network.onSkipped();
        // After the skip the database has been read twice, so a skipped network fetch leads to
        // another database read.
        assertEquals(2, manager.databaseFetches);

        manager.refresh(listener);
        // The earlier skip does not block a new network fetch.
        assertEquals(2, manager.networkFetches);
        manager.network.onError(DataListener.Origin.NETWORK, true, new Exception("offline"));
        // The error reaches the listener with its origin and message.
        assertEquals(List.of("NETWORK!offline"), listener.seen);

        manager.refresh(listener);
        // A third fetch starts, so a failed network fetch does not block the next refresh.
        assertEquals(3, manager.networkFetches);
    }
}
