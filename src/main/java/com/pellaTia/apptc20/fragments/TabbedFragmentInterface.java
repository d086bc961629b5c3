package com.pellaTia.apptc20.fragments;

/**
 * A fragment with tabs that the host hides while a drawer or panel covers them.
 */
public interface TabbedFragmentInterface {

	void hideTabs();

	void showTabs();
}
