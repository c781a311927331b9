// Stand-in for uk.co.senab.actionbarpulltorefresh.library.Options (ActionBar-PullToRefresh 0.9.x; Maven Central
// only serves an older version with another API). Only the pull distance is an option here. The callers use
// both the plain builder and the shrunk forms scrollDistance() / scrollDistance$34827132() with the builder's
// mOptions field, as their code names them.
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {

    /** The library's default: a pull of half the pulled view's height starts a refresh. */
    static final float DEFAULT_REFRESH_SCROLL_DISTANCE = 0.5f;

    /**
     * The distance the no-argument forms set. Their callers' own value was compiled away; 0.75 is the one
     * the library's own samples pass.
     */
    static final float PRESET_REFRESH_SCROLL_DISTANCE = 0.75f;

    float refreshScrollDistance = DEFAULT_REFRESH_SCROLL_DISTANCE;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        public final Options mOptions = new Options();

        /** Pull distance as a fraction of the pulled view's height. */
        public Builder scrollDistance(float distance) {
            mOptions.refreshScrollDistance = distance;
            return this;
        }

        public Builder scrollDistance() {
            return scrollDistance(PRESET_REFRESH_SCROLL_DISTANCE);
        }

        public Builder scrollDistance$34827132() {
            return scrollDistance();
        }

        public Options build() {
            return mOptions;
        }
    }
}
