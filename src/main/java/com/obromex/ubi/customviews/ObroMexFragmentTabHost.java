package com.obromex.ubi.customviews;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host that needs no place in a layout: each tab is a fragment class, and changing the tab
 * shows that tab's fragment in the container given to setup (other tabs' fragments are detached
 * and kept). Tabs are added with addTab and made with buildTabs; the tab id is the tab's title.
 */
public class ObroMexFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * A tab as added. Its tag is the tab id, the indicator text and the fragment's tag in the
     * FragmentManager, so titles must differ from each other.
     */
    private static final class Tab {
        final String tag;
        final Class<?> fragmentClass;
        final Bundle args;

        Tab(String tag, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private OnTabChangeListener outerListener;

    /**
     * TabHost.setup() needs children with the ids tabs and tabcontent, so they are built here. The
     * content frame stays empty because fragments go into setup's container.
     */
    public ObroMexFragmentTabHost(Context context) {
        super(context, null);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TabWidget tabWidget = new TabWidget(context);
        tabWidget.setId(android.R.id.tabs);
        FrameLayout content = new FrameLayout(context);
        content.setId(android.R.id.tabcontent);
        root.addView(tabWidget);
        root.addView(content);
        addView(root);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        // Must run before buildTabs, because TabHost's addTab uses the tab widget that setup()
        // finds.
        setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        // Registered on the superclass, because the override below only keeps the caller's
        // listener.
        super.setOnTabChangedListener(this);
    }

    public void addTab(String title, Class<?> fragmentClass, Bundle args) {
        tabs.add(new Tab(title, fragmentClass, args));
    }

    /** Makes a tab for each added one; the first becomes current and shows its fragment. */
    public void buildTabs() {
        for (Tab tab : tabs) {
            // Each tab's content is a blank view; the page shown is the fragment that onTabChanged
            // swaps in.
            addTab(newTabSpec(tab.tag).setIndicator(tab.tag).setContent(tag -> new View(context)));
        }
    }

    public void setCurrentTabByPosition(int position) {
        setCurrentTab(position);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        // Not handed to TabHost: this host stays the registered listener and calls this one after
        // swapping fragments.
        outerListener = listener;
    }

    @Override
    public void onTabChanged(String tabId) {
        // One transaction adds the chosen tab's fragment on its first visit, or reattaches it.
        // Every other attached one is detached, which keeps it and its state in the manager.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Tab tab : tabs) {
            Fragment fragment = fragmentManager.findFragmentByTag(tab.tag);
            if (tab.tag.equals(tabId)) {
                if (fragment == null) {
                    ft.add(containerId, Fragment.instantiate(context, tab.fragmentClass.getName(), tab.args), tab.tag);
                } else if (fragment.isDetached()) {
                    ft.attach(fragment);
                }
            } else if (fragment != null && !fragment.isDetached()) {
                ft.detach(fragment);
            }
        }
        ft.commit();
        // commit() runs later, so the new fragment may not be in the container yet when this
        // listener is called.
        if (outerListener != null) outerListener.onTabChanged(tabId);
    }
}
