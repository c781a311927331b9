/*
 * Defines the immutable events that EpgData posts on the bus. They report a loaded lineup, a
 * failed lineup fetch and a failed program fetch. Each holds its values from construction and
 * exposes them only through getters. The failure events keep the guide's own error type and
 * message, not the app's error type.
 */
package com.symerex.client.connect.core.epg;

import com.symerex.client.guide.Channel;
import com.symerex.client.guide.TVGuide;

import java.util.List;

/**
 * Events that {@link EpgData} posts on the bus, on the main thread.
 */
public final class EpgEvents {

    /**
     * The private constructor leaves the class as a holder for the nested event types only.
     */
    private EpgEvents() {
    }

    /**
     * The lineup was fetched and indexed; it holds every channel in display order.
     */
    public static class ChannelDataParsedAndIndexedEvent {
        private final List<Channel> mChannels;

        public ChannelDataParsedAndIndexedEvent(List<Channel> channels) {
            // Stored as given. EpgData passes a new copy for every event, so subscribers never
            // share the stored lineup.
            mChannels = channels;
        }

        public List<Channel> getChannels() {
            return mChannels;
        }
    }

    /**
     * The lineup could not be fetched.
     */
    public static class ChannelDataRequestFailedEvent {
        /**
         * The guide's error type, not the app's; it is kept as the guide reported it.
         */
        private final TVGuide.ErrorType mErrorType;
        private final String mErrorMessage;

        public ChannelDataRequestFailedEvent(TVGuide.ErrorType errorType, String errorMessage) {
            mErrorType = errorType;
            mErrorMessage = errorMessage;
        }

        public TVGuide.ErrorType getErrorType() {
            return mErrorType;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    /**
     * The programs of the guide's channels could not be fetched.
     */
    public static class ProgramDataRequestFailedEvent {
        /**
         * Also the guide's type, as reported by the failed program request.
         */
        private final TVGuide.ErrorType mErrorType;
        private final String mErrorMessage;

        public ProgramDataRequestFailedEvent(TVGuide.ErrorType errorType, String errorMessage) {
            mErrorType = errorType;
            mErrorMessage = errorMessage;
        }

        public TVGuide.ErrorType getErrorType() {
            return mErrorType;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }
}
