/*
 * Describes a single remote-control or device action as an immutable, parcelable value holding a
 * virtual key, its press state, an int extra and pointer X/Y coordinates. Instances come either
 * from fromKeyEvent, which maps an Android KeyEvent action onto a State, or from CREATOR when read
 * back from a Parcel. writeToParcel and createFromParcel must use the same field order of key,
 * state, extra, X and Y, or values land in the wrong fields.
 */
package com.ralritix.tv.mediadevices;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

/**
 * The source sends these events to notify changes in the hardware states.
 */
public final class ActionEvent implements android.os.Parcelable {
    /**
     * Keys travel through a Parcel as their ordinal, so inserting, removing or reordering
     * constants changes how parcels written with another ordering decode.
     */
    public enum VirtualKey {
        /**
         * A device defined action, expecting the extra value to be the scancode
         */
        GENERIC,

        /**
         * The clicked coordinates, expecting the pointer's X and Y values
         */
        POINTER,
        CHANNEL_DOWN,
        CHANNEL_UP,
        PAGE_UP,
        PAGE_DOWN,
        NUM_0,
        NUM_1,
        NUM_2,
        NUM_3,
        NUM_4,
        NUM_5,
        NUM_6,
        NUM_7,
        NUM_8,
        NUM_9,
        SYMBOL_ASTERISK,
        SYMBOL_POUND,
        DELIMITER_PERIOD,
        DELIMITER_DASH,
        GUIDE,
        DVR,
        SETTINGS,
        LIVE,
        INFO,
        RECALL,
        SELECT,
        CANCEL,
        UP,
        DOWN,
        LEFT,
        RIGHT,
        PLAY_PAUSE,
        PLAY,
        PAUSE,
        FAST_FORWARD,
        REWIND,
        SKIP_BACK,
        SKIP_FORWARD,
        RECORD,
        STOP,
        AUDIO,
        CAPTIONS,
        EJECT,
        TOP_MENU,
        POPUP_MENU,
        PROG_BLUE,
        PROG_GREEN,
        PROG_RED,
        PROG_YELLOW,
        DELETE,
        SET_ANIMATION,
        GET_ANIMATION,
        SET_NO_SCREEN,
        GET_NO_SCREEN,
        SET_CHANNEL,
        GET_CURR_CHANNEL,
        GET_LAST_CHANNEL,
        GET_CHANNEL_NUM,
        GET_CHANNEL_LIST,
        ADD_FAVORITE,
        RM_FAVORITE,
        GET_FAVORITE,
        LOCK_CHANNEL,
        UNLOCK_CHANNEL,
        SWAP_CHANNEL,
        GET_CHANNEL_INFO,
        SET_CHANNEL_INFO,
        DEL_CHANNEL,
        LOAD_MAP,
        ENABLE_GFX,
        GET_GFX,
        SET_COUNTRY_CODE,
        GET_COUNTRY_CODE,
        RESET_DEAULT,
        RESET_FACTORY,
        CAPTURE,
        SET_AUDIO_PRE,
        GET_AUDIO_PRE,
        SET_AUDIO_MODE,
        GET_AUDIO_MODE,
        GET_AUDIO_INFO,
        GET_VIDEO_INFO,
        GET_FREQ_ITEM_NUM,
        GET_FREQ_ITEM,
        AUTO_SCAN_START,
        AUTO_SCAN_STOP,
        AUTO_SCAN_PAUSE,
        AUTO_SCAN_RESUME,
        MANU_SCAN_START,
        MANU_SCAN_STOP,
        MANU_SCAN_PAUSE,
        MANU_SCAN_RESUME,
        
    }

    /**
     * A state of a virtual key
     */
    public enum State {
        /**
         * The key is pressed.
         */
        DOWN,

        /** The key is released. */
        UP,

        /**
         * fromKeyEvent never produces this state, because ACTION_MULTIPLE maps to DOWN, so
         * MULTIPLE only appears in an event read from a Parcel.
         */
        MULTIPLE,
    }

    public static final Parcelable.Creator<ActionEvent> CREATOR = new Parcelable.Creator<ActionEvent>() {
        @Override
        public ActionEvent createFromParcel(Parcel source) {
            // An int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException
            // instead of yielding a key.
            VirtualKey key = VirtualKey.values()[source.readInt()];
            State state = State.values()[source.readInt()];
            int extra = source.readInt();
            // The floats are read after the three ints because writeToParcel writes them in that
            // order.
            float x = source.readFloat();
            float y = source.readFloat();
            return new ActionEvent(key, state, extra, x, y);
        }

        @Override
        public ActionEvent[] newArray(int size) {
            return new ActionEvent[size];
        }
    };

    private final VirtualKey mKey;
    private final State mState;
    /**
     * For events built by fromKeyEvent, this holds the scancode for GENERIC keys and -1 for every
     * other key.
     */
    private final int mExtra;
    /**
     * Set to -1 when the event carries no pointer position.
     */
    private final float mPointerX;
    private final float mPointerY;

    /**
     * Used by fromKeyEvent and fills both coordinates with -1, since a key event carries no
     * pointer position.
     */
    private ActionEvent(VirtualKey key, State state, int extra) {
        this(key, state, extra, -1, -1);
    }

    private ActionEvent(VirtualKey key, State state, int extra, float x, float y) {
        mKey = key;
        mState = state;
        mExtra = extra;
        mPointerX = x;
        mPointerY = y;
    }

    /**
     * Converts a {@code KeyEvent} to a {@code ActionEvent}
     *
     * @param event The {@code KeyEvent} that is to be converted
     * @param key The specific {@code VirtualKey}
     *
     * @return A {@code ActionEvent}
     */
    public static ActionEvent fromKeyEvent(KeyEvent event, VirtualKey key) {
        int action = event.getAction();
        // Only GENERIC keeps the hardware scancode; any other key leaves extra at -1.
        int extra = -1;

        if (key == VirtualKey.GENERIC) {
            extra = event.getScanCode();
        }

        State state;
        // ACTION_DOWN and ACTION_MULTIPLE both become DOWN and ACTION_UP becomes UP, so callers
        // only ever see a press or a release from this method.
        if (action == KeyEvent.ACTION_DOWN) {
            state = State.DOWN;
        } else if (action == KeyEvent.ACTION_MULTIPLE) {
            state = State.DOWN;
        } else if (action == KeyEvent.ACTION_UP) {
            state = State.UP;
        } else {
            // Any other action code is rejected instead of being mapped to a default state.
            throw new IllegalArgumentException("Key Event action is not a supported state: " + action);
        }

        return new ActionEvent(key, state, extra);
    }

    /**
     * Matches the exact, case-sensitive constant name; for example "PLAY" gives PLAY, while "play"
     * or an unknown name throws IllegalArgumentException and null throws NullPointerException.
     */
    public static VirtualKey VirtualKeyFormString(String virtual) {
        return VirtualKey.valueOf(VirtualKey.class, virtual);
    }

    @Override
    public String toString() {
        // For example, a released GENERIC key with scancode 28 prints
        // VirtualKey(GENERIC/UP/28/-1.0/-1.0).
        return "VirtualKey(" + mKey + "/" + mState + "/" + mExtra + "/" + mPointerX + "/"
                + mPointerY + ")";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the contract that CREATOR reads back.
        dest.writeInt(mKey.ordinal());
        dest.writeInt(mState.ordinal());
        dest.writeInt(mExtra);
        dest.writeFloat(mPointerX);
        dest.writeFloat(mPointerY);
    }
}
