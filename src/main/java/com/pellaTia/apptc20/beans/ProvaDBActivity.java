/*
 * Activity that, when created, reads a bundled XML asset line by line, converts the text to JSON,
 * and inserts each session entry into the database returned by TCDBHelper's singleton. Parsing and
 * inserting both happen inside onCreate, before the method returns.
 */
package com.pellaTia.apptc20.beans;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProvaDBActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prova_db);
		
		AssetManager assetManager = getAssets();
		
		InputStream stream = null;
		
		try{
			// Reads a bundled asset, logs each session title and stores the session; the XML must have
			// data/Sessioni/item, with item holding several entries.
			stream = assetManager.open("4107.xml");
			BufferedReader in=new BufferedReader(new InputStreamReader(stream));
			
			
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = in.readLine()) != null) {
	            // The newline is put back after each line because readLine strips it.
	            sb.append(line).append("\n");
	        }
			
			// The casts are unchecked, so a different document shape throws ClassCastException,
			// which the IOException handler below does not catch.
			JSONArray ja = ((JSONArray)((JSONObject)((JSONObject)XML.toJSONObject(sb.toString()).get("data")).get("Sessioni")).get("item"));
			for(int i=0;i<ja.length();i++){
				
				SessioniBean bean = new SessioniBean();
				bean.parseJson((JSONObject)ja.get(i));
				Log.i("BEAN", bean.get_TITOLO());
				// Each entry is inserted on its own and the result of insert is discarded.
				TCDBHelper.getInstance(this).getWritableDatabase().insert(bean.getTableName(), null, bean.createContentValues());
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}

}
