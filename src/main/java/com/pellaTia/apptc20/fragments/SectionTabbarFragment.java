/*
 * Host fragment that shows child SectionFragments as pages of a ViewPager with a matching tab
 * strip. Subclasses supply the pages through getTabs and handle tab taps through selezionataTab.
 * createTab looks up the pager and the strip in getView(), so it must run after the view exists.
 * Tab colours come from per-event preferences. onPause saves the selected position and the end of
 * createTab selects it again, so rebuilding the tabs returns to the same page.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;

public abstract class SectionTabbarFragment extends Fragment implements SectionFragment.ForwardRefreshListener {

    private ArrayList<SectionFragment> tabs;
    public static final String TABS = "TABS";
    private SharedPreferences prefs;
    private String idEvento;
    protected WauXMLDomParser domParser;
    /**
     * Page selected at the end of createTab; it starts at the first page and is updated in
     * onPause.
     */
    protected int tabSelected = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.section_tabbar_layout, null);
    }

    protected void createTab() {

        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The id is used as read, so an id of appMULTI looks up the appMULTI keys directly.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

        tabs = getTabs();

        View view = getView();
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        // Setting the adapter to null first, together with getItemPosition returning
        // POSITION_NONE, keeps the pager from reusing pages from an earlier call.
        viewPager.setAdapter(null);
        viewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager(), getActivity(), tabs));
        viewPager.invalidate();
        viewPager.getAdapter().notifyDataSetChanged();

        TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
        // setupWithViewPager below rebuilds the tabs from the adapter's page titles, which come
        // from the same getTitoloActionBar text.
        for (SectionFragment tabFragment : tabs) {
            tabLayout.addTab(tabLayout.newTab().setText(tabFragment.getTitoloActionBar()));
        }
        // Reports the position of every newly selected tab to the subclass; unselect and reselect
        // events are ignored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selezionataTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);


        // Fallback chain: the per-event key first, then the appMULTI key, then the system light
        // background colour.
        int sfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDO" + "appMULTI", getResources().getColor(android.R.color.background_light)));
        int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + "appMULTI", getResources().getColor(android.R.color.background_light)));
        int grigio = 0;
        // The getColor overload that takes a theme exists only from API 23, so older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            grigio = getResources().getColor(R.color.grigione);
        } else {
            grigio = getResources().getColor(R.color.grigione, null);
        }
        // When isBright judges the main colour bright, the background colour is used for the
        // indicator and the selected text instead. Unselected text is always grigio.
        if (SessioneDettaglioAdapter.isBright(verdone)) {
            tabLayout.setSelectedTabIndicatorColor(sfondo);
            tabLayout.setTabTextColors(grigio, sfondo);
        } else {
            tabLayout.setSelectedTabIndicatorColor(verdone);
            tabLayout.setTabTextColors(grigio, verdone);
        }
        // tabSelected must be less than the number of pages, or getTabAt returns null here.
        tabLayout.getTabAt(tabSelected).select();

    }


    protected abstract void selezionataTab(Integer position);


    /**
     * Returns null when there is no view, for example before onCreateView.
     */
    public TabLayout.Tab getSelectedTab() {

        if (getView() != null) {
            TabLayout tabLayout = getView().findViewById(R.id.sliding_tabs);
            return tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        } else
            return null;
    }

    public TabLayout.Tab getTabAt(int index) {
        if (getView() != null) {
            TabLayout tabLayout = getView().findViewById(R.id.sliding_tabs);
            return tabLayout.getTabAt(index);
        } else
            return null;
    }

    protected abstract ArrayList<SectionFragment> getTabs();

    /**
     * Pages are the SectionFragment instances from getTabs; FragmentStatePagerAdapter saves and
     * removes their state as they leave the pager.
     */
    private class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<SectionFragment> tabs = new ArrayList<>();
        private Context context;

        public SampleFragmentPagerAdapter(FragmentManager fm, Activity context, ArrayList<SectionFragment> tabs) {
            super(fm);

            this.context = context;
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return tabs.get(position).getTitoloActionBar();

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
            // called.
            return POSITION_NONE;

        }
    }

    public WauXMLDomParser getDomParser() {
        return domParser;
    }

    public void setDomParser(WauXMLDomParser domParser) {
        this.domParser = domParser;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Needs the view to still exist when the fragment pauses.
        TabLayout tabLayout = getView().findViewById(R.id.sliding_tabs);
        tabSelected = tabLayout.getSelectedTabPosition();
    }

}
