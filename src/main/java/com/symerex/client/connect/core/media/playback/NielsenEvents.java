package com.symerex.client.connect.core.media.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.guide.Channel;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.rest.data.ExtendedMetaData;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton bridges playback events to the Nielsen AppSdk. Except for getOptOutURL, SDK calls
 * and the writes to mAppSdk and mPlayingChannel run on the main looper through mHandler.
 */
public class NielsenEvents {
    public static final String TAG = NielsenEvents.class.getSimpleName();

    private Context mContext;
    private AppSdk mAppSdk;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Channel mPlayingChannel;

    private static NielsenEvents sInstance;

    private static final String NIELSEN_CHECK_REQD_KEY = "em_nielsen_chk_reqd_bsi";

    private NielsenEvents(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used, and later arguments are ignored.
     */
    public static NielsenEvents getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NielsenEvents(context);
        }
        return sInstance;
    }

    /**
     * Check if a channel needs Nielsen
     *
     * @param mediaType type of the playing media; only live media can need Nielsen
     * @param channel the playing channel whose extended metadata is checked
     * @return true if the channel's metadata requires the Nielsen check
     */
    private boolean needsNielsen(MediaConstants.MEDIA_TYPE mediaType, Channel channel) {
        // Only LIVE media is checked. The first entry with this key and exactly one value decides.
        // Boolean.parseBoolean gives false for anything but "true", ignoring case. Entries with
        // other value counts are skipped.
        if (mediaType == MediaConstants.MEDIA_TYPE.LIVE) {
            MobiLog.getLog().d(TAG, "App => EPG: check extended metadata for {}", NIELSEN_CHECK_REQD_KEY);
            for (ExtendedMetaData item : channel.getExtendedMetadata()) {
                if (NIELSEN_CHECK_REQD_KEY.equals(item.fieldName) && item.fieldValue.size() == 1) {
                    boolean nielsenNeeded = Boolean.parseBoolean(item.fieldValue.get(0));
                    MobiLog.getLog().d(TAG, "EPG => App: nielsen check required = {}", nielsenNeeded);
                    return nielsenNeeded;
                }
            }
        }

        MobiLog.getLog().d(TAG, "EPG => App: nielsen check not required");
        return false;
    }

    /**
     * Initializes the Nielsen sdk by calling getInstance
     */
    public void init() {
        // The SDK is created on the main looper. Until this runs, mAppSdk is null and the other
        // methods skip the SDK.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    // TODO put the right resources here
                    params.put("appName", mContext.getString(R.string.app_name));
                    params.put("appVersion", "1.0");
                    params.put("sfcode", mContext.getString(R.string.nielsen_sfcode));
                    params.put("appId", mContext.getString(R.string.nielsen_app_id));
                } catch (JSONException e) {
                    // should never happen, but if it does, the default values should still be
                    // acceptable
                    MobiLog.getLog().e(TAG, "Got JSONException putting together nielsen params: {}", e);
                }

                // Initialize the App SDK object
                String jsonParams = params.toString();
                MobiLog.getLog().d(TAG, "App => NielsenSDK: getInstance(config={})", jsonParams);
                AppSdk appSdk = AppSdk
                        .getInstance(mContext.getApplicationContext(), jsonParams, new NielsenAppNotifier());
                MobiLog.getLog().d(TAG, "NielsenSDK => App: return app SDK instance {}", appSdk);

                // Validate the SDK engine
                if (appSdk == null || !AppSdk.isValid()) {
                    MobiLog.getLog().e(TAG, "Failed in creating the Nielsen App SDK object");
                }

                // The instance is assigned even when validation fails; that case is only logged.
                mAppSdk = appSdk;
            }
        });
    }

    /**
     * Call the appDisableApi to disable any nielsen engine with the SDK.
     *
     * @param meterDisabled When true all Nielsen processing is discontinued until the API is
     * enabled again.
     */
    public void disableMeter(final boolean meterDisabled) {
        // This does nothing until init has assigned mAppSdk.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAppSdk != null) {
                    MobiLog.getLog().d(TAG, "App => NielsenSDK: disable Nielsen API: {}", meterDisabled);
                    AppSdk.appDisableApi(meterDisabled);
                }
            }
        });
    }

    /**
     * Gets the Nielsen opt-out URL from the SDK.
     *
     * @return String containing the url to handle the 'Nielsen Opt-Out', or null without an sdk instance
     */
    public String getOptOutURL() {
        // This runs on the caller's thread, not posted. It returns null if init's post has not run
        // yet.
        String optOutURLString = null;
        if (mAppSdk != null) {
            MobiLog.getLog().d(TAG, "App => NielsenSDK: get opt out URL string");
            optOutURLString = AppSdk.userOptOutURLString();
            MobiLog.getLog().d(TAG, "NielsenSDK => App: opt out url: {}", optOutURLString);
        }
        return optOutURLString;
    }

    /**
     * Pass on user response to Nielsen's Opt Out dialog.
     *
     * @param value the user's response
     */
    public void setOptOut(final String value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAppSdk != null) {
                    MobiLog.getLog().d(TAG, "App => NielsenSDK: set opt out value {}", value);
                    AppSdk.userOptOut(value);
                }
            }
        });
    }

    public void onPlaying(final MediaConstants.MEDIA_TYPE mediaType, final Channel channel) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Play is reported once per play/stop cycle; repeated onPlaying calls are ignored
                // until onStop. mPlayingChannel is set only when the SDK exists, so without it
                // every onPlaying retries.
                if (mPlayingChannel == null && needsNielsen(mediaType, channel)) {
                    MobiLog.getLog().d(TAG, "Media Engine => App: onPlaying()");
                    if (mAppSdk != null) {
                        // The channel name is the only value that is dynamic in the following play
                        // params, so I have broken it out into the variable part, to make it
                        // easier to understand.
                        String playParams =
                                new JSONObject(Collections.singletonMap("channelName", channel.getName()))
                                        .toString();
                        MobiLog.getLog().d(TAG, "App => NielsenSDK: play {}", playParams);
                        AppSdk.play(playParams);

                        // Define metadata to associate with content.  We'll just send the ads
                        // model, since the album, genre, title and pcode will all be constant.
                        String metadata = getAdModel(channel);
                        MobiLog.getLog().d(TAG, "App => NielsenSDK: loadMetadata {}", metadata);
                        AppSdk.loadMetadata(metadata);

                        mPlayingChannel = channel;
                    } else {
                        MobiLog.getLog().e(TAG, "Cannot notify nielsen of play event; no sdk instance");
                    }
                }
            }
        });
    }

    /**
     * The channel is unused; the metadata is always the constant adModel "1".
     */
    private String getAdModel(Channel channel) {
        // TODO : Determine whether including channel name here is ok, or if this should be
        // something else. The only required field here is the ad model (which is supposed to be one
        // of strings [1,2,3].
        return new JSONObject(Collections.singletonMap("adModel", "1")).toString();
    }

    public void onStop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stop is sent only when a play was reported.
                if (mPlayingChannel != null) {
                    MobiLog.getLog().d(TAG, "App => NielsenSDK: stop");
                    AppSdk.stop();
                    mPlayingChannel = null;
                }
            }
        });
    }

    /**
     * Handles ID3 metadata. parses out the nielsen owner ID and sends it on to nielsen
     *
     * @param data the raw ID3 payload
     */
    public void onID3(final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // ID3 data is dropped unless a channel is currently metered.
                if (mPlayingChannel != null) {
                    MobiLog.getLog().d(TAG, "Media Engine => App: onID3 payload");
                    ByteBuffer id3 = ByteBuffer.wrap(data);

                    // Find the PRIV frame
                    MobiLog.getLog().d(TAG, "App => App: seek to ID3 PRIV frame");
                    if (seekToID3Frame(id3)) {
                        // Find the owner ID
                        // TODO: According to Nielsen documentation, we shouldn't need to do this.
                        // Is this the right thing to do here????
                        MobiLog.getLog().d(TAG, "App => App: find PRIV owner ID range");
                        // The buffer wraps data at offset 0, so the returned buffer position is
                        // also an index into data.
                        Pair<Integer, Integer> ownerIDRange = findPRIVOwnerID(id3);
                        int startNielsen = ownerIDRange.first;
                        int nielsenFrameSize = ownerIDRange.second;

                        // if there is a nielsen PRIV frame, send the id3 to nielsen sdk
                        if (nielsenFrameSize > 0) {
                            // The owner ID runs from its start up to the zero terminator, which is
                            // excluded. It is decoded with the platform default charset.
                            String tag = new String(data, startNielsen, nielsenFrameSize);
                            MobiLog.getLog().d(TAG, "App => NielsenSDK: send ID3 owner ID {}", tag);
                            AppSdk.sendID3(tag);
                        } else {
                            MobiLog.getLog().d(TAG, "App => App: no PRIV owner ID, ignoring");
                        }
                    } else {
                        MobiLog.getLog().d(TAG, "App => App: could not find PRIV frame, ignoring");
                    }
                } else {
                    MobiLog.getLog().d(TAG, "App => App: nielsen event received, but no playing channel");
                }
            }
        });
    }

    /**
     * Advances the provided ByteBuffer past the ID3 tag header (and extended header, if present).
     * TODO: Actually advance to the right frame.  The spec allows for more frames to exist than
     * than just PRIV, which may also need to be parsed.
     * @param id3 buffer positioned at the start of an ID3 tag
     * @return true if a supported ID3v2.4 header was skipped
     */
    private boolean seekToID3Frame(ByteBuffer id3) {
        if (isID3v2Tag(id3)) {
            // The first 3 bytes are the "ID3" prefix, followed by major, minor, flags and a 4-byte
            // size, a 10-byte header. isID3v2Tag restored the position, so this absolute seek is
            // needed.
            id3.position(3);
            int major = id3.get();
            int minor = id3.get();

            MobiLog.getLog().d(TAG, "found id3 header with version 2.{}.{}", major, minor);

            // Only v2.4 headers are accepted; other versions return false.
            if (major == 4) {
                byte flag = id3.get();
                // Skip the tag size
                synchSafeToInt(id3);

                // Check if the extended header is present
                if ((flag & 0x40) == 0x40) {
                    if (id3.remaining() < 4) {
                        return false;
                    }
                    // This size counts its own 4 bytes, hence the -4. For example, position 14
                    // with size 6 moves to 16. The result is clamped to the last index so
                    // position() stays within the limit on short payloads.
                    int idv2ExtendedHeaderSize = synchSafeToInt(id3);

                    // Skip past the extended header
                    int lastValidIdx = id3.limit() - 1;
                    int newPositionIdx = id3.position() + idv2ExtendedHeaderSize - 4;
                    id3.position(Math.min(newPositionIdx, lastValidIdx));
                }

                return true;
            } else {
                MobiLog.getLog().d(TAG, "Unsupported id3 tag version");
            }
        }

        return false;
    }

    /**
     * @param id3 A ByteBuffer whose current position is the starting position of an ID3 tag
     * @return true if the byte buffer starts with 'ID3'
     */
    private boolean isID3v2Tag(ByteBuffer id3) {
        // mark/reset leaves the position unchanged. The limit check requires at least 11 bytes
        // before any reads.
        id3.mark();

        boolean isId3 =
                id3.limit() > 10 && // id3 larger than size of header
                        id3.get() == 'I' && // specification-defined id3 prefix
                        id3.get() == 'D' && // specification-defined id3 prefix
                        id3.get() == '3' && // specification-defined id3 prefix
                        (id3.get() & 0xFF) < 255 && // major version # should never be 0xFF
                        (id3.get() & 0xFF) < 255 && // minor version # should never be 0xFF
                        (id3.get() & 0xFF) < 128 && // all flag bits beyond 128 are defined beyond v2
                        // size as synchsafe integer
                        (id3.get() & 0xFF) < 128 && (id3.get() & 0xFF) < 128 && (id3.get() & 0xFF) < 128 && (id3.get() & 0xFF) < 128;

        id3.reset();

        return isId3;
    }

    /**
     * This bytebuffer must be advanced to a PRIV frame in order to get the data properly.
     * Returns the size of the PRIV owner ID string.  Calculated by determining if the byte buffer
     * begins with a PRIV and then scanning up to the first null terminated string, which should be
     * the owner ID.
     *
     * If there is no owner ID string, the size will be 0.
     * @param privFrame buffer positioned at the start of a frame
     * @return start index and length of the owner ID
     */
    private Pair<Integer, Integer> findPRIVOwnerID(ByteBuffer privFrame) {
        int idx, size;

        privFrame.mark();

        // A frame header is "PRIV", a 4-byte size and 2 flag bytes, 10 bytes in total.
        if (privFrame.remaining() > 10 && // at least 10bytes for a standard frame header
                privFrame.get() == 'P' && privFrame.get() == 'R' && privFrame.get() == 'I' &&
                privFrame.get() == 'V') {
            // Skip the frame size and flags
            synchSafeToInt(privFrame);
            privFrame.get();
            privFrame.get();

            idx = privFrame.position();
            int pos = idx;

            // The scan stops at the first zero byte or at the end, so an unterminated ID extends
            // to the buffer end.
            while (privFrame.hasRemaining() && privFrame.get() != 0) {
                pos++;
            }

            size = pos - idx;

        } else {
            idx = 0;
            size = 0;
        }

        // This restores the frame start. The returned index is an absolute buffer position, and
        // (0, 0) means no PRIV frame.
        privFrame.reset();

        return new Pair<Integer, Integer>(idx, size);
    }

    private int synchSafeToInt(ByteBuffer data) {
        int b1 = data.get() & 0xFF;
        int b2 = data.get() & 0xFF;
        int b3 = data.get() & 0xFF;
        int b4 = data.get() & 0xFF;

        // Each byte carries 7 bits. For example, bytes 00 00 02 01 give (2 << 7) + 1 = 257. This
        // consumes 4 bytes and throws BufferUnderflowException if fewer remain.
        return (b1 << 21) + (b2 << 14) + (b3 << 7) + b4;
    }

    /**
     * Simple notifier class to log notifications from the SDK.  We can do more interesting things
     * with these notifications in the future if we want, such as always look for the buffering
     * start and stop messages.
     */
    private class NielsenAppNotifier implements IAppNotifier {
        /**
         * SDK events are only logged.
         */
        @Override
        public void onAppSdkEvent(long timestamp, int code, String description) {
            MobiLog.getLog()
                    .d(TAG, "Nielsen onAppSdkEvent {}, {}, {}", timestamp, code, description);

            // TODO: Restart on buffer timeout?
            // TODO: Buffer {start,end}
        }
    }
}
