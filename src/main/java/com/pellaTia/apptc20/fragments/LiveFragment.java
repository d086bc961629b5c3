/*
 * Shows a live list that joins the programme's sessions with the currently active surveys, and
 * reloads the survey part every 30 seconds. Three asynchronous loads run one inside another: the
 * "PROGRAMMA" file is parsed first, then the online "SURVEY" file, then "ISTRUZIONI_SURVEY", whose
 * texts become the adapter's explanations and fall back to string resources. Only after that does
 * startSettingAdapter create the refresh loop. listaAttiveHandler and listaAttiveRunnable are
 * shared by onResume, onPause, onSezioneCambiata and the loop itself, so the timer follows the
 * fragment's lifecycle. A click on a row opens a session, a new active session or a survey,
 * depending on its position.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.LiveAdapter;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LiveFragment extends SectionFragment implements SezioneCambiataListener{


    /**
     * With listaAttiveRunnable this forms the refresh timer; both stay null until
     * startSettingAdapter runs, which is why the lifecycle methods test them before posting or
     * removing.
     */
    private Handler listaAttiveHandler;
	private  Runnable listaAttiveRunnable;
	/**
	 * Kept after loading because onListItemClick hands the parsed programme to the session screen
	 * it opens.
	 */
	private WauXMLDomParser progParser;
	private CharSequence actionbarTitle;
	private String idEvento;
	private ProgressDialog dialog;
	private SharedPreferences prefs;
	/**
	 * Main colour read in onCreate and passed into the session arguments in onListItemClick.
	 */
	private int verdone;
	/**
	 * Set by the host before display; it gates the help menu entry and is passed on to every
	 * fragment opened from the list.
	 */
	private Boolean mostraHelp =false;
	/**
	 * False until the first run of the refresh runnable attaches the adapter; later runs download
	 * the surveys again instead.
	 */
	boolean adapterSetted =false;

	public LiveFragment() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Html.fromHtml(...).toString() strips any markup from the current title, so onResume can
		// restore it as plain text.
		actionbarTitle = Html.fromHtml(getActivity().getActionBar().getTitle().toString()).toString();
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Example: for idEvento "12" the key ending in PRINCIPALE12 is tried, then the one ending
		// in PRINCIPALEappMULTI, and if neither exists the platform light background colour is
		// used.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		// After a return to the fragment the loop resumes 30 s later, but only once
		// startSettingAdapter has created it.
		if(listaAttiveHandler!=null && listaAttiveRunnable!=null)
			listaAttiveHandler.postDelayed(listaAttiveRunnable, 30000L);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(dialog.isShowing())
			dialog.dismiss();
		// Stops the loop while paused so no survey downloads run in the background; onResume posts
		// it again.
		if(listaAttiveHandler!=null && listaAttiveRunnable!=null)
			listaAttiveHandler.removeCallbacks(listaAttiveRunnable);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		// Loading starts as soon as the view exists; the list is filled later from the
		// asynchronous callbacks.
		getFiles();
		return ret;
	}
	
	/**
	 * Shows an indeterminate progress dialog, then starts the chain of file loads described above,
	 * each nested in the previous one's onPostExecute.
	 */
	private void getFiles(){
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		
		FileFinder prog = new FileFinder(getActivity()){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if(result!=null){
					try {
						progParser = new WauXMLDomParser(new FileInputStream(result), "data");
						
						NodeList sessioni = progParser.getTagWithName("Sessioni").getChildNodes();
						final WauXMLDomParser sessParser = new WauXMLDomParser(sessioni, null, "F_DISCUSSIONE", "1");
						// Maps row view ids to the session fields shown in them: title and room
						// name.
						final HashMap<Integer,String> mapSess = new HashMap<Integer,String>();
						mapSess.put(R.id.titolo_sessione, "_TITOLO");
						mapSess.put(R.id.info_sessione, "_V_NOME_SALA");
						
						// The fragment may be detached by the time the programme file is found;
						// with no activity the survey step is skipped.
						if(getActivity()!=null){
							OnlineFinder survey = new OnlineFinder(getActivity()){
								@Override
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									if(result!=null){
										try {
											final WauXMLDomParser listaAttiveParser = new WauXMLDomParser(new FileInputStream(result));
											// Survey rows show only the title.
											final HashMap<Integer,String> mapLA = new HashMap<Integer,String>();
											mapLA.put(R.id.titolo_sessione, "_TITOLO");
											
											FileFinder istruz = new FileFinder(context){
	
												@Override
												protected void onPostExecute(File istruzResult) {
													super.onPostExecute(istruzResult);
													// The adapter gets both parsers and both field maps,
													// so one list can hold session rows and survey rows.
													LiveAdapter adapter = new LiveAdapter(getActivity(), R.layout.programma_list_item, mapSess,
															sessParser, R.layout.programma_list_item, mapLA, listaAttiveParser, null, 
															R.id.programma_header, true, null, null);
													
													// Each explanation comes from the first item element
													// of the instructions file; newlines become <br> so
													// Html.fromHtml keeps them as line breaks. For
													// example, "a\nb" becomes "a<br>b" and then "a", a
													// line break and "b".
													if(istruzResult!=null){
														try {
													        WauXMLDomParser istruzioniParser= new WauXMLDomParser(new FileInputStream(istruzResult));
															adapter.setSpiegazioneNulla(Html.fromHtml(istruzioniParser.getChildWithName(
																	istruzioniParser.getDirectChild("item"), "_T_NULLA").getTextContent().replace("\n", "<br>")).toString());
															adapter.setSpiegazioneTutto(Html.fromHtml(istruzioniParser.getChildWithName(
																	istruzioniParser.getDirectChild("item"), "_T_TUTTO").getTextContent().replace("\n", "<br>")).toString());
															adapter.setSpiegazioneSurv(Html.fromHtml(istruzioniParser.getChildWithName(
																	istruzioniParser.getDirectChild("item"), "_T_SURVEY").getTextContent().replace("\n", "<br>")).toString());
															adapter.setSpiegazioneDisc(Html.fromHtml(istruzioniParser.getChildWithName(
																	istruzioniParser.getDirectChild("item"), "_T_QUESTION").getTextContent().replace("\n", "<br>")).toString());
														} catch (Exception e) {
															// If any of the four lookups throws, all four are
															// reset to the built-in strings, so the adapter
															// never mixes file texts with resource texts.
															adapter.setSpiegazioneNulla(context.getResources().getString(R.string.spieg_nulla));
															adapter.setSpiegazioneTutto(context.getResources().getString(R.string.spieg_tutto));
															adapter.setSpiegazioneSurv(context.getResources().getString(R.string.spieg_surv));
															adapter.setSpiegazioneDisc(context.getResources().getString(R.string.spieg_disc));
															e.printStackTrace();
														}
													}else{
														// With no instructions file, the same built-in
														// strings are used.
														adapter.setSpiegazioneNulla(context.getResources().getString(R.string.spieg_nulla));
														adapter.setSpiegazioneTutto(context.getResources().getString(R.string.spieg_tutto));
														adapter.setSpiegazioneSurv(context.getResources().getString(R.string.spieg_surv));
														adapter.setSpiegazioneDisc(context.getResources().getString(R.string.spieg_disc));
													}
													// Reached only after all three files are handled, so
													// the loop starts with a fully set up adapter.
													startSettingAdapter(adapter);
												}
												
											};
											istruz.execute("ISTRUZIONI_SURVEY");
										} catch (Exception e) {
											ContainerActivity.handleException(e);
											if(dialog!=null)
												dialog.dismiss();
										} 
										
									}
									// Runs whether or not the survey file was found, even while
									// the instructions step is still in progress.
									if(dialog!=null)
										dialog.dismiss();
								}
								
							};
							survey.execute("SURVEY");
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else if(dialog!=null){
					// With no programme file the spinner stops and the list stays empty.
					dialog.dismiss();
				}
			}
		};
		prog.execute("PROGRAMMA");
	}
	
	
	/**
	 * Each call creates a new handler and runnable and replaces the fields. The first run attaches
	 * the adapter. Every later run, 30 s apart, downloads SURVEY again, gives the new parser to
	 * the adapter, filters the sessions again and reattaches the adapter. The runnable posts
	 * itself again at the end of every run, whether or not the download worked, so the loop
	 * continues until removeCallbacks is called.
	 */
	protected void startSettingAdapter(final LiveAdapter adapter) {
		listaAttiveHandler = new Handler();
		listaAttiveRunnable = new Runnable() {
			@Override
			public void run() {
				if(!adapterSetted){
					setListAdapter(adapter);
					adapterSetted=true;
				}else{
					if(getActivity()!=null){
						OnlineFinder survey = new OnlineFinder(getActivity()){
							@Override
							protected void onPostExecute(File result) {
								super.onPostExecute(result);
								if(result!=null){
									try {  
										WauXMLDomParser listaAttiveParser = new WauXMLDomParser(new FileInputStream(result));
										adapter.setParserSurvey(listaAttiveParser);
										adapter.filtraSessioni();
										// The adapter is attached again so the list rebuilds with
										// the new survey data.
										setListAdapter(adapter);
									}catch (FileNotFoundException e) {
										ContainerActivity.handleException(e);
									} catch (ParserConfigurationException e) {
										e.printStackTrace();
									} catch (SAXException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (ParseException e) {
										e.printStackTrace();
									} 
								}
							}
						};
						survey.execute("SURVEY");
					}
				}
				listaAttiveHandler.postDelayed(listaAttiveRunnable, 30000L);
			}
		};
		// A 1 ms delay makes the first attach happen on a later pass of the handler's message
		// loop, not inside the finder callback.
		listaAttiveHandler.postDelayed(listaAttiveRunnable, 1);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) { 
		LiveAdapter adapter =(LiveAdapter) getListAdapter();
		WauXMLDomParser sessParser = adapter.getParserSessioni();
		
		// Positions follow the adapter's order: programme sessions, then new active sessions, then
		// surveys. With 5 sessions and 2 new ones, position 3 opens a session, position 6 opens
		// new session 6 - 5 = 1, and position 7 opens a survey.
		if(position<sessParser.getItemsLength()){
			ProgrammaRelazioneContainerFragment newRel = new ProgrammaRelazioneContainerFragment();
			newRel.setMostraHelp(mostraHelp);
			String idSessione = sessParser.getChildWithName((Node)adapter.getItem(position), "_ID_SESSIONE").getTextContent();
			
			// serialNumber is read from this fragment's own arguments, so they must be set before
			// any click.
			Bundle args = ProgrammaFragment.argomentiSessione(newRel, progParser, adapter, position, verdone, getArguments().getString("serialNumber"));
			args.putString("idSessione", idSessione);
			newRel.setArguments(args);
			if(newRel.getClass().equals(ProgrammaRelazioneContainerFragment.class))
				newRel.setDomParser(progParser);
			mCallback.onFragmentItemSelected(newRel, getId(),null);
			
		}else if(position<sessParser.getItemsLength()+adapter.getSessioniNuoveAttive().size()){
			SessioneDettaglioFragment newFrag = null;
			// the new active sessions follow the programme sessions in the list
			SessioniBean scelta = (SessioniBean) adapter.getSessioniNuoveAttive().get(position - sessParser.getItemsLength());
			newFrag = new SessioneDettaglioFragment();
			Bundle args = new Bundle();
			args.putString("sessione", scelta.get_ID_SESSIONE());
			newFrag.setArguments(args);
			mCallback.onFragmentItemSelected(newFrag, getId(),null);
		}else{
			SurveyDomandeContainerFragment newSurv = new SurveyDomandeContainerFragment();
			newSurv.setMostraHelp(mostraHelp);
			Bundle args = new Bundle();
			args.putString("idSurvey", adapter.getItemAttributeValue(position, "_ID_SURVEY"));
			Node domande = adapter.getParserSurvey().getChildWithName((Node)adapter.getItem(position), "Domande");
			// A survey with no Domande element opens nothing.
			if(domande!=null){
				String[] ordine = {"_N_ORDINE"};
				NodeList dom = domande.getChildNodes();
				WauXMLDomParser parser = new WauXMLDomParser(dom, ordine, null, (String)null);
				newSurv.setDomParser(parser);
				newSurv.setArguments(args);
				mCallback.onFragmentItemSelected(newSurv, getId(),null);
			}
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		int sfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",getResources().getColor(android.R.color.background_light)));
		int principal = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
		
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		final MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// The Twitter button shows only when the event has a non-empty hashtag; a tap opens the
		// hashtag page through an ACTION_VIEW intent.
		if(!"".equals(hashtag) && hashtag != null){
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse("https://twitter.com/hashtag/"+hashtag));
					startActivity(i);
					return false;
				}
			});
		}else{
			twitter.setVisible(false);
		}
		
		MenuItem help = menu.findItem(R.id.btn_help);
		// mutate() gives this drawable its own state, so tinting it with the main colour leaves
		// other uses of the help icon unchanged.
		Drawable helpImg = getResources().getDrawable(R.drawable.help).mutate();
		helpImg.setColorFilter(principal, PorterDuff.Mode.SRC_IN);
		help.setIcon(helpImg);
		// Help is shown only when this fragment was told to show it and the HAHELP preference is
		// true; that preference defaults to false.
		if(mostraHelp&&prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
			help.setVisible(true);
			help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento,getActivity(),"LIVE",
							"1");
					return false;
				}
			});
		}else{
			help.setVisible(false);
		}
		
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if(sezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO){
			// The old loop is stopped before reloading, because getFiles ends by creating a new
			// one.
			if(listaAttiveHandler!=null && listaAttiveRunnable!=null)
				listaAttiveHandler.removeCallbacks(listaAttiveRunnable);
			getFiles();
		}
	}
	
	
}
