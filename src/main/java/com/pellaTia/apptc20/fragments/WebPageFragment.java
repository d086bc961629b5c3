/*
 * Shows a web page in a WebView inside a fragment, and adds barcode substitution into the URL, PDF
 * hand-off to an external viewer, fullscreen video and file uploads. The URL comes from a
 * constructor. onCreate may start a camera scan when the URL holds the placeholder, and
 * onActivityResult puts the scanned text in before onResume opens the page. onViewCreated sets up
 * the WebView and its two client classes, which share the fragment's fields for the progress
 * dialog, the fullscreen views and the pending upload callback. The isSearchingFile and
 * wasBackPressed flags let onResume and onPause tell a return from the chooser or scanner apart
 * from an ordinary resume.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.LayoutUtils;
import com.pellaTia.utils.PdfViewer;
import com.pellaTia.utils.PermissionUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings arrive through constructors rather than arguments, so mUrl and the layout flags are
 * already set when onCreate runs.
 */
@SuppressLint("ValidFragment")
public class WebPageFragment extends BasicFragment {

	/** costanti */
	private static final int FILE_REQ_CODE = 101;
	private static String   file_type      = "image/*";

	/** variabili */
	private ValueCallback<Uri>   file_data;
	/**
	 * Pending upload callback from the WebView; it is answered in onActivityResult, or with null
	 * when a newer chooser request replaces it.
	 */
	private ValueCallback<Uri[]> file_path;
	private boolean multiple_files = true; // accetto file multipli
	private String  cam_file_data  = null;

	/** variabili di recupero dello stato */
	private boolean isSearchingFile = false;

	/**
	 * Placeholder looked for in the URL; the scanned text replaces it, e.g. "page?code=[BARCODE]"
	 * with scan "A1" becomes "page?code=A1".
	 */
	public static final String barcode               = "[BARCODE]";
	                     /**
	                      * Holds the URL as it was before substitution, used in the preference key
	                      * for the remembered result.
	                      */
	                     String barcodeUrl;
	/**
	 * Static, so the scanner prompt text is shared by every instance.
	 */
	public static        String barcodeMessage        = "";
	public static        String errorMessage;
	// flag impostato dal fragment che lancia il fragment.
	public               String fRememberBarcode      = "0";
	// la ricerca da barcode puo' terminare con back, bisogna considerarlo
	private boolean wasBackPressed = false;

	/**
	 * When true, openUrl hides the sponsor banner through the host activity, which must implement
	 * BannerActivity.
	 */
	private    boolean                          allScreen          = false;
	private    boolean withBottomMargin = false;
	private    CharSequence                     actionbarTitle;
	private    WebView                          mWebView;
	public     String                           mUrl;
	private    MyWebChromeClient                mClient;
	private    FrameLayout                      mTargetView;
	private    FrameLayout                      mContentView;
	private    WebChromeClient.CustomViewCallback mCustomViewCallback;
	private    View                             mCustomView;
	private    ProgressDialog                   dialog;
	private    boolean                          fMenuBottoni;
	private    SharedPreferences prefs;
	private    String            idEvento;
	private    boolean pdfShown = false;
	private    String testoErrore;


	/**
	 * Called to do initial creation of a fragment.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Read before super.onCreate and reapplied in onCreateView; Html.fromHtml turns any markup
		// in the current title into plain text. Throws if the activity has no action bar.
		actionbarTitle = Html.fromHtml(getActivity().getActionBar().getTitle().toString()).toString();
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		/** memorizza o recupera il barcode */
		if(mUrl.contains(barcode)) {
			if("1".equals(fRememberBarcode)){
				// The key joins the event id and the unsubstituted URL, so each page of each event
				// remembers its own scan; an empty string means nothing has been stored yet.
				String barcodeCached = prefs.getString("com.pellaTia.apptc20.BARCODE."+idEvento+"."+mUrl,"");
				if("".equals(barcodeCached)){
					// Starts the scan; the substituted URL only becomes available later, in
					// onActivityResult.
					getBarcode();
				}else{
					mUrl = barcodeCached;
				}
			}else{
				getBarcode();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_view, container, false);
		setHasOptionsMenu(true);
		// The dialog stays up until page progress reaches 85 in onProgressChanged, or until the
		// fragment pauses.
		dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
		dialog.show();
		getActivity().getActionBar().setTitle(actionbarTitle);
		//leggo dalle preferenze i menu
		fMenuBottoni = prefs.getBoolean("com.pellaTia.apptc20.fMenuBottoni" + idEvento, false);
		return view;
	}


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mWebView = (WebView) view.findViewById(R.id.webView1);
		if( withBottomMargin ){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
			// margine solo in basso
			params.setMargins( 0, 0, 0, LayoutUtils.getPixelFromDp( getContext(), 70 ) );
			mWebView.setLayoutParams( params );
		}

		// Consumes every back key release. It only leaves fullscreen video when a custom view is
		// showing, but it still returns true when none is.
		view.setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				if(event.getAction() == KeyEvent.ACTION_UP)
				{
					if( keyCode == KeyEvent.KEYCODE_BACK )
					{
						if( mCustomView != null )
						{
							mClient.onHideCustomView();
						}
						return true;
					}
				}
				return false;
			}
		} );

		// Settings and clients must be in place before the first loadUrl below.
		setWebView();
		mContentView = (FrameLayout) view.findViewById( R.id.main_content );
		// On phones, fullscreen video goes into a target view in this layout; on other devices it
		// uses the activity's secondary container.
		if ("PHONE".equals(getResources().getString(R.string.deviceName)))
		{
			mTargetView = (FrameLayout) view.findViewById( R.id.target_view );
		}
		else
		{
			mTargetView = (FrameLayout) getActivity().findViewById( R.id.fragment_container0 );
		}
		// Initial load; onResume later reloads only when the URL has changed.
		if( mUrl != null )
		{
			mWebView.loadUrl( mUrl );
		}
	}

	public WebPageFragment( String url )
	{
		mUrl = url;
	}

	public WebPageFragment( String url, boolean allScreen ){
		mUrl = url;
		this.allScreen=allScreen;
	}

	public WebPageFragment( String url, boolean allScreen, boolean withBottomMargin ){
		mUrl = url;
		this.allScreen=allScreen;
		this.withBottomMargin = withBottomMargin;
	}


	public void setWebView()
	{
		WebSettings settings = mWebView.getSettings();
		settings.setPluginState( WebSettings.PluginState.ON );
		settings.setJavaScriptEnabled(true);

		settings.setUseWideViewPort( true );
		settings.setLoadWithOverviewMode( true );
		settings.setBuiltInZoomControls( true );
		settings.setDisplayZoomControls( false );
		settings.setSupportZoom( true );
		// Lets an HTTPS page load some HTTP content instead of blocking all of it.
		settings.setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
		// mClient is kept so the back key listener can call onHideCustomView on the same instance.
		mWebView.setWebViewClient( new MyWebViewClient());
		mClient = new MyWebChromeClient();
		mWebView.setWebChromeClient( mClient );

		//setto che la cache non deve essere applicativa
		mWebView.getSettings().setAppCacheEnabled(false);
		//setto che è vietato l'uso della cache al caricamento della pagina web
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	@Override
	public void onResume(){
		super.onResume();

		// Returning from a cancelled scan or from the file chooser clears both flags and skips the
		// reload, so the page and any upload in progress are kept.
		if(wasBackPressed || isSearchingFile){
			wasBackPressed = false;
			isSearchingFile = false;
		}else{
			// The URL after StringUtils.eliminaAmp is used both for the PDF check and as the new
			// mUrl.
			String urlElimAmp = StringUtils.eliminaAmp(mUrl);
			ActionBar actionBar = getActivity().getActionBar();
			if(fMenuBottoni&&actionBar!=null){
				setActionBarVisibility(false);
				actionBar.hide();
			}
			openUrl(urlElimAmp);
		}
	}

	private void openUrl(String urlElimAmp){
			// Only URLs ending in "pdf" take the download path. pdfShown limits this to once per
			// fragment, so later resumes don't download and open the viewer again.
			if( urlElimAmp.endsWith("pdf") && !pdfShown){
				pdfShown = true;
			// Downloads into the external cache under a folder named after the event, always with
			// the same file name.
			new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "prova.pdf", getActivity(), false) {
					@Override
					protected void doWithFile(File file) throws Exception
					{
						if(file!=null) {
							Uri path = Uri.fromFile(file);
							Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
							pdfIntent.setDataAndType(path, "application/pdf");
							pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							if(Build.VERSION.SDK_INT>=24){
								try{
									Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
									m.invoke(null);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							// Changing the drawer selection is best-effort; any error from it,
							// including a host that is not a ContainerActivity, is ignored.
							try {
								//deseleziono il programma attualmente aperto
								try {
									((ContainerActivity)getActivity()).selezionaPrimoNonProgrammaDrawer();
								}catch(Exception e){}

								startActivity(pdfIntent);
							} catch (ActivityNotFoundException e) {
								// Shown when no installed app handles the PDF type.
								Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
							}
						}
					}
		    }.execute(new String[]{urlElimAmp});
		}else {
				mUrl = urlElimAmp;
				if (mWebView != null) {
					mWebView.onResume();
					// getUrl is null before the first load; in that case nothing is loaded here
					// and the load from onViewCreated stands.
					if (mWebView.getUrl()!=null && !mWebView.getUrl().equals(mUrl))
					{
						mWebView.loadUrl(mUrl);
					}
				}
		}
		if( allScreen ){
			((BannerActivity)getActivity()).setSponsorVisibility( View.GONE );
		}
	}

	/*
	 * funzionalita barcode
	 */
	private void getBarcode() {
		// Without camera permission nothing happens, and the placeholder stays in the URL.
		if(PermissionUtils.checkPermissionCAMERA(getContext())) {
			GenericUtils.openCameraReader(this, barcodeMessage);
		}
	}

	// riceve il risultato del file chooser o della lettura del barcode
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_REQ_CODE:
					if( file_path == null )
					{
						return;
					}
					// parseResult yields null when the user cancels, which tells the page no file
					// was picked; clearing file_path keeps the callback from being answered twice.
					file_path.onReceiveValue( WebChromeClient.FileChooserParams.parseResult( resultCode, data ) );
					file_path = null;
					// Makes the following onResume skip the reload.
					isSearchingFile=true;
                break;
			case IntentIntegrator.REQUEST_CODE:
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if (result != null) {
					String contents = result.getContents();
					if (contents != null) {
						barcodeUrl = mUrl;
						// replace changes every occurrence of the placeholder, not just the first.
						mUrl = mUrl.replace(barcode, contents);
						if("1".equals(fRememberBarcode)){
							// Saved under the original URL, so the next fragment created with that
							// URL skips the scan and loads this result.
							prefs.edit().putString("com.pellaTia.apptc20.BARCODE."+idEvento+"."+barcodeUrl, mUrl).apply();
						}
						closeMenu();
					} else if (resultCode == Activity.RESULT_CANCELED) {
						Log.d("BARCODE", "RESULT_CANCELED");
						wasBackPressed=true;
					}
				}
				break;
        }
	}

	private class MyWebChromeClient extends WebChromeClient
    {
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView( View view, CustomViewCallback callback )
        {
            // The callback is kept so onHideCustomView can tell the WebView that fullscreen has
            // ended.
            mCustomViewCallback = callback;
            mTargetView.addView( view );
            mCustomView = view;
            mContentView.setVisibility( View.GONE );
			if ("PHONE".equals(getResources().getString(R.string.deviceName)))
			{
				mTargetView.setVisibility( View.VISIBLE );
			}
            mTargetView.bringToFront();
			((BannerActivity)getActivity()).setSponsorVisibility( View.GONE );
        }

        @Override
        public void onHideCustomView()
        {
        	// The guard stops repeated hide calls, for example from the back key, from touching a
        	// view already removed.
        	if( mCustomView == null )
        	{
        		return;
        	}
            mCustomView.setVisibility( View.GONE );
            mTargetView.removeView( mCustomView );
            mCustomView = null;
			if ("PHONE".equals(getResources().getString(R.string.deviceName)))
			{
				mTargetView.setVisibility( View.GONE );
			}
			mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility( View.VISIBLE );
			((BannerActivity)getActivity()).setSponsorVisibility( View.VISIBLE );
        }

        @Override
        public void onCloseWindow( WebView window )
        {
            super.onCloseWindow( window );
        }

        @Override
        public void onProgressChanged( WebView view, int newProgress )
        {
            Activity activity = getActivity();
            if(activity!=null) {
				// The activity progress scale runs to 10000, so page progress 85 becomes 8500;
				// from 85 on, the loading dialog is dismissed.
				activity.setProgress(newProgress * 100);
				if (newProgress >= 85) {
					dialog.dismiss();
				}
			}else{
            	// With the fragment detached, the code only closes the dialog if it is still
            	// visible.
            	if(dialog!=null&&dialog.isShowing()){
            		dialog.dismiss();
				}
			}
        }

        // metodo delle interfacce WebCromeClient per gestire i file
        @Override
        public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback,
                                          FileChooserParams fileChooserParams )
        {
			// A request still pending is answered with null first, so each callback gets a value.
			if( file_path != null )
			{
				file_path.onReceiveValue( null );
				file_path = null;
			}
			file_path = filePathCallback;
			Intent intent = fileChooserParams.createIntent();
			try
			{
				startActivityForResult( intent, FILE_REQ_CODE );
			}
			catch( ActivityNotFoundException e )
			{
				file_path = null;
				Log.e( getClass().getSimpleName(), "Impossibile aprire il file chooser" );
				isSearchingFile=false;
				// Returning false after clearing the callback tells the WebView the request was
				// not handled.
				return false;
			}
			isSearchingFile=true;
			return true;
        }
    }

    private class MyWebViewClient extends WebViewClient
    {
		private final String googleDocs = "https://docs.google.com/viewer?url=";
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
			// Links ending in ".pdf" go to PdfViewer, and every other link loads in this same
			// WebView; returning true stops the WebView's own handling.
			if(url.endsWith(".pdf")){
				//è un file esterno
				PdfViewer.showPdf(WebPageFragment.this.getContext(), url);
			}else {
            	view.loadUrl( url );
			}
            return true;
        }

		/**
		 * HTTP error responses arrive here and no extra action is taken.
		 */
		@Override
		public void onReceivedHttpError(
				WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		}
    }
/*
 * funzionalita barcode
 */
	private void closeMenu() {
		// A ContainerActivity closes its own menu. Otherwise the host is cast to AppActivity, and
		// its bottom panel closes only in menu-buttons mode.
		if(getActivity() instanceof ContainerActivity) {
			((ContainerActivity) getActivity()).chiudiMenu(fMenuBottoni);
		} else {
			if(fMenuBottoni) {
				((AppActivity) getActivity()).getBottomPanel().closeBottomPanel();
			}
		}
	}

	/**
	 * consente di mostrare o nascondere la actionbar
	 * @param isToShow
	 */
	private void setActionBarVisibility(Boolean isToShow){
		// Posted to the UI thread because it changes view padding.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The tablet container is tried first, and fragment_container is used when it is
				// absent.
				View view = getActivity().findViewById(R.id.relative_tablet_container);
				if(view==null){
					view = getActivity().findViewById(R.id.fragment_container);
				}
				if(isToShow){
					ActionBar actionBar = getActivity().getActionBar();
					if(actionBar!=null) {
						actionBar.show();
						// When the bar is shown, top padding equal to its height keeps content
						// from sitting under it; when hidden, the padding is removed.
						view.setPadding(0,actionBar.getHeight(),0,0);
					}
				}else{
					view.setPadding(0,0,0,0);
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		Fragment mainFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		Fragment secondaryFragment = getFragmentManager().findFragmentById(R.id.fragment_container0);
		// la actionbar resta nascosta se si passa a un'altra pagina web
		boolean isNextWebPage = mainFragment != null ? mainFragment instanceof WebPageFragment
				: secondaryFragment != null ? secondaryFragment instanceof WebPageFragment : false;
		// Restores the action bar hidden in onResume only when the next fragment is not another
		// WebPageFragment. The main container decides whenever it holds a fragment; the secondary
		// one is checked only when it doesn't.
		if(fMenuBottoni && !isNextWebPage){
			setActionBarVisibility(true);
		}
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		// While the chooser is open the WebView keeps running, so the page waiting for the upload
		// result keeps its state.
		if(!isSearchingFile){
			mWebView.stopLoading();
			mWebView.onPause();
		}
		((BannerActivity)getActivity()).setSponsorVisibility( View.VISIBLE );
	}

    @Override
    public void onDestroy() {
		mWebView.stopLoading();
		dialog.dismiss();
    	super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_menu, menu);
        final String idEvento;
		SharedPreferences preferences = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = preferences.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // For the event id "appMULTI" the hashtag is read with the suffix "0"; an empty hashtag
        // hides the button.
        final String hashtag = preferences.getString("com.pellaTia.apptc20.HASHTAG" + ("appMULTI".equals(idEvento)?"0":idEvento), "");
        MenuItem item = menu.findItem(R.id.btn_twitter);
        if(!"".equals(hashtag)) {
            item.setVisible(true);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/hashtag/" + hashtag));
                    startActivity(i);
                    // Returning false leaves the click open to further handling.
                    return false;
                }
            });
        }else{
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    //    controllare il permesso dell'applicazione
	public boolean file_permission() {
		// On API 23 and above, if either storage or camera permission is missing, it requests both
		// and returns false. Below 23, or with both granted, it returns true.
		if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, FILE_REQ_CODE);
			return false;
		} else
			return true;
	}

    //   metodo di creazione dell'immagine
	private File create_image() throws IOException {
		// The name is "img_" plus the formatted current time and "_"; createTempFile adds random
		// digits and ".jpg" in the public Pictures folder, and throws IOException on failure.
		@SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "img_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

    //    metodo di creazione del video
	private File create_video() throws IOException {
		@SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
		String videoFileName = "file_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// createTempFile adds digits to the prefix, so two files made within the same formatted
		// time still get different names.
		return File.createTempFile(videoFileName, ".3gp", storageDir);
	}
}
