/*
 * Shows the current event's photo rolls in a swipe-refreshable list and lets the user add, rename
 * and delete rolls through the options and context menus. caricaDati finds the Foto Manager XML
 * file in a background task, sorts its items and builds lista, which then backs the list adapter.
 * applicaModificaRullino sends the server request for an insert, edit or delete and, when the
 * reply reports success, edits lista in place and refreshes the adapter. Tapping a row opens
 * either a bookcase fragment through the host's OnRowSelectedListener or PhotoGalleryActivity.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EspositoriBookCaseFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A list fragment showing the photo rolls of the current event, with
 * context and options menus to insert, rename and delete rolls.
 * <p>
 * Activities containing this fragment MUST implement the
 * {@link OnRowSelectedListener} interface.
 */
@SuppressLint("UseSparseArrays")
public class RollListFragment extends ListFragment {

	protected SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * These three values select both the server URL and the list update in applicaModificaRullino.
	 */
	private final String TIPO_INSERT = "insert";
	private final String TIPO_EDIT = "edit";
	private final String TIPO_DELETE = "delete";
	private OnRowSelectedListener mCallback;
	private WauXMLDomParser parserRoll;
	private String idEvento;
	/**
	 * Rows built by caricaDati, each holding "_TITOLO", "ThumbSrc", "id" and "tipo"; the row index
	 * equals the list position used by clicks and menus.
	 */
	ArrayList<HashMap<String, String>> lista;
	final ArrayList<ArrayList<HashMap<String, String>>> elencoRullini = new ArrayList<ArrayList<HashMap<String, String>>>();

	/**
	 * Called when a fragment is first attached to its activity.
	 * {@link #onCreate(Bundle)} will be called after this.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	/***
	 * standard onCreate: recupero l'id dell'evento
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		// idEvento is read once here and reused in every roll URL and in the item key built in
		// onListItemClick.
		SharedPreferences prefs = this.getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		// ora acquisisco l'evento
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		
		// serve per gestire il caso dell'appMulti per il Fotomanager
		if ("appMULTI".equals(idEvento)) {
			// The literal "appMULTI" is not a numeric event id, so it is replaced with "0" before
			// any URL is built.
			idEvento = "0";
		}
		
		// SETTO IL TITLE! nella sezione
		getActivity().getActionBar().setTitle("Foto Manager");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registering here, after the list view exists, lets long presses reach
		// onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo lmci = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Rows whose view tag equals "E" get no menu, so they cannot be edited or deleted.
		if(!lmci.targetView.getTag().equals("E")) {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.roll_context_menu, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		if (itemId == R.id.action_delete) {
	    	try {
				// info.id is the adapter's item id for the pressed row and is sent as the roll id;
				// the title is null because delete needs none.
				applicaModificaRullino(TIPO_DELETE, Long.toString(info.id), null, info.position);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
	        return true;
		}
		if (itemId == R.id.action_edit) {
	    	modificaRullino(TIPO_EDIT, Long.toString(info.id), info.position);
	        return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sectionlist_layout, null);

		// The load runs in the background, so the adapter is set later in the task's
		// onPostExecute, not before this view is returned.
		caricaDati();

		mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setColorScheme(R.color.grigino, R.color.grigione, android.R.color.background_dark, R.color.grigione);

		mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
                refreshContent();
                Log.d("SECTION_FRAGMENT", "on refresh");
			}
		});

		return root;
	}

	/**
	 * The spinner is stopped right after the reload starts, without waiting for the file task to
	 * finish.
	 */
	protected void refreshContent() {
		caricaDati();
		mSwipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Recupera il file XML del Foto Manager, ne ordina i rullini e imposta l'adapter della lista.
	 */
	private void caricaDati() {

		FotoManagerFileFinder task = new FotoManagerFileFinder(getActivity()) {

			@Override
			protected void onPostExecute(final File finalFile) {
				super.onPostExecute(finalFile);
				if (finalFile != null)
					try {

						String[] keysFromParser = new String[] { "_TITOLO", "ThumbSrc" };
						String[] sort = new String[] { "_V_TIPO", "_TITOLO" };

						parserRoll = new WauXMLDomParser(sort, new FileInputStream(finalFile), true) {

							@Override
							protected int parserCompareItems(String[] i1, String[] i2) {
								// Orders rows by type descending, ignoring case, then by title
								// ascending; for example "R" against "E" gives a positive compare
								// times -1, so "R" rows come before "E" rows.
								int res = (i1[0].compareToIgnoreCase(i2[0]) * (-1));
								if (res == 0)
									res = i1[1].compareToIgnoreCase(i2[1]);
								// Never returning 0 keeps two rows with the same type and title
								// distinct instead of treated as equal.
								if (res == 0)
									res = -1;
								return res;
							}

							@Override
							public ArrayList<HashMap<String, String>> getAllItemsRequestedChildren(String[] keysFromParser) {
								ArrayList<HashMap<String, String>> toRet = new ArrayList<HashMap<String, String>>();
								// sorted counterpart elements
								for (int i = 0; i < sortedItems.size(); i++) {
									HashMap<String, String> itemData = new HashMap<String, String>();
									// The i-th entry of the sorted map gives the item id, which is
									// mapped back to its DOM node.
									Map.Entry entry = (Map.Entry) getSortedItems().entrySet().toArray()[i];
									Node itemTemp = items.item(getItemIndexById((String) entry.getKey()));
									for (String key : keysFromParser) {
										Node n = getChildWithName(itemTemp, key);
										// uno spazio nel caso il campo fosse vuoto
										itemData.put(key, (n == null) ? (" ") : (n.getTextContent()));
									}
									// Item ids have the form "rollId#eventId#tipo", the same shape
									// onListItemClick rebuilds, so part 0 is the roll id and part
									// 2 the type.
									String[] idString = getItemId(itemTemp).split("#");
									String id = idString[0];
									String tipo = idString[2];
									itemData.put("id", id);
									itemData.put("tipo", tipo);
									toRet.add(itemData);
								}
								return toRet;
							}
						};

						((WauXMLDomParser) parserRoll).sort();

						// è già una copia...
						lista = parserRoll.getAllItemsRequestedChildren(keysFromParser);

						// mappo i dati
						HashMap<Integer, String> map = new HashMap<Integer, String>();
						map.put(R.id.eventi_item_txt, "_TITOLO");
						HashMap<Integer, String> mapImg = new HashMap<Integer, String>();
						mapImg.put(R.id.eventi_item_img, "ThumbSrc");

						// applicaModificaRullino later changes lista in place and calls
						// notifyDataSetChanged on this adapter.
						HashMapAdapter adapter = new HashMapAdapter(lista, context, R.layout.eventilistitemlayout, map, mapImg) {
						};
						setListAdapter(adapter);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

		};

		// "FOTO_MANAGER" is the key passed to the file finder to locate the photo manager file.
		task.execute(new String[] { "FOTO_MANAGER" });
	}

	/**
	 * Hook for subclasses; here swipe-to-refresh is always enabled.
	 */
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflating only into an empty menu avoids adding the action bar items a second time.
		if (menu.size() == 0) {
			getActivity().getMenuInflater().inflate(R.menu.actionbar_menu_nosub, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The superclass result is returned even when action_add is handled here.
		boolean result = super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.action_add) {
			// Inserting needs no roll id; the position 0 is ignored, since new rows are always
			// added at the top.
			modificaRullino(TIPO_INSERT, null, 0);
		}

		return result;
	}
	
	/**
	 * Asks for a roll name, and on OK passes the typed text, the roll id and the list position on
	 * to applicaModificaRullino; cancelling the dialog sends nothing.
	 */
	private void modificaRullino(final String tipo, final String id, final int posizione) {
		
		final EditText input = new EditText(getActivity());
		
		new AlertDialog.Builder(getActivity())
			.setTitle("Inserisci il nome del rullino")
			.setView(input)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final String titolo = input.getText().toString();
					try {
						applicaModificaRullino(tipo, id, titolo, posizione);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			})
			.create()
			.show();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Rebuilds the "rollId#eventId#tipo" key to fetch this row's DOM node from the parser.
		Node n = parserRoll.getItem(Long.toString(((HashMapAdapter) getListAdapter()).getItemId(position)) + "#" + idEvento + "#" + lista.get(position).get("tipo"));
		if("E".equals(lista.get(position).get("tipo")))
		{
			NodeList np = parserRoll.getChildWithName(n, "Schede").getChildNodes();
			// An expositor with more than one child node under "Schede" opens a bookcase of cards;
			// otherwise it goes straight to the gallery like a roll.
			if(np != null && np.getLength() > 1)
			{
				EspositoriBookCaseFragment f = new EspositoriBookCaseFragment();
				f.setSchedeList(np);
				f.setVediFoto(true);
				mCallback.onFragmentItemSelected(f, getId(), null);
			}
			else
			{
				Intent i = new Intent(this.getActivity(), PhotoGalleryActivity.class);
				i.putExtra("idRoll", lista.get(position).get("id"));
				i.putExtra("tipo", lista.get(position).get("tipo"));
				startActivity(i);
			}
		}
		else
		{
			Intent i = new Intent(this.getActivity(), PhotoGalleryActivity.class);
			i.putExtra("idRoll", lista.get(position).get("id"));
			i.putExtra("tipo", lista.get(position).get("tipo"));
			startActivity(i);
		}
	}
	
	/**
	 * Builds the URL for the chosen operation, runs it in the background, and mirrors a successful
	 * reply in lista.
	 */
	private void applicaModificaRullino(final String tipo, final String rollId, final String titolo, final int posizione) throws UnsupportedEncodingException{
		String urlFromTemplate = "";
		if(tipo.equals(TIPO_INSERT))
			urlFromTemplate = FotoManagerUrlGetter.getInsertRollUrl(getActivity(), idEvento, URLEncoder.encode(titolo, "UTF-8").replace("+", "%20"));
		else if(tipo.equals(TIPO_EDIT))
			urlFromTemplate = FotoManagerUrlGetter.getEditRollUrl(getActivity(), idEvento, URLEncoder.encode(titolo, "UTF-8").replace("+", "%20"), rollId);
		else
			urlFromTemplate = FotoManagerUrlGetter.getDeleteRollUrl(getActivity(), idEvento, rollId);
		
		UrlConnectionTask<String> connection = new UrlConnectionTask<String>(getActivity()){

			@Override
			protected String processResponse(InputStream responseContent) {
				
				String result = null;
				try {
					BufferedReader reader = null;

					reader = new BufferedReader(new InputStreamReader(responseContent));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();

				}
				return result;
			}
			
			@Override
			protected void onPostExecute(final String response) {
				super.onPostExecute(response);
				if(response != null){
					// 18 is the length of "<message><![CDATA["; the message runs up to the next
					// "]", and it is empty when the tag is missing.
					int startMessage = response.indexOf("<message><![CDATA[");
					int endMessage = (startMessage < 0) ? -1 : response.indexOf("]", startMessage + 18);
					String message = (endMessage < 0) ? "" : response.substring(startMessage + 18, endMessage);
					// Only a message containing "successo" changes the list; any other reply
					// leaves it as it was.
					if (message.contains("successo")) {
						
						int startId = response.indexOf("<_ID_ROLL><![CDATA[");
						// 19 is the length of "<_ID_ROLL><![CDATA["; the id runs up to the next
						// "]".
						String id = response.substring(startId + 19, response.indexOf("]", startId + 19));
						
						HashMap<String, String> map = new HashMap<String, String>();
						if(tipo.equals(TIPO_INSERT)){
							map.put("_TITOLO", titolo);
							map.put("ThumbSrc", "");
							map.put("id", id);
							map.put("tipo", "R");
							// New rolls go at the top, with an empty thumbnail and type "R".
							lista.add(0,map);
						}else if(tipo.equals(TIPO_EDIT)){
							map.put("_TITOLO", titolo);
							map.put("ThumbSrc", "");
							map.put("id", id);
							map.put("tipo", "R");
							// The edited row is replaced at its position, with its thumbnail reset
							// to empty.
							lista.set(posizione, map);
						}else{
							lista.remove(posizione);
						}
						((HashMapAdapter) getListAdapter()).notifyDataSetChanged();
					}
				}
				
			}

		};
		connection.execute(urlFromTemplate);
	}
}
