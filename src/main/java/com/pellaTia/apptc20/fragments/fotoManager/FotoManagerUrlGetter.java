/*
 * Builds server request URLs by appending fixed query strings and the given values to the base
 * address in the indirizzo string resource. Roll, photo and FOTO_SCHEDE_ESPOSITORI calls differ by
 * endpoint and by the nativeeditor_status they send. Values are appended as passed, and only
 * getRemoteUrl encodes its id. getRemoteUrl and getFileForSezione read the same section keys,
 * which lets FotoManagerFileFinder turn one key into a download URL and a local file.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.net.Uri;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;

public class FotoManagerUrlGetter{
    
    /**
     * Unlike getEditRollUrl, gr_id is a fixed value rather than a row id, and the status is
     * inserted.
     */
    public static String getInsertRollUrl(Context context, String ID_EVENTO, String DESCRIPTION) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(context.getResources().getString(R.string.indirizzo));
    	sb.append("rolls.do?fun=upd&_ID_EVENTO=");
    	sb.append(ID_EVENTO);
    	sb.append("&_N_ORDINE=1&gr_id=1412944724565&Description=");
    	sb.append(DESCRIPTION);
    	sb.append("&!nativeeditor_status=inserted");
    	return sb.toString();
    }
    
    /**
     * ID_EVENTO and DESCRIPTION go into the query unencoded, and the roll row is chosen by id
     * through gr_id.
     */
    public static String getEditRollUrl(Context context, String ID_EVENTO, String DESCRIPTION, String id) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(context.getResources().getString(R.string.indirizzo));
    	sb.append("rolls.do?fun=upd&_ID_EVENTO=");
    	sb.append(ID_EVENTO);
    	sb.append("&_N_ORDINE=1&gr_id=");
    	sb.append(id);
    	sb.append("&Description=");
    	sb.append(DESCRIPTION);
    	sb.append("&!nativeeditor_status=updated");
    	return sb.toString();
    }
    
    /**
     * Carries no Description; the roll is named only by gr_id, with status deleted.
     */
    public static String getDeleteRollUrl(Context context, String ID_EVENTO, String ID) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(context.getResources().getString(R.string.indirizzo));
    	sb.append("rolls.do?fun=upd&_ID_EVENTO=");
    	sb.append(ID_EVENTO);
    	sb.append("&_N_ORDINE=1&gr_id=");
    	sb.append(ID);
    	sb.append("&!nativeeditor_status=deleted");
    	return sb.toString();
    }

    
    
	public static String getDeletePhotoUrl(Context context, String id) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(context.getResources().getString(R.string.indirizzo));
		sb.append("foto.do?dummy=1412952470947&fun=upd&Id=");
		sb.append(id);
		sb.append("&!nativeeditor_status=deleted");
		return sb.toString();
	}
	
	/**
	 * TITOLO is put into the query unchanged, so ID_ROLL 5 and title Mare give
	 * ...&_ID_ROLL=5&_TITOLO=Mare; the file itself is not part of this URL.
	 */
	public static String getInsertPhotoUrl(Context context, String ID_ROLL, String TITOLO) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(context.getResources().getString(R.string.indirizzo));
		sb.append("foto.do?fun=uploadFotoFromApp&mode=html5&!nativeeditor_status=inserted");
		sb.append("&_ID_ROLL=");
		sb.append(ID_ROLL);
		sb.append("&_TITOLO=");
		sb.append(TITOLO);
		return sb.toString();
	}
	
	public static String getUpdatePhotoUrl(Context context, String ID, String TITOLO) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(context.getResources().getString(R.string.indirizzo));
		sb.append("foto.do?dummy=1412954231712&fun=upd&!nativeeditor_status=updated");
		sb.append("&_ID_FOTO=");
		sb.append(ID);
		sb.append("&_TITOLO=");
		sb.append(TITOLO);

		return sb.toString();
	}
	
	/**
	 * PHOTOEXP URL
	 */
	
	public static String getUpdatePhotoExpUrl(Context context, String id, String description){
		StringBuilder sb = new StringBuilder();
		sb.append(context.getResources().getString(R.string.indirizzo));
		sb.append("model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=upd&!nativeeditor_status=updated&");
		sb.append("_ID_FOTO=");
		sb.append(id);
		sb.append("&_DESCRIZIONE=");
		sb.append(description);
		return sb.toString();
	}
	
	public static String getInsertPhotoExpUrl(Context context, String ph, String _ID_SCHEDA, String _DESCRIZIONE){
		StringBuilder sb = new StringBuilder();
		sb.append(context.getResources().getString(R.string.indirizzo));
		sb.append("model.do?model=FOTO_SCHEDE_ESPOSITORI&ISIOS=true&fun=upd&mode=html5&!nativeeditor_status=inserted&");
		sb.append("ph=FOTO_FILE_PLACEHOLDER&");
		sb.append("_ID_SCHEDA=");
		sb.append(_ID_SCHEDA);
		sb.append("&_DESCRIZIONE=");
		sb.append(_DESCRIZIONE);
		return sb.toString();
	}
	
	public static String getDeletePhotoExpUrl(Context context, String _ID_FOTO){
		StringBuilder sb = new StringBuilder();
		sb.append(context.getResources().getString(R.string.indirizzo));
		sb.append("model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=upd&!nativeeditor_status=deleted");
		sb.append("&_ID_FOTO=");
		sb.append(_ID_FOTO);
		return sb.toString();
	}
	
	
	
	public static String getRemoteUrl(Context context, String sezione) {
		// Matched by contains and checked before E#, so any key holding R# takes this branch. The
		// id is the text after the first # up to any next one, so "R#42" yields base +
		// "foto.do?fun=getAll&_ID_ROLL=42".
		if(sezione.contains("R#")){
			String ID_ROLL = sezione.split("#")[1];
			
			StringBuilder sb = new StringBuilder();
			sb.append(context.getResources().getString(R.string.indirizzo));
			sb.append("foto.do?fun=getAll");
			sb.append("&_ID_ROLL=");
			sb.append(Uri.encode(ID_ROLL));
			return sb.toString();
			
		}
		// E# keys are split the same way, so "E#7" asks the FOTO_SCHEDE_ESPOSITORI model for all
		// rows with _ID_SCHEDA=7.
		if(sezione.contains("E#")){
			String ID_SCHEDA = sezione.split("#")[1];

			StringBuilder sb = new StringBuilder();
			sb.append(context.getResources().getString(R.string.indirizzo));
			sb.append("model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=getAll");
			sb.append("&_ID_SCHEDA=");
			sb.append(Uri.encode(ID_SCHEDA));
			return sb.toString();
		}
		if(sezione.equals("FOTO_MANAGER")){
			String remoteUrl = new XmlUrlCreator(context).getRemoteUrl("FOTO_MANAGER");
			return remoteUrl;
		}
		// Any other key yields null, which FotoManagerFileFinder passes on as its URL.
		return null;
	}

	/**
	 * Maps a key to filesDir/<key>.xml whenever it contains an E or an R anywhere. "R#42" gives
	 * R#42.xml, and FOTO_MANAGER, which holds both letters, gives FOTO_MANAGER.xml; a key with
	 * neither letter gives null.
	 */
	public static File getFileForSezione(Context context, String sezione) {
		if(sezione.contains("E")){
			return new File(context.getFilesDir().getAbsolutePath() + File.separator + sezione + ".xml");
		}
		// Reached only for keys without an E, and builds the same path as the branch above.
		if(sezione.contains("R")){
			return new File(context.getFilesDir().getAbsolutePath() + File.separator + sezione + ".xml");
		}

		return null;
	}

}
