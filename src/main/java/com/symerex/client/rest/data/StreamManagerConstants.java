/*
 * Holds fixed values for a stream-manager API: playback action names, kinds of referenced content,
 * numeric error status codes, and string error codes that match those status codes.
 */
package com.symerex.client.rest.data;

public class StreamManagerConstants {

	public static final String ACTION_PLAY = "play";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_RESUME = "resume";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_ABANDON = "abandon";
	public static final String ACTION_HEARTBEAT = "heartbeat";

	public static final String REF_TYPE_CHANNEL = "channel";
	public static final String REF_TYPE_PROGRAM = "program";
	public static final String REF_TYPE_RECORDING = "recording";
	public static final String REF_TYPE_TSTV_RECORDING = "tstv_recording";
	public static final String REF_TYPE_VOD = "vod";
	
	/**
	 * Status codes are long literals (the trailing l), so they fit long-typed fields without a
	 * cast.
	 */
	public static final long INVALID_REQUEST = 400l;
	public static final long UNAUTHORIZED = 401l;
	public static final long FORBIDDEN_OR_AUTHFAILURE = 403l;
	public static final long RESOURCE_LIMIT_EXCEEDED = 412l;
	public static final long INTERNAL_SERVER_EXCEPTION = 500l;

	/**
	 * Each string code is the prefix STRMGR followed by the number of its long constant above. For
	 * example, STREAMMANAGER_ERROR_RESOURCE_LIMIT_EXCEEDED is STRMGR412 and pairs with
	 * RESOURCE_LIMIT_EXCEEDED, which is 412.
	 */
	public static final String STREAMMANAGER_ERROR_INVALID_REQUEST = "STRMGR400";
	public static final String STREAMMANAGER_ERROR_UNAUTHORIZED = "STRMGR401";
	public static final String STREAMMANAGER_ERROR_FORBIDDEN_OR_AUTHFAILURE = "STRMGR403";
	public static final String STREAMMANAGER_ERROR_RESOURCE_LIMIT_EXCEEDED = "STRMGR412";
	public static final String STREAMMANAGER_ERROR_INTERNAL_SERVER_EXCEPTION = "STRMGR500";
}
