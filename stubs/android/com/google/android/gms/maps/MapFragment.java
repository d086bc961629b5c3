// Stand-in for Google Play services maps (needs the Play services app and Google's servers): a fragment with an empty view whose map is ready at once.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}
}
