// Stand-in for Google Play services maps (needs the Play services app and Google's servers): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	public static int initialize(Context context) {
		return 0;
	}
}
