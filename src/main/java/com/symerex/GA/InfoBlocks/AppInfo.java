/*
 * Fills custom dimensions 1 to 4 with the app type, carrier, carrier product version and host
 * given at construction.
 */
package com.symerex.GA.InfoBlocks;

public final class AppInfo extends InfoBlockBase {
    public AppInfo(String appType, String carrier, String carrierProductVersion, String host) {
        addDimension(1, appType);
        addDimension(2, carrier);
        addDimension(3, carrierProductVersion);
        addDimension(4, host);
    }
}
