/*
 * Holds the profile id in custom dimension 11, empty until set.
 */
package com.symerex.GA.InfoBlocks;

public final class UserInfo extends InfoBlockBase {
    public UserInfo() {
        addDimension(11, "");
    }

    public final void setProfileId(String profileId) {
        addDimension(11, profileId);
    }
}
