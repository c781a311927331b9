/*
 * Carries the answer to a programs request as a list of per-channel program lists. On failure it
 * holds an error type and message with an empty outer list.
 */
package com.symerex.client.guide;

import java.util.ArrayList;
import java.util.List;

/**
 * Programs grouped by channel: one list per requested channel, in request order, each sorted by
 * start time. A single-program request gives one list holding that program.
 */
public class ProgramsResponse extends GuideResponse {

    private final List<List<Program>> mPrograms;

    public ProgramsResponse(List<List<Program>> programs) {
        super(null, null);
        // A null list becomes empty, so getPrograms never returns null.
        mPrograms = programs != null ? programs : new ArrayList<List<Program>>();
    }

    public ProgramsResponse(TVGuide.ErrorType errorType, String errorMessage) {
        super(errorType, errorMessage);
        mPrograms = new ArrayList<List<Program>>();
    }

    public List<List<Program>> getPrograms() {
        return mPrograms;
    }
}
