/*
 * Shows news either for the app as a whole or for one event, reading rows from a local SQLite
 * table kept in sync with a remote XML feed. caricaDati downloads only when the database helper
 * reports no stored news for the event and otherwise runs its callback at once; scaricaDati
 * fetches the feed to a file, converts it to JSON, inserts or updates each item through
 * mettiItemInTabella and deletes rows the feed no longer lists. creaLista builds a NewsAdapter
 * from the table and sets it on the UI thread. Loads are triggered in onResume, by a swipe, and by
 * a notification for this fragment's section type.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewsFragment extends SectionFragment implements SezioneCambiataListener {
	
	private SharedPreferences prefs;
	/**
	 * Event whose news is shown; null means app-wide news, and it selects both the section type
	 * and the feed type.
	 */
	private String idEvento;

	///Tipo sezione di questo fragment
	Sezione.TipoSezione tipoQuestaSez;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);

		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// Both 0 and appMULTI count as no event, so for either value tipoQuestaSez becomes
		// NEWS_APP and the app-wide feed is used.
		if ("0".equals(idEvento) || "appMULTI".equals(idEvento))
			idEvento = null;
		tipoQuestaSez = idEvento==null ? Sezione.TipoSezione.NEWS_APP : Sezione.TipoSezione.NEWS_EVENTO;
		ActionBar actionBar = getActivity().getActionBar();
		// The action bar is retitled and shown only when it exists and is currently hidden, as it
		// is after PhotoFragment hides it.
		if(actionBar != null && !actionBar.isShowing())
		{
			actionBar.setTitle("News");
			actionBar.show();
		}
	}
	
	@Override
	public void onViewCreated(View arg0, Bundle savedInstanceState) {
		super.onViewCreated(arg0, savedInstanceState);
		// The bottom bar is optional in the host layout and is made visible only when present.
		if(getActivity().findViewById(R.id.bottom_bar) != null)
			getActivity().findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Controlla i dati nel database locale e in base all'esito li scarica da remoto con scaricaDati
	 * oppure chiama direttamente dopoCaricamento
	 */
	private static void caricaDati(String idEvento, Context ac, Runnable dopoCaricamento)
	{
		TCDBHelper dbHelper = TCDBHelper.getInstance(ac);
        
        // A null event is looked up under the placeholder id _#NULL#_, the same key NewsAdapter
        // uses for app-wide news.
        String idsearched=idEvento==null ? "_#NULL#_": idEvento;
        
        NewsBean searchBean=new NewsBean();
        searchBean.set_ID_EVENTO(idsearched);
        
        boolean yetexist=dbHelper.checkifTableAlreadyHas(searchBean);
        // With nothing stored the feed is downloaded and the callback runs when scaricaDati
        // finishes; otherwise stored rows are shown with no network request.
        if(!yetexist)
        {
        	scaricaDati(idEvento, ac, dopoCaricamento);
        }
        else
        {
        	dopoCaricamento.run();
        }
	}
	
	/**
	 * Scarica e aggiorna i dati dal server remoto
	 * @param idEvento
	 * @param ac
	 * @param dopoCaricamento
	 */
	private static void scaricaDati(final String idEvento, final Context ac, final Runnable dopoCaricamento)
	{
		final TCDBHelper dbHelper=TCDBHelper.getInstance(ac);
        String tipo=idEvento==null ? "NEWS_APP" : "NEWS_EVENTO";
        XmlUrlCreator creator=new XmlUrlCreator(ac, null, idEvento);

        
		
        // Downloaded files go under appMULTI for app-wide news, or under a folder named after the
        // event id.
        String folderpath=ac.getFilesDir().getAbsolutePath()+File.separator+((idEvento==null || idEvento.equals("0")) ? "appMULTI" : idEvento);
        // The task gets the folder and the local URL for this feed type, is executed with the
        // remote URL, and hands the saved file to doWithFile.
        new HttpToFileTask(folderpath,
        		creator.getLocalUrl(tipo),
        		ac,
        		true)
        {
        	@Override
			protected void doWithFile(File file) throws Exception
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
           	    
			    //lettura del file XML
			    FileInputStream in_s = new FileInputStream(file);
			    String xml = dbHelper.inputStreamToString(in_s);
			    JSONObject jsonObject = null;
				try {
					jsonObject = XML.toJSONObject(xml);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				NewsBean bean=new NewsBean();
				bean.set_ID_EVENTO(idEvento);
				
				// Starts as every stored row for this event; items found in the feed are taken
				// out, so whatever is left at the end is deleted.
				ArrayList<BeanInterface> toDelete=dbHelper.getDatas(bean);
				
				Object item = null;
			    try {
					// A feed without data or item throws JSONException and leaves item null;
					// nothing is upserted, so every stored row for the event is deleted below.
					item=jsonObject.getJSONObject("data").get("item");
				} catch (JSONException e) {
				}
			    if (item != null) {
					// The XML converter yields a JSONArray when item repeats and a single
					// JSONObject when there is one, so both shapes are handled.
					if (item instanceof JSONArray) {
						JSONArray array = (JSONArray) item;
						for (int ix = 0; ix < array.length(); ix++) {
							toDelete=mettiItemInTabella(db, (JSONObject) array.get(ix),ac,toDelete);
						}
					} else {
						toDelete=mettiItemInTabella(db, (JSONObject) item,ac,toDelete);
					}
				}
			    
			    //cancella tutti i dati che non esistono più
			    if(toDelete.size()>0)
			    for(int i=0;i<toDelete.size();i++)
				{
					// Each leftover bean is deleted from its own table by its id condition.
					db.delete(toDelete.get(i).getTableName(), toDelete.get(i).getSelectFromIdWhere(true), toDelete.get(i).getSelectFomIdConditions(true));
				}
			    
			    
			    // The callback runs from doWithFile rather than on a chosen thread, which is why
			    // callers post their UI work with runOnUiThread.
			    dopoCaricamento.run();
			}
        }.execute(creator.getRemoteUrl(tipo));
		
		
	}
	
	/**
	 * Parses one feed item into a NewsBean and looks it up by event id and news id: no match
	 * inserts a new row, a match updates it and removes the bean from toDelete. ArrayList.remove
	 * matches through NewsBean.equals, so toDelete only shrinks when that equality holds. Returns
	 * the same list it received.
	 */
	public static ArrayList<BeanInterface> mettiItemInTabella(SQLiteDatabase db, JSONObject jsonobject, Context context,ArrayList<BeanInterface> toDelete) 
	{
		NewsBean banner = new NewsBean();
		banner.parseJson(jsonobject);
		
		NewsBean checkBean=new NewsBean();
		checkBean.set_ID_EVENTO(banner.get_ID_EVENTO());
		checkBean.set_ID_NEWS(banner.get_ID_NEWS());
		
		TCDBHelper helper=TCDBHelper.getInstance(context);
		ArrayList<BeanInterface> found=helper.getDatas(checkBean);
		if(found.size()==0)
		{
			long row = db.insert(banner.getTableName(),null,banner.createContentValues());
			Log.d("INSERT","numero righe "+Long.toString(row));
		}
		else
		{
			//cancella dalla lista da cancellare
			toDelete.remove(checkBean);
			
			db.update(banner.getTableName(), banner.createContentValues(), banner.getSelectFromIdWhere(true), banner.getSelectFomIdConditions(true));
		}
		return toDelete;
		
		
	}
	
	private void creaLista() {
		// The adapter queries the table in its constructor on the calling thread; only
		// setListAdapter is posted to the UI thread.
		final NewsAdapter adapter = new NewsAdapter(getActivity(), idEvento);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NewsFragment.this.setListAdapter(adapter);
			}
		});
	}
	

	@Override
	protected void refreshContent() {
		
		// The download starts from a new thread; its callback hops to the UI thread to rebuild the
		// list and stop the swipe spinner.
		AggiornaNewsRunnable refresher=new AggiornaNewsRunnable(idEvento,getActivity(), new Runnable(){

			@Override
			public void run() {
				//vado sull UI thread
				getActivity().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						creaLista();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				
				});
				
			}
			
		});
		new Thread(refresher).start();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).addListener(this);
		// Each resume shows stored rows, downloading them first when none exist; notifications
		// arrive only between here and onPause.
		caricaDati(idEvento, getActivity(), new Runnable()
			{

				@Override
				public void run() {
					creaLista();
				}
				
			} ); 
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
				// se la sezione cambiata e' quella di questo fragment
				// riscarica i dati e ricostruisci la lista
				if(sezione.equals(tipoQuestaSez))
				{
					scaricaDati(idEvento, getActivity(), new Runnable()
					{

						@Override
						public void run() {
							creaLista();
						}
						
					} );
				}
	}
	
	/**
	 * Wraps scaricaDati so a download for an event can be started on any thread with a completion
	 * callback.
	 */
	public static class AggiornaNewsRunnable implements Runnable {
		private String idEvento;
		private Context activity;
		Runnable finalRun;

		public AggiornaNewsRunnable(String idEvento, Context ac,Runnable finalRun) {
			this.idEvento = idEvento;
			this.activity=ac;
			this.finalRun=finalRun;
		}

		@Override
		public void run() {
			scaricaDati(idEvento,activity,finalRun);

		}
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		NewsBean bean=(NewsBean)l.getItemAtPosition(position);
		String url=bean.get_URL_LINK();
		
		if(url!=null && !"".equals(url) )
		{
			String f_esterno = bean.get_F_ESTERNO();
			if(!url.startsWith("http://") && !url.startsWith("https://"))
				url="http://"+url;
			Log.d("URL_LINK sezione News: ", url);
			// F_ESTERNO equal to 1 opens the link in an external app through ACTION_VIEW; any
			// other value loads it in a WebPageFragment in this fragment's container.
			if("1".equals(f_esterno))
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			else
			{
				WebPageFragment frammento=new WebPageFragment(url,true);
				this.mCallback.onFragmentItemSelected(frammento, this.getId(), null);
			}
		}
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
	
	/**
	 * Adapter over news rows read once, at construction, for the given event or for the
	 * placeholder id when the event is null.
	 */
	private class NewsAdapter extends BaseAdapter
    {
        private SimpleDateFormat parseFormat;
		Context context;
        ArrayList<BeanInterface> listToShow;
        TCDBHelper helper;

        public NewsAdapter(Context ac,String idEvento)
        {
            context=ac;
            helper=TCDBHelper.getInstance(context);
            parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            NewsBean nb=new NewsBean();
            if(idEvento!=null)
            	nb.set_ID_EVENTO(idEvento);
            else
            	nb.set_ID_EVENTO("_#NULL#_");
            listToShow=helper.getDatas(nb);
        }


        @Override
        public int getCount() {
            return listToShow.size();
        }

        @Override
        public Object getItem(int i) {
            return listToShow.get(i);
        }

        @Override
        public long getItemId(int i) {
        	// The row id is ID_NEWS parsed as a long, so that field must hold a decimal number.
        	return Long.parseLong(((NewsBean) listToShow.get(i)).get_ID_NEWS());
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled rows are refilled, so every view below is set on each call, including
            // clearing the date when parsing fails.
            View newView=convertView;
            if(convertView==null)
                newView=inflater.inflate(R.layout.news_list_item, viewGroup,false);

            newView.setClickable(false);
            newView.setFocusable(false);
            
            NewsBean bean=(NewsBean)listToShow.get(i);
            
            
            try {
            	Date date = GenericDbTableBean.dateFromString(bean.get_D_NEWS());
	            // The stored date string is parsed and shown again in the device locale's short
	            // date and time format.
	            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				String text = df.format(date);
				((TextView) newView.findViewById(R.id.tv_news_ora)).setText(text);
            } catch (ParseException e) {
				e.printStackTrace();
				((TextView) newView.findViewById(R.id.tv_news_ora)).setText("");
			}
            
			((TextView) newView.findViewById(R.id.tv_news_testo)).setText( Html.fromHtml(bean.get_TESTO()).toString());
			// Showing a row counts as reading it: an unread item, F_LETTA null or 0, is set to 1
			// and saved, and both MENU_EVENTO and MENU_APP listeners are notified.
			if(bean.get_F_LETTA() == null || "0".equals(bean.get_F_LETTA()))
			{
				bean.set_F_LETTA("1");
				helper.updateBeanInDB(bean, true);
				CentraleNotificheDatiCambiati.getInstance(getActivity()).onSezioneCambiata(Sezione.TipoSezione.MENU_EVENTO);
				CentraleNotificheDatiCambiati.getInstance(getActivity()).onSezioneCambiata(Sezione.TipoSezione.MENU_APP);
			}
			// INVISIBLE rather than GONE keeps the icon's space, so rows with and without a link
			// line up.
			if(bean.get_URL_LINK() != null && !"".equals(bean.get_URL_LINK()))
				((ImageView) newView.findViewById(R.id.news_link_img)).setVisibility(View.VISIBLE);
			else
				((ImageView) newView.findViewById(R.id.news_link_img)).setVisibility(View.INVISIBLE);
            
            return newView;
        }

    }
	
}
