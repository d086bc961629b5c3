/*
 * Plays a recorded talk with slides kept in step with the audio. onCreate picks the layout, starts
 * the banner and sponsor loaders, and fetches a plist describing the talk. init parses that plist
 * into slide timings and four header strings, downloadAllSlides fetches the slides one after
 * another into timeSlide, and displayInfo prepares the MP3 asynchronously. Once onPrepared starts
 * playback, a single-thread scheduler posts a message every 200 ms to Monitorhandler, which runs
 * mediaPlayerMonitor on the main thread to move the seek bar, clock and slide. The lifecycle
 * methods stop and restart that observer and the sponsor rotation, and onStop releases the player
 * and deletes the downloaded files.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("HandlerLeak")
public class AttoActivity extends Activity implements
		MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {
	private Monitorhandler monitorHandler;
	private TextView timeTxt, slideNTxt;
	private MediaPlayer mediaPlayer;
	private SeekBar progressBar;
	private ScheduledExecutorService playbackObserver;
	private ImageView slideView,sponsor;
	/**
	 * Slide start time in whole seconds mapped to the downloaded slide file; the sorted keys let
	 * floorEntry, lowerKey and higherKey find the slide for any second.
	 */
	private TreeMap<Long, File> timeSlide;
	private File currentSlide;
	/**
	 * Playback second at which the shown slide was last changed; prevSlide and nextSlide measure
	 * from it.
	 */
	private long currentPos;
	/**
	 * Theme colour used to tint the close text, buttons, thumb and progress layer.
	 */
	private int verdone;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * The first four strings of the plist's third array, in order: first is a path segment of
	 * every remote slide and audio URL, second names the MP3, and third and fourth fill the
	 * speaker name and title.
	 */
	private String first, second, third, fourth;
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;
	private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
	/**
	 * Index of the next sponsor bitmap to show; it wraps modulo the list size.
	 */
	private int start = 0;
	/**
	 * Slide entries from the plist's second array, each split on '-' into a slide name at index 0
	 * and a start time in milliseconds at index 1.
	 */
	private ArrayList<String[]> tempsList;
	private String URL, INFO_URL;

	public AttoActivity() {
		super();
		timeSlide = new TreeMap<Long, File>();
		tempsList = new ArrayList<String[]>();
	}

	/**
	 * Runs on the main thread about every 200 ms; it does nothing unless audio is playing, so a
	 * paused player freezes the clock, bar and slide.
	 */
	protected void mediaPlayerMonitor() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			int currentPosition = mediaPlayer.getCurrentPosition();
			progressBar.setProgress(currentPosition);

			int timeInSeconds = currentPosition / 1000;
			// Minutes are zero-padded only when below 10, and seconds always to two digits: 75300
			// ms gives 75 s and "01:15", while 605 s gives "10:05".
			timeTxt.setText(((timeInSeconds) / 60 < 10) ? "0"
					+ ((timeInSeconds) / 60) + ":"
					+ ((timeInSeconds % 60) < 10 ? "0" : "")
					+ ((timeInSeconds % 60)) : ((timeInSeconds) / 60) + ":"
					+ ((timeInSeconds % 60) < 10 ? "0" : "")
					+ ((timeInSeconds % 60)));
			// Picks the latest slide starting at or before the current second: with keys 0, 12 and
			// 30, position 13800 ms gives second 13 and the slide at 12.
			Map.Entry<Long, File> entry = timeSlide
					.floorEntry((long) currentPosition / 1000);
			if (entry != null) {
				File sl = entry.getValue();
				// The bitmap is decoded only when the slide actually changes, not on every tick.
				if (sl != null && !sl.equals(currentSlide)) {
					currentPos = (long) (currentPosition) / 1000;
					synchronized (currentSlide) {
						currentSlide = sl;
					}
					slideView.setImageBitmap(BitmapFactory.decodeFile(sl
							.getAbsolutePath()));
					slideNTxt.setText(Html.fromHtml(sl.getName()).toString());
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		URL = getString(R.string.indirizzo) + getString(R.string.atto_cartella);
		INFO_URL = getString(R.string.indirizzo) + getString(R.string.atto_info);
		// The device extra must be present; any value containing PHONE selects the compact layout.
		String smallScreen = getIntent().getStringExtra("device");
		if (smallScreen.contains("PHONE"))
			setContentView(R.layout.activity_player_small);
		else
			setContentView(R.layout.activity_player);

		currentSlide = new File(getFilesDir().getAbsolutePath()
				+ File.separator + idEvento + File.separator + "slides");
		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// The per-event colour key wins, then the shared multi-event key, then the platform light
		// background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALEappMULTI",
				getResources().getColor(android.R.color.background_light)));
		ImageView header = (ImageView) findViewById(R.id.header);
		sponsor = (ImageView) findViewById(R.id.sponsor);
		if (sponsor != null && header != null) {
			// Loads the HOME banner data asynchronously; the parsed result fills the header and
			// sponsorList later, which is why the rotation tolerates an empty list.
			new FileFinder(AttoActivity.this) {
				protected void onPostExecute(File file) {
					super.onPostExecute(file);
					try {
						if (file != null) {
							ContainerActivity.impostaImmaginiBanner(
									new WauXMLDomParser(
											new FileInputStream(file)),
									AttoActivity.this, idEvento, header,
									sponsorList);
						}
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				};
			}.execute(new String[] { "HOME" });
			timerSponsorHandler = new Handler();
			timerSponsorRunnable = new Runnable() {
				@Override
				public void run() {
					// Runs every 10 s. While sponsorList is empty it only reschedules itself, so
					// bitmaps that arrive later are picked up. With three bitmaps and start at 2,
					// it shows the third and wraps start to 0.
					int size = sponsorList.size();
					if (size != 0) {
						sponsor.setImageBitmap(sponsorList.get(start));
						start = (start + 1) % size;
					}
					timerSponsorHandler.postDelayed(this, 10000L);
				}
			};
		}
		try {
			// The tags set here are the switch values in onClick: 0 closes the activity and 1
			// toggles the control bars.
			TextView button = (TextView) findViewById(R.id.player_control_header).findViewById(R.id.player_close_btn);
			button.setTextColor(verdone);
			button.setOnClickListener(this);
			button.setTag(0x00);
			View slide = findViewById(R.id.player_slide_img);
			slide.setOnClickListener(this);
			slide.setTag(0x01);
		} catch (NullPointerException e) {
			ContainerActivity.handleException(e);
		}
		try {
			String serial = prefs.getString("serialNumber", " ");
			// Downloads the talk plist to audioTemp.xml in the files directory, passing the local
			// path first and then the info URL built from the idRelazioneOld extra and the stored
			// serial.
			new FileFinder(this) {
				protected void onPostExecute(java.io.File result) {
					super.onPostExecute(result);
					try {
						// A null result shows an error dialog whose OK button closes the activity;
						// otherwise parsing and playback setup begin.
						if (result == null
								|| "tempiRelazione File does not exists!"
										.equals(result)) {
							Log.w("SIMONE", "ERRORE RELAZIONE");
							AlertDialog.Builder alert = new AlertDialog.Builder(
									AttoActivity.this);
							alert.setMessage(R.string.errore_download)
									.setNeutralButton(R.string.dialog_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
													AttoActivity.this.finish();
												}
											});
							alert.create().show();
						} else {
							Log.w("SIMONE", "Scaricata plist relazione");
							init(result);
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				};
			}.execute(new String[] {
					getFilesDir().getAbsolutePath() + File.separator + "audioTemp.xml",
					INFO_URL + getIntent().getStringExtra("idRelazioneOld") + "&s=" + serial});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs on the main thread after the plist has been saved. It binds and tints the player
	 * controls, parses the plist, and then starts the slide downloads and the audio preparation.
	 */
	protected void init(File result) throws XmlPullParserException,
			IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		slideView = ((ImageView) findViewById(R.id.player_slide_img));
		progressBar = ((SeekBar) findViewById(R.id.player_seek_bar));
		progressBar.setOnSeekBarChangeListener(this);
		Drawable dr = getResources().getDrawable(R.drawable.seekbar);
		progressBar.setProgressDrawable(dr);
		Drawable customThumb = getResources().getDrawable(
				android.R.drawable.radiobutton_off_background);
		customThumb.setColorFilter(verdone,
				android.graphics.PorterDuff.Mode.SRC_IN);
		progressBar.setThumb(customThumb);
		ImageView play = ((ImageView) findViewById(R.id.player_play_btn));
		ImageView pre = ((ImageView) findViewById(R.id.player_back_btn));
		ImageView succ = ((ImageView) findViewById(R.id.player_next_btn));
		play.getDrawable().setColorFilter(verdone,
				android.graphics.PorterDuff.Mode.MULTIPLY);
		pre.getDrawable().setColorFilter(verdone,
				android.graphics.PorterDuff.Mode.MULTIPLY);
		succ.getDrawable().setColorFilter(verdone,
				android.graphics.PorterDuff.Mode.MULTIPLY);

		LayerDrawable pg = (LayerDrawable) progressBar.getProgressDrawable();
		ClipDrawable progress = (ClipDrawable) (pg).findDrawableByLayerId(R.id.progressshape);
		progress.setColorFilter(verdone,
				android.graphics.PorterDuff.Mode.SRC_IN);
		slideNTxt = (TextView) findViewById(R.id.player_slide_n_txt);
		timeTxt = (TextView) findViewById(R.id.player_time_txt);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		File file = new File(getFilesDir().getAbsolutePath() + File.separator
				+ "audioTemp.xml");
		// Reads the fixed audioTemp.xml path, the same file onCreate asked FileFinder to write.
		BufferedReader br = new BufferedReader(new FileReader(file));
		// skip the plist header lines
		br.readLine();
		br.readLine();
		br.readLine();
		br.readLine();
		parser.setInput(br);
		int eventType = parser.getEventType();
		// nArray counts the array start tags seen so far. Strings inside the second array are
		// slide entries, and the first four strings of the third array fill first to fourth.
		int nArray = 0;
		int nChild = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("array")) {
					nArray++;
					if (nArray == 2) {
						nChild = 0;
					}
				} else if (name.equals("string")) {
					// Advances to the string's text event; the next call at the end of the loop
					// then moves past it.
					while (eventType != XmlPullParser.TEXT)
						eventType = parser.next();
					if (nArray == 2) {
						// An entry such as "slide3-45000" becomes {"slide3", "45000"}.
						String[] args = parser.getText().split("\\-");
						tempsList.add(args);
					} else if (nArray == 3) {
						nChild++;
						switch (nChild) {
						case 1:
							first = parser.getText();
							break;
						case 2:
							second = parser.getText();
							break;
						case 3:
							third = parser.getText();
							break;
						case 4:
							fourth = parser.getText();
							break;
						}
					}
				}
			}
			eventType = parser.next();
		}
		br.close();
		downloadAllSlides(0);
		displayInfo();
	}

	/**
	 * Downloads slides strictly one at a time: each completion callback starts index i + 1, so
	 * timeSlide fills in list order. The chain ends at the end of tempsList, or once audioTemp.xml
	 * is gone, which onStop causes by deleting it.
	 */
	private void downloadAllSlides(int i) {
		if (i < tempsList.size() && new File(getFilesDir().getAbsolutePath()
				+ File.separator + "audioTemp.xml").exists()) {
			final String[] slideInfo = tempsList.get(i);
			String slidePath = getFilesDir().getAbsolutePath() + File.separator + idEvento
					+ File.separator + "slides" + File.separator
					+ slideInfo[0];
			// Entries whose name resolves outside the slides directory, for example through "../",
			// are logged and skipped without stopping the chain.
			if (!isInSlidesDir(slidePath)) {
				Log.w("SLIDE", "Percorso slide non valido: " + slideInfo[0]);
				downloadAllSlides(i + 1);
				return;
			}
			new FileFinder(this) {
				protected void onPostExecute(File file) {
					super.onPostExecute(file);
					Log.i("SLIDE SCARICATA", String.valueOf(file));
					if (file != null)
						timeSlide.put(Long.parseLong(slideInfo[1]) / 1000, file);
					downloadAllSlides(i + 1);
				};
			}.execute(new String[] {
					slidePath, URL + first + slideInfo[0] + ".jpg" });
		}
	}

	/**
	 * Both paths are resolved canonically, so ".." segments are collapsed before the prefix test.
	 * The trailing separator stops a sibling such as "slides2" from matching. Any IOException
	 * yields false.
	 */
	private boolean isInSlidesDir(String path) {
		File dir = new File(getFilesDir().getAbsolutePath() + File.separator
				+ idEvento + File.separator + "slides");
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The speaker image loads only when the url extra is present and is saved at the path extra.
	 * The name and title are filled from third and fourth.
	 */
	private void displayInfo() {
		String url = getIntent().getStringExtra("url");
		String meta = getIntent().getStringExtra("path");
		if (url != null) {
			new FileFinder(this) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					Log.i(this.getClass().toString(),
							"Inserimento immagine relatore");
					if (result != null) {
						((ImageView) findViewById(R.id.player_speaker_img))
								.setImageBitmap(BitmapFactory
										.decodeFile(result.getAbsolutePath()));
					}
				}
			}.execute(new String[] { meta, url });
		}
		((TextView) findViewById(R.id.player_speaker_nome)).setText(Html
				.fromHtml(third).toString());
		((TextView) findViewById(R.id.player_title)).setText(Html
				.fromHtml(fourth).toString());
		try {
			// The audio URL is the base URL, then first, then second, then "_a.mp3".
			mediaPlayer.setDataSource(URL + first + second + "_a.mp3");
			// prepareAsync buffers off the main thread, and onPrepared fires only if it
			// succeeds; setup errors are only logged. Until then monitorHandler stays null.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the slide keyed at second 0 if it has already downloaded. It sizes the seek bar in
	 * milliseconds to match getCurrentPosition and seekTo, swaps the icon to pause, and starts the
	 * audio. Only then does it create the handler and observer, so a non-null monitorHandler marks
	 * that playback has begun.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.w("SIMONE", "pronto MP3");
		File f = timeSlide.get((long) 0);
		if (f != null) {
			synchronized (currentSlide) {
				currentSlide = f;
			}
			currentPos = 0;
			slideView.setImageBitmap(BitmapFactory.decodeFile(f
					.getAbsolutePath()));
			slideNTxt.setText(Html.fromHtml(f.getName()).toString());
		}
		progressBar.setMax(mediaPlayer.getDuration());
		Drawable p = getResources().getDrawable(R.drawable.pause);
		p.setColorFilter(verdone, android.graphics.PorterDuff.Mode.MULTIPLY);
		((ImageButton) findViewById(R.id.player_play_btn)).setImageDrawable(p);
		mediaPlayer.start();
		monitorHandler = new Monitorhandler();
		avviaOsservatore();
	}

	/**
	 * Each call builds a new executor, because one that has been shut down cannot be restarted.
	 * The background thread only posts messages; all view updates happen in Monitorhandler.
	 */
	private void avviaOsservatore() {
		playbackObserver = Executors.newScheduledThreadPool(1);
		// Creo un thread che collegato all'handler fa partire il thread per il
		// monitoraggio informazioni
		playbackObserver.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				monitorHandler.sendMessage(monitorHandler.obtainMessage());
			}
		}, 200, 200, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onPause() {
		// The observer is shut down rather than paused; onResume starts a new one but does not
		// resume audio.
		if (playbackObserver != null) {
			playbackObserver.shutdownNow();
		}
		super.onPause();
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		if (timerSponsorHandler != null)
			timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the observer only when playback had already begun and onPause had shut it down.
		// On first launch, onPrepared starts it instead.
		if (monitorHandler != null && mediaPlayer != null && playbackObserver != null
				&& playbackObserver.isShutdown())
			avviaOsservatore();
		// Sponsor rotation restarts from the first bitmap, and the next change comes after 10 s.
		start = 0;
		if (sponsorList.size() != 0)
			sponsor.setImageBitmap(sponsorList.get(start));
		if (timerSponsorHandler != null)
			timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000L);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek, and only while playing. The monitor's own setProgress calls arrive
		// with fromUser false, so they cause no loop. Progress is in milliseconds because
		// onPrepared set max to the duration.
		if (fromUser)
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.seekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Marks where the drag ended as secondary progress.
		seekBar.setSecondaryProgress(seekBar.getProgress());
	}

	public void playTouched(View view) {
		// No player after onStop, and none that can start before onPrepared.
		if (mediaPlayer == null || monitorHandler == null)
			return;
		// The icon is chosen before toggling: a playing player gets the play icon because it is
		// about to pause.
		Drawable b = getResources().getDrawable(
				mediaPlayer.isPlaying() ? R.drawable.play : R.drawable.pause);
		b.setColorFilter(verdone, android.graphics.PorterDuff.Mode.MULTIPLY);
		ImageButton ib = (ImageButton) view;
		if (mediaPlayer.isPlaying())
			mediaPlayer.pause();
		else
			mediaPlayer.start();
		ib.setImageDrawable(b);
	}

	public void prevSlide(View view) {
		Log.i("Scorri slide", "Premuto pulsante slide precedente");
		// floorKey finds the current slide's start and lowerKey the one before it. With keys 0, 30
		// and 75 and currentPos 40, it seeks to 0 ms. Nothing happens while paused or on the first
		// slide.
		Long key = timeSlide.floorKey(currentPos);
		Long precKey = key == null ? null : timeSlide.lowerKey(key);
		if (precKey != null) {
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.seekTo(Integer.valueOf(precKey.toString()) * 1000);
		}
	}

	public void nextSlide(View view) {
		Log.i("Scorri slide", "Premuto pulsante slide successiva");
		// With keys 0, 30 and 75 and currentPos 40, higherKey gives 75 and the player seeks to
		// 75000 ms. Nothing happens while paused or on the last slide.
		Long key = timeSlide.higherKey(currentPos);
		if (key != null) {
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.seekTo(Integer.valueOf(key.toString()) * 1000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playbackObserver != null) {
			playbackObserver.shutdownNow();
		}
		if (mediaPlayer != null) {
			// After release the player must not be used again; reset stops it in any state, even
			// while prepareAsync is still buffering, where stop would throw.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Deleting the plist also ends any slide download chain still running.
		new File(getFilesDir().getAbsolutePath() + File.separator
				+ "audioTemp.xml").delete();

		File dir = new File(getFilesDir().getAbsolutePath() + File.separator
				+ idEvento + File.separator + "slides");
		// Only direct children are deleted; File.delete on the directory succeeds only once it is
		// empty.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File f = new File(dir, children[i]);
				boolean result = f.delete();
				Log.i("CANCELLATO" + f.toString(), String.valueOf(result));
			}
			dir.delete();
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is unboxed to an int; values other than 0 and 1 are ignored.
		switch ((int) v.getTag()) {
		case 0x00:
			finish();
			break;
		case 0x01:
			showHideControl();
			break;
		}
	}

	private void showHideControl() {
		// The header's visibility decides the state of both bars, so they always toggle together.
		if (findViewById(R.id.player_control_header).getVisibility() == View.VISIBLE) {
			findViewById(R.id.player_control_header)
					.setVisibility(View.GONE);
			findViewById(R.id.player_control_footer).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.player_control_header).setVisibility(
					View.VISIBLE);
			findViewById(R.id.player_control_footer)
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		if (playbackObserver != null) {
			// shutdown lets an already running pass finish but starts no new runs.
			playbackObserver.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Created in onPrepared on the main thread, so messages posted from the observer thread are
	 * handled there, and each one triggers one monitor pass.
	 */
	private class Monitorhandler extends Handler {
		@Override
		public void handleMessage(Message mesg) {
			mediaPlayerMonitor();
		}
	}
}
