/*
 * Shows the details of one e-poster, found in the shared DOM parser by the "idPoster" argument:
 * author, title and room as plain text, on a background color read from preferences. When the
 * poster's HasPDF child is "1", a link appears. Tapping it logs the view, downloads the PDF into
 * the external cache and hands the file to an installed PDF viewer. The question button opens
 * PoniDomandaFragment through the host's OnRowSelectedListener, which onAttach requires. The
 * progress dialog opened for a download is closed once the viewer starts, or in onPause.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Method;

import org.w3c.dom.Node;

public class EposterDetailFragment extends BasicFragment {
	
	private SharedPreferences prefs;
	private String idEvento;
	protected OnRowSelectedListener mCallback;
	
	private int verdone;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
				// If the host does not implement the listener, the cast fails here at attach time,
				// and the exception is rethrown with a readable message.
				mCallback = (OnRowSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnRowSelectedListener");
	    }
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);

		// Two lookups with fallback: first the key ending in the event id, then the key ending in
		// "appMULTI", then the platform light background. For example, idEvento "7" reads
		// "com.pellaTia.apptc20.PRINCIPALE7" first.
		verdone = prefs.getInt( "com.pellaTia.apptc20.PRINCIPALE" +  idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
	}


	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.eposter_detail_layout, null);
		final int neretto = getActivity().getResources().getColor(R.color.neretto);
		
		final String ii=getArguments().getString("idPoster");
		// domParser must already be set before the view is built, since every field below is read
		// from this poster node.
		final Node poster = domParser.getItem(ii);
		final Node autore = domParser.getChildWithName(poster,"_AUTORE");
		// Text is set only when the child exists, but the color is applied either way, so a
		// missing node leaves the layout's own text in that color.
		if (autore!=null) {
			((TextView) v.findViewById(R.id.poster_autore)).setText(Html.fromHtml(autore.getTextContent()).toString());
		}
		((TextView) v.findViewById(R.id.poster_autore)).setTextColor(neretto);

		final Node title = domParser.getChildWithName(poster,"_TITOLO_EPOSTER");
		if (title!=null) {
			((TextView) v.findViewById(R.id.poster_titolo)).setText(Html.fromHtml(title.getTextContent()).toString());
		}
		((TextView) v.findViewById(R.id.poster_titolo)).setTextColor(neretto);

		((LinearLayout)v.findViewById(R.id.poster_details)).setBackgroundColor(verdone);
		
		final Node nomeSala = domParser.getChildWithName(poster,"_V_NOME_SALA");
		if (nomeSala!=null) {
			((TextView) v.findViewById(R.id.poster_sala)).setText(Html.fromHtml(nomeSala.getTextContent()).toString());
		}
		((TextView) v.findViewById(R.id.poster_sala)).setTextColor(neretto);

		final Node hasPdf = domParser.getChildWithName(poster,"HasPDF");
		// Only the exact text "1" shows the link. Any other value, or a missing node, leaves the
		// view at its layout visibility.
		if (hasPdf!=null && hasPdf.getTextContent().equals("1")) {
			final TextView txtPdf = (TextView) v.findViewById(R.id.poster_pdf);
			txtPdf.setVisibility(View.VISIBLE);
			txtPdf.setTextColor(neretto);
			txtPdf.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String ii = getArguments().getString("idPoster");
					((TecnoConferenceActivity) getActivity()).logEvent(ii, idEvento,"POSTER");
					Node pdfUrl = domParser.getChildWithName(poster,"PDFURL");
					// Stays empty when the poster has no PDFURL child, and then no download
					// starts. Otherwise the string resource is put in front of the node text.
					String pdfUrlText="";
					if (pdfUrl!=null) {
						pdfUrlText = getActivity().getResources().getString(R.string.indirizzo) + pdfUrl.getTextContent();
					}
					if (!pdfUrlText.equals("")) {
						apriPdf(pdfUrlText);
					}
				}
				
			});
		}
		
		v.findViewById(R.id.poster_domanda).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View b) {
				PoniDomandaFragment domanda = new PoniDomandaFragment();
				domanda.setArguments(getArguments());
				// The question fragment gets this fragment's arguments, so it receives the same
				// "idPoster".
				mCallback.onFragmentItemSelected(domanda, getId(), null);
			}
		});
		return v;
	}
	
	/**
	 * Shared by apriPdf and onPause. Each call to apriPdf replaces the reference, so only the
	 * latest dialog can be closed from here.
	 */
	private ProgressDialog dialog;
	
	protected void apriPdf(String url) {
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();

		// The file goes to the cache folder named after the event, as "eposter_<idEvento>.pdf".
		// Every poster of one event therefore writes to the same path, and each download replaces
		// the one before.
		HttpToFileTask aTask = new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento,"eposter_" +  idEvento + ".pdf",getActivity(),false) {
			@Override
			protected void doWithFile(File result) throws Exception {
				// A null file counts as a failed download and only shows a toast.
				if (result!=null) {
					Uri path = Uri.fromFile(result);
					Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(path, "application/pdf");
					pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Lets the file:// URI reach the external PDF viewer on API 24+
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
						try{
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					try {
						startActivity(pdfIntent);
						// The dialog is closed only after the viewer starts. On the no-viewer and
						// failed-download branches it stays up until onPause.
						if (dialog!=null) {
							dialog.dismiss();
						}
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), "No Application Available to View PDF",Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "Errore nel download",Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		aTask.execute(url);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// isShowing avoids dismissing a dialog that is already closed.
		if (dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
