/*
 * Tells the caller whether Instagram sign-in produced a token.
 */
package com.minodex.instagram;

public interface InstagramAuthCallback {

	void OnSuccess();
	void OnFail();

}
