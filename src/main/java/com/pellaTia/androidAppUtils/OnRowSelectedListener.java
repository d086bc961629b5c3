/*
 * Callback through which a Fragment reports a selected row's key and text.
 */
package com.pellaTia.androidAppUtils;

import android.app.Fragment;

public interface OnRowSelectedListener{
	public void onFragmentItemSelected(Fragment list, Integer key, String text);
}
