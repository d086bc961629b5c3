package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.utils.SendQueue;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The questions of one survey (domParser: its Domande items, sorted by _N_ORDINE), each with its
 * answers (Risposte/item, id = answer id) to pick one of. The picked answer ids are sent,
 * comma-joined, through a SendQueue.
 */
public class SurveyDomandeContainerFragment extends BasicFragment {

	private final ArrayList<RadioGroup> gruppi = new ArrayList<RadioGroup>();
	private SharedPreferences prefs;
	private String idEvento;
	private Boolean mostraHelp = false;

	public SurveyDomandeContainerFragment() { }

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.survey_domande_layout, container, false);
		LinearLayout domande = (LinearLayout) v.findViewById(R.id.survey_domande);
		gruppi.clear();
		for (String id : domParser.getSortedItems().keySet()) {
			Node domanda = domParser.getItem(id);
			TextView testo = new TextView(getActivity());
			testo.setText(Html.fromHtml(domParser.getChildWithName(domanda, "_TESTO").getTextContent()));
			domande.addView(testo);
			RadioGroup gruppo = new RadioGroup(getActivity());
			NodeList risposte = domParser.getChilds(domanda, "Risposte");
			for (int i = 0; i < risposte.getLength(); i++) {
				RadioButton risposta = new RadioButton(getActivity());
				risposta.setText(Html.fromHtml(domParser.getChildWithName(risposte.item(i), "_TESTO").getTextContent()));
				risposta.setTag(domParser.getItemId(risposte.item(i)));
				gruppo.addView(risposta);
			}
			domande.addView(gruppo);
			gruppi.add(gruppo);
		}
		final Button invia = (Button) v.findViewById(R.id.survey_invia);
		invia.setText(R.string.send_button);
		invia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<Object> scelte = new ArrayList<Object>();
				for (RadioGroup gruppo : gruppi) {
					View scelta = gruppo.findViewById(gruppo.getCheckedRadioButtonId());
					if (scelta != null)
						scelte.add(scelta.getTag());
				}
				final Context context = getActivity();
				String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
				new SendQueue(context, getArguments().getString("idSurvey")) {
					@Override
					public void seRiesce(String idSurvey) {
						Toast.makeText(context, R.string.survey_inviato, Toast.LENGTH_LONG).show();
					}
				}.addUrl(UtentiUrlGetter.getInvioSurvey(context, idEvento, mail, TextUtils.join(",", scelte)));
				invia.setEnabled(false);
			}
		});
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		GestoreHelp.aggiungiVoceHelp(menu, getActivity(), mostraHelp, idEvento, "LIVE", "2");
		super.onCreateOptionsMenu(menu, inflater);
	}
}
