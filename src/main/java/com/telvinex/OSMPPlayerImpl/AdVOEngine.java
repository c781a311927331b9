/*
 * Bridges a native ads manager library to Java and turns its events into ad tracking calls. init
 * checks for the JNI library under the working path, loads it and stores the handle from
 * nativeInit in mNativeContext. Every later wrapper (open, seek, resume, setParam and the rest)
 * checks that handle against 0 before calling native code. Events enter through adsCallBack, which
 * queues them on an EventHandler bound to the constructing thread's looper or the main looper. On
 * that thread the handler passes the cached ad info to the VOOSMPAdTracking object once, turns
 * each Parcel payload into a typed object and a tracking event, and forwards the rewritten message
 * to the ads manager's listener. uninit clears the handle only when native teardown returns 0.
 */
package com.telvinex.OSMPPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAdInfo;
import com.telvinex.OSMPPlayer.VOOSMPAdTracking;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_AD_RESUME_MODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPUtils.voLog;

import java.io.File;

public class AdVOEngine
{
    private static final String TAG = "@@@AdVOEngine";

    /**
     * Open parameters shared by init, initAgain, setAdContentInfo and handleMessage, which
     * attaches them to mInfo at the one-time tracking handoff; saveAdInitParam and init both
     * overwrite it.
     */
    VOOSMPAdOpenParamInner param;
    /**
     * Handle copied from nID by init; 0 means not initialized. While it is 0 every native wrapper
     * returns -1, null or false without calling native code, and handleMessage drops events before
     * they reach the listener.
     */
    private int  mNativeContext = 0;
    /**
     * Stays null only when the constructor found no looper, in which case adsCallBack discards
     * every event.
     */
    private EventHandler mEventHandler = null;
    /**
     * Receives tracking events from handleMessage, setClickThrough and setTracking. While it is
     * null, handleMessage skips all parsing, and the listener receives the raw Parcel payloads
     * unchanged.
     */
    private VOOSMPAdTracking mTracking = null;
    /**
     * Latest ad info parsed by getPlaybackInfo; close resets it to null, and handleMessage only
     * uses it when it is set.
     */
    VOOSMPAdInfoImpl mInfo = null;
    /**
     * Becomes true after the ad info has been handed to mTracking, so setPlaybackInfo runs at most
     * once for this engine, even if mInfo is later replaced.
     */
    private boolean isSendInfo = false;
    /**
     * 1 from a PAUSE action until the next RESUME action. It stops a RESUME that has no PAUSE
     * before it from sending a pause-off event.
     */
    private int mPause = 0;
    /**
     * Position stored by setDesPos and sent as the value of the SEEKS tracking event.
     */
    private long mCurrPos = 0;
    /**
     * Makes sure the player-initialization tracking event goes out only on the first setTracking
     * call.
     */
    private boolean isInit = false;
    private VOCommonPlayer mPlayer;


    /**
     * Runs on the looper chosen in the constructor, so tracking calls and listener callbacks
     * happen on that thread, not on the thread that called adsCallBack.
     */
    public class EventHandler extends Handler
    {
        private VOOSMPADSManager mADSManager = null;
        public EventHandler(VOOSMPADSManager adsmanager, Looper looper)
        {
            super(looper);
            mADSManager = adsmanager;
        }

        /**
         * Handles one queued event. It refreshes mInfo's player and makes the one-time info
         * handoff. Only when mTracking is set, it parses the Parcel in msg.obj by event type,
         * sends the matching tracking event and writes the parsed object back into msg. It then
         * forwards what, arg1, arg2 and obj to the ads manager listener if the handle is still
         * nonzero.
         */
        @Override
        public void handleMessage(Message msg)
        {
            if (null != mInfo && null != getPlayer())
            {
                mInfo.setPlayer(getPlayer());
            }

            // Runs on the first message that finds both mInfo and mTracking set. If
            // getPlaybackInfo has not cached info yet, the handoff waits for a later message.
            if (null != mInfo && null != mTracking && false == isSendInfo)
            {
                voLog.v(TAG, "[TRACKING] setPlaybackInfo");
                if(null!=param)
                    mInfo.setOpenParam(param);
                mTracking.setPlaybackInfo(mInfo);
                isSendInfo = true;
            }

            if (null != mTracking)
            {
                // adsCallBack puts its first argument in what, its second in arg1 and its amount
                // in arg2, so these locals hold those values.
                int msgType = msg.what;
                int PeriodID = msg.arg1;
                int amount = msg.arg2;
                Object obj = msg.obj;
                switch (msgType)
                {
                case VO_ADSMANAGER_EVENT_AD_START:
                    voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_AD_START");
                    Parcel pTa = (Parcel)obj;
                    // Each payload is read from position 0 and recycled right after parsing, so
                    // the Parcel must not be used afterwards. Putting the parsed object into obj
                    // means the listener never receives a recycled Parcel.
                    pTa.setDataPosition(0);
                    VOOSMPTrackingAction ta2 = new VOOSMPTrackingAction();
                    ta2.parse(pTa);
                    pTa.recycle();
                    // AD_START and CONTENT_START both send PLAYBACKSTART, and AD_END and
                    // CONTENT_END both send PLAYBACKCOMPLETE. In each case the value slot is -1
                    // and the message's arg2 is passed as the amount.
                    VOOSMPTrackingEventImpl act2 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKSTART, ta2.getPeriodID(), ta2.getElapsedTime(), -1, amount, null);
                    mTracking.sendTrackingEvent(act2);
                    obj=ta2;
                    // The listener's arg1 becomes the payload's period ID, replacing whatever the
                    // native side put in arg1.
                    PeriodID = ((VOOSMPTrackingAction)obj).getPeriodID();
                    voLog.v(TAG,
                            "[TRACKING]  ta.mPeriodID = " + ta2.getPeriodID() +
                            " ta.mElapsedTime = " + ta2.getElapsedTime());
                    break;
                case VO_ADSMANAGER_EVENT_AD_END:
                    voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_AD_END");
                    Parcel pTa1 = (Parcel)obj;
                    pTa1.setDataPosition(0);
                    VOOSMPTrackingAction ta3 = new VOOSMPTrackingAction();
                    ta3.parse(pTa1);
                    pTa1.recycle();
                    VOOSMPTrackingEventImpl act1 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKCOMPLETE, ta3.getPeriodID(), ta3.getElapsedTime(), -1, amount, null);
                    mTracking.sendTrackingEvent(act1);
                    obj = ta3;
                    PeriodID = ((VOOSMPTrackingAction)obj).getPeriodID();
                    voLog.v(TAG,
                            "[TRACKING]  ta.mPeriodID = " + ta3.getPeriodID() +
                            " ta.mElapsedTime = " + ta3.getElapsedTime());
                    break;
                case VO_ADSMANAGER_EVENT_CONTENT_START:
                    voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_CONTENT_START");
                    Parcel pTa2 = (Parcel)obj;
                    pTa2.setDataPosition(0);
                    VOOSMPTrackingAction ta4          = new VOOSMPTrackingAction();
                    ta4.parse(pTa2);
                    pTa2.recycle();
                    VOOSMPTrackingEventImpl act3 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKSTART, ta4.getPeriodID(), ta4.getElapsedTime(), -1, amount, null);
                    mTracking.sendTrackingEvent(act3);
                    obj=ta4;
                    PeriodID = ((VOOSMPTrackingAction)obj).getPeriodID();
                    voLog.v(TAG,
                            "[TRACKING]  ta.mPeriodID = " + ta4.getPeriodID() +
                            " ta.mElapsedTime = " + ta4.getElapsedTime());
                    break;
                case VO_ADSMANAGER_EVENT_CONTENT_END:
                    voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_CONTENT_END");
                    Parcel pTa3 = (Parcel)obj;
                    pTa3.setDataPosition(0);
                    VOOSMPTrackingAction ta5          = new VOOSMPTrackingAction();
                    ta5.parse(pTa3);
                    pTa3.recycle();
                    VOOSMPTrackingEventImpl act4 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKCOMPLETE, ta5.getPeriodID(), ta5.getElapsedTime(), -1, amount, null);
                    mTracking.sendTrackingEvent(act4);

                    obj =  ta5;
                    PeriodID = ta5.getPeriodID();
                    voLog.v(TAG,
                            "[TRACKING]  ta.mPeriodID = " + ta5.getPeriodID() +
                            " ta.mElapsedTime = " + ta5.getElapsedTime());
                    break;
                // Whole-content start and end map to their own tracking types rather than the
                // per-period PLAYBACKSTART and PLAYBACKCOMPLETE.
                case VO_ADSMANAGER_EVENT_WHOLECONTENT_START:
                    voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_WHOLECONTENT_START");
                    Parcel pTa4 = (Parcel)obj;
                    pTa4.setDataPosition(0);
                    VOOSMPTrackingAction ta6          = new VOOSMPTrackingAction();
                    ta6.parse(pTa4);
                    pTa4.recycle();
                    VOOSMPTrackingEventImpl act5 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_START, ta6
                            .getPeriodID(), ta6.getElapsedTime(), -1, amount, null);
                    mTracking.sendTrackingEvent(act5);
                    obj = ta6;
                    PeriodID = ((VOOSMPTrackingAction)obj).getPeriodID();
                    voLog.v(TAG,
                            "[TRACKING]  ta.mPeriodID = " + ta6.getPeriodID() +
                            " ta.mElapsedTime = " + ta6.getElapsedTime());
                    break;
                case VO_ADSMANAGER_EVENT_WHOLECONTENT_END:
                    voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_WHOLECONTENT_END");
                    Parcel pTa5 = (Parcel)obj;
                    pTa5.setDataPosition(0);
                    VOOSMPTrackingAction ta7          = new VOOSMPTrackingAction();
                    ta7.parse(pTa5);
                    pTa5.recycle();
                    VOOSMPTrackingEventImpl act6 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_END, ta7.getPeriodID(), ta7.getElapsedTime(), -1, amount, null);
                    mTracking.sendTrackingEvent(act6);
                    obj = ta7;
                    PeriodID = ((VOOSMPTrackingAction)obj).getPeriodID();
                    voLog.v(TAG,
                            "[TRACKING]  ta.mPeriodID = " + ta7.getPeriodID() +
                            " ta.mElapsedTime = " + ta7.getElapsedTime());
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_ACTION:
                    // Unlike the lifecycle cases above, a null payload is skipped here: no
                    // tracking event is sent and the listener receives null.
                    if (null != obj)
                    {
                        Parcel p = (Parcel) obj;
                        p.setDataPosition(0);
                        VOOSMPTrackingAction ta = new VOOSMPTrackingAction();
                        ta.parse(p);
                        p.recycle();
                        voLog.v(TAG,
                                "[TRACKING] ta.mAction = " + ta.getAction() +
                                " ta.mPeriodID = " + ta.getPeriodID() +
                                " ta.mElapsedTime = " + ta.getElapsedTime());

                        // valueOf maps the native action code to the enum. PLAYBACKSTART,
                        // PLAYBACKCOMPLETE and any action not listed send nothing in this switch.
                        VOOSMPADSManager.VO_OSMP_ADSMANAGER_ACTION adsAction = VOOSMPADSManager.VO_OSMP_ADSMANAGER_ACTION
                                .valueOf(ta.getAction());
                        switch (adsAction)
                        {
                        case VO_ADSMANAGER_ACTION_CLICK:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_CLICK");
                            VOOSMPTrackingEventImpl act7 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_CLICK, ta.getPeriodID(), ta.getElapsedTime(), -1, amount, null);
                            mTracking.sendTrackingEvent(act7);
                            break;

                        case VO_ADSMANAGER_ACTION_PLAYBACKSTART:
                            break;

                        case VO_ADSMANAGER_ACTION_PLAYBACKCOMPLETE:
                            break;

                        // Fullscreen and subtitle toggles send elapsed time 0 and put the state in
                        // the value slot: 1 for on, 0 for off. Each toggle uses a single tracking
                        // type for both states.
                        case VO_ADSMANAGER_ACTION_FULLSCREENON:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_FULLSCREENON");
                            VOOSMPTrackingEventImpl actFULLSCREENON = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_FULLSCREEN,  ta.getPeriodID(), 0, 1, amount, null);
                            mTracking.sendTrackingEvent(actFULLSCREENON);
                            break;

                        case VO_ADSMANAGER_ACTION_FULLSCREENOFF:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_FULLSCREENOFF");
                            VOOSMPTrackingEventImpl actFULLSCREENOFF = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_FULLSCREEN,  ta.getPeriodID(), 0, 0, amount, null);
                            mTracking.sendTrackingEvent(actFULLSCREENOFF);
                            break;

                        case VO_ADSMANAGER_ACTION_SUBTITLEON:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_SUBTITLEON");
                            VOOSMPTrackingEventImpl actSUBTITLEON = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_CLOSEDCAPTION,  ta.getPeriodID(), 0, 1, amount, null);
                            mTracking.sendTrackingEvent(actSUBTITLEON);
                            break;

                        case VO_ADSMANAGER_ACTION_SUBTITLEOFF:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_SUBTITLEOFF");
                            VOOSMPTrackingEventImpl actSUBTITLEOFF = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_CLOSEDCAPTION,  ta.getPeriodID(), 0, 0, amount, null);
                            mTracking.sendTrackingEvent(actSUBTITLEOFF);
                            break;

                        // FORCESTOP and DRAGSTART carry the action's elapsed time with value -1,
                        // the same layout as the lifecycle events.
                        case VO_ADSMANAGER_ACTION_FORCESTOP:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_FORCESTOP");
                            VOOSMPTrackingEventImpl actForceStop = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_FORCESTOP,  ta.getPeriodID(), ta.getElapsedTime(), -1, amount, null);
                            mTracking.sendTrackingEvent(actForceStop);
                            break;

                        case VO_ADSMANAGER_ACTION_PAUSE:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_PAUSE");
                            // Setting mPause before sending PAUSE with value 1 enables the RESUME
                            // branch below.
                            mPause = 1;
                            VOOSMPTrackingEventImpl actPause = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PAUSE,  ta.getPeriodID(), ta.getElapsedTime(), 1, amount, null);
                            mTracking.sendTrackingEvent(actPause);
                            break;

                        case VO_ADSMANAGER_ACTION_RESUME:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_RESUME");
                            // Example: PAUSE then RESUME sends PAUSE with value 1, then PAUSE with
                            // value 0. A second RESUME finds mPause at 0 and sends nothing.
                            if (1 == mPause)
                            {
                                voLog.v(TAG,
                                        "[TRACKING] VO_ADSMANAGER_ACTION_PAUSE , continue to play");
                                mPause = 0;
                                VOOSMPTrackingEventImpl actResume = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PAUSE,  ta.getPeriodID(), ta.getElapsedTime(), 0, amount, null);
                                mTracking.sendTrackingEvent(actResume);
                            }
                            break;

                        case VO_ADSMANAGER_ACTION_SEEKS:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_SEEKS");
                            // The value is mCurrPos, the last position given to setDesPos, not a
                            // field of the parsed action.
                            VOOSMPTrackingEventImpl actSeeks = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_SEEKS,  ta.getPeriodID(), ta.getElapsedTime(), mCurrPos, amount, null);
                            mTracking.sendTrackingEvent(actSeeks);
                            break;

                        case VO_ADSMANAGER_ACTION_DRAGSTART:
                            voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_ACTION_DRAGSTART");
                            VOOSMPTrackingEventImpl actDragStart = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_DRAGSTART,  ta.getPeriodID(), ta.getElapsedTime(), -1, amount, null);
                            mTracking.sendTrackingEvent(actDragStart);
                            break;

                        default:
                            break;
                        }
                        // obj becomes the parsed action only for a non-null payload. PeriodID
                        // keeps the native arg1 in this branch.
                        obj = ta;
                    }
                    break;
                // Percentage payloads send the percentage as the value with the payload's elapsed
                // time. The period ID is not copied back into arg1 here.
                case VO_ADSMANAGER_EVENT_TRACKING_PERIODPRECENTAGE:
                    if (null != obj)
                    {
                        Parcel p = (Parcel) obj;
                        p.setDataPosition(0);
                        VOOSMPTrackingPercentage tp = new VOOSMPTrackingPercentage();
                        tp.parse(p);
                        p.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_PERIODPRECENTAGE " + "tp.mPercentage = " +
                                tp.getPercentage() + " tp.mPeriodID = " + tp.getPeriodID() +
                                " tp.mElapsedTime = " + tp.getElapsedTime());
                        VOOSMPTrackingEventImpl act8 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PERCENTAGE,tp.getPeriodID(), tp.getElapsedTime(), tp.getPercentage(), amount, null);
                        mTracking.sendTrackingEvent(act8);
                        obj = tp;
                    }
                    break;
                // Same layout as the period percentage case, under the WHOLECONTENT_PERCENTAGE
                // tracking type.
                case VO_ADSMANAGER_EVENT_TRACKING_WHOLECONTENTPRECENTAGE:
                    if (null != obj)
                    {
                        Parcel p = (Parcel) obj;
                        p.setDataPosition(0);
                        VOOSMPTrackingPercentage tp = new VOOSMPTrackingPercentage();
                        tp.parse(p);
                        p.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_WHOLECONTENTPRECENTAGE " + "tp.mPercentage = " +
                                tp.getPercentage() + " tp.mPeriodID = " + tp.getPeriodID() +
                                " tp.mElapsedTime = " + tp.getElapsedTime());
                        VOOSMPTrackingEventImpl act9 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_PERCENTAGE,tp.getPeriodID(), tp.getElapsedTime(), tp.getPercentage(), amount, null);
                        mTracking.sendTrackingEvent(act9);
                        obj = tp;
                    }
                    break;
                // TIMEPASSED sends elapsed time 0 and puts the passed time in the value slot. As
                // in the percentage cases, arg1 keeps its native value.
                case VO_ADSMANAGER_EVENT_TRACKING_TIMEPASSED:
                    voLog.v(TAG, "[TRACKING] VO_ADSMANAGER_EVENT_TRACKING_TIMEPASSED");
                    Parcel pTp = (Parcel)obj;
                    pTp.setDataPosition(0);
                    VOOSMPTrackingTimePassedInfoImpl ta1          = new VOOSMPTrackingTimePassedInfoImpl();
                    ta1.parse(pTp);
                    pTp.recycle();
                    VOOSMPTrackingEventImpl act10 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_TIMEPASSED, ta1.getPeriodID(), 0, ta1.getPassedTime(), amount, null);
                    mTracking.sendTrackingEvent(act10);
                    obj=ta1;
                    voLog.v(TAG,
                            "[TRACKING]  ta.mPeriodID = " + ta1.getPeriodID() +
                            " ta.mPassedTime = " + ta1.getPassedTime());
                    break;
                // Each TRACKINGEVENTS case parses a VOOSMPTrackingEventInfo and sends its period
                // URL list as the event's URL array. Elapsed time is 0 and both value and amount
                // are -1, so the message's arg2 does not reach these events.
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_START:
                        Parcel p1 = (Parcel) obj;
                        p1.setDataPosition(0);
                        VOOSMPTrackingEventInfo te1 = new VOOSMPTrackingEventInfo();
                        te1.parse(p1);
                        p1.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_START " + "te.mPid = " +
                                te1.getPid() + " te.getPeriodUrlList = " + te1.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act11 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_START, te1.getPid(), 0, -1, -1, te1.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act11);
                        obj = te1;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FIRST_QUARTILE:
                        Parcel p2 = (Parcel) obj;
                        p2.setDataPosition(0);
                        VOOSMPTrackingEventInfo te2 = new VOOSMPTrackingEventInfo();
                        te2.parse(p2);
                        p2.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FIRST_QUARTILE " + "te.mPid = " +
                                te2.getPid() + " te.getPeriodUrlList = " + te2.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act12 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_FIRST_QUARTILE, te2.getPid(), 0, -1, -1, te2.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act12);
                        obj = te2;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MID_POINT:
                        Parcel p3 = (Parcel) obj;
                        p3.setDataPosition(0);
                        VOOSMPTrackingEventInfo te3 = new VOOSMPTrackingEventInfo();
                        te3.parse(p3);
                        p3.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MID_POINT " + "te.mPid = " +
                                te3.getPid() + " te.getPeriodUrlList = " + te3.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act13 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_MID_POINT, te3.getPid(), 0, -1, -1, te3.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act13);
                        obj = te3;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_THIRD_QUARTILE:
                        Parcel p4 = (Parcel) obj;
                        p4.setDataPosition(0);
                        VOOSMPTrackingEventInfo te4 = new VOOSMPTrackingEventInfo();
                        te4.parse(p4);
                        p4.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_THIRD_QUARTILE " + "te.mPid = " +
                                te4.getPid() + " te.getPeriodUrlList = " + te4.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act14 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_THIRDQUARTILE, te4.getPid(), 0, -1, -1, te4.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act14);
                        obj = te4;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_COMPLETE:
                        Parcel p5 = (Parcel) obj;
                        p5.setDataPosition(0);
                        VOOSMPTrackingEventInfo te5 = new VOOSMPTrackingEventInfo();
                        te5.parse(p5);
                        p5.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_COMPLETE " + "te.mPid = " +
                                te5.getPid() + " te.getPeriodUrlList = " + te5.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act15 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_COMPLETE, te5.getPid(), 0, -1, -1, te5.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act15);
                        obj = te5;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_CREATIVE_VIEW:
                        Parcel p6 = (Parcel) obj;
                        p6.setDataPosition(0);
                        VOOSMPTrackingEventInfo te6 = new VOOSMPTrackingEventInfo();
                        te6.parse(p6);
                        p6.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_CREATIVE_VIEW " + "te.mPid = " +
                                te6.getPid() + " te.getPeriodUrlList = " + te6.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act16 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_CREATIVE_VIEW, te6.getPid(), 0, -1, -1, te6.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act16);
                        obj = te6;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MUTE:
                        Parcel p7 = (Parcel) obj;
                        p7.setDataPosition(0);
                        VOOSMPTrackingEventInfo te7 = new VOOSMPTrackingEventInfo();
                        te7.parse(p7);
                        p7.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MUTE " + "te.mPid = " +
                                te7.getPid() + " te.getPeriodUrlList = " + te7.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act17 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_MUTE, te7.getPid(), 0, -1, -1, te7.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act17);
                        obj = te7;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_UNMUTE:
                        Parcel p8 = (Parcel) obj;
                        p8.setDataPosition(0);
                        VOOSMPTrackingEventInfo te8 = new VOOSMPTrackingEventInfo();
                        te8.parse(p8);
                        p8.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_UNMUTE " + "te.mPid = " +
                                te8.getPid() + " te.getPeriodUrlList = " + te8.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act18 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_UNMUTE, te8.getPid(), 0, -1, -1, te8.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act18);
                        obj = te8;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_PAUSE:
                        Parcel p9 = (Parcel) obj;
                        p9.setDataPosition(0);
                        VOOSMPTrackingEventInfo te9 = new VOOSMPTrackingEventInfo();
                        te9.parse(p9);
                        p9.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_PAUSE " + "te.mPid = " +
                                te9.getPid() + " te.getPeriodUrlList = " + te9.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act19 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_PAUSE, te9.getPid(), 0, -1, -1, te9.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act19);
                        obj = te9;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_RESUME:
                        Parcel p10 = (Parcel) obj;
                        p10.setDataPosition(0);
                        VOOSMPTrackingEventInfo te10 = new VOOSMPTrackingEventInfo();
                        te10.parse(p10);
                        p10.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_RESUME " + "te.mPid = " +
                                te10.getPid() + " te.getPeriodUrlList = " + te10.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act20 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_RESUME, te10.getPid(), 0, -1, -1, te10.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act20);
                        obj = te10;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FULLSCREEN:
                        Parcel p11 = (Parcel) obj;
                        p11.setDataPosition(0);
                        VOOSMPTrackingEventInfo te11 = new VOOSMPTrackingEventInfo();
                        te11.parse(p11);
                        p11.recycle();
                        voLog.v(TAG, "[TRACKING] " +
                                "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FULLSCREEN " + "te.mPid = " +
                                te11.getPid() + " te.getPeriodUrlList = " + te11.getPeriodUrlList());
                        VOOSMPTrackingEventImpl act21 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_FULL_SCREEN, te11.getPid(), 0, -1, -1, te11.getPeriodUrlList());
                        mTracking.sendTrackingEvent(act21);
                        obj = te11;
                    break;
                case VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_IMPRESSION:
                    Parcel p12 = (Parcel) obj;
                    p12.setDataPosition(0);
                    VOOSMPTrackingEventInfo te12 = new VOOSMPTrackingEventInfo();
                    te12.parse(p12);
                    p12.recycle();
                    voLog.v(TAG, "[TRACKING] " +
                            "VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_IMPRESSION " + "te.mPid = " +
                            te12.getPid() + " te.getPeriodUrlList = " + te12.getPeriodUrlList());
                    VOOSMPTrackingEventImpl act22 = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_VMAP_TRACKING_EVENT_AD_IMPRESSION, te12.getPid(), 0, -1, -1, te12.getPeriodUrlList());
                    mTracking.sendTrackingEvent(act22);
                    obj = te12;
                    break;

                // Codes not listed, such as OPEN_COMPLETE, the error codes and the customer-engine
                // codes, leave obj unchanged, so the listener gets the native payload as sent.
                default:
                    break;
                }

                // Writes the possibly rewritten values back for the listener call below. what and
                // arg2 never change, and arg1 and obj change only in the cases that set them.
                msg.what = msgType;
                msg.arg1 = PeriodID;
                msg.arg2 = amount;
                msg.obj = obj;
            }

            // Events still queued when the handle has been cleared stop here. Any tracking above
            // has already been sent, but the listener never sees them.
            if (mNativeContext == 0 ) {
                voLog.w(TAG, "VOOSMPADSManager went away with unhandled events");
                return;
            }
            // Without a listener the event ends after tracking.
            if (mADSManager.getOnEventListener() != null ){
                mADSManager.getOnEventListener().onAdsEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
            }
        }
    }

    /**
     * Binds the handler to the calling thread's looper if it has one, and otherwise to the main
     * looper. With neither, mEventHandler stays null and events are dropped. The constructor only
     * stores the player and touches no native code; that waits for init.
     */
    public AdVOEngine(VOOSMPADSManager adsmanager,VOCommonPlayer aPlayer)
    {
        Looper looper;
        if ((looper = Looper.myLooper()) != null)
        {
            mEventHandler = new EventHandler(adsmanager, looper);
            voLog.v(TAG, "myLooper()" + looper.getThread().getId());
        }
        else if ((looper = Looper.getMainLooper()) != null)
        {
            mEventHandler = new EventHandler(adsmanager, looper);
            voLog.v(TAG, "getMainLooper()" + looper.getThread().getId());
        }
        else
        {
            mEventHandler = null;
        }
        mPlayer = aPlayer;
        voLog.i(TAG, "VOOSMPADSManager construct.");
    }

    /**
     * Read by handleMessage on every message to keep mInfo's player current.
     */
    public VOCommonPlayer getPlayer() { return mPlayer; }

    /**
     * Stores the parameters without loading or initializing anything. init replaces them with its
     * own argument, and initAgain reuses whatever is stored.
     */
    public void saveAdInitParam(VOOSMPAdOpenParamInner oInitParam)
    {
        param = oInitParam;
    }

    public VOOSMPAdOpenParamInner getAdInitParam()
    {
        return param;
    }

    /**
     * Returns 0X81000001 without loading anything when param is null or the JNI library is
     * missing, or when loading fails. Otherwise it returns nativeInit's result. Example of the path check: a working path
     * of "libs/" checks "libs/libvoOSMPADSManagerJni_OSMP.so", but "libs" would check
     * "libslibvoOSMPADSManagerJni_OSMP.so". The path therefore needs a trailing separator.
     */
    public int init(VOOSMPAdOpenParamInner oOpenParam)
    {
        int             nRet = 0X81000001;
        param = oOpenParam;

        boolean bExist = false;
        if (param != null)
        {
            // The existence check uses the working path directly, but the load below goes through
            // System.loadLibrary by name, which searches the app's native library paths.
            File fCheck = new File(param.getWorkingPath() + "libvoOSMPADSManagerJni_OSMP.so");
            bExist = fCheck.exists();
        }

        if (param == null || !bExist)
        {
            return nRet;
        }
        // Load failures are printed and init returns without calling nativeInit.
        try {
            System.loadLibrary("vodl");
            System.loadLibrary("voOSMPADSManagerJni_OSMP");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return nRet;
        }
        // nID goes to nativeInit, and its value is copied into mNativeContext afterwards.
        Integer nID = new Integer(0);
        voLog.i(TAG, "AD nativeInit called");
        // Debug mode ORs 0X80001000 into the flag value, and otherwise 0X1000. For a flag value of
        // 0x2 that gives 0x80001002 or 0x1002.
        int pDebugFlag = param.isDebug() ? 0X80001000 : 0X1000;
        // The video ID length is String.length, which counts UTF-16 chars. The second library name
        // is passed as a fixed string, along with the log type and the once-UX URL from param.
        nRet = nativeInit(nID, param.getVideoID(), param.getVideoID().length(), (param.getFlag().getValue())|pDebugFlag, param.getAdvertisingID(),
                param.getWorkingPath(), "libvoAdsManager_OSMP.so", param.getType().getValue(), param.getStrOnceUXURL());
        // Must be set before setAdContentInfo and setParam, which both return -1 without calling
        // native code while the handle is 0.
        mNativeContext = nID;

        // Its return value is ignored; init still returns nativeInit's result.
        setAdContentInfo();

        if (param.getDuration() > 0) {
            // pass the content duration on to the native ads manager
            setParam(305180114, param.getDuration());
        }

        return nRet;
    }

    /**
     * Reuses the stored parameters with a new video ID. It changes the shared param object, tears
     * down the native instance and runs init again, returning init's result. If no parameters were
     * ever stored, it returns 0X81000001 and does nothing. init runs whatever uninit returns.
     */
    public int initAgain(String customer) {
       int nRet = 0X81000001;

       if (param == null)
        return nRet;

       param.setVideoID(customer);

       uninit();

       return init(param);
    }

    /**
     * True from a successful init that produced a nonzero handle until an uninit that returns 0.
     */
    public boolean isInitiated()
    {
        return mNativeContext == 0 ? false : true;
    }

    /**
     * Forwards type, device-specific type and handle to the ID3 interface of the cached ad info
     * when both exist. It returns VO_OSMP_ERR_NONE in every case, including when nothing was
     * forwarded.
     */
    public VO_OSMP_RETURN_CODE setID3Infor(int type,int nDevSpecID3Type, Object handle, int nDevSpecID3Result){
        if(mInfo != null && mInfo.getIID3Infor()!=null ) {
            mInfo.getIID3Infor().onSetID3Infor(type, nDevSpecID3Type, handle);
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Returns -1 before init; otherwise returns nativeOpen's result.
     */
    public int open()
    {
        int                                 nRet = -1;
        if (mNativeContext != 0)
        {
            voLog.i(TAG, "AD open called");
            nRet = nativeOpen(mNativeContext);
        }
        return nRet;
    }

    /**
     * Clears the cached info first, even when not initialized, so handleMessage stops attaching
     * the player until getPlaybackInfo caches new info.
     */
    public int close()
    {
        mInfo = null;
        return mNativeContext == 0 ? -1 : nativeClose(mNativeContext);
    }

    /**
     * If nativeUninit returns nonzero, the handle is kept: isInitiated stays true and a later call
     * can try again.
     */
    public int uninit()
    {
        int                                 nRet = -1;
        if (mNativeContext != 0)
        {
            nRet = nativeUninit(mNativeContext);
            if (0 == nRet)
            {
                mNativeContext = 0;
            }
        }
        return nRet;
    }

    /**
     * Parses each new native Parcel into fresh info and caches it in mInfo. When the native call
     * returns null, the info cached earlier, possibly null, is returned instead. Before init it
     * returns null.
     */
    public VOOSMPAdInfo getPlaybackInfo()
    {
        VOOSMPAdInfoImpl                    oAdInfo = null;
        if (mNativeContext != 0)
        {
            Object                          localObject = nativeGetPlaybackInfo(mNativeContext);
            if (null != localObject)
            {
                Parcel                      p = (Parcel)localObject;
                p.setDataPosition(0);
                oAdInfo = new VOOSMPAdInfoImpl();
                oAdInfo.parse(p);
                p.recycle();
                mInfo = oAdInfo;
            }
            oAdInfo = mInfo;
        }
        return oAdInfo;
    }

    /**
     * Only stores the position; it is read when a SEEKS action arrives in handleMessage.
     */
    public void setDesPos(long pos)
    {
        mCurrPos = pos;
    }

    /**
     * Sends a CLICK_THROUGH event with period -1, elapsed time 0 and the one URL as its URL array.
     * Does nothing when no tracker is set.
     */
    public void setClickThrough(String url)
    {
        if(null!=mTracking){
            String[] strUrl = new String[1];
            strUrl[0] = url;
            voLog.v(TAG, "[TRACKING] VO_OSMP_ADS_TRACKING_EVENT_CLICK_THROUGH url = " + url);
            VOOSMPTrackingEventImpl clickThrough = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_CLICK_THROUGH, -1, 0, -1, -1, strUrl);
            mTracking.sendTrackingEvent(clickThrough);
        }
    }

    /**
     * Replaces the tracker on every call and always returns 0. Only the first call for this engine
     * also sends PLAYER_INITIALIZATION, carrying the player's SDK version string as its URL array.
     */
    public int setTracking(VOOSMPAdTracking tracking)
    {
        int                                 nRet = 0;

        mTracking = tracking;
        if(isInit == false)
        {
            VOOSMPTrackingEventImpl clickThrough = new VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE.VO_OSMP_ADS_TRACKING_EVENT_PLAYER_INITIALIZATION, -1, 0, -1, -1, new String[]{mPlayer.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK)});
            mTracking.sendTrackingEvent(clickThrough);
            isInit = true;
        }
        return nRet;
    }

    /**
     * Like the wrappers below, returns -1 before init, so a native result of -1 looks the same as
     * not initialized.
     */
    public int getTimeStamp(int type)
    {
        return mNativeContext == 0 ? -1 : nativeGetTimeStamp(mNativeContext, type);
    }

    public int setPlayingTime(int pos)
    {
        return mNativeContext == 0 ? -1 : nativeSetPlayingTime(mNativeContext, pos);
    }

    public int setAction(int action, int time)
    {
        return mNativeContext == 0 ? -1 : nativeSetAction(mNativeContext, action, time);
    }

    /**
     * Returns false before init, the same answer as a native not-seekable.
     */
    public boolean isSeekable(int time)
    {
        return mNativeContext == 0 ? false : nativeIsSeekable(mNativeContext, time);
    }

    /**
     * Returns a VOOSMPADSeekInfo parsed from the native Parcel, or null when not initialized or
     * when native returns null. The declared type is Object, so callers must cast.
     */
    public Object seek(int type, long time)
    {
        Object localObject;
        if (mNativeContext == 0)
        {
            localObject = null;
        }
        else
        {
            localObject = nativeSeek(mNativeContext, type, time);
            if (null != localObject)
            {
                Parcel p = (Parcel)localObject;
                p.setDataPosition(0);
                VOOSMPADSeekInfo seekinfo = new VOOSMPADSeekInfo();
                seekinfo.parse(p);
                p.recycle();
                localObject = seekinfo;
            }
        }
        return localObject;
    }

    public int getContentDuration()
    {
        return mNativeContext == 0 ? -1 : nativeGetContentDuration(mNativeContext);
    }

    /**
     * time and offset go to the native call in that order, and the returned bytes are decoded with
     * the platform default charset. Returns null before init.
     */
    public String setActionSync(int time, int offset)
    {
        String                              str = null;
        if (mNativeContext != 0)
        {
            byte[] oSynAdTrackingActionSync = nativeSetActionSync(mNativeContext, time, offset);
            str = new String(oSynAdTrackingActionSync);
        }
        return str;
    }

    /**
     * init uses this to pass the content duration. Returns -1 before init.
     */
    public int setParam(int nParamID, Object val)
    {
        return mNativeContext == 0 ? -1 : nativeSetParam(mNativeContext, nParamID, val);
    }

    /**
     * Returns a boxed Integer -1 before init, so callers get an Integer instead of whatever
     * nativeGetParam would return.
     */
    public Object getParam(int nParamID, Object val)
    {
        if (mNativeContext == 0)
        {
            return -1;
        }
        return nativeGetParam(mNativeContext, nParamID, val);
    }

    /**
     * Passes the resume mode's integer value and the resume value to native code. Returns null
     * before init or when native returns no Parcel; otherwise returns the parsed seek info.
     */
    public VOOSMPADSeekInfo resume(VO_OSMP_AD_RESUME_MODE ResumeMode, long lResumeValue)
    {
        VOOSMPADSeekInfo localMediaPlayerAdsSeekInfo = null;
        if (mNativeContext == 0)
        {
            localMediaPlayerAdsSeekInfo = null;
        }
        else
        {
            Object localObject = nativeResume(mNativeContext, ResumeMode.getValue(), lResumeValue);
            if (null != localObject)
            {
                Parcel p = (Parcel)localObject;
                p.setDataPosition(0);
                localMediaPlayerAdsSeekInfo = new VOOSMPADSeekInfo();
                localMediaPlayerAdsSeekInfo.parse(p);
                p.recycle();
            }
        }
        return localMediaPlayerAdsSeekInfo;
    }

    /**
     * size is passed as given and is not checked against info.length.
     */
    public int setPlaybackAdInfo(long[] info, int size)
    {
        return mNativeContext == 0 ? -1 : nativeSetPlaybackInfo(mNativeContext, info, size);
    }

    /**
     * Returns -1 when not initialized, when param is null or when it has no content info.
     * Otherwise it passes caption URL, content title, series title and channel name, in that
     * order. init calls it right after setting the handle.
     */
    public int setAdContentInfo()
    {
        return (mNativeContext == 0) || (param == null) || (param.getAdContentInfo() == null) ? -1
                : nativeSetAdContentInfo(mNativeContext, param.getAdContentInfo().getStrCaptionURL(),
                param.getAdContentInfo().getStrContentTitle(),
                param.getAdContentInfo().getStrSeriesTitle(),
                param.getAdContentInfo().getStrChannelname());
    }

    /**
     * Shifts argument roles: arg1 becomes msg.what (the event code), arg2 becomes msg.arg1, and
     * amount becomes msg.arg2. The message is queued, so handleMessage runs later on the handler's
     * thread.
     */
    private void adsCallBack(int arg1, int arg2, int amount, Object obj)
    {
        if(null != mEventHandler){
            Message m = mEventHandler.obtainMessage(arg1, arg2, amount, obj);
            mEventHandler.sendMessage(m);
        }
    }


    /**
     * Event codes compared against msg.what in handleMessage. These hex literals are above
     * Integer.MAX_VALUE, so they are stored as negative ints.
     */
    public static final int VO_ADSMANAGER_EVENT_BASE                        = 0xECB00000;
    public static final int VO_ADSMANAGER_EVENT_CONTENT_START               = 0xECB00001;
    public static final int VO_ADSMANAGER_EVENT_CONTENT_END                 = 0xECB00002;
    public static final int VO_ADSMANAGER_EVENT_AD_START                    = 0xECB00003;
    public static final int VO_ADSMANAGER_EVENT_AD_END                      = 0xECB00004;
    public static final int VO_ADSMANAGER_EVENT_OPEN_COMPLETE               = 0xECB00005;
    public static final int VO_ADSMANAGER_EVENT_WHOLECONTENT_START          = 0xECB00006;
    public static final int VO_ADSMANAGER_EVENT_WHOLECONTENT_END            = 0xECB00007;


    /**
     * Error codes are not matched in handleMessage; they reach the listener with arg1, arg2 and
     * payload as sent.
     */
    public static final int VO_ADSMANAGER_EVENT_ERROR_BASE                  = 0xECBE0000;
    public static final int VO_ADSMANAGER_EVENT_ERROR_GEOBLOCK              = 0xECBE0001;
    public static final int VO_ADSMANAGER_EVENT_ERROR_PID_INVALID           = 0xECBE0002;
    public static final int VO_ADSMANAGER_EVENT_ERROR_PID_EXPIRED           = 0xECBE0003;
    public static final int VO_ADSMANAGER_EVENT_ERROR_PID_NOTAVALIBLE       = 0xECBE0004;
    public static final int VO_ADSMANAGER_EVENT_ERROR_SMIL_DOWNLOADFAIL     = 0xECBE0005;
    public static final int VO_ADSMANAGER_EVENT_ERROR_SMIL_PARSEFAIL        = 0xECBE0006;
    public static final int VO_ADSMANAGER_EVENT_ERROR_VMAP_AUTHFAIL         = 0xECBE0007;
    public static final int VO_ADSMANAGER_EVENT_ERROR_VMAP_DOWNLOADFAIL     = 0xECBE0008;
    public static final int VO_ADSMANAGER_EVENT_ERROR_VMAP_PARSEERROR       = 0xECBE0009;


    /**
     * Customer-engine codes also pass straight to the listener without any tracking event.
     */
    public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_BASE        = 0xECBF0000;
    public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_URL_RECEIVED = 0xECBF0001;
    public static final int VO_ADSMANAGER_EVENT_CUSTOMER_ENGINE_DURATION_INFO_RECEIVED      = 0xECBF0002;


    /**
     * Tracking codes handled in handleMessage. Each carries a Parcel payload that is parsed into
     * an action, percentage or time-passed object.
     */
    public static final int VO_ADSMANAGER_EVENT_TRACKING_BASE               = 0xECB10000;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_ACTION             = 0xECB10002;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_PERIODPRECENTAGE   = 0xECB10003;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_WHOLECONTENTPRECENTAGE = 0xECB10004;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TIMEPASSED         = 0xECB10005;


    /**
     * Each of these codes carries a VOOSMPTrackingEventInfo Parcel and maps to one VMAP tracking
     * event type.
     */
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_BASE = 0xECB11000;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_AD_START = 0xECB11001;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FIRST_QUARTILE = 0xECB11002;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MID_POINT = 0xECB11003;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_THIRD_QUARTILE = 0xECB11004;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_COMPLETE = 0xECB11005;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_CREATIVE_VIEW = 0xECB11006;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_MUTE = 0xECB11007;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_UNMUTE = 0xECB11008;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_PAUSE = 0xECB11009;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_RESUME = 0xECB1100A;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_FULLSCREEN = 0xECB1100B;
    public static final int VO_ADSMANAGER_EVENT_TRACKING_TRACKINGEVENTS_IMPRESSION = 0xECB1100C;


    /**
     * nID is boxed; init copies its value into mNativeContext after the call. Every native method
     * below takes that handle as nID.
     */
    public native int nativeInit(Integer nID, String cVideoID, int nVideoIDLen, int pFlags, String cPublicID, String cDefPath, String cOSPath, int nLogType, String strOnceUXURL);

    public native int nativeOpen(int nID);

    public native int nativeClose(int nID);

    public native int nativeUninit(int nID);

    public native Object nativeGetPlaybackInfo(int nID);

    public native int nativeGetTimeStamp(int nID, int type);

    public native int nativeSetPlayingTime(int nID, int time);

    public native int nativeSetAction(int nID, int action, int time);

    public native boolean nativeIsSeekable(int nID, int time);

    public native Object nativeSeek(int nID, int type, long time);

    public native int nativeGetContentDuration(int nID);

    /**
     * setActionSync fills these two int slots with its time and offset, in that order.
     */
    public native byte[] nativeSetActionSync(int nID, int action, int time);

    public native int nativeSetParam(int nID, int paramID, Object pParam);

    public native Object nativeGetParam(int nID, int paramID, Object pParam);

    /**
     * nResumeType receives VO_OSMP_AD_RESUME_MODE.getValue().
     */
    public native Object nativeResume(int nID, int nResumeType, long time);

    public native int nativeSetPlaybackInfo(int nID, long[] params, int size);

    public native int nativeSetAdContentInfo(int nID, String contentURL, String contentTitle, String contentSeriesTitle, String contentChannelname);
}
