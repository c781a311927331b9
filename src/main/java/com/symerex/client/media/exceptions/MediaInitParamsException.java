/*
 * A MediaException subtype that only passes its message to the parent.
 */
package com.symerex.client.media.exceptions;

public class MediaInitParamsException extends MediaException {

	public MediaInitParamsException(String msg) {
		super(msg);
	}

}
