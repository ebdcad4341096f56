// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks), which needs the Google
// Play services app. A task here is complete when created; listeners added later run at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {

	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
		if (exception == null)
			listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
		if (exception != null)
			listener.onFailure(exception);
		return this;
	}

	public Task<T> addOnCanceledListener(OnCanceledListener listener) {
		return this;
	}
}
