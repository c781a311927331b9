/*
 * Body of a guide programs reply, whose programs list starts empty.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class ProgramListResponse {
    public List<ProgramData> programs = new ArrayList<ProgramData>();
}
