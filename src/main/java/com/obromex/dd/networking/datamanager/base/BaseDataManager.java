/*
 * Coordinates loading one value of type T from a database source and a network source and fans the
 * results out to weakly held listeners. Subclasses supply fetchFromDatabase and fetchFromNetwork
 * and report through a Callback. OriginCallback clears the matching in-progress flag: LOCAL data
 * goes straight to the listeners and is cached in data, while REMOTE data or a skipped network
 * fetch triggers a database re-read whose result is delivered instead. start(Context) must run
 * before load or refresh, since getContext throws without a context. All instances share one
 * static SpiceManager, which ensureSpiceManager starts lazily and decrementUsage asks to stop when
 * the shared usage count drops to zero.
 */
package com.obromex.dd.networking.datamanager.base;

import android.content.Context;

import com.obromex.dd.networking.NetworkingService;
import com.octo.android.robospice.SpiceManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseDataManager<T> {
    /**
     * Created when the class loads and shared by every manager of every subclass; it is only
     * started later, on the first fetch, by ensureSpiceManager.
     */
    private static SpiceManager spiceManager = new SpiceManager(NetworkingService.class);
    /**
     * Holds the last value delivered to listeners; null means nothing has been delivered yet, and
     * start and load branch on that.
     */
    T data;
    /**
     * Listeners are held by WeakReference, so one no longer referenced elsewhere can be collected
     * and is then skipped when results are sent.
     */
    private List<Reference<DataListener<T>>> listeners = Collections.synchronizedList(new ArrayList<Reference<DataListener<T>>>());
    private boolean started = false;
    private boolean initialized = false;
    /**
     * Static, so it counts start calls across all managers together rather than per instance.
     */
    private static int usageCount;
    /**
     * Together with databaseInProgress, this flag lets at most one fetch per source be started
     * through the guarded paths; the callbacks clear it on data, error or skip.
     */
    private boolean networkInProgress = false;
    boolean databaseInProgress = false;
    private Context context;

    /**
     * Covers both cases: a manager that exists but is not started is started with the given
     * context, and a null one is recreated first.
     */
    private static SpiceManager ensureSpiceManager(Context context) {
        if (spiceManager != null && !spiceManager.isStarted()) {
            spiceManager.start(context);
        }
        if (spiceManager == null) {
            spiceManager = new SpiceManager(NetworkingService.class);
            spiceManager.start(context);
        }
        return spiceManager;
    }

    protected abstract void onStart();
    protected abstract void onStop();

    protected abstract void fetchFromDatabase(SpiceManager spiceManager, Callback<T> cb);

    protected abstract void fetchFromNetwork(SpiceManager spiceManager, Callback<T> cb);

    /**
     * After stop, onStop runs only once; a later start runs onStart again because initialized is
     * reset.
     */
    public void stop() {
        started = false;
        if (initialized) {
            onStop();
            initialized = false;
        }
    }

    /**
     * Each call bumps the usage count, even when repeated. Loads run only when not yet started or
     * no data has arrived, so a second start after data is cached changes nothing but the count.
     */
    public void start(Context context) {
        this.context = context;
        incrementUsage();
        if (!initialized) {
            onStart();
            initialized = true;
        }
        // The in-progress flags inside loadDatabase and loadNetwork stop a repeated start from
        // launching a second fetch for a source that is still in flight.
        if (!started || data == null) {
            started = true;
            loadDatabase();
            loadNetwork();
        }
    }

    /**
     * When started but still without data, this goes back through start so that both loads are
     * retried. Otherwise the listener gets the cached value at once as LOCAL, which is null if
     * start never ran, and getContext then throws.
     */
    public void load(DataListener<T> listener) {
        addListener(listener);
        if (data == null && started) {
            start(getContext());
        } else {
            listener.onData(DataListener.DataSource.LOCAL, data);
            if (!databaseInProgress) {
                databaseInProgress = true;
                fetchFromDatabase(ensureSpiceManager(getContext()), new OriginCallback(DataListener.Origin.DATABASE));
            }
            if (!networkInProgress) {
                networkInProgress = true;
                fetchFromNetwork(ensureSpiceManager(getContext()), new OriginCallback(DataListener.Origin.NETWORK));
            }
        }
    }

    /**
     * Only the network is asked; the listener receives nothing until the network result, or a
     * skip, leads to a database re-read.
     */
    public void refresh(DataListener<T> listener) {
        addListener(listener);
        if (!networkInProgress) {
            networkInProgress = true;
            fetchFromNetwork(ensureSpiceManager(getContext()), new OriginCallback(DataListener.Origin.NETWORK));
        }
    }

    /**
     * Errors go to every live listener; references already cleared by the collector are skipped.
     */
    final void notifyError(DataListener.Origin origin, boolean last, Exception e) {
        for (Reference<DataListener<T>> ref : listeners) {
            if (ref.get() != null) {
                ref.get().onError(origin, last, e);
            }
        }
    }

    // Remote data is re-read from the database before it reaches the listeners
    private void dispatch(DataListener.DataSource source, T data) {
        // The network payload is dropped here; listeners see whatever fetchFromDatabase returns
        // next, so the network request is expected to have stored its result where the database
        // request reads it.
        if (source == DataListener.DataSource.REMOTE) {
            reloadFromDatabase();
        } else {
            notifyListeners(source, data);
        }
    }

    /**
     * This sets databaseInProgress without checking it, so it can run alongside another database
     * fetch. Its plain Callback delivers straight to notifyListeners, so a re-read never triggers
     * another re-read.
     */
    private void reloadFromDatabase() {
        databaseInProgress = true;
        fetchFromDatabase(ensureSpiceManager(getContext()), new Callback<T>() {
            @Override
            public void onData(DataListener.DataSource source, T data) {
                databaseInProgress = false;
                notifyListeners(source, data);
            }

            @Override
            public void onError(DataListener.Origin origin, boolean last, Exception e) {
                databaseInProgress = false;
                notifyError(origin, last, e);
            }

            @Override
            public void onSkipped() {
                databaseInProgress = false;
            }
        });
    }

    /**
     * The value is cached before delivery. Iterating over a copy lets listeners be added while
     * callbacks run without disturbing the loop.
     */
    private void notifyListeners(DataListener.DataSource source, T data) {
        this.data = data;
        for (Reference<DataListener<T>> ref : new ArrayList<>(listeners)) {
            if (ref.get() != null) {
                ref.get().onData(source, data);
            }
        }
    }

    /**
     * The same listener object is added at most once, matched by identity.
     */
    private void addListener(DataListener<T> listener) {
        if (listeners == null) {
            listeners = Collections.synchronizedList(new ArrayList<Reference<DataListener<T>>>());
        }
        if (!containsListener(listener)) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Pruning cleared references first through hasLiveListeners means an empty or fully cleared
     * list returns false without scanning.
     */
    private boolean containsListener(DataListener<T> listener) {
        if (hasLiveListeners()) {
            for (Reference<DataListener<T>> ref : listeners) {
                if (ref.get() == listener) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * As a side effect, this removes every cleared reference from the list.
     */
    private boolean hasLiveListeners() {
        List<Reference<DataListener<T>>> deadRefs = new ArrayList<>();
        boolean hasLiveListeners = false;
        for (Reference<DataListener<T>> ref : listeners) {
            if (ref.get() != null) {
                hasLiveListeners = true;
            } else {
                deadRefs.add(ref);
            }
        }
        listeners.removeAll(deadRefs);
        return hasLiveListeners;
    }

    private void loadDatabase() {
        if (!databaseInProgress) {
            databaseInProgress = true;
            fetchFromDatabase(ensureSpiceManager(getContext()), new OriginCallback(DataListener.Origin.DATABASE));
        }
    }

    private void loadNetwork() {
        if (!networkInProgress) {
            networkInProgress = true;
            fetchFromNetwork(ensureSpiceManager(getContext()), new OriginCallback(DataListener.Origin.NETWORK));
        }
    }

    /**
     * This is a precondition for every fetch, since the SpiceManager is started with this context.
     */
    private Context getContext() {
        if (context == null) {
            throw new RuntimeException("You must call start(Context context)");
        }
        return context;
    }

    /**
     * Each fetch passes its own instance, tagged with the source it was launched for; onData
     * clears a flag by the reported source, while onError uses the origin argument, which shadows
     * this field.
     */
    class OriginCallback extends Callback<T> {
        private final DataListener.Origin origin;

        OriginCallback(DataListener.Origin origin) {
            this.origin = origin;
        }

        @Override
        public void onData(DataListener.DataSource source, T data) {
            switch (source) {
                case REMOTE:
                    networkInProgress = false;
                    break;
                case LOCAL:
                    databaseInProgress = false;
                    break;
            }
            dispatch(source, data);
        }

        @Override
        public void onError(DataListener.Origin origin, boolean last, Exception e) {
            // CACHE matches no case, so an error tagged CACHE clears no flag and is only
            // forwarded.
            switch (origin) {
                case DATABASE:
                    databaseInProgress = false;
                    break;
                case NETWORK:
                    networkInProgress = false;
                    break;
            }
            e.printStackTrace();
            notifyError(origin, last, e);
        }

        @Override
        public void onSkipped() {
            switch (origin) {
                case DATABASE:
                    databaseInProgress = false;
                    break;
                case NETWORK:
                    networkInProgress = false;
                    // A network fetch that was skipped, for example because a subclass throttle
                    // was still running, still gives listeners a fresh database read.
                    reloadFromDatabase();
                    break;
            }
        }

    }

    private static void incrementUsage() {
        usageCount = usageCount + 1;
    }

    static void decrementUsage() {
        usageCount = usageCount - 1;
        // The manager is only asked to stop; because ensureSpiceManager checks isStarted, the next
        // fetch starts it again.
        if (usageCount <= 0 && spiceManager!=null) {
            spiceManager.shouldStop();
        }
    }

    /**
     * This adds onSkipped for fetches that decide not to run. Being an inner class, each instance
     * is tied to one manager, and its own type parameter T shadows the outer T.
     */
    public abstract class Callback<T> implements DataListener<T> {
        public abstract void onSkipped();
    }
}
