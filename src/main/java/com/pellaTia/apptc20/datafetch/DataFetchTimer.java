/*
 * Every 30 seconds, this polls a server for a list of per-section modification dates and compares
 * it with the list saved after the last complete run. It then downloads and applies each section
 * whose date changed or that is new. A Runnable posted on a Handler builds the request URL from
 * the stored event id and email, downloads the list to a file, and starts an updateSection for
 * each changed item. An AtomicInteger shared by the scan and those tasks lets the new list replace
 * the saved one only after all of them finish. Each run also posts queued analytics rows and
 * clears them once the server answers "insert". The timer waits for a non-empty email, and pause,
 * resume and setEmail start and stop it.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.PostConnectionTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class DataFetchTimer {
	/**
	 * Delay between runs in milliseconds, 30000 ms being 30 seconds; also the retry delay while no
	 * email is set.
	 */
	private static final long INTERVALLO_REFRESH = 30000;
	/**
	 * Set by postUpdate when the last item's section has rescheduled the timer, and reset at the
	 * start of each run; the scan loop reschedules after its last item only while this is still
	 * false.
	 */
	private boolean rinviato=false;
	/**
	 * Event id used in folder names, preference keys and URLs; the multi-event marker "appMULTI"
	 * is always stored here as "0".
	 */
	private String idEvento;
	private String email;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * this object; every removeCallbacks before postDelayed keeps at most one run pending.
	 */
	private Handler timerHandler;
	private Runnable timerRunnable;

	/**
	 * Base server address from the string resource, used as prefix for the modification and
	 * analytics URLs.
	 */
	private final String SERVER_URL;

	private SezioneCambiataListener sezioneCambiataListener = null;
	private SharedPreferences prefs;
	public static final String APP_MULTI="appMULTI";
	
	/**
	 * Keeps a second analytics post from starting while one is in flight; set in onPreExecute and
	 * cleared in onPostExecute or pause.
	 */
	public boolean analyticsRequestIsRunning = false;
	

	/**
	 * Reads the event id and email from the private preferences and builds the runnable, but does
	 * not start it; resume or setEmail must be called.
	 */
	public DataFetchTimer(final Context context) {
		SERVER_URL=context.getResources().getString(R.string.indirizzo);
		this.prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		this.idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		
		if(APP_MULTI.equals(this.idEvento))
			this.idEvento = "0";
		
		// The email key carries the event id as suffix, so event "12" reads
		// "com.pellaTia.apptc20.EMAIL12" and multi-event mode reads "...EMAIL0".
		this.email=prefs.getString("com.pellaTia.apptc20.EMAIL"+this.idEvento, "");	
		
		timerHandler = new Handler();

		timerRunnable = new Runnable() {
			@Override
			public void run() {
				Log.w("TIMER","RUN");
				// With no email the run only retries after the refresh interval; nothing is
				// downloaded or posted.
				if (!sonoConfigurato()) {
					Log.w("TIMER","Non sono ancora configurato");
					timerHandler.removeCallbacks(timerRunnable);
					timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
					return;
				}
				rinviato=false;
				String scarico;
				// Re-read from preferences on each run instead of using the field, so a newly
				// saved email is sent at once; empty becomes "NO_LOGIN".
				String emailModificata=prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");	
				Log.i("USERNAME","modifiche email = " + emailModificata);
				if("".equals(emailModificata))
					emailModificata="NO_LOGIN";
				// Multi-event mode asks for all events and sends the package name; a single event
				// sends its id and an empty _V_ID_ANDROID.
				if("0".equals(idEvento) || "appMULTI".equals(idEvento))
					scarico=SERVER_URL+"modifiche.do?fun=getAll&_V_EMAIL="+android.net.Uri.encode(emailModificata)+"&_V_ID_ANDROID="+context.getPackageName();
				else
					scarico=SERVER_URL+"modifiche.do?fun=getAll&_ID_EVENTO="+idEvento+"&_V_EMAIL="+android.net.Uri.encode(emailModificata)+"&_V_ID_ANDROID=";
				Log.w("TIMER","Scarico: "+scarico);
				// Downloads the dates list into filesDir/<idEvento>/xml_dates<idEvento>.xml;
				// doWithFile then compares it with the saved list.
				new HttpToFileTask(context.getFilesDir().getAbsolutePath()+File.separator+idEvento,"xml_dates"+idEvento+".xml",context,false){

					@Override
					protected void doWithFile(File file) throws Exception {
						WauXMLDomParser currentDatesXml=new WauXMLDomParser(new FileInputStream(file));
						// List saved after the last run in which every started section finished.
						final File udpateDates=new File(context.getFilesDir().getAbsolutePath()+File.separator+idEvento,"udpate_dates"+idEvento+".xml");
						// Bytes of the new list are kept in memory so they can be written over the
						// saved list later, from whichever callback finishes last.
						final byte[] nuoveDate=leggiFile(file);
						// Starts at 1 for the scan itself; each avviaSezione adds 1, each finished
						// section subtracts 1, and the call after the scan subtracts the first 1.
						// Example: two changed sections give 1+2=3, scan end 2, both sections done
						// 0, and the file is written then.
						final AtomicInteger inAttesa=new AtomicInteger(1);
						if(udpateDates.exists()){
							try{
							WauXMLDomParser updateDatesXml=new WauXMLDomParser(new FileInputStream(udpateDates));
							int i=0;
							// Items are matched by id: a different _D_MODIFICA or an id absent
							// from the saved list starts an update, equal dates are skipped.
							while (i<currentDatesXml.getItemsLength()){
								String idCurrent=currentDatesXml.getItemIdByIndex(i);
								String currentDate=currentDatesXml.getChildWithName(currentDatesXml.getItem(idCurrent), "_D_MODIFICA").getTextContent();
								Node itemUpdate=updateDatesXml.getItem(idCurrent);
								if(itemUpdate!=null){
									String updateDate=updateDatesXml.getChildWithName(itemUpdate, "_D_MODIFICA").getTextContent();
									if(!updateDate.equals(currentDate))
										avviaSezione(context, currentDatesXml, i, inAttesa, nuoveDate, udpateDates);
								}else{
									avviaSezione(context, currentDatesXml, i, inAttesa, nuoveDate, udpateDates);
								}
								if(i==currentDatesXml.getItemsLength()-1 && !rinviato){
									timerHandler.removeCallbacks(timerRunnable);
									timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
								}
								i++;
							}
							}catch(SAXParseException e){//se è un file spazzatura lo ricreo
								udpateDates.delete();
								timerHandler.removeCallbacks(timerRunnable);
								timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
							}
								
						}else{
							// No saved list, as on a first run: every section in the new list is
							// updated.
							int i=0;
							while (i<currentDatesXml.getItemsLength()){
								avviaSezione(context, currentDatesXml, i, inAttesa, nuoveDate, udpateDates);
								i++;
							}
							timerHandler.removeCallbacks(timerRunnable);
							timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
						}
						// Overwrites the previous dates list only after every update task started
						// above has completed, so a section that did not complete is compared again.
						salvaDateSeCompleto(inAttesa, nuoveDate, udpateDates);	
				}}.execute(scarico);

				// Analytics are sent on every configured run, independently of the dates download.
				if(!analyticsRequestIsRunning) {
					// Null when no rows are queued, in which case nothing is posted.
					String analyticsData = prepareAnalyticsData(context);
					if(analyticsData != null) {
						PostConnectionTask<String> postTask = new PostConnectionTask<String>(context) {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								analyticsRequestIsRunning = true;
							}

							@Override
							protected String processResponse(InputStream is) {
								try {
									WauXMLDomParser parser = new WauXMLDomParser(is);
									
									return parser.getDirectChildAttribute("action", "type").getTextContent();
								} catch (Exception e) {
									e.printStackTrace();
									return "error";
								}
							}

							@Override
							protected void onPostExecute(String valore) {
								super.onPostExecute(valore);
								// Only an "insert" reply empties the local analytics table; any
								// other reply keeps the rows so the next run sends them again.
								if("insert".equals(valore))
								{
									TCDBHelper helper = TCDBHelper.getInstance(context);									
									helper.deleteRows(new AnalyticsBean().getTableName(), null, null);
								}
								analyticsRequestIsRunning = false;
								Log.i(AnalyticsBean.class.getName(), "Invio Analytics a db remoto =" + valore);
							}

						};

						// URL and request body are passed as the two task parameters.
						postTask.execute(prepareAnalyticsUrl(context), analyticsData);
					}
				}
			}

		};
	}

	/**
	 * Insert request for the ANALYTICS_LOG model, tagged with the package name.
	 */
	private String prepareAnalyticsUrl(Context context) {
		return context.getResources().getString(R.string.indirizzo) + "model.do?model=ANALYTICS_LOG&fun=upd&_ID_ANDROID=" + context.getApplicationContext().getPackageName() + "&!nativeeditor_status=inserted";
	}


	/**
	 * Joins every queued row as comma-separated name=value pairs ended by ';', behind "&Rows=";
	 * one row gives "&Rows=_LABEL=a,_CATEGORY=b,_ACTION=c,_N_VALUE=1,_D_ACTION=d;". Returns null
	 * for an empty table.
	 */
	private String prepareAnalyticsData(Context context) {
		AnalyticsBean aB = new AnalyticsBean();

		String rows = "";

		ArrayList<BeanInterface> list = TCDBHelper.getInstance(context).getDatasFromQuery(aB, aB.createSelect());

		for(BeanInterface bean : list) {
			AnalyticsBean analisi = (AnalyticsBean) bean;
			rows += "_LABEL=" + analisi.get_LABEL() + ",_CATEGORY=" + analisi.get_CATEGORY() + ",_ACTION=" + analisi.get_ACTION() + ",_N_VALUE=" + analisi.get_N_VALUE() + ",_D_ACTION=" + analisi.get_D_ACTION() + ";";
		}

		if("".equals(rows))
			return null;
		else
			return "&Rows=" + rows;
	}

	/**
	 * Also clears the analytics flag, so a post still in flight does not block the next one after
	 * resume.
	 */
	public void pause() {
		analyticsRequestIsRunning = false;
		timerHandler.removeCallbacks(timerRunnable);
	}

	/**
	 * Runs the timer at once (delay 0) on the handler's thread, dropping any pending run first.
	 */
	public void resume() {
		timerHandler.removeCallbacks(timerRunnable);
		timerHandler.postDelayed(timerRunnable, 0);
	}

	/**
	 * Stops the timer and restarts it only for a non-empty email; the field gates configuration,
	 * while the runnable reads the email it sends from preferences.
	 */
	public void setEmail(String email) {
		pause();
		this.email = email;
		if(sonoConfigurato()) {
			resume();
		}
	}

	public String getEmail() {
		return this.email;
	}

	private boolean sonoConfigurato() {
		return email!=null && !email.isEmpty();
	}

	/**
	 * Fetcher that stores its download under the current event folder and does nothing with the
	 * file.
	 */
	public class JustDataFetcher extends DataFetcher
	{
		public JustDataFetcher(String baseUrl,Context context, String tableName)
		{
			super(context.getFilesDir().getAbsolutePath()+File.separator+idEvento,baseUrl,context,false,tableName);
		}

		@Override
		protected void doWithFile(File file) throws Exception {
		}
	}

	/**
	 * Copies in 1024-byte chunks; dst is created or truncated by FileOutputStream.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks.
	 */
	private byte[] leggiFile(File src) throws IOException {
		InputStream in = new FileInputStream(src);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Decrements the shared counter; only the caller that brings it to zero writes the dates,
	 * replacing dst completely.
	 */
	private void salvaDateSeCompleto(AtomicInteger inAttesa, byte[] date, File dst) throws IOException {
		if (inAttesa.decrementAndGet() == 0) {
			OutputStream out = new FileOutputStream(dst);
			out.write(date);
			out.close();
		}
	}

	/**
	 * The counter is raised before the updateSection is built because its constructor already
	 * starts the download; raising it after could let the count reach zero too early.
	 */
	private void avviaSezione(Context context, WauXMLDomParser datesXml, int indice, final AtomicInteger inAttesa, final byte[] date, final File dst) {
		inAttesa.incrementAndGet();
		new updateSection(context,false,datesXml,idEvento, indice){
			@Override
			protected void postUpdate(int i) {
				super.postUpdate(i);
				try {
					salvaDateSeCompleto(inAttesa, date, dst);
				} catch (IOException e) {
					Log.e(DataFetchTimer.class.getName(), e.getMessage(), e);
				}
			}
		};
	}

	public void setSezioneCambiataListener(SezioneCambiataListener sezioneCambiataListener) {
		this.sezioneCambiataListener = sezioneCambiataListener;
	}

	/**
	 * A no-op apart from logging when no listener is set.
	 */
	public void segnalaSezioneAggiornata(Sezione.TipoSezione sezione) {
		Log.w("TIMER","segnalo sezione aggiornata: "+sezione.name());
		if(sezioneCambiataListener!=null)
			sezioneCambiataListener.onSezioneCambiata(sezione);
	}

	/**
	 * Only tables whose name starts with "NEWS" map to a bean; any other name gives null.
	 */
	private GenericDbTableBean getBeanFromSezione(String nomeTabellaRemota) {
		if(nomeTabellaRemota.startsWith("NEWS")) {
			return new NewsBean();
		}else {
			return null;
		}
	}
	
	/**
	 * Reloads only the event id, defaulting to "0" here where the constructor defaults to ""; the
	 * email field is not reloaded.
	 */
	public void renewIdEvento(){
		this.idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
		
		if(APP_MULTI.equals(this.idEvento))
			this.idEvento = "0";
		Log.w("TIMER","Rinnovo ID : url = " + SERVER_URL +"modifiche.do?fun=getAll&_ID_EVENTO="+idEvento+"&_V_EMAIL="+email+"&_V_ID_ANDROID=");
	}

	/**
	 * All work happens in the constructor: it reads the section code and event id of one dates
	 * item, maps program codes, starts the download and applies the file; subclasses hook into
	 * postUpdate.
	 */
	public abstract class updateSection
	{
		private WauXMLDomParser parser;
		private String sezione,idCartella;

		/**
		 * reload is passed to HttpToFileTask; index is the item's position in udpateXml.
		 */
		public updateSection(final Context context,boolean reload, final WauXMLDomParser udpateXml, String idEvento,int index)
		{
			this.idCartella=idEvento;
			String item=udpateXml.getItemIdByIndex(index);
			this.sezione=udpateXml.getChildWithName(udpateXml.getItem(item), "_SEZIONE").getTextContent();
			Log.w("TIMER","Aggiorno sezione: "+sezione);
			this.parser=udpateXml;
			
			final String item2=parser.getItemIdByIndex(index);
			// Event that owns the changed item, which in multi-event mode can differ from the
			// timer's event; the URL creator is built for it.
			final String idEventoModificato=parser.getChildWithName(parser.getItem(item2), "_ID_EVENTO").getTextContent();
			final XmlUrlCreator url=new XmlUrlCreator(context,null,idEventoModificato);
				// Folder "0" maps back to "appMULTI" for the download directory.
				String directory=context.getFilesDir().getAbsolutePath()+File.separator+(idEvento.equals("0")?"appMULTI":idEvento);
				
				// A reset wipes the program database, its file and the stored program date, then
				// continues as PROGRAMMA_CARTACEO.
				if("RESET_PROGRAMMA_CARTACEO".equals(sezione))
				{
					TCDBHelper tcHelper = TCDBHelper.getInstance(context);
					tcHelper.resetProgramma();
					url.getFileForSezione("PROGRAMMA_CARTACEO").delete();
					prefs.edit().putString("com.pellaTia.apptc20.dProgramma."+idEvento, null).commit();
					
					sezione = "PROGRAMMA_CARTACEO";
				}
				
				if("PROGRAMMA_CARTACEO".equals(sezione))
				{
					Log.w("TIMER","Scarico il programma nuovo");
					TCDBHelper tcHelper = TCDBHelper.getInstance(context);
					// A filled database takes the incremental update; an empty one downloads the
					// full zip and stores the change date.
					if(tcHelper.isProgrammFilled(idEvento))
						sezione = "PROGRAMMA_CARTACEO_UPDATE";
					else
					{
						sezione = "PROGRAMMA_CARTACEO_ZIP";

						// The change date is rewritten from the dd-MM-yyyy pattern to dd/MM/yyyy
						// and stored under dProgramma.<idEvento>.
						String dString = parser.getChildWithName(parser.getItem(item2), "_D_MODIFICA").getTextContent();
						
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						SimpleDateFormat sdfD = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
						
						//Recupero la data di modifica
						Date d = null;
						try {
							d = sdfD.parse(dString);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						dString = sdf.format(d);
						prefs.edit().putString("com.pellaTia.apptc20.dProgramma."+idEvento, dString).commit();
					}
				}

			 // Local file name and remote URL are both derived from the section code after the
			 // mapping above.
			 new HttpToFileTask(directory,url.getLocalUrl(sezione),context,reload){

				@Override
				protected void doWithFile(File file) throws Exception {
					// A failed download gives no file: postUpdate is then not called, so the dates
					// list is not saved and the section is compared again on the next run.
					if(file==null)
						return;
					
					if("ITEM_EVENTO".equals(sezione))
					{
						try{
							Log.w("TIMER","Aggiorno ITEM_EVENTO: "+sezione);
							WauXMLDomParser xml=new WauXMLDomParser(new FileInputStream(file));
							// The first item of the downloaded XML holds the event's data.
							Node currentEventoNode=xml.getItems().item(0);

							// The shared event list under appMULTI is patched in place: each
							// listed field of the matching event is copied over, then the DOM is
							// written back to the same file.
							File listaEventiFile=new File(context.getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+url.getLocalUrl("LISTA_EVENTI"));
							if(listaEventiFile.exists()){
								WauXMLDomParser listaEventiXml=new WauXMLDomParser(new FileInputStream(listaEventiFile));
										
								Node itemeventoUe=listaEventiXml.getItem(idEventoModificato);
								listaEventiXml.getChildWithName(itemeventoUe, "_V_SEDE_EVENTO").setTextContent(xml.getChildWithName(currentEventoNode, "_V_SEDE_EVENTO").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_D_INIZIO").setTextContent(xml.getChildWithName(currentEventoNode, "_D_INIZIO").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_D_FINE").setTextContent(xml.getChildWithName(currentEventoNode, "_D_FINE").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_TITOLO_EVENTO").setTextContent(xml.getChildWithName(currentEventoNode, "_TITOLO_EVENTO").getTextContent());
								
								
								listaEventiXml.getChildWithName(itemeventoUe, "LogoURL").setTextContent(xml.getChildWithName(currentEventoNode, "LogoURL").getTextContent());
								
								listaEventiXml.getChildWithName(itemeventoUe, "_V_F_FOTO").setTextContent(xml.getChildWithName(currentEventoNode, "_V_F_FOTO").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_V_F_PROGRAMMA").setTextContent(xml.getChildWithName(currentEventoNode, "_V_F_PROGRAMMA").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_V_F_WEBCAST").setTextContent(xml.getChildWithName(currentEventoNode, "_V_F_WEBCAST").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_V_F_ATTOONLINE").setTextContent(xml.getChildWithName(currentEventoNode, "_V_F_ATTOONLINE").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_V_F_VIDEO").setTextContent(xml.getChildWithName(currentEventoNode, "_V_F_VIDEO").getTextContent());
								listaEventiXml.getChildWithName(itemeventoUe, "_V_F_ABSTRACT").setTextContent(xml.getChildWithName(currentEventoNode, "_V_F_ABSTRACT").getTextContent());
								
								
								TransformerFactory transformerFactory = TransformerFactory.newInstance();
	                    		Transformer transformer = transformerFactory.newTransformer();
	                    		DOMSource source = new DOMSource(listaEventiXml.getDom());
	                    		StreamResult result = new StreamResult(listaEventiFile);
	                    		transformer.transform(source, result);
	                    		Log.w("TIMER","Fatta trasformazione :"+listaEventiXml.getChildWithName(itemeventoUe, "_V_F_FOTO").getTextContent());
							}
							
								// The event logo folder is emptied and removed even when the event
								// list file is absent.
								File loghi = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "loghiEventi");
								if (loghi.isDirectory()) {
									for (File logoEvento : loghi.listFiles()) {
										logoEvento.delete();
									}
								}
								loghi.delete();
						}catch(Exception e){
							ContainerActivity.handleException(e);
						}
					}

					// Clears the event image folder and deletes the EVENTI file.
					if("HOME".equals(sezione))
					{
						File deleteImageDir=new File(context.getFilesDir().getAbsolutePath()+File.separator+idCartella+File.separator+"immaginiEvento");
						if (deleteImageDir.isDirectory()) {
							for (File myfile: deleteImageDir.listFiles()) {
								myfile.delete();
							}
						}
						deleteImageDir.delete();	
						
						new XmlUrlCreator(context).getFileForSezione("EVENTI").delete();
					}

					// Rebuilds the drawer menu from the new file; a NullPointerException when no
					// drawer exists is logged and ignored.
					if("MENU_EVENTO".equals(sezione))
					{
						try
						{
							MenuDinamicoSinistra.getNewInstance(false, null, file);
						}catch(NullPointerException e)
						{
							Log.i("TIMER", "non c'è il drawer");
						}							
					}
	
					// Both sections clear the shared menu image folder and the MENU_APP file.
					if("MENU_APP".equals(sezione) || "INFORMAZIONI".equals(sezione))
					{
						File deleteImageDir=new File(context.getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+"immaginiMenu");
						if (deleteImageDir.isDirectory()) {
							for (File myfile : deleteImageDir.listFiles()) {
								myfile.delete();
							}
						}
						deleteImageDir.delete();					
						new XmlUrlCreator(context).getFileForSezione("MENU_APP").delete();
					}
					
					// Deletes the banner and poster files whose paths are set, plus the DATI_APP
					// file.
					if("DATI_APP".equals(sezione))
					{
						if(AppActivity.bannerLocation!=null)
							new File(AppActivity.bannerLocation).delete();
						if(AppActivity.locandinaLocation!=null)
							new File(AppActivity.locandinaLocation).delete();
						new XmlUrlCreator(context).getFileForSezione("DATI_APP").delete();
					}

					// Registers the push id again on a separate thread, using the event id and
					// email read from preferences at that moment.
					if("LISTA_EVENTI".equals(sezione))
					{
						new Thread (new Runnable() {
							
							@Override
							public void run() {
								GestoreSottoscrizioni gS=new GestoreSottoscrizioni(context);
								SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
						
								String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
								if(idEvento.equals("appMULTI"))
									idEvento="0";
								String email =prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
								Log.i("USERNAME","registra id_push per modifica email = " + email + " con idEvento = " + idEvento + " altramail = " + DataFetchTimer.this.email);
								
								gS.registraIdPush(idEvento,email);
							}
						}).start();
						
					}

					// The full program is loaded only when the database is empty and no load is
					// running; the program image folder is cleared in both cases.
					if("PROGRAMMA_CARTACEO_ZIP".equals(sezione))
					{
						TCDBHelper tcHelper = TCDBHelper.getInstance(context);
						if(!tcHelper.isProgrammFilled(idEvento) && !tcHelper.isDbFilling())
						{
							byte[] stringD = TCDBHelper.unzipProgramma(new FileInputStream(file), dirPath);
							String toTrasform = new String(stringD);
							
							try {
								tcHelper.stringToDB(toTrasform, DataFetchTimer.this);
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
						}
						
						File deleteImageDir=new File(context.getFilesDir().getAbsolutePath()+File.separator+idCartella+File.separator+"PROGRAMMA");
						if (deleteImageDir.isDirectory()) {
							for (File myfile: deleteImageDir.listFiles()) {
								myfile.delete();
							}
						}
						deleteImageDir.delete();
					}
					
					// The file is read completely before the image folder is cleared and the
					// update applied.
					if("PROGRAMMA_CARTACEO_UPDATE".equals(sezione))
					{
						TCDBHelper tcHelper = TCDBHelper.getInstance(context);
						String toTrasform = tcHelper.inputStreamToString(new FileInputStream(file));
						
						File deleteImageDir=new File(context.getFilesDir().getAbsolutePath()+File.separator+idCartella+File.separator+"PROGRAMMA");
						if (deleteImageDir.isDirectory()) {
							for (File myfile: deleteImageDir.listFiles()) {
								myfile.delete();
							}
						}
						deleteImageDir.delete();
						tcHelper.updateDBProgrammaFromString(toTrasform, DataFetchTimer.this);
					}
					
					// al starts as the stored news rows for this event; every downloaded item
					// passes through mettiItemInTabella, and rows still left in the returned list
					// are deleted.
					if(sezione != null && sezione.startsWith("NEWS_")) {
						TCDBHelper tcHelper = TCDBHelper.getInstance(context);
						SQLiteDatabase rDb = tcHelper.getWritableDatabase();
						
						//Recupero il JSONObject per inserire le data delle news
						String tmpXml = tcHelper.inputStreamToString(new FileInputStream(file));
						
						JSONObject xmlJSONObj = null;
						try {
							xmlJSONObj = XML.toJSONObject(tmpXml);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// creo il bean da cui ottenere i dati
						NewsBean newsBean = new NewsBean();
						
						// Multi-event mode filters on the "_#NULL#_" marker instead of an event
						// id.
						if(!"0".equals(idEvento) && !"appMULTI".equals(idEvento))
							newsBean.set_ID_EVENTO(idEvento);
						else
							newsBean.set_ID_EVENTO("_#NULL#_");
						
						ArrayList<BeanInterface>  al = tcHelper.getDatas(newsBean);

						JSONObject xmlObj = xmlJSONObj.getJSONObject("data");
						
						// l'item può essere un JSONArray o un singolo JSONObject
						Object obj = xmlObj.get("item");

						if (obj instanceof JSONArray) {
							JSONArray array = (JSONArray) obj;
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = (JSONObject) array.get(i);

								al = NewsFragment.mettiItemInTabella(rDb, item, context, al);
							}
						} else {
							JSONObject item = (JSONObject) obj;
							al = NewsFragment.mettiItemInTabella(rDb, item, context, al);
						}
							
						if(al.size() > 0) 
							for(int ind = 0; ind < al.size(); ind++)
								rDb.delete(al.get(ind).getTableName(), al.get(ind).getSelectFromIdWhere(true), al.get(ind).getSelectFomIdConditions(true));						
					}
					
					Log.w("TIMER","chiamo postUpdate "+sezione);
					// Reached only after the section was handled; an exception thrown above
					// outside the try blocks leaves doWithFile and skips it.
					postUpdate(index);

				}}.execute(url.getRemoteUrl(sezione));
		}

		/**
		 * For the last index, reschedules the timer and sets rinviato, then notifies the listener.
		 * Program variants notify as PROGRAMMA_CARTACEO, and a NEWS code also notifies its MENU
		 * twin, so "NEWS_1" notifies NEWS_1 then MENU_1. This rewrites the sezione field, and
		 * lookup failures are only logged.
		 */
		protected void postUpdate(int i)
		{//se l'ultimo elemento, è  l'ultimo update modifiche (durata 30 secondi)
			Log.w("TIMER","sono in postUpdate"+sezione);
			if(i==parser.getItemsLength()-1){
				rinviato=true;
				timerHandler.removeCallbacks(timerRunnable);
				timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
				Log.w("TIMER","Rinviato dopo aver scorso tutto");
			}
			Log.w("TIMER","dopo rinvio se c'era"+sezione);
			try
			{
				Log.w("TIMER","provo a segnalare aggiornamento "+sezione);
				if(sezione.contains("PROGRAMMA_CARTACEO"))
				{
					sezione = "PROGRAMMA_CARTACEO";
				}
				segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(sezione));
					
				if(sezione.contains("NEWS"))
				{
					sezione = sezione.replace("NEWS", "MENU");
					segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(sezione));
				}

			}catch(Exception e)
			{
				Log.e(DataFetchTimer.class.getName(), e.getMessage(), e);
			}
		}

	}

}
