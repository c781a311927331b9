/*
 * A MediaException subtype that only passes its message to the parent.
 */
package com.symerex.client.media.exceptions;

public class PlayableParamsException extends MediaException {

	public PlayableParamsException(String msg) {
		super(msg);
	}

}
