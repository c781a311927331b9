package com.symerex.client.connect.core.log;

import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.context.EventContext;
import com.symerex.client.connect.core.log.event.payload.BufferingInfo;
import com.symerex.client.connect.core.log.event.payload.ContentInfo;
import com.symerex.client.connect.core.log.event.payload.DialogInfo;
import com.symerex.client.connect.core.log.event.payload.MediaInfo;
import com.symerex.client.connect.core.log.event.payload.MediaPlayerInfo;
import com.symerex.client.connect.core.log.event.payload.MediaStats;
import com.symerex.client.connect.core.log.event.payload.OfferInfo;
import com.symerex.client.connect.core.log.event.payload.PageLoadInfo;
import com.symerex.client.connect.core.log.event.payload.ScreenViewInfo;
import com.symerex.client.connect.core.log.event.payload.TileInfo;
import com.symerex.client.connect.core.log.event.payload.UpgradeInfo;
import com.symerex.client.connect.core.log.logger.ConsoleLogger;
import com.symerex.client.connect.core.log.logger.GALogger;

import java.util.HashMap;
import java.util.Map;

import rx.Observer;
import rx.Subscription;
import rx.subjects.PublishSubject;

/**
 * MobiLog. The main log class.
 */
public class MobiLog {

	/**
	 * Class TAG.
	 */
	public static final String TAG = MobiLog.class.getSimpleName();

	/**
	 * Singleton.
	 */
	private static MobiLog mInstance;

	// Static Info Elements
	/**
	 * Event Context.
	 */
	private EventContext mEventContext = new EventContext();
	/**
	 * Content Info.
	 */
	private ContentInfo mContentInfo = new ContentInfo();
	/**
	 * Media Info.
	 */
	private MediaInfo mMediaInfo = new MediaInfo();
	/**
	 * Offer Info.
	 */
	private OfferInfo mOfferInfo = new OfferInfo();
	/**
	 * Media Player Info.
	 */
	private MediaPlayerInfo mMediaPlayerInfo = new MediaPlayerInfo();

	// Dynamic Info Elements
	/**
	 * Media Stats.
	 */
	private MediaStats mMediaStats = new MediaStats();
	/**
	 * Buffering Info.
	 */
	private BufferingInfo mBufferingInfo = new BufferingInfo();

	// Page Info Elements
	/**
	 * Page Load Info.
	 */
	private PageLoadInfo mPageLoadInfo = new PageLoadInfo();
	/**
	 * Tile Info.
	 */
	private TileInfo mTileInfo = new TileInfo();
	/**
	 * Upgrade Info.
	 */
	private UpgradeInfo mUpgradeInfo = new UpgradeInfo();
	/**
	 * Dialog Info.
	 */
	private DialogInfo mDialogInfo = new DialogInfo();
	/**
	 * Screen View Info.
	 */
	private ScreenViewInfo mScreenViewInfo = new ScreenViewInfo();

	/**
	 * Minimum level that is loggable.
	 */
	private EventConstants.LogLevel mLimitLevel = EventConstants.LogLevel.VERBOSE;

	// Publishes every event to the registered loggers.
	private PublishSubject<EventLog> mEventPublisher = PublishSubject.create();

	// Subscriptions of the registered loggers, keyed by logger id.
	private Map<String, Subscription> mSubscriptionMap = new HashMap<>();

	/**
	 * Single private constructor.
	 */
	private MobiLog() {
		// PublishSubject delivers only to current subscribers, so the default loggers are
		// subscribed here, before any event can be published.
		initLoggers();
	}

	/**
	 * @return The EventContext container object.
	 */
	public EventContext getEventContext() {
		return mEventContext;
	}

	/**
	 * @return The ContentInfo container object.
	 */
	public ContentInfo getContentInfo() {
		return mContentInfo;
	}

	/**
	 * @return The MediaInfo container object.
	 */
	public MediaInfo getMediaInfo() {
		return mMediaInfo;
	}

	/**
	 * @return The OfferInfo container object.
	 */
	public OfferInfo getOfferInfo() {
		return mOfferInfo;
	}

	/**
	 * @return The MediaPlayerInfo container object.
	 */
	public MediaPlayerInfo getMediaPlayerInfo() {
		return mMediaPlayerInfo;
	}

	/**
	 * @return The MediaStats container object.
	 */
	public MediaStats getMediaStats() {
		return mMediaStats;
	}

	/**
	 * @return The BufferingInfo container object.
	 */
	public BufferingInfo getBufferingInfo() {
		return mBufferingInfo;
	}

	/**
	 * @return The PageLoadInfo container object.
	 */
	public PageLoadInfo getPageLoadInfo() {
		return mPageLoadInfo;
	}

	/**
	 * @return The TileInfo container object.
	 */
	public TileInfo getTileInfo() {
		return mTileInfo;
	}

	/**
	 * @return The UpgradeInfo container object.
	 */
	public UpgradeInfo getUpgradeInfo() {
		return mUpgradeInfo;
	}

	/**
	 * @return The DialogInfo container object.
	 */
	public DialogInfo getDialogInfo() {
		return mDialogInfo;
	}

	/**
	 * @return The ScreenViewInfo container object.
	 */
	public ScreenViewInfo getScreenViewInfo() {
		return mScreenViewInfo;
	}

	/**
	 * Initializes all the loggers.
	 */
	private void initLoggers() {
		// Each logger is keyed by its TAG, so a second registration under either tag is ignored.
		registerLogger(ConsoleLogger.TAG, new ConsoleLogger());
		registerLogger(GALogger.TAG, new GALogger());
	}

	/**
	 * All the subscribers from publisher to handle specific logs as they see fit.
	 *
	 * @param id Unique id (probably the class name of the logger).
	 * @param logger The logger to subscribe.
     */
	public void registerLogger(String id, Observer<EventLog> logger) {
		// A duplicate id keeps the first subscription, and the new logger is never subscribed.
		if (!mSubscriptionMap.containsKey(id)) {
			mSubscriptionMap.put(id, mEventPublisher.subscribe(logger));
		}
	}

	/**
	 * Unsubscribes the logger stored under id. An unknown id, or one already unsubscribed, does
	 * nothing.
	 */
	public void unregisterLogger(String id) {
		if (mSubscriptionMap.containsKey(id)) {
			Subscription subscription = mSubscriptionMap.get(id);
			if (subscription != null) {
				if (!subscription.isUnsubscribed()) {
					subscription.unsubscribe();
				}
			}
		}

	}

	/**
	 * Override the default log limit level.
	 *
	 * @param logLevel The level for which and above logs will be reported.
	 */
	public static void setLimitLogLevel(EventConstants.LogLevel logLevel) {
		// Creates the singleton if needed. The limit is only stored here; handleEvent publishes
		// without reading it, so it takes effect only where isLoggable is called.
		getLog().mLimitLevel = logLevel;
	}

	/**
	 * Determines if the passed in LogLevel is loggable or filtered out.
	 *
	 * @param logLevel The log level.
     * @return True if loggable, false if filtered out.
     */
	public boolean isLoggable(EventConstants.LogLevel logLevel) {
		// Compares declaration positions in LogLevel, so its constants must be declared from least
		// to most severe. With the limit at WARN, WARN and every constant declared after it return
		// true, and anything declared before it returns false.
		return mLimitLevel.ordinal() <= logLevel.ordinal();
	}

	/**
	 * Get access to the singleton instance of MobiLog.
	 *
	 * @return The instance of MobiLog.
     */
	public static MobiLog getLog() {
		// The first call builds the instance, which also subscribes the console and GA loggers.
		if (mInstance == null) {
			mInstance = new MobiLog();
		}
		return mInstance;
	}

	/**
	 * All events are pushed to MobiLog for forwarding to the registered loggers.
	 *
	 * @param eventLog The event Log.
     */
	public void handleEvent(EventLog eventLog) {
		// Each subscribed logger receives the event on the calling thread, because registerLogger
		// subscribes directly. No level check is made here.
		mEventPublisher.onNext(eventLog);
	}

	/**
	 * @see #handleEvent(EventLog)
	 *
	 * @param tag The tag.
	 * @param format The format.
	 * @param args The parameters.
     */
	public void v(String tag, String format, Object... args) {
		consoleLog(tag, EventConstants.LogLevel.VERBOSE, format, args);
	}

	/**
	 * @see #handleEvent(EventLog)
	 *
	 * @param tag The tag.
	 * @param format The format.
	 * @param args The parameters.
     */
	public void d(String tag, String format, Object... args) {
		consoleLog(tag, EventConstants.LogLevel.DEBUG, format, args);
	}

	/**
	 * @see #handleEvent(EventLog)
	 *
	 * @param tag The tag.
	 * @param format The format.
	 * @param args The parameters.
     */
	public void i(String tag, String format, Object... args) {
		consoleLog(tag, EventConstants.LogLevel.INFO, format, args);
	}

	/**
	 * @see #handleEvent(EventLog)
	 *
	 * @param tag The tag.
	 * @param format The format.
	 * @param args The parameters.
     */
	public void w(String tag, String format, Object... args) {
		consoleLog(tag, EventConstants.LogLevel.WARN, format, args);
	}

	/**
	 * @see #handleEvent(EventLog)
	 *
	 * @param tag The tag.
	 * @param format The format.
	 * @param args The parameters.
     */
	public void e(String tag, String format, Object... args) {
		consoleLog(tag, EventConstants.LogLevel.ERROR, format, args);
	}

	/**
	 * @see #handleEvent(EventLog)
	 *
	 * @param tag The tag.
	 * @param format The format.
	 * @param args The parameters.
     */
	public void a(String tag, String format, Object... args) {
		// ALWAYS is published like any other level. Whether it passes a limit depends only on
		// where it is declared in LogLevel.
		consoleLog(tag, EventConstants.LogLevel.ALWAYS, format, args);
	}

	/**
	 * General method for creating an EventLog and passing it on to {@link #handleEvent} for consumption.
	 *
	 * @param tag The tag.
	 * @param logLevel The log level.
	 * @param format The format.
	 * @param args The parameters.
     */
	private void consoleLog(String tag, EventConstants.LogLevel logLevel, String format, Object... args) {
		// Every level is published regardless of mLimitLevel; filtering happens only where
		// isLoggable is consulted.
		handleEvent(new EventLog(tag, logLevel, format, args));
	}
}
