/*
 * Base list screen that other screens extend. It requires the host activity to implement
 * OnRowSelectedListener, and it inflates a layout that holds a pull-to-refresh container, a tab
 * strip and the list. The refresh spinner is coloured from per-event preferences. A pull calls
 * refreshContent, which hands the SwipeRefreshLayout to the ForwardRefreshListener if one is set,
 * leaving that listener to stop the spinner; with no listener the spinner stops at once. The tab
 * helpers act on the tabLayout found in onCreateView, so they need the view to exist first. The
 * title stored with setTitoloActionBar is put on the action bar on every resume.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

@SuppressLint("InflateParams")
public abstract class SectionFragment extends ListFragment {

    /**
     * Host activity, cast in onAttach; subclasses use it to hand a detail fragment to the
     * activity.
     */
    protected OnRowSelectedListener mCallback;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    private String titoloActionBar;
    protected com.pellaTia.apptc20.xml.WauXMLDomParser domParser;
    private TabLayout tabLayout;
    private Activity activity;
    private TabLayout.OnTabSelectedListener tabListener;

    // interface di listener per il refresh della lista.
    public interface ForwardRefreshListener {
        void onForwardRefresh(SwipeRefreshLayout swipeRefreshLayout);
    }

    /**
     * Optional; while null, a pull-to-refresh only stops the spinner again.
     */
    ForwardRefreshListener forwardRefreshListener;

    /**
     * Subclasses return true to allow pull-to-refresh; onCreateView disables the gesture whenever
     * this is false.
     */
    protected boolean getRefreshingEnabled() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message naming the host, so a wrong host fails on
            // attach and not on the first row tap.
            mCallback = (OnRowSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnRowSelectedListener");
        }
    }

    public void setForwardRefreshListener(ForwardRefreshListener forwardRefreshListener) {
        this.forwardRefreshListener = forwardRefreshListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        // Kept for createTabs, which builds its tab label views with this activity.
        activity = getActivity();
        super.onCreate(savedInstanceState);
    }

    public void setTitoloActionBar(String title) {
        titoloActionBar = title;
    }

    public String getTitoloActionBar() {
        return this.titoloActionBar;

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sectionlist_layout, null);

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);

        SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // Colours are stored per event id, and the id "appMULTI" is read as "0" here. For example,
        // id "12" tries the key ending in SFONDO12, then the one ending in SFONDOappMULTI, then
        // the system light background colour.
        String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        if ("appMULTI".equals(idEvento))
            idEvento = "0";
        int sfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDO" + "appMULTI", getResources().getColor(android.R.color.background_light)));
        int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + "appMULTI", getResources().getColor(android.R.color.background_light)));

        mSwipeRefreshLayout.setColorSchemeColors(sfondo, verdone);
        // The gesture is turned off unless the subclass enables it, but the listener below is
        // still attached.
        mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
        Log.d("SECTION_FRAGMENT", "settato swipe");
        tabLayout = view.findViewById(R.id.tabs);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshContent();
                Log.d("SECTION_FRAGMENT", "on refresh");
            }
        });
        return view;
    }

    /**
     * Also stored for selectTabAt; if the strip is not found yet, the listener is kept but not
     * registered on it.
     */
    protected void setTabListener(TabLayout.OnTabSelectedListener tabListener) {
        this.tabListener = tabListener;
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(tabListener);
        }
    }

    /**
     * This and the following tab helpers use tabLayout directly, so they need onCreateView to have
     * run.
     */
    protected void setBackGroundTabsColor(int color) {
        tabLayout.setBackgroundColor(color);
    }

    protected void setIndicatorTabsColor(int color) {
        // Below API 23 the indicator keeps its current colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            tabLayout.setSelectedTabIndicatorColor(color);
    }

    protected void setTabVisible(boolean visible) {
        if (visible)
            tabLayout.setVisibility(View.VISIBLE);
        else
            tabLayout.setVisibility(View.GONE);
    }

    protected void removeAllTabs() {
        tabLayout.removeAllTabs();
    }

    protected TabLayout getTabLayout() {
        return this.tabLayout;
    }

    /**
     * Builds tabs only while the strip is empty, so calling it again leaves existing tabs as they
     * are. Labels may contain HTML and are shown as plain text: for example "A&amp;B" becomes
     * "A&B".
     */
    protected void createTabs(String[] labels, int color, int color2) {

        // Looks the strip up again when it is still null; getView() must already return the
        // inflated view.
        if (tabLayout == null)
            tabLayout = this.getView().findViewById(R.id.tabs);

        // Tabs are built only while the strip is empty, so calling this again leaves the existing
        // tabs unchanged.
        if (tabLayout != null && tabLayout.getTabCount() == 0) {

            tabLayout.setBackgroundColor(color2);
            for (String label : labels) {
                TextView v = new TextView(activity);
                v.setTextColor(color);
                v.setBackgroundColor(color2);
                v.setGravity(Gravity.CENTER);

                android.support.design.widget.TabLayout.Tab tab = tabLayout.newTab();
                tab.setCustomView(v);
                // The HTML-decoded label goes both on the custom view and on the tab itself, so
                // both show the same text.
                v.setText(Html.fromHtml(label).toString());
                tabLayout.addTab(tab.setText(Html.fromHtml(label).toString()));
            }
        }
    }

    protected void selectTabAt(final int index) {
        if (tabLayout != null) {
            // Posted to the strip's queue so that selection runs later on the UI thread.
            // onTabSelected is then called directly, so tabListener gets it even if the tab was
            // already selected. This needs tabListener to be set and index to be a valid tab.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.getTabAt(index).select();
                    tabListener.onTabSelected(getTabLayout().getTabAt(index));
                }
            });

        }
    }

    /**
     * With a forward listener, stopping the spinner is left to that listener.
     */
    protected void refreshContent() {
        if (forwardRefreshListener != null)
            forwardRefreshListener.onForwardRefresh(mSwipeRefreshLayout);
        else
            mSwipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        // Marks the tapped row for the selector set in onViewCreated.
        view.setSelected(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setSelector(getResources().getDrawable(R.drawable.list_selector));
        // Single-choice mode keeps one row checked at a time.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Log.i("SECTION_FRAGMENT", "onViewCreated");
    }

    @Override
    public void onResume() {
        if (titoloActionBar != null) {
            // The title may hold HTML, which is rendered with Html.fromHtml.
            getActivity().getActionBar().setTitle(Html.fromHtml(titoloActionBar));
        }
        super.onResume();
    }

    public WauXMLDomParser getDomParser() {
        return domParser;
    }

    public void setDomParser(WauXMLDomParser domParser) {
        this.domParser = domParser;
    }

    public TabLayout.Tab getTab(int index) {
        return this.tabLayout.getTabAt(index);
    }
}
