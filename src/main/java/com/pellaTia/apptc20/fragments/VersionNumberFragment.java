package com.pellaTia.apptc20.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

/** Shows the app's version name. */
public class VersionNumberFragment extends BasicFragment {

	public VersionNumberFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView versione = new TextView(getActivity());
		versione.setGravity(Gravity.CENTER);
		versione.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.testo_grande));
		try {
			String nome = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versione.setText(getString(R.string.versione_app, nome));
		} catch (PackageManager.NameNotFoundException e) {
			ContainerActivity.handleException(e);
		}
		return versione;
	}
}
