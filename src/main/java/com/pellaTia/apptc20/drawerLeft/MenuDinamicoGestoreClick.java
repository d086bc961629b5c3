/*
 * Handles taps on a drawer menu whose rows carry Sezione tags, turning each tapped section into
 * either a web page opened through an OpenUrlTask or a fragment built by the static getFragment
 * factory. The event id and app code are read once from private preferences when the object is
 * built. Every non-web fragment, and the web page fragment once the task reaches it, goes through
 * preparaAperturaFragment. That method checks the row and may first download an advertising feed
 * and start AdsActivity. Otherwise it calls faiIlCLick at once, which hands the pending fragment
 * to the MenuDinamicoSceltaSelezionata listener. The selected section and the pending fragment are
 * kept in fields between these steps.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.fragments.DatiPersonaliFragment;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.fragments.EposterTopicsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InfoDetailLoadingFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.VersionNumberFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.utils.OpenUrlTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class MenuDinamicoGestoreClick implements AdapterView.OnItemClickListener {
	private Activity activity;
	private SharedPreferences prefs;
	/**
	 * Read once in the constructor, so a later change to the stored event id is not seen by this
	 * instance.
	 */
	private String idEvento;
	private String codApp;
    private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
    private Fragment menuFragment;
	private Sezione sezioneSelezionata;
	/**
	 * Fragment waiting to be shown. It is set by onItemClick or by the web task's callback, kept
	 * while an advertising check runs, and consumed and cleared by faiIlCLick.
	 */
	private Fragment finalFragment;
	/**
	 * Static, so it holds the task of the most recent web click across instances. The anonymous
	 * subclass reads its URL through this field, which is assigned before execute is called.
	 */
	public static OpenUrlTask urlTask;
	/**
	 * Starts true and is set false whenever preparaAperturaFragment goes straight on to faiIlCLick
	 * without showing advertising.
	 */
	private boolean aspettaUtente=true;
	/**
	 * Recorded at the start of every click, web sections included, before the section type is
	 * examined.
	 */
	private int ultimoIndiceCliccato;
	
	public MenuDinamicoGestoreClick(Activity activity,Fragment menuFragment) {
		this.activity=activity;
        this.menuFragment=menuFragment;
		prefs= activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento=StringUtils.getIdEvento(prefs);
		// An empty string when the preference is absent, so the [COD_APP] placeholder then becomes
		// empty.
		codApp=prefs.getString("com.pellaTia.apptc20.COD_APP", "");
	}	
	
		public MenuDinamicoSceltaSelezionata getOnSceltaSelezionata() {
			return onSceltaSelezionata;
		}
		public void setOnSceltaSelezionata(
				MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
			this.onSceltaSelezionata = onSceltaSelezionata;
		}
		/**
		 * Maps a section's type to a configured fragment and stores the section name as
		 * "titolo_actionbar" in the shared args bundle. It returns null for INDIETRO, which
		 * finishes the activity, and for any type not listed, which returns before the arguments
		 * are attached. The PROGRAMMA_CARTACEO_* variants after the plain one get their fragment
		 * from MenuProgrammaFragment.getFragment with a mode string, and they cast the activity to
		 * OnRowSelectedListener. The host activity must therefore implement it, or the cast throws
		 * ClassCastException.
		 */
		public static Fragment getFragment(Activity activity,SharedPreferences prefs,String idEvento, String codApp,Sezione sezioneSelezionata,MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
			Fragment finalFragment=null;
			Bundle args=new Bundle();
			args.putString("titolo_actionbar", sezioneSelezionata.getNomeSezione());
			if (sezioneSelezionata.getTipoSezione()==TipoSezione.HOME){
				finalFragment=new HomeFragment();
				((HomeFragment)finalFragment).setMostraHelp("1".equalsIgnoreCase(sezioneSelezionata.getF_help()));
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.INDIETRO){
				// Closes the host activity and leaves finalFragment null, so the caller opens
				// nothing.
				tornaApp(activity);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.INFORMAZIONI){
				finalFragment=new MULTIListaFragment();
				((MULTIListaFragment)finalFragment).setInfoEvento(true);
				((MULTIListaFragment)finalFragment).setIdTipo(sezioneSelezionata.getParam2());
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.INFORMAZIONE){
				finalFragment=new InfoDetailLoadingFragment();
				((InfoDetailLoadingFragment)finalFragment).setIdInfo(sezioneSelezionata.getParam2());
				((InfoDetailLoadingFragment)finalFragment).setOnSceltaSelezionata(onSceltaSelezionata);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.DOCUMENTI){
				// param2 carries two '#'-separated flags: "1#0" splits to ["1","0"], which gives
				// haAtti true and haPoster false. With no '#', as in "1", the length is 1 and both
				// flags are false.
				String[] split = sezioneSelezionata.getParam2().split("#");
				// For this type the url field holds the document type rather than an address.
				args.putString("tipoDoc", sezioneSelezionata.getUrl());
				args.putBoolean("haAtti", split.length>1 && "1".equals(split[0]) );
				args.putBoolean("haPoster", split.length>1 && "1".equals(split[1]));
				finalFragment=new DocumentiCategorie();
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA ){
				finalFragment=new ProgrammaFragment();
				((ProgrammaFragment)finalFragment).setMostraHelp("1".equalsIgnoreCase(sezioneSelezionata.getF_help()));
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.ESPOSITORI){
				finalFragment=new EspositoriListaFragment();
				finalFragment=new EspositoriListaFragment();
				((EspositoriListaFragment)finalFragment).setTipo(sezioneSelezionata.getUrl());
				((EspositoriListaFragment)finalFragment).setOrdinamento(sezioneSelezionata.getParam2());
				// Rows are collapsible only when f_collass is exactly "1".
				args.putBoolean("f_collassabili", "1".equals(sezioneSelezionata.getF_collass()));
				args.putString("tipo", sezioneSelezionata.getUrl());
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.LUOGHI){
				finalFragment=new LuoghiListaFragment();
				args.putBoolean("f_collassabili", "1".equals(sezioneSelezionata.getF_collass()));
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.EPOSTER){
				finalFragment=new EposterTopicsFragment();
				args.putString("tipo_eposter", sezioneSelezionata.getUrl());
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.LIVE){
				finalFragment=new LiveFragment();
				((LiveFragment)finalFragment).setMostraHelp("1".equalsIgnoreCase(sezioneSelezionata.getF_help()));
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.CHAT){
				finalFragment=new ContattiFragment();
				((ContattiFragment)finalFragment).setMostraHelp("1".equalsIgnoreCase(sezioneSelezionata.getF_help()));
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.FOTO_MANAGER){
				finalFragment=new RollListFragment();
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.TELEVOTER){
				finalFragment=new TelevoterSessioneFragment();
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA_CARTACEO){ 
				finalFragment=new MenuProgrammaFragment();
				((MenuProgrammaFragment)finalFragment).setColoriBottoni(sezioneSelezionata.getColoriBottoni());
				((MenuProgrammaFragment)finalFragment).setPulsanti(sezioneSelezionata.getPulsanti());
				args.putString("tag1", sezioneSelezionata.getUrl());
				args.putBoolean("haHelp", "1".equalsIgnoreCase(sezioneSelezionata.getF_help()));
				args.putString("testoAbstract", sezioneSelezionata.getParam2());
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA_CARTACEO_ORARIO){
				args.putString("tag1", sezioneSelezionata.getUrl());
				args.putString("testoAbstract", sezioneSelezionata.getParam2());
				// The same args bundle, holding the title plus tag1 and testoAbstract, is passed
				// in here and attached again to the returned fragment when it is non-null.
				finalFragment=MenuProgrammaFragment.getFragment(activity,args,idEvento,"ORARIO",(OnRowSelectedListener) activity);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA_CARTACEO_SALE){
				args.putString("tag1", sezioneSelezionata.getUrl());
				args.putString("testoAbstract", sezioneSelezionata.getParam2());
				finalFragment=MenuProgrammaFragment.getFragment(activity,args,idEvento,"SALA",(OnRowSelectedListener) activity);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO){
				args.putString("tag1", sezioneSelezionata.getUrl());
				args.putString("testoAbstract", sezioneSelezionata.getParam2());
				finalFragment=MenuProgrammaFragment.getFragment(activity,args,idEvento,"SINOTTICO",(OnRowSelectedListener) activity);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA_CARTACEO_FACULTY){
				args.putString("tag1", sezioneSelezionata.getUrl());
				args.putString("testoAbstract", sezioneSelezionata.getParam2());
				finalFragment=MenuProgrammaFragment.getFragment(activity,args,idEvento,"FACULTY",(OnRowSelectedListener) activity);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA_CARTACEO_TAG){
				finalFragment=new ListaTagFragment();
				args.putString("tag1", sezioneSelezionata.getUrl());
				args.putString("testoAbstract", sezioneSelezionata.getParam2());
				finalFragment=MenuProgrammaFragment.getFragment(activity,args,idEvento,"LISTA_TAG",(OnRowSelectedListener) activity);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.PROGRAMMA_CARTACEO_AGENDA){
				args.putString("tag1", sezioneSelezionata.getUrl());
				args.putString("testoAbstract", sezioneSelezionata.getParam2());
				finalFragment=MenuProgrammaFragment.getFragment(activity,args,idEvento,"AGENDA",(OnRowSelectedListener) activity);
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.DATI_PERSONALI){
				finalFragment=new DatiPersonaliFragment();
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.NEWS_EVENTO){
				finalFragment=new NewsFragment();
			}else if (sezioneSelezionata.getTipoSezione()==TipoSezione.CONTROLLO_VERSIONE){
				finalFragment=new VersionNumberFragment();
			}else 
				return null;
		
			// Needed because the INDIETRO branch reaches this point with no fragment.
			if (finalFragment!=null)
				finalFragment.setArguments(args);
			return finalFragment;
		}
    	
    	
	    @Override
	    public void onItemClick(AdapterView<?> adapter, final View v, int position, long longPosition) {
	    	// The section comes from the clicked view's tag, not from the adapter by position. A
	    	// row without a Sezione tag fails the cast, or throws a NullPointerException on the
	    	// next calls.
	    	final Sezione sezioneSelezionata=(Sezione) (v).getTag();
	    	setUltimoIndiceCliccato(position);
	    	this.sezioneSelezionata=sezioneSelezionata;
	    	final String idSezioneCliccata=sezioneSelezionata.getIdSezione();
			// WEB sections never go through getFragment; they open through OpenUrlTask and its
			// goToWebPageFragment callback.
			if (sezioneSelezionata.getTipoSezione()==TipoSezione.WEB){
		    	final String f_collassabili = sezioneSelezionata.getF_link_esterni();
		    	String urlToOpen = sezioneSelezionata.getUrl();
		    	final String f_url_extra = sezioneSelezionata.getF_check_url();
		    	final String fRememberBarcode = sezioneSelezionata.getF_remember_barcode();
		    	final String barcodeMessage = sezioneSelezionata.getBarcode_message();
		    	try {
					
		    		// Placeholders are replaced with form-encoded values. For example,
		    		// "x?c=[COD_APP]" with codApp "A B" becomes "x?c=A+B".
		    		urlToOpen=urlToOpen.replace("[COD_APP]", URLEncoder.encode(codApp,"utf-8"));
					urlToOpen=urlToOpen.replace("[ID_EVENTO]", URLEncoder.encode(idEvento,"utf-8"));
					File filePartecipante=null;
					
					// When getFileUtente throws a NullPointerException, the file stays null and
					// the anonymous substitutions below are used.
					try{
			    		filePartecipante=GenericUtils.getFileUtente(activity,idEvento);
			    	}catch (NullPointerException e){
			    		//Nessun utente
			    	}
					if (filePartecipante!=null && filePartecipante.exists()){
						try{
							WauXMLDomParser xmlDomParser;
							xmlDomParser = new WauXMLDomParser(new FileInputStream(filePartecipante));
							// Each value is read from the first item of the participant XML, with
							// its HTML entities decoded by Html.fromHtml before URL encoding.
							// [USERNAME] is filled from the _EMAIL child. A parse failure goes to
							// handleException and leaves the remaining placeholders untouched.
							urlToOpen=urlToOpen.replace("[COGNOME]", URLEncoder.encode(Html.fromHtml(xmlDomParser.getChildWithName(xmlDomParser.getItem(xmlDomParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()).toString(),"utf-8"));
					        urlToOpen=urlToOpen.replace("[NOME]", URLEncoder.encode(Html.fromHtml(xmlDomParser.getChildWithName(xmlDomParser.getItem(xmlDomParser.getItemIdByIndex(0)), "_NOME").getTextContent()).toString(),"utf-8"));
					        urlToOpen=urlToOpen.replace("[USERNAME]", URLEncoder.encode(Html.fromHtml(xmlDomParser.getChildWithName(xmlDomParser.getItem(xmlDomParser.getItemIdByIndex(0)), "_EMAIL").getTextContent()).toString(),"utf-8"));
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}else{
						// With no participant file, surname and name become empty and [USERNAME]
						// becomes the literal "NO_LOGIN".
						urlToOpen=urlToOpen.replace("[COGNOME]", URLEncoder.encode("","utf-8"));
				        urlToOpen=urlToOpen.replace("[NOME]", URLEncoder.encode("", "utf-8"));
				        urlToOpen=urlToOpen.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
					}
				} catch (UnsupportedEncodingException e1) {
					ContainerActivity.handleException(e1);
				}
				String myCorrectLink=urlToOpen;
		    	if (!myCorrectLink.toLowerCase().startsWith("http"))
		    		myCorrectLink="http://"+myCorrectLink;
		    	
		    	// When the task calls goToWebPageFragment, the page is built from the task's
		    	// current URL, which may have been replaced by a stored barcode. The barcode
		    	// message and the HTML-decoded error message are set on WebPageFragment's static
		    	// fields, and the same preparaAperturaFragment path as other sections then runs.
		    	urlTask = new OpenUrlTask(activity, myCorrectLink,f_collassabili,f_url_extra,sezioneSelezionata,fRememberBarcode,barcodeMessage) {
	            	@Override
					protected void goToWebPageFragment() {
	            		finalFragment=new WebPageFragment(urlTask.getUrl());
                        ((WebPageFragment)finalFragment).fRememberBarcode=fRememberBarcode;
                        WebPageFragment.barcodeMessage=barcodeMessage;
                        String errorMessagePreparato = Html.fromHtml(sezioneSelezionata.getError_message()).toString();
                        WebPageFragment.errorMessage = errorMessagePreparato;
                        preparaAperturaFragment((ListView) adapter,position,idSezioneCliccata);
					}
	            };
	            if (myCorrectLink!=null){
	            	if (myCorrectLink.contains("[BARCODE]")){
		            	//barcode
		            	if ("1".equals(fRememberBarcode)){
		            		// The remembered barcode is stored per event and per full link. An
		            		// empty value means nothing is stored yet, so the scanner is opened
		            		// instead.
		            		String barcode = prefs.getString("com.pellaTia.apptc20.BARCODE."+idEvento+"."+myCorrectLink, "");
		            		if ("".equals(barcode))
		            			GenericUtils.getBarcodeActivity(activity,barcodeMessage);
		            		else{
		            			urlTask.setUrl(barcode);
		            			urlTask.execute();
		            		}
		            	}else{
		            		// Without the remember flag, the scanner opens on every click and the
		            		// task is not executed here.
		            		GenericUtils.getBarcodeActivity(activity,barcodeMessage);
		            	}
	            	}else{
	            		// Links with no [BARCODE] placeholder are fetched straight away.
	            		urlTask.execute();
	            	}
	            			
	            }
		    }else{
		    	// A null result means INDIETRO or an unlisted type, and in that case nothing is
		    	// opened or checked.
		    	final Fragment fragment=getFragment(activity,prefs,idEvento, codApp,sezioneSelezionata, onSceltaSelezionata);
		    	if (fragment!=null){
		    		finalFragment=fragment;
		    		preparaAperturaFragment((ListView) adapter,position,idSezioneCliccata);
		    	}
		    }
    	}

	/**
	 * Marks the row as checked, then decides whether advertising comes first. The fragment stays
	 * pending in finalFragment until faiIlCLick runs.
	 */
	public void preparaAperturaFragment(final ListView adapter,int position, final String idSezioneCliccata) {
		adapter.setItemChecked(position, true);
		// The key appends the event id with no separator. A missing set means no section of this
		// event has advertising.
		Set<String> stringSet = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS"+idEvento,null);
		if (stringSet!=null && stringSet.contains(idSezioneCliccata)){
			OnlineFinder mytask=new OnlineFinder(activity) {
            	protected void onPostExecute(java.io.File result) {
            		super.onPostExecute(result);
            		if (result!=null){
            			try{
	            			WauXMLDomParser xmlDomParser;
							xmlDomParser = new WauXMLDomParser(new FileInputStream(result));
							// The downloaded feed is filtered with the start and end date fields
							// and the clicked section id. Any remaining item sends the user to
							// AdsActivity; with none left, the pending fragment is shown at once.
							xmlDomParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", idSezioneCliccata	);
							if (xmlDomParser.getItemsLength()>0){
								Intent intent=new Intent(context,AdsActivity.class);
								intent.putExtra("item", idSezioneCliccata);
								intent.putExtra("tipo", "ADVERTISING_EVENTO");
								// Started from the menu fragment with request code 0, so the
								// result goes to that fragment, and finalFragment is not cleared
								// here.
								menuFragment.startActivityForResult(intent, 0);
							}else{
								setAspettaUtente(false);
								faiIlCLick();
							}
						} catch (Exception e) {
							// A feed that fails to parse is deleted, and the pending fragment is
							// not shown.
							result.delete();
							ContainerActivity.handleException(e);
						}
            		}else{
            			// File non scaricato
            			new AlertDialog.Builder(context)
    					.setNeutralButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
    						
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    						}
    					})
    					.setMessage(context.getString(R.string.errore_download)).create().show();
            		}
            	};
			};
			// The string tells OnlineFinder which feed to fetch; the result arrives in
			// onPostExecute above.
			mytask.execute("ADVERTISING_EVENTO");
		}else{
			setAspettaUtente(false);
			faiIlCLick();
		}
	}
		
	    /**
	     * Does nothing when no fragment is pending. Without a listener the pending fragment is
	     * still cleared, so it is discarded. Logging casts the activity to
	     * TecnoConferenceActivity. Only NewsFragment gets the "schermo intero" screen title; every
	     * other fragment gets null.
	     */
	    public void faiIlCLick() {
	    	if (finalFragment!=null){
				if (onSceltaSelezionata!=null){
					if (sezioneSelezionata!=null)
						((TecnoConferenceActivity)activity).logEvent(sezioneSelezionata.getIdSezione(), idEvento, "MENU");
					String titoloSchermo=null;
					if (finalFragment.getClass().equals(NewsFragment.class)){
						titoloSchermo="schermo intero";
					}
					onSceltaSelezionata.onSceltoFrammento(finalFragment,titoloSchermo);
					
					if (sezioneSelezionata!=null){
						 // The action bar title is set, and a fragment that is not a
						 // SectionFragment silently skips the second title call.
						 activity.getActionBar().setTitle(sezioneSelezionata.getNomeSezione());
						 try{
							 ((SectionFragment)finalFragment).setTitoloActionBar(sezioneSelezionata.getNomeSezione());
						 }catch (Exception e) {
						}
					}
				}
	    		// Cleared so that a repeated call cannot show the same fragment twice.
	    		finalFragment=null;
	    	}
			
		}
	  /**
	   * Used only for the INDIETRO section. Finishing the activity leaves the app screen that
	   * hosts the menu.
	   */
	  private static void tornaApp(Activity activity){
		  activity.finish();
	  }


	public boolean isAspettaUtente() {
		return aspettaUtente;
	}


	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}


	public int getUltimoIndiceCliccato() {
		return ultimoIndiceCliccato;
	}


	public void setUltimoIndiceCliccato(int ultimoIndiceCliccato) {
		this.ultimoIndiceCliccato = ultimoIndiceCliccato;
	}
}
