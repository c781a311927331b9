/*
 * Carries no detail, so the receiver must query the network state itself.
 */
package unnamed;

/**
 * Told by NetworkHandler when the mobile, WiFi or WiMAX network connects or disconnects.
 */
public interface NetworkCallback {
    void onNetworkChanged();
}
