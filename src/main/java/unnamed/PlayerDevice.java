/*
 * Reports HDMI and TV-out separately, so external output means either one returns true.
 */
package unnamed;

/**
 * The device as the players see it: whether the picture may be going out on an external screen.
 */
public interface PlayerDevice {
    boolean isHdmiConnected();
    boolean isTvOutConnected();
}
