/*
 * Receives received bytes and integer status codes from an NTRIP client.
 */
package cn.rensator.rtklib.ntrip;

public interface NtripClientListener {

    void onDataReceived(byte[] bytes);

    void onStatus(int status);
}
