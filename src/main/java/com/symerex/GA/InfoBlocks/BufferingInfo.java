/*
 * Reports buffering with the buffering time as custom dimension 56 and the number of buffering
 * events as custom metric 10. The count is sent only when it parses as a number.
 */
package com.symerex.GA.InfoBlocks;

public final class BufferingInfo extends InfoBlockBase {
    public BufferingInfo(String bufferingTime, String numberOfBufferingEvents) {
        setBufferingTime(bufferingTime);
        setNumberOfBufferingEvents(numberOfBufferingEvents);
    }

    public final void setBufferingTime(String bufferingTime) {
        addDimension(56, bufferingTime);
    }

    public final void setNumberOfBufferingEvents(String count) {
        addMetric(10, count);
    }
}
