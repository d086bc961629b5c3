// Stand-in for Google Play services tasks (needs the Play services app): told when a task completes.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {

	void onComplete(@NonNull Task<TResult> task);
}
