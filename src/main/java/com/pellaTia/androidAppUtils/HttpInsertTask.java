/*
 * Parses the server's XML reply, takes the text of the node the parser returns for "action" and
 * "type", passes it to checkRisultato and returns it. Any failure goes to
 * ContainerActivity.handleException and gives null.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;

import org.w3c.dom.Node;

public abstract class HttpInsertTask extends UrlConnectionTask<String>{
	
	public HttpInsertTask(Context context) {
		super(context);
	}

	@Override
	protected String processResponse(InputStream inputStream) {
	 	WauXMLDomParser parser;
		try {
			parser = new WauXMLDomParser(inputStream);
			Node e = parser.getAttributeWithName("action", "type");
			String text = e.getTextContent();
			checkRisultato(text);
			return text;
		} catch (Exception e1) {
			ContainerActivity.handleException(e1);
			return null;
		}
	}

	public abstract void checkRisultato(String resultCode);
}
