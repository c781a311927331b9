/*
 * Describes an upgrade by target and source version in custom dimensions 57 and 58, with its
 * duration as custom metric 12, sent only when numeric.
 */
package com.symerex.GA.InfoBlocks;

public final class UpgradeInfo extends InfoBlockBase {
    public UpgradeInfo(String targetVersion, String sourceVersion) {
        setTargetVersion(targetVersion);
        setSourceVersion(sourceVersion);
    }

    public final void setTargetVersion(String version) {
        addDimension(57, version);
    }

    public final void setSourceVersion(String version) {
        addDimension(58, version);
    }

    public final void setUpgradeDuration(String duration) {
        addMetric(12, duration);
    }
}
