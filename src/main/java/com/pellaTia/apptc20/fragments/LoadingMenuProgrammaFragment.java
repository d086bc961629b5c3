/*
 * Waits until the local database holds the event's programme, then opens the programme screen
 * chosen by tag. condition reports whether the programme for idEvento is stored. riuscita picks
 * the next fragment from the prefix of tag. faiQuandoNonVaBene downloads the zipped programme
 * once, unzips it and loads it into the database, and fallimento shows a toast. setParameters must
 * be called first, because these methods read the fields it sets.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.ListaPersoneFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSaleFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SinotticoNuovoFragment;
import com.pellaTia.apptc20.programmaNuovo.TrovatiListFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

public class LoadingMenuProgrammaFragment extends LoadingFragment{
	private String idEvento;
	private String tag;
	private OnRowSelectedListener mCallback;
	private TCDBHelper helper;
	/**
	 * Makes sure the download starts at most once for each instance.
	 */
	private boolean scaricamentoAvviato;
	
	public void setParameters(String idEvento, String tag, OnRowSelectedListener mCallback, TCDBHelper helper){
		this.idEvento=idEvento;
		this.tag=tag;
		this.mCallback=mCallback;
		this.helper=helper;
	}
	
	@Override
	protected boolean condition(){
		// A missing helper counts as not filled.
		boolean isDbFilled = helper!=null && helper.isProgrammFilled(idEvento);
		return isDbFilled;
	}
	
	@Override
	protected void fallimento(){
		Toast.makeText(getActivity(), getActivity().getString(R.string.dati_non_pronti), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void riuscita(){
		Log.d("LENTEZZA", "controllato dbFilled "+new Date()); 
		// The first prefix that matches wins; a tag that matches none opens nothing.
		if(tag.startsWith("ORARIO")){
			ListaSessioniFragment sessioni = new ListaSessioniFragment();
			sessioni.setArguments(getArguments());
			Log.d("LENTEZZA", "scelto frammento ORARIO "+new Date()); 
			mCallback.onFragmentItemSelected(sessioni, getId(),null);
		}else if(tag.startsWith("SALA")){
			ListaSaleFragment sale = new ListaSaleFragment();
			sale.setArguments(getArguments());
			mCallback.onFragmentItemSelected(sale, getId(),null);
		}else if(tag.startsWith("SINOTTICO")){
			SinotticoNuovoFragment sinottico = new SinotticoNuovoFragment();
			sinottico.setArguments(getArguments());
			mCallback.onFragmentItemSelected(sinottico, getId(),null);
		}else if(tag.startsWith("TAG")){
			// These tags carry a second tag after a space; for example, "TAG 7" gives tag2 "7",
			// which goes to the synoptic view along with the incoming tag1.
			String tagN = tag.split(" ")[1];
			SinotticoNuovoFragment sinottico = new SinotticoNuovoFragment();
			// The incoming argument bundle is changed in place and reused as the new fragment's
			// arguments.
			Bundle args = getArguments();
			args.putString("tag1",getArguments().getString("tag1"));
			args.putString("tag2",tagN);
			sinottico.setArguments(args);
			mCallback.onFragmentItemSelected(sinottico, getId(),null);
		}else if(tag.startsWith("LISTA_TAG")){
			ListaTagFragment listaTag = new ListaTagFragment();
			Bundle b = new Bundle();
			b.putString("tag1",getArguments().getString("tag1"));
			listaTag.setArguments(getArguments());
			mCallback.onFragmentItemSelected(listaTag, getId(),null);
		}else if(tag.startsWith("FACULTY")){
			ListaPersoneFragment listaPersone = new ListaPersoneFragment();
			Bundle b = new Bundle();
			b.putString("tag1",getArguments().getString("tag1"));
			listaPersone.setArguments(getArguments());
			mCallback.onFragmentItemSelected(listaPersone, getId(),null);
		}else if(tag.startsWith("AGENDA")){
			// The agenda passes noted sessions, sessions and talks, gives empty lists for people,
			// rooms and tags, and marks the list as favourites with the no-agenda message for when
			// it is empty.
			ArrayList<SessioniBean> note = MenuProgrammaFragment.AgendaGetter.getListSessioniNote(getActivity(), idEvento);
			ArrayList<SessioniBean> sess = MenuProgrammaFragment.AgendaGetter.getListSessioni(getActivity());
			ArrayList<RelazioniBean> rel = MenuProgrammaFragment.AgendaGetter.getListRelazioni(getActivity());
			
			TrovatiListFragment preferiti =  new TrovatiListFragment();
			Bundle args = getArguments();
			args.putString("tag1",getArguments().getString("tag1"));
			args.putSerializable("note",note);
			args.putSerializable("sessioni",sess);
			args.putSerializable("relazioni",rel);
			args.putSerializable("persone",new ArrayList());
			args.putSerializable("sale",new ArrayList());
			args.putSerializable("tags",new ArrayList());
			args.putBoolean("isPreferiti", true);
			args.putString("messaggio_errore", getResources().getString(R.string.no_agenda));
			preferiti.setArguments(args);
			mCallback.onFragmentItemSelected(preferiti, getId(),null);
		}
	}
	
	@Override
	protected void faiQuandoNonVaBene(){
		if(scaricamentoAvviato) return;
		scaricamentoAvviato=true;
		String path = getActivity().getFilesDir().getAbsolutePath()+File.separator;
		// Files go into a folder under the app's files directory named after the event, or into
		// appMULTI when idEvento is "0".
		path+=idEvento.equals("0")?"appMULTI":idEvento;
		
		XmlUrlCreator xmlCreator = new XmlUrlCreator(getActivity(), null, idEvento);

		HttpToFileTask newProg = 
				new HttpToFileTask(path,xmlCreator.getLocalUrl("PROGRAMMA_CARTACEO_ZIP"), getActivity(),false){
			@Override
			protected void doWithFile(File result) throws Exception {
				TCDBHelper helper = TCDBHelper.getInstance(context);
				// Checked again after the download, since the programme may have been stored, or
				// another fill started, while it ran; in either case the data is not loaded again.
				if(!helper.isProgrammFilled(idEvento)&&!helper.isDbFilling()){
					byte[] output =TCDBHelper.unzipProgramma(new FileInputStream(result), dirPath);
					// The unzipped bytes are decoded with the platform's default charset.
					String dati = new String(output);
					try {
						helper.stringToDB(dati, null);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}
		};
		newProg.execute(xmlCreator.getRemoteUrl("PROGRAMMA_CARTACEO_ZIP"));
	}
}
