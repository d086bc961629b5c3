/*
 * Uploads one image file to the Foto Manager server in the background as a multipart/form-data
 * POST and returns the response body. The constructor argument tipo chooses the target URL:
 * ROTOLINO posts the photo to a roll, and ESPOSITORE, which needs the constructor that also takes
 * idEvento, posts it to an expositor. The image is decoded and re-encoded as JPEG at quality 60
 * between the part header and the closing boundary. Any failure, or a status other than 200,
 * yields null.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPhotoTask extends AsyncTask<String, Void, String>{
	
	private String idRoll;
	private Context context;
	private File img;
	private String titolo;
	int bytesRead, bytesAvailable, bufferSize;
	byte[] buffer;
	int maxBufferSize = 1024 * 1024;
	DataInputStream inputStream = null;
	private int tipoRotolino;
	
	/**
	 * Values for the tipo constructor argument; they select the upload URL in doInBackground.
	 */
	public static final int ROTOLINO = 0;
	public static final int ESPOSITORE = 1;
	
	/**
	 * Sets the multipart boundary; the Content-Type header and the part delimiters must use the
	 * same string.
	 */
	private String boundary = "*****";
	String crlf = "\r\n";
	String twoHyphens = "--";
	String attachmentName = "bitmap";
	String attachmentFileName = "bitmap.bmp";
	
	private String idEvento;
	
	public UploadPhotoTask(String idRoll,Context context, String titolo, String urlAvatar, int tipo){
		this.idRoll = idRoll;
		this.context = context;
		this.titolo = titolo;
		// urlAvatar is used as a local file path, not a network address.
		this.img = new File(urlAvatar);
		this.tipoRotolino = tipo;
	}
	
	/**
	 * Needed for ESPOSITORE uploads, the only case that reads idEvento.
	 */
	public UploadPhotoTask(String idEvento,String idRoll,Context context, String titolo, String urlAvatar, int tipo){
		this(idRoll, context, titolo, urlAvatar, tipo);
		this.idEvento = idEvento;
	}

	@Override
	protected String doInBackground(String... params) {
		String result;
		try {
			HttpURLConnection connection = null;
			
			URL url = null;
			
			// Any other tipo leaves url null, so openConnection throws and the catch returns null.
			switch(tipoRotolino)
			{
				case ROTOLINO:
					url = new URL(FotoManagerUrlGetter.getInsertPhotoUrl(context, idRoll, titolo));
					break;
				case ESPOSITORE:
					url = new URL(FotoManagerUrlGetter.getInsertPhotoExpUrl(context, idEvento, idRoll, titolo));
					break;
			}
			
			connection = (HttpURLConnection)url.openConnection();  
	        connection.setUseCaches(false);  
	        connection.setDoOutput(true);  
	  
	        connection.setRequestMethod("POST");  
	        connection.setRequestProperty("Connection", "Keep-Alive");  
	        connection.setRequestProperty("Cache-Control", "no-cache");  
	        connection.setRequestProperty(  
	                "Content-Type", "multipart/form-data;boundary=" + this.boundary);  
	        DataOutputStream request = new DataOutputStream(  
	                connection.getOutputStream());  
	        // Opens the single part, named "bitmap" with file name "bitmap.bmp"; the empty line
	        // that follows ends the part headers.
	        request.writeBytes(this.twoHyphens + this.boundary + this.crlf);  
	        request.writeBytes("Content-Disposition: form-data; name=\"" +  
	        		this.attachmentName + "\";filename=\"" +
	        			this.attachmentFileName + "\"" + this.crlf); 
	        request.writeBytes(this.crlf);  
	          
	        Bitmap bmap = BitmapFactory.decodeStream(new FileInputStream(img));
	        Log.d("UPLOAD", "Image size"+bmap.getHeight()+"x"+bmap.getWidth());
	        // The JPEG bytes go straight to the connection stream; DataOutputStream does no
	        // buffering, so they land after the header already written and before the trailer.
	        bmap.compress(Bitmap.CompressFormat.JPEG, 60, connection.getOutputStream());
	        
	        request.writeBytes(this.crlf);  
	        // The closing delimiter "--*****--" ends the multipart body.
	        request.writeBytes(this.twoHyphens + this.boundary +  
	                this.twoHyphens + this.crlf);  
	          
	        request.flush();  
	        request.close();  
	        Log.d("UPLOAD", "aperta connessione");
	        connection.connect();

			result = getResult(connection, 0);
		} catch (Exception e) {
			Log.d("UPLOAD", "ERRORE "+e.getLocalizedMessage());
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Reads the body line by line only on HTTP 200, adding "\n" after each line; any other status
	 * or an IOException returns null.
	 */
	private String getResult(HttpURLConnection connection, int trial) {
		String toRet = null;
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream stream = new BufferedInputStream(connection.getInputStream());

				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				reader.close();
				toRet = sb.toString();

				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return toRet;

	}


	
}
