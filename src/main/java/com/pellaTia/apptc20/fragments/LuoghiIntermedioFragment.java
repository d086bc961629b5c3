/*
 * Lists the places of one category and leads from a category row to the place map.
 * LuoghiListaFragment hands it the shared parser through setDomParser and the category id in the
 * idCat argument. On each resume it builds a LuoghiAdapter, keeps only the rows of that category
 * and sorts them by title. A tap builds a map fragment through
 * LuoghiListaFragment.preparaMappaFrag and passes it to the host callback.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.adapter.LuoghiAdapter;
import com.pellaTia.apptc20.commons.R;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * LuoghiIntermedioFragment
 *
 * Fragment che si interpone tra la lista delle categorie e la lista dei luoghi in quella categoria.
 */

public class LuoghiIntermedioFragment extends SectionFragment {

	@Override
	public void onResume() {
		super.onResume();
		HashMap<Integer, String> usedVoices = new HashMap<Integer, String>();
		// Maps the row view titolo_sessione to the _TITOLO attribute it shows.
		HashMap<Integer, String> ids = new HashMap<Integer, String>();
		ids.put(R.id.titolo_sessione, "_TITOLO");

		String[] sorting ={"_TITOLO"};
		try {
			LuoghiAdapter adapter = new LuoghiAdapter(getActivity(), ids, this.domParser);
			adapter.setSorting(sorting);
			// idCat is stored as a long and compared as its decimal string, so 12 matches "12";
			// filter runs before sort.
			adapter.setFilter("_V_ID_CATEGORIA_LUOGO", Long.toString(getArguments().getLong("idCat")));
			adapter.filter();
			adapter.sort();
			setListAdapter(adapter);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		LuoghiAdapter adapter = (LuoghiAdapter) this.getListAdapter();
		// The adapter is null when no adapter was ever set, for example when every resume failed
		// to parse.
		if(adapter != null) {

            Bundle bundle = new Bundle();

			Fragment fragment = LuoghiListaFragment.preparaMappaFrag(position, adapter, bundle,
					getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", ""));

            fragment.setArguments(bundle);
			mCallback.onFragmentItemSelected(fragment, getId(), null);
		}
	}

}
