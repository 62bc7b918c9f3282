/*
 * Starts a session for a device at a position, updates that position, and stops it.
 */
package cn.rensator.rtklib.api;

public interface IRtkApi {

    void startConnect(String deviceId, double lat, double lng, IRtkApiCallback callback);

    void notifyLatlng(double lat, double lng);

    void stop();
}
