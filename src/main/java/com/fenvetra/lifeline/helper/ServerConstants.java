package com.fenvetra.lifeline.helper;

import com.loopj.android.http.RequestParams;

public class ServerConstants {

	/**
	 * A fresh, empty set of form fields for one request; the caller adds its own.
	 */
	public static RequestParams getBaseRequestParams() {
		return new RequestParams();
	}
}
