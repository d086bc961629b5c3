/*
 * Lists live content in one scrolling list: discussions from domParser, then sessions loaded from
 * the local database, then surveys from domParser2, then one instructions row at the last
 * position. filtraSessioni, run in the constructor, narrows both the discussions and the sessions
 * to a window of half an hour either side of the current time. getCount, getItem, getItemId,
 * getView and getHeaderText all share the same position layout, so a change to one section's size
 * or order must be made in all of them.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Node;

public class LiveAdapter extends WauXMLAdapter {
	
	/**
	 * Session beans returned by the database for the current window; their positions come right
	 * after the discussions.
	 */
	private ArrayList<BeanInterface> sessioniNuoveAttive;
	/**
	 * Instruction texts, each set once through its setter and chosen by riempiIstruzioni.
	 */
	private String spiegazioneDisc;
	private String spiegazioneSurv;
	private String spiegazioneTutto;
	private String spiegazioneNulla;
	private WauXMLDomParser domParser2;
	/**
	 * Maps row view ids to child element names of a survey node, as map does for the parent's
	 * rows.
	 */
	private HashMap<Integer, String> map2;
	
	public LiveAdapter(Context context, int resource, HashMap<Integer, String> map,
			WauXMLDomParser domParser, int profileId,
			HashMap<Integer, String> map2, WauXMLDomParser domParser2, String[] sortItems, Integer headerPrimId, boolean onlyPrim, String prefHeadString, String postHeadString) {
		super(context, resource, map, domParser, sortItems, headerPrimId, onlyPrim, prefHeadString, postHeadString);
		this.domParser2 = domParser2;
		this.map2 = map2;
		// If a date fails to parse, the session list stays the empty list and the discussion
		// filter stays cleared, as set at the start of filtraSessioni.
		try {
			filtraSessioni();
		} catch (ParseException e) {
			ContainerActivity.handleException(e);
		}
	}

	public void filtraSessioni() throws ParseException{
		domParser.getFilteredItems();
		// Clears any earlier filter before the scan; the matching ids become the new filter at the
		// end.
		domParser.setFilteredItems(null);
		ArrayList<String> idSessioni = new ArrayList<String>();
		sessioniNuoveAttive = new ArrayList<BeanInterface>();
		
		// Window bounds: with the clock at 10:45, minimo is 10:15 and massimo is 11:15.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 30); //30 minuti di tolleranza
		Date massimo = c.getTime();
		c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -30); //30 minuti di tolleranza
		Date minimo = c.getTime();
		
		SimpleDateFormat sdfSorgente = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		
		for (int i = 0; i < domParser.getItemsLength(); i++) {
			Node nodoDiscussione = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_F_DISCUSSIONE");
			if (nodoDiscussione!=null){
				if ("1".equals(nodoDiscussione.getTextContent())){
					String data = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_V_D_GIORNO").getTextContent();
					String inizio = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_ORA_INIZIO").getTextContent();
					// Times stored as "10.30" become "10:30" so that day and time fit the
					// dd/MM/yyyy HH:mm pattern.
					inizio = inizio.replace(".", ":");
					String fine = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_ORA_FINE").getTextContent();
					fine = fine.replace(".", ":");
					String idSessione = domParser.getItemIdByIndex(i);
					
					java.util.Date dataIni = (sdfSorgente.parse(data + " " + inizio));
					java.util.Date dataFin = (sdfSorgente.parse(data + " " + fine));
					// A discussion is kept when it is running at minimo or starts inside the
					// window. At 10:45, a 10:00–11:00 session is kept because it starts before
					// 10:15 and ends after it, and an 11:00–12:00 session is kept because 11:00
					// lies between 10:15 and 11:15.
					if ((dataIni.before(minimo) && dataFin.after(minimo)) || (dataIni.after(minimo) && dataIni.before(massimo))){
						idSessioni.add(idSessione);
					}
				}
			}
		}
		domParser.setFilteredItems(idSessioni);
		
		SessioniBean sessioneWhere = new SessioniBean();
		// Sessions come from the database for the stored event id, queried with the same bounds
		// used for the discussions.
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		sessioneWhere.set_ID_EVENTO(idEvento);
		sessioniNuoveAttive = TCDBHelper.getInstance(context).getDatasFromQuery(sessioneWhere, sessioneWhere.createSelectLive(minimo, massimo));
	}


	public WauXMLDomParser getParserSessioni(){
		return domParser;
	}


	public WauXMLDomParser getParserSurvey() {
		return domParser2;
	}




	public ArrayList<BeanInterface> getSessioniNuoveAttive() {
		return sessioniNuoveAttive;
	}

	@Override
	public int getCount() {
		// Total rows: the parent's count, plus the sessions, plus the surveys counted the way
		// getItem indexes them, plus one for the instructions; a parent count of 2, 1 session and
		// 3 surveys give 7.
		int count = super.getCount();
		if (domParser2 != null){
			int countParser2 = 0;
			// When the surveys are sorted or filtered, only the sorted or filtered surveys are
			// counted, after the discussion and session rows and before the instructions row.
			if (domParser2.getSortedItems() != null){
				countParser2 = domParser2.getSortedItems().size();
			}
			else if(domParser2.getFilteredItems()!=null){
				countParser2 = domParser2.getFilteredItems().size(); 
			}
			else{
				countParser2 = domParser2.getItems().getLength();
			}
			if (sessioniNuoveAttive!=null){
				return countParser2+count+sessioniNuoveAttive.size()+1; //1 per le istruzioni
			}
			else{
				return countParser2+count+1;//1 per le istruzioni
			}
		}
		else{
			if (sessioniNuoveAttive!=null){
				return count+sessioniNuoveAttive.size()+1; //1 per le istruzioni
			}
			else{
				return count+1;//1 per le istruzioni
			}
		}
	}
	
	@Override
	protected CharSequence getHeaderText(int position) {
		// Rows before the end of the sessions are under the Discussioni heading; all later rows
		// are under Survey.
		if (position < domParser.getItemsLength()+sessioniNuoveAttive.size()){
			return context.getResources().getString(R.string.Discussioni);
		}
		else{
			return context.getResources().getString(R.string.Survey);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (position < domParser.getItemsLength()){
			// Only an exact LinearLayout is reused, because the instructions row is a bare
			// TextView that the list may hand back for recycling; anything else is inflated anew.
			if (convertView==null || !convertView.getClass().equals(LinearLayout.class)){
				convertView = inflater.inflate(resource, parent, false);
			}
			return super.getView(position, convertView, parent);
		}
		else if(position==getCount()-1){
			// The last position is checked before the session and survey ranges, so with no rows
			// at all, position 0 is the instructions row.
			return riempiIstruzioni();
		}
		else if(position < domParser.getItemsLength()+sessioniNuoveAttive.size()){
			if (convertView==null || !convertView.getClass().equals(LinearLayout.class)){
				convertView = inflater.inflate(resource, parent, false);
			}
			setHeaderVisibility(position, convertView);
			// Each map entry pairs a view id with a property name; the value comes from calling
			// get<name> on the session bean by reflection, and any failure yields an empty string.
			Iterator<?> it = map.entrySet().iterator();
			String content;
			while (it.hasNext()){
				Map.Entry<Integer,String> pairs = (Map.Entry<Integer,String>)it.next();
				SessioniBean i = (SessioniBean)sessioniNuoveAttive.get(position-domParser.getItemsLength());
				TextView tv = (TextView) convertView.findViewById(pairs.getKey());
				try {
					content = (String) i.getClass().getMethod("get"+pairs.getValue(),(Class[])null).invoke(i,(Object[]) null);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					content = "";
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					content = "";
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					content = "";
				}
				if (content!=null){
					tv.setText(Html.fromHtml(content));
				}
				else{
					if (nullText){
						tv.setText("-");
					}
					else{
						tv.setText("");
					}
				}
			}
			return convertView;
		}
		else{
			if (convertView==null || !convertView.getClass().equals(LinearLayout.class)){
				convertView = inflater.inflate(resource, parent, false);
			}
			setHeaderVisibility(position, convertView);
			// Survey rows read the child element named by each map2 value from the node getItem
			// returns; views missing from the layout are skipped.
			Iterator<Entry<Integer, String>> it = map2.entrySet().iterator();
			while (it.hasNext()){
				Map.Entry<Integer,String> pairs = (Map.Entry<Integer,String>)it.next();
				Node nodeFilter = this.domParser2.getChildWithName(((Node)getItem(position)), pairs.getValue());
				TextView tv = (TextView) convertView.findViewById(pairs.getKey());
				if (tv!=null){
					if (nodeFilter != null){
						tv.setText(Html.fromHtml(nodeFilter.getTextContent()));
					}
					else{
						if (nullText){
							tv.setText("-");
						}
						else{
							tv.setText("");
						}
					}
				}
			}
			return convertView;
		}
	}
	
	private void setHeaderVisibility(int position, View myView) {
		if (getHeaderId()!=null){
			if (headerVisibility){
				if (position != 0){
					// A header appears at position 0 and wherever the heading text changes from
					// the row above, which puts the Survey heading on the first survey row.
					if (!getHeaderText(position).equals(getHeaderText(position-1))){
						myView.findViewById(getHeaderId()).setVisibility(View.VISIBLE);
						fillHeader(myView, position);
					}
					else{
						myView.findViewById(getHeaderId()).setVisibility(View.GONE);
					}
				}
				else{
					//position == 0
					View vHeader = myView.findViewById(getHeaderId());
					if (vHeader!=null){
						vHeader.setVisibility(View.VISIBLE);
						fillHeader(myView, position);
					}
				}
			}
			else{
				myView.findViewById(getHeaderId()).setVisibility(View.GONE);
			}
		}
	}
	
	private View riempiIstruzioni() {
		TextView tv = new TextView(context);
		// Four texts cover the cases: discussions or sessions with surveys, discussions or
		// sessions only, surveys only, or nothing.
		if (domParser.getItemsLength() > 0 || sessioniNuoveAttive.size()>0){
			if (domParser2 != null && domParser2.getItemsLength() > 0){
				tv.setText(spiegazioneTutto);
			}
			else{
				tv.setText(spiegazioneDisc);
			}
		}
		else{
			if (domParser2 != null && domParser2.getItemsLength() > 0){
				tv.setText(spiegazioneSurv);
			}
			else{
				tv.setText(spiegazioneNulla);
			}
		}
		
		tv.setTextColor(context.getResources().getColor(R.color.grigione));
		tv.setPadding((int) context.getResources().getDimension(R.dimen.normal_item_padding), 0, (int) context.getResources().getDimension(R.dimen.normal_item_padding), 0);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
		// Disabled and without a click listener, so the row only shows text.
		tv.setEnabled(false);
		tv.setOnClickListener(null);
		return tv;
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public Object getItem(int position) {
		if (position < domParser.getItemsLength()){
			return super.getItem(position);
		}
		else if(position < domParser.getItemsLength()+sessioniNuoveAttive.size()){
			// Session rows are beans, not nodes, so null is returned; the bean sits in
			// sessioniNuoveAttive at the position minus the discussion count.
			return null;
		}
		else if(position < getCount()){
			if (domParser2!=null){
				// Surveys are offset by both the discussion and the session counts, sorted,
				// filtered or not; both the index and the node come from domParser2.
				int indiceSurvey = position - domParser.getItemsLength()-sessioniNuoveAttive.size();
				if (domParser2.getSortedItems() != null){
					// The sorted map's entry order decides which survey id sits at the index, and
					// the id is then turned back into a node index. For example, 2 discussions and
					// 1 session put position 4 at survey index 1.
					String idSurv = (String) ((Entry<String, String>)domParser2.getSortedItems().entrySet().toArray()[indiceSurvey]).getKey();
					int idx = domParser2.getItemIndexById(idSurv);
					Node nodo = domParser2.getItems().item(idx);
					return nodo;
				}
				else if(domParser2.getFilteredItems()!=null){
					String id = (String) domParser2.getFilteredItems().get(indiceSurvey);
					int idx = domParser2.getItemIndexById(id);
					Node nodo = domParser2.getItems().item(idx);
					return nodo;
				}
				else{
					return domParser2.getItems().item(indiceSurvey);
				}
			}
			else{
				return null;
			}
		}
		else{
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getItemId(int position) {
		if (position < domParser.getItemsLength()){
			return super.getItemId(position);
		}
		else if(position < domParser.getItemsLength()+sessioniNuoveAttive.size()){
			// Only the part before "#" is parsed, so "57#2" gives 57.
			String id =  ((SessioniBean)sessioniNuoveAttive.get(position-domParser.getItemsLength())).get_ID_SESSIONE();
			if (id.contains("#")){
				id = id.split("#")[0];
			}
			return Long.parseLong(id);
		}
		else if(position < getCount()){
			if (domParser2!=null){
				// The same offset as in getItem.
				int indiceSurvey = position - domParser.getItemsLength() - sessioniNuoveAttive.size();
				try{
					if (domParser2.getSortedItems() != null){
						String idSurv = (String) ((Entry<String, String>)domParser2.getSortedItems().entrySet().toArray()[indiceSurvey]).getKey();
						return Long.parseLong(idSurv);
					}
					else if(domParser2.getFilteredItems()!=null){
						String idSurv = (String) domParser2.getFilteredItems().get(indiceSurvey);
						return Long.parseLong(idSurv);
					}
					else{
						String idSurv = domParser2.getItemId(domParser2.getItems().item(indiceSurvey));
						return Long.parseLong(idSurv);
					}
				}
				catch (NullPointerException e) {
					// A missing survey id ends here: the exception is reported and 0 is returned.
					ContainerActivity.handleException(e);
					return 0;
				}
			}
			else{
				return 0;
			}
		}
		else{
			return 0;
		}
	}


	public void setParserSurvey(WauXMLDomParser domParser2) {
		// getCount, getItem and riempiIstruzioni read domParser2 on each call, so a new survey
		// parser changes the rows at once.
		this.domParser2=domParser2;
	}
	
	public void setSpiegazioneNulla(String spiegazioneNulla) {
		// Only the first non-null value sticks and later calls are ignored; the same holds for the
		// other three setters.
		if (this.spiegazioneNulla==null){
			this.spiegazioneNulla = spiegazioneNulla;
		}
	}
	public void setSpiegazioneSurv(String spiegazioneSurv) {
		if (this.spiegazioneSurv==null){
			this.spiegazioneSurv = spiegazioneSurv;
		}
	}
	public void setSpiegazioneDisc(String spiegazioneDisc) {
		if (this.spiegazioneDisc==null){
			this.spiegazioneDisc = spiegazioneDisc;
		}
	}
	public void setSpiegazioneTutto(String spiegazioneTutto) {
		if (this.spiegazioneTutto==null){
			this.spiegazioneTutto = spiegazioneTutto;
		}
	}
}
