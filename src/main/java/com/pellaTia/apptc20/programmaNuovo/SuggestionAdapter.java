/*
 * Lists search suggestions from five result lists as one flat sequence: sessions, relations,
 * people, tags, then rooms. The cursor position of each row picks the entry. Row colours come from
 * the same per-event preference keys as the rest of the program screens.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;

public class SuggestionAdapter extends CursorAdapter {
	private ArrayList<BeanInterface> sessioni, persone, relazioni, tags, sale;
	Context context;
	private TextView text;
	private ArrayList<BeanInterface>[] items;
	int sizeSessioni, sizePersone, sizeRelazioni, sizeTags, sizeSale;
	private SharedPreferences prefs;
	private int coloreSfondo, coloreTesti;
	private String idEvento;

	/**
	 * The items array uses slots 0 for sessions, 1 for relations, 2 for rooms, 3 for people and 4
	 * for tags; a null slot becomes an empty list. Positions are ordered differently, with people
	 * before tags and rooms last.
	 */
	public SuggestionAdapter(Context context, Cursor c, ArrayList<BeanInterface>[] items) {
		super(context, c, false);
		this.context = context;
		this.items = items;
		this.persone = (items[3] != null) ? items[3] : new ArrayList<BeanInterface>();
		this.sessioni = (items[0] != null) ? items[0] : new ArrayList<BeanInterface>();
		this.relazioni = (items[1] != null) ? items[1] : new ArrayList<BeanInterface>();
		this.tags = (items[4] != null) ? items[4] : new ArrayList<BeanInterface>();
		this.sale = (items[2] != null) ? items[2] : new ArrayList<BeanInterface>();
		sizeSessioni = (sessioni.size() != 0) ? sessioni.size() : 0;
		sizeRelazioni = (relazioni.size() != 0) ? relazioni.size() : 0;
		sizePersone = (persone.size() != 0) ? persone.size() : 0;
		sizeTags = (tags.size() != 0) ? tags.size() : 0;
		sizeSale = (sale.size() != 0) ? sale.size() : 0;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", context.getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));

	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		// The text is set on the TextView of the row being bound, so recycled views show the right item.
		TextView rowText = (TextView) v.findViewById(R.id.text1);
		// The cursor's row position is mapped onto the combined lists, so the cursor needs no more
		// rows than the five lists hold together.
		rowText.setText(ProgrammaNuovoSessioniAdapter.formatString(getTextItem(c.getPosition())));

	}
	
	/**
	 * Walks the boundaries from the end. With 2 sessions, 1 relation and 3 people, position 4 is
	 * below the tag boundary 6 but at least 3, so it gives persone.get(1).
	 */
	public String getTextItem(int position) {
		TCDBHelper.getInstance(context);
		String text = "";
		if (position >= sizeTags+sizePersone+sizeRelazioni+sizeSessioni)
			text = ((SaleBean) sale.get(position-sizeTags-sizePersone-sizeRelazioni-sizeSessioni)).get_DESCRIZIONE();
		else if (position >= sizePersone+sizeRelazioni+sizeSessioni)
			text = ((TagBean) tags.get(position-sizePersone-sizeRelazioni-sizeSessioni)).get_DESCRIZIONE();
		else if (position >= sizeRelazioni+sizeSessioni)
			text = ((PersoneBean) persone.get(position-sizeRelazioni-sizeSessioni)).getDescrizione();
		else if (position >= sizeSessioni)
			text = ((RelazioniBean) relazioni.get(position-sizeSessioni)).get_TITOLO();
		else
			text = ((SessioniBean) sessioni.get(position)).get_TITOLO();
		// Html.fromHtml strips markup and turns entities into plain text; a null description or
		// title gives an empty row.
		if(text != null)
		text = Html.fromHtml(text).toString();
		else text = "";
		return text;
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The text and background colours are set once here; bindView only changes the text, so
		// recycled rows keep these colours.
		View view = li.inflate(
				R.layout.list_item_semplice, parent, false);
		text = (TextView) view
				.findViewById(R.id.text1);
		text.setTextColor(coloreTesti);
		text.setBackgroundColor(coloreSfondo);
        return view;
	}

}
