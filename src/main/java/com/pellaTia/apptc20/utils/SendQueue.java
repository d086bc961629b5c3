/*
 * Sends queued URLs one at a time in the order they were added, retrying the first one every 60
 * seconds until the server accepts it. addUrl appends a URL and calls provaInvio, which posts a
 * Runnable that requests the first URL in coda. A response whose action type is neither "0" nor
 * contains "ERROR" removes that URL and calls seRiesce with the constructor's param. It then sends
 * the next URL, if any. provaInvio creates a Handler on the calling thread, so that thread must
 * have a Looper.
 */
package com.pellaTia.apptc20.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class SendQueue {

	private ArrayList<String> coda = new ArrayList<String>();
	private Context context;
	private String param;
	private Runnable invioRunnable;
	
	public SendQueue(Activity context_, String param_) {
		context=context_;
		param=param_;
	}
	
	public SendQueue(Context context_, String param_) {
		context=context_;
		param=param_;
	}
	
	public void addUrl(String url){
		coda.add(url);
		provaInvio();
	}
	
	public void provaInvio(){
		if(coda!=null && coda.size()>0){
			final Handler invioHandler=new Handler();
			invioRunnable = new Runnable(){
				public void run() {
					final String url = coda.get(0);
					new UrlConnectionTask<String>(context) {

						@Override
						protected String processResponse(InputStream response) {
							try {
								WauXMLDomParser parser=new WauXMLDomParser(response);
								// A missing action element or type attribute throws an exception,
								// and the result becomes "0". The caller treats "0" as a failure,
								// just like any type that contains "error" in any letter case.
								return parser.getDirectChild("action").getAttributes().getNamedItem("type").getTextContent();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return "0";
						}

						@Override
						@SuppressLint("DefaultLocale")
						protected void onPostExecute(String outputString) {
							if(outputString!=null 
									&& !outputString.equals("0") 
									&& !outputString.toUpperCase().contains("ERROR")){
								coda.remove(0);
								seRiesce(param);
								if(coda.size()>0)
									provaInvio();
							}else{
								// On failure the same Runnable is posted again after 60000 ms, so
								// it retries the same first URL. New URLs wait behind it.
								invioHandler.postDelayed(invioRunnable, 60000);
							}
							super.onPostExecute(outputString);
						}
					}.execute(url);
				}};
			invioHandler.postDelayed(invioRunnable, 0);
		}
	}
		
	public abstract void seRiesce(String param);
}
