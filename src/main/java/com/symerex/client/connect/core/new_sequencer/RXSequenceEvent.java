package com.symerex.client.connect.core.new_sequencer;

/**
 * Event passed down the start-up sequence. TYPE_CANCELLED is the only type defined here, and its
 * data is null when a task emits it.
 */
public class RXSequenceEvent {

	public static final String TYPE_CANCELLED = "cancelled";
	
	private final String mEventType;
	
	private final Object mData;
	
	/**
	 * Constructor for RXSequence Event
	 * @param eventType simple string used to identify the meaning of the data
	 * @param data arbitrary object containing an arbitrary amount of detail
	 */
	public RXSequenceEvent(String eventType, Object data) {
		mEventType = eventType;
		mData = data;
	}
	
	/**
	 * Returns the string describing what the data stored implies
	 * @return meaning of the data from arbitrary string
	 */
	public String getEventType() {
		return mEventType;
	}
	
	/**
	 * Returns the arbitrary object which is to be interpreted by the requester
	 * @return arbitrary data
	 */
	public Object getData() {
		return mData;
	}
}
