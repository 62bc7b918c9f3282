/*
 * Callback that receives a single free-form text message.
 */
package cn.rensator.rtklib;

public interface IRtkExtraCallback {
    void onExtraMsg(String msg);
}
