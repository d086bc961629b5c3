// Stand-in for Google Play services tasks (needs the Play services app): a task that is already complete.
package com.google.android.gms.tasks;

public class Task<TResult> {

	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	/**
	 * A failed task gives null here; the library throws.
	 */
	public TResult getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}
}
