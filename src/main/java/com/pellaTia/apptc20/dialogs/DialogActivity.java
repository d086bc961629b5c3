/*
 * Shows an exhibitor's details in a window that fills the screen height and spans the full width,
 * or 70% of it when the deviceName resource contains "IPAD". It reads "idEspositore" from the
 * launch extras and looks that exhibitor up in the "Sale" section of the shared SinotticoFragment
 * parser. It writes floor-plan and contact data back into the same extras and passes them, with
 * the exhibitor's "Schede" nodes, to a ProgrammaRelazioneContainerFragment placed in R.id.contain.
 * Fragments picked later are stacked on top of it, and Back leaves the activity at once from a
 * SessioneDettaglioFragment.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.ProgrammaRelazioneContainerFragment;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DialogActivity extends Activity implements OnRowSelectedListener{
	private WauXMLDomParser domParser;
	private WauXMLDomParser saleParser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//il parser usato e' quello pubblico del sinottico, con tutta la base dati
		domParser=SinotticoFragment.parserPubblico;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.empty_layout);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float widthLcl = metrics.widthPixels;
		if(getResources().getString(R.string.deviceName).contains("IPAD")){
			// For example, a display 1536 px wide gives 1075.2, which the cast below turns into
			// 1075.
			widthLcl*=0.7;
		}
		getWindow().setLayout((int)widthLcl,LayoutParams.MATCH_PARENT);
		ProgrammaRelazioneContainerFragment fragm=new ProgrammaRelazioneContainerFragment();
		Bundle extras=getIntent().getExtras();
		// The fragment gets the extras Bundle object before aggiungiExtraPlanimetria adds keys to
		// it, so those later keys reach the fragment through that same object.
		fragm.setArguments(extras);	
		fragm.setDomParser(domParser);
		String idEsp=extras.getString("idEspositore");
		try {
			// If the lookup throws, the exception is only printed and the fragment is still
			// committed, without a schede list.
			NodeList nl=aggiungiExtraPlanimetria(extras,idEsp);
		fragm.setSchedeList(nl);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		getFragmentManager().beginTransaction().replace(R.id.contain, fragm).commit();
		
	}



	@Override
	public void onFragmentItemSelected(Fragment fragment,Integer idEvento,String nomeFile) {
		// Each pick is added to the back stack under its class name, so Back returns to the
		// fragment shown before it.
		getFragmentManager().beginTransaction().replace(R.id.contain, fragment)
		.addToBackStack(fragment.getClass().getName())
		.commit();
	}
	/**
	 * Returns the exhibitor's "Schede" children and fills extras with plan_ keys and
	 * "planimetria". When no exhibitor matches idEsp, it returns null and leaves extras untouched.
	 */
	private NodeList aggiungiExtraPlanimetria(Bundle extras,String idEsp) throws ParserConfigurationException, SAXException, IOException{
		WauXMLDomParser parser= getSaleParser();
		Node nodo=parser.getItem(idEsp);
		NodeList nl=null;
		if(nodo!=null){
			Node schede=parser.getChildWithName(nodo, "Schede" );
			nl=schede.getChildNodes();
			String idPlanimetria;
			Node nodoplan;
			nodoplan=parser.getChildWithName(nodo, "Planimetria");
			if(nodoplan!=null){
				nodoplan=parser.getChildWithName(nodoplan, "_ID_PLANIMETRIA");
				if(nodoplan!=null){
					idPlanimetria=nodoplan.getTextContent();
					extras.putString("planimetria", idPlanimetria);	
				}
			}	
			// A missing coordinate stays null and is stored as null under plan_centerX or
			// plan_centerY.
			String xString=parser.getChildWithName(nodo, "_COORDINATAX")==null?null:parser.getChildWithName(nodo, "_COORDINATAX").getTextContent();
			String yString=parser.getChildWithName(nodo, "_COORDINATAY")==null?null:parser.getChildWithName(nodo, "_COORDINATAY").getTextContent();
			// When the exhibitor has at most one scheda, the first one supplies plan_descrizione
			// and plan_fLinkEsterni.
			if (nl.getLength()<=1){
				Node num=	parser.getChildWithName(nl.item(0), "_DESCRIZIONE");
				if(num!=null){
					extras.putString("plan_descrizione", num.getTextContent());
				}
				Node num1=parser.getChildWithName(nl.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
				if(num1!=null){
					extras.putString("plan_fLinkEsterni", num1.getTextContent());
				}
			}
			NodeList nodeList=parser.getChildWithName(nodo, "Planimetria")==null?null:parser.getChildWithName(nodo, "Planimetria").getChildNodes();
			if(nodeList!=null) try {
				// A second parser over the Planimetria children reads the URL child. Any failure
				// goes to ContainerActivity.handleException and leaves plan_URL unset.
				WauXMLDomParser p=new WauXMLDomParser(nodeList,null,null,(String)null);
				String num=	p.getDirectChild("URL").getTextContent();
				extras.putString("plan_URL", num);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
			extras.putString("plan_centerX", xString);
			extras.putString("plan_centerY", yString);
			String titolo=parser.getChildWithName(nodo, "_TITOLO")==null?"":parser.getChildWithName(nodo, "_TITOLO").getTextContent();
			extras.putString("plan_titolo", titolo);
			// Label/value pairs in a fixed order from Titolo to Contatto; a missing field becomes
			// an empty string. The ArrayList can go into the Bundle because it is Serializable.
			ArrayList<String[]>campi=new ArrayList<String[]>();
			campi.add(new String[]{"Titolo",parser.getChildWithName(nodo, "_TITOLO")==null?"":parser.getChildWithName(nodo, "_TITOLO").getTextContent()});
			campi.add(new String[]{"Descrizione",parser.getChildWithName(nodo, "_V_DESCRIZIONE")==null?"":parser.getChildWithName(nodo, "_V_DESCRIZIONE").getTextContent()});
			campi.add(new String[]{"Stand",parser.getChildWithName(nodo, "_PADIGLIONE")==null?"":parser.getChildWithName(nodo,"_PADIGLIONE").getTextContent()});
			campi.add(new String[]{"Web",parser.getChildWithName(nodo, "_WEB")==null?"":parser.getChildWithName(nodo, "_WEB").getTextContent()});			
			campi.add(new String[]{"Email",parser.getChildWithName(nodo, "_EMAIL")==null?"":parser.getChildWithName(nodo, "_EMAIL").getTextContent()});
			campi.add(new String[]{"Telefono",parser.getChildWithName(nodo, "_TELEFONO")==null?"":parser.getChildWithName(nodo, "_TELEFONO").getTextContent()});
			campi.add(new String[]{"Fax",parser.getChildWithName(nodo, "_FAX")==null?"":parser.getChildWithName(nodo, "_FAX").getTextContent()});
			campi.add(new String[]{"Contatto",parser.getChildWithName(nodo, "_CONTATTO")==null?"":parser.getChildWithName(nodo, "_CONTATTO").getTextContent()});
			extras.putSerializable("plan_campi",campi);
			extras.putString("idEspositore", idEsp);
		}
		return nl;

	}
	/**
	 * The parser over the "Sale" children is built on the first call and reused on every later
	 * call.
	 */
	private WauXMLDomParser getSaleParser() throws ParserConfigurationException, SAXException, IOException {
		Node sale=domParser.getTagWithName("Sale");
		NodeList lista=sale.getChildNodes();
		if(saleParser==null){
			saleParser= new WauXMLDomParser(lista,null,null,(String)null);
		}
		return saleParser;
	}
	@Override
	public void onBackPressed() {
		Fragment attivo= getFragmentManager().findFragmentById(R.id.contain);
		// From a SessioneDettaglioFragment the whole activity closes, with no pop of the back
		// stack; any other fragment gets the default Back handling.
		if(attivo.getClass().equals(SessioneDettaglioFragment.class)){
			this.finish();
		}else{
		super.onBackPressed();
		}
	}

}
