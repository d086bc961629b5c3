package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

/**
 * Base of the app's non-list fragments (SectionFragment is the list one), holding the parser of the shown data.
 */
public abstract class BasicFragment extends Fragment {

	protected WauXMLDomParser domParser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}
}
