package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Televoting: the surveys open now (the SURVEY list the server gives), each opening its questions
 * as the Live screen does.
 */
public class TelevoterSessioneFragment extends SectionFragment {

	public TelevoterSessioneFragment() { }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView vuota = (TextView) view.findViewById(R.id.txt_lista_vuota);
		vuota.setText(R.string.televoter_nessuna);
		getListView().setEmptyView(vuota);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshContent();
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				mSwipeRefreshLayout.setRefreshing(false);
				if (file != null) {
					try {
						HashMap<Integer, String> map = new HashMap<Integer, String>();
						map.put(R.id.titolo_sessione, "_TITOLO");
						setListAdapter(new WauXMLAdapter(getActivity(), R.layout.programma_list_item, map,
								new WauXMLDomParser(new FileInputStream(file))));
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}
		}.execute("SURVEY");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
		Node domande = adapter.getParser().getChildWithName((Node) adapter.getItem(position), "Domande");
		if (domande == null)
			return;
		SurveyDomandeContainerFragment newSurv = new SurveyDomandeContainerFragment();
		Bundle args = new Bundle();
		args.putString("idSurvey", adapter.getItemAttributeValue(position, "_ID_SURVEY"));
		newSurv.setArguments(args);
		newSurv.setDomParser(new WauXMLDomParser(domande.getChildNodes(), new String[] { "_N_ORDINE" }, null, (String) null));
		mCallback.onFragmentItemSelected(newSurv, getId(), null);
	}
}
