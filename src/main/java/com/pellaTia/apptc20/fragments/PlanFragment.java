/*
 * Shows a zoomable floor plan image with an optional marker and opens a related screen when the
 * marker's balloon is tapped. onCreate shows a progress dialog; onCreateView starts a FileFinder
 * with a local and a remote path, and when it yields a file setPlanimetria decodes it, places the
 * marker from the fractional centerX/centerY arguments and opens the balloon at once. Tapping the
 * balloon picks EspositoriBookCaseFragment, WebPageFragment, an external viewer or
 * EspositoreDettaglioFragment and hands the chosen fragment to the activity through
 * OnRowSelectedListener. While resumed it listens for section changes and pops the back stack to
 * the EspositoriListaFragment entry when ESPOSITORI changes.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.touchimage.TouchImageView;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlanFragment extends BasicFragment implements SezioneCambiataListener {

	/**
	 * Shown from onCreate until the plan is set up or the fragment pauses.
	 */
	private ProgressDialog dialog;
	private String titolo;
	private View view;
	private File plan;
	protected OnRowSelectedListener mCallback;
	private String idEvento;
	private SharedPreferences prefs;
	/**
	 * Blocks repeat navigation from the balloon; reset in every onResume.
	 */
	private boolean balloonClicked;
	/**
	 * Optional scheda nodes set through setSchedeList before the balloon is tapped; null means the
	 * arguments alone drive navigation.
	 */
	private NodeList schedeList;
	
	@Override
	public void onAttach(Context activity) 
	{		
		super.onAttach(activity);
		try 
		{
			// The activity must implement OnRowSelectedListener; otherwise attaching fails with
			// the ClassCastException below.
			this.mCallback=(OnRowSelectedListener)activity;

		} catch (ClassCastException e) 
		{			
			throw new ClassCastException(activity.toString()+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		dialog=new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		super.onCreate(savedInstanceState);
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final Bundle extras=this.getArguments();
		String planName=extras.getString("planimetria", "NO_PLAN");
		titolo=Html.fromHtml(extras.getString("titolo")).toString();
		view=inflater.inflate(R.layout.plan_layout, container, false);
		// The "URL" argument, with HTML entities decoded, is appended to the indirizzo string to
		// form the remote path.
		Spanned s=Html.fromHtml(extras.getString("URL"));
		
		FileFinder finder=new FileFinder(getActivity())
		{
			@Override
			protected void onPostExecute(File result)
			{
				super.onPostExecute(result);
				if(result!=null)
				{
					// A null result leaves the plan unset and the dialog showing until onPause
					// dismisses it.
					plan=result;
					setPlanimetria(extras);
				}
			}
		};
		// Example: idEvento "12" and planName "A.png" give filesDir/12/planimetria_A.png; without
		// a "planimetria" argument the name is NO_PLAN.
		String pathLocalizzato=this.getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"planimetria_"+planName;
		String pathStandard=this.getResources().getString(R.string.indirizzo)+s;
		finder.execute(pathLocalizzato,pathStandard);	
		return view;
	}
	
	
	private void setPlanimetria(final Bundle extras)
	{
		BitmapFactory.Options options=new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, halving the memory a large plan needs, with
		// no alpha channel.
		options.inPreferredConfig=Bitmap.Config.RGB_565;
		Bitmap bitmap=BitmapFactory.decodeFile(plan.getAbsolutePath(), options);
		
		final TouchImageView planimetria=(TouchImageView)view.findViewById(R.id.planimetria);

		// The marker is placed only when the plan decoded and both coordinates are present.
		if(bitmap!=null && extras.containsKey("centerX") && extras.containsKey("centerY") )
		{
			float x=Float.parseFloat(extras.getString("centerX","10"));
			float y=Float.parseFloat(extras.getString("centerY","10"));
			
			// Coordinates are fractions of the bitmap size, truncated to whole pixels: centerX
			// "0.25" on a 1200-pixel-wide plan gives x = 300.
			x=(int)(bitmap.getWidth()*x);
			y=(int)(bitmap.getHeight()*y);
			
			
			planimetria.setMarcatore(x,y);
			TouchImageView.OnMarkerClick listener=new TouchImageView.OnMarkerClick() {
				
				@Override
				public void onMarkerClick(float x, float y) 
				{
					planimetria.setDescrizioneMarcatore(titolo);
					planimetria.setBalloonOpen(true);
				}

				@Override
				public void onBalloonClick(float x, float y)
				{
					// The flag is set before navigating; when the external viewer branch returns
					// early it stays set until onResume.
					if(!balloonClicked)
					{
						Fragment fragment=null;
						Bundle bundle=null;
						balloonClicked=true;
						if(schedeList!=null)
						{
							boolean locandina=false;
							// A single scheda counts as locandina only when its _F_SOLO_LOCANDINA
							// child has the text "1".
							if(schedeList.getLength()==1)
							{
								Node scheda=schedeList.item(0);
								Node locandinaNode=null;
								NodeList items=scheda.getChildNodes();
								for(int i=0;i<items.getLength();i++)
								{
									if(items.item(i).getNodeName().equals("_F_SOLO_LOCANDINA"))
									{
										locandinaNode=items.item(i);
										break;
									}
								}
								if(locandinaNode!=null)
								{
									locandina="1".equals(locandinaNode.getTextContent());
								}
							}

							// Several schede, or one locandina scheda, go to
							// EspositoriBookCaseFragment with the whole list.
							if(schedeList.getLength()>1 || locandina)
							{								
								bundle=new Bundle();
								fragment=new EspositoriBookCaseFragment();
								((EspositoriBookCaseFragment)fragment).setSchedeList(schedeList);
							}
							else
							{
								bundle=new Bundle();
								bundle.putString("idEspositore",getArguments().getString("idEspositore"));
								String descrizione=getArguments().getString("descrizione","");
								String fLinkEsterni=getArguments().getString("fLinkEsterni","");
								// A descrizione starting with "http" in any letter case is treated
								// as a link: fLinkEsterni "0" opens it in WebPageFragment, any
								// other value opens it through ACTION_VIEW outside the app.
								if(descrizione.toUpperCase().startsWith("http".toUpperCase()))
								{
									if("0".equals(fLinkEsterni))
									{
										fragment=new WebPageFragment(descrizione,true);
									}
									else
									{
										Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(descrizione));
										startActivity(intent);
										return;
									}
								}
								else
								{
									fragment=new EspositoreDettaglioFragment();
									String idEvento=getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
									// Reads _ID_SCHEDA from the single scheda for logEvent, which
									// needs the activity to be a TecnoConferenceActivity; idScheda
									// stays null when that child is missing.
									WauXMLDomParser p=new WauXMLDomParser(schedeList.item(0).getChildNodes(), null, null, (String) null);
									
									Node n=p.getDirectChild("_ID_SCHEDA");
									String idScheda=null;
									if(n!=null)
									{
										idScheda=n.getTextContent();
									}
									
									((EspositoreDettaglioFragment) fragment).setSchedaNode(schedeList.item(0));
									((TecnoConferenceActivity)getActivity()).logEvent(idScheda, idEvento,"ESPOSITORE");
								}
							}
						}
						else
						{
							// Without schedeList, the fragment's own arguments bundle is reused as
							// the detail fragment's arguments.
							bundle=getArguments();
							bundle.putString("idEspositore",getArguments().getString("idEspositore"));
							fragment=new EspositoreDettaglioFragment();
						}
						
						fragment.setArguments(bundle);
						// The activity receives the new fragment together with this fragment's
						// container id.
						mCallback.onFragmentItemSelected(fragment, getId(),null);	
					}
				}
			};
			planimetria.setOnMarkerClick(listener);
			// Called right away so the balloon showing titolo is open when the plan first appears.
			listener.onMarkerClick(x,y);
		}

		// Runs even when decoding failed, in which case the view gets a null bitmap.
		planimetria.setBitmap(bitmap);
		if(dialog!=null)
			dialog.dismiss();
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause keep the listener active only while resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		this.balloonClicked=false;
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		if(dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if(sezione==Sezione.TipoSezione.ESPOSITORI)
		{
			try
			{
				// Flag 0 pops the entries above the one named after EspositoriListaFragment,
				// leaving that entry on top; any error goes to handleException.
				getActivity().getFragmentManager().popBackStack(EspositoriListaFragment.class.getName(), 0);

			}
			catch(Exception e)
			{
				ContainerActivity.handleException(e);
			}
		}
		
	}


	public NodeList getSchedeList() {
		return schedeList;
	}


	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

	

	

}
