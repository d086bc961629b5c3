/*
 * Replaces the barcode scanner's screen with a custom layout that shows
 * GenericUtils.barcodeMessage above the scanner view.
 */
package com.pellaTia.apptc20.activities;

import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.GenericUtils;

public class CustomCaptureActivity extends CaptureActivity {

	@Override
	protected DecoratedBarcodeView initializeContent() {
		// Returns the DecoratedBarcodeView from the custom layout; the capture base class drives
		// that view.
		setContentView(R.layout.activity_castom_capture);
		TextView tw = (TextView) findViewById(R.id.text_capture);
		tw.setTextSize(18);
		tw.setText(GenericUtils.barcodeMessage);
		return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
	}

}
