/*
 * Checked exception with only a message constructor, so no cause can be chained through it.
 */
package com.symerex.client.media.exceptions;

/**
 * Checked failure of the media layer (init, playable parameters, players); carries a message only.
 */
public class MediaException extends Exception {

	public MediaException(String msg) {
		super(msg);
	}

}
