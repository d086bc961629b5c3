/*
 * Loads the session rows that the bean's tag query selects from TCDBHelper, sorts them by start
 * time and then by title, and binds each one to a list row. A row shows the title and the room
 * name, two icons that are dimmed unless their flag is "1", a strip of coloured bars for the
 * session's tags, and an hour header. The tags are read from the database each time a row is
 * bound. The header appears only when a row's start time differs from the previous row's, so every
 * distinct start time gets one header. The same parser reads the start strings both when sorting
 * and when building headers. Section indexing reports no sections.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.FontManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class ProgrammaNuovoSessioniAdapter extends BaseAdapter implements SectionIndexer {
    private final String ID_SEPARATOR = "#";
    private final String NULL_TAG = "null";

    Context context;
    TCDBHelper helper;
    ArrayList<BeanInterface> listToShow;
    /**
     * Parses start-time strings written as day/month/year with 24-hour time and seconds. Both the
     * sort comparator and the header code depend on this exact pattern.
     */
    private SimpleDateFormat parseFormat;
    /**
     * Uses the device's locale time format, so the header shows either a 24-hour or a 12-hour time
     * depending on the user's settings.
     */
    private DateFormat timeFormat;

    /**
     * The list is loaded and sorted once here and is never reloaded by the adapter afterwards.
     */
    public ProgrammaNuovoSessioniAdapter(Context context, SessioniBean bean) {
        this.context = context;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        helper = TCDBHelper.getInstance(context);
        // The comparator and getView cast every element to SessioniBean, so the query must return
        // only session beans.
        listToShow  = helper.getDatasFromQuery(bean, bean.createSelectByTag());
        // ordina per ora di inizio e, a parità, per titolo
        Collections.sort(listToShow, new Comparator() {
            public int compare(Object o1, Object o2) {
                SessioniBean s1 = (SessioniBean) o1;
                SessioniBean s2 = (SessioniBean) o2;
                try {
                    // If either start time fails to parse, the stack trace is printed and the pair
                    // counts as equal (0).
                    Date data1 = parseFormat.parse(s1.get_D_ORA_INIZIO());
                    Date data2 = parseFormat.parse(s2.get_D_ORA_INIZIO());
                    int comparer = data1.compareTo(data2);
                    if(comparer==0){
                        // A null title compares as an empty title when the two start times tie.
                        comparer = (s1.get_TITOLO() == null ? "" : s1.get_TITOLO()).compareTo(s2.get_TITOLO() == null ? "" : s2.get_TITOLO());
                    }
                    return comparer;
                } catch (ParseException p) {
                    p.printStackTrace();
                    return 0;
                }
            }
        });
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of an exception.
        return (listToShow != null) ? listToShow.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items here; the session id is attached to each row view as its
        // tag instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the number before '#' of the first id value ("12#7" gives 12) as the row id.
        return Long.parseLong(listToShow.get(position).getIdValues()[0].split("#")[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Android may hand back a previously used row, which keeps its old header visibility and
        // tag bars. That is why each branch below sets visibility explicitly and clears the tag
        // strip before filling it.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.programma_nuovo_sessione_item_view, parent, false);
        }
        SessioniBean sBean = (SessioniBean)listToShow.get(position);
        // Storing the session id as the view tag lets a listener identify the row without using
        // getItem.
        rowView.setTag(sBean.get_ID_SESSIONE());
        if (sBean != null) {
            ((TextView)rowView.findViewById(R.id.titolo_sessione)).setText(Html.fromHtml(formatString(sBean.get_TITOLO())));
            ((TextView)rowView.findViewById(R.id.info_sessione)).setText(
                    Html.fromHtml(formatString(sBean.get_V_NOME_SALA())).toString());
            // The icon is fully opaque only when the flag is exactly "1". A value of null, "0" or
            // anything else gives an alpha of 0.1, so the icon looks faded.
            float attionline;
            if (sBean.get_V_F_ATTIONLINE() != null && sBean.get_V_F_ATTIONLINE().equals("1")) {
                attionline = 1f;
            } else {
                attionline = .1f;
            }
            ((ImageView)rowView.findViewById(R.id.icona_attionline)).setAlpha(attionline);
            float abstract_float;
            if (sBean.get_V_F_ABSTRACT() != null && sBean.get_V_F_ABSTRACT().equals("1")) {
                abstract_float = 1f;
            } else {
                abstract_float = .1f;
            }
            ((ImageView)rowView.findViewById(R.id.icona_abstract)).setAlpha(abstract_float);
        }

        // Looks up tags by event id plus session id, which means a database read every time a row
        // is bound.
        ViewSessioniTagBean viewbean = new ViewSessioniTagBean();
        viewbean.set_ID_EVENTO(sBean.get_ID_EVENTO());
        viewbean.set_V_ID_SESSIONE(sBean.get_ID_SESSIONE());
        ArrayList<BeanInterface> tagList = helper.getDatas(viewbean);
        if(tagList.size()>0){
            Iterator<BeanInterface> i = tagList.iterator();
            LinearLayout tagslayout =  (LinearLayout)rowView.findViewById(R.id.tags);
            // The strip is emptied first so that a reused row does not keep bars from another
            // session.
            tagslayout.removeAllViews();
            while (i.hasNext()){
                BeanInterface b = i.next();
                TextView t = new TextView(context);
                int colore;
                // A null colour gives a transparent bar. A string that Color.parseColor rejects
                // gives a white bar and is passed to the shared exception handler.
                try{
                    if(((ViewSessioniTagBean)b).get_V_COLORE()!=null){
                        colore = Color.parseColor( ((ViewSessioniTagBean)b).get_V_COLORE());
                    }else{
                        colore = Color.TRANSPARENT;
                    }
                }catch (Exception e){
                    colore = Color.WHITE;
                    ContainerActivity.handleException(e);
                }
                t.setBackgroundColor(colore);
                t.setPadding(15,0,0,0);
                // Every bar gets weight 1.0, so all bars share the strip's space equally; three
                // tags, for example, each take a third.
                t.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                tagslayout.addView(t);
            }
        }else{
            ((LinearLayout)rowView.findViewById(R.id.tags)).removeAllViews();
        }


        View header_view = rowView.findViewById(R.id.programma_header);
        TextView clock = (TextView)rowView.findViewById(R.id.programma_header_clock);
        clock.setTypeface(FontManager.getTypeface(context, "fonts/fa-regular-400.ttf"));
        // The first row always shows the header, because there is no earlier row to compare with.
        if (position != 0) {
            SessioniBean sBeanPrec = (SessioniBean)listToShow.get(position - 1);
            // The raw start strings are compared, not parsed dates. Because the list is sorted by
            // start time, equal starts sit next to each other. For example, starts at 9:00, 9:00
            // and 10:30 show headers only at positions 0 and 2.
            if (sBean == null || sBean.get_D_ORA_INIZIO().equals(sBeanPrec.get_D_ORA_INIZIO())) {
                if (header_view != null) {
                    header_view.setVisibility(View.GONE);
                }
                if (clock != null) {
                    clock.setVisibility(View.GONE);
                }
            } else {
                if (header_view != null) {
                    header_view.setVisibility(View.VISIBLE);
                    try {
                        // The header must be a TextView for the cast below to work. If the time
                        // fails to parse, the header stays visible but keeps whatever text it had
                        // before.
                        Date d = parseFormat.parse(sBean.get_D_ORA_INIZIO());
                        String hour = timeFormat.format(d);
                        ((TextView) header_view).setText(Html.fromHtml(hour));
                    } catch (ParseException p) {
                        ContainerActivity.handleException(p);
                    }
                }
                if (clock != null) {
                    clock.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (header_view != null) {
                header_view.setVisibility(View.VISIBLE);
                if (clock != null) {
                    clock.setVisibility(View.VISIBLE);
                }
                try {
                    Date d = parseFormat.parse(sBean.get_D_ORA_INIZIO());
                    String hour = timeFormat.format(d);
                    ((TextView) header_view).setText(Html.fromHtml(hour));
                } catch (ParseException p) {
                    ContainerActivity.handleException(p);
                }
            }

        }
        return rowView;
    }

    /**
     * Restituisce stringa vuota se il parametro passato è null, altrimenti il testo del parametro senza markup HTML
     */
    public static String formatString(String s) {
        if (s != null) {
            return Html.fromHtml(s).toString();
        }
        return "";
    }

    @Override
    public Object[] getSections() {
        // Returning no sections, with every position mapped to section 0, satisfies SectionIndexer
        // without offering any fast-scroll index.
        Object[] ret = new Object[0];

        return ret;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

}
