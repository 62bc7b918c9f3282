/*
 * Single-method listener that receives text data, one String per call.
 */
package cn.rensator.rtklib;

public interface TestCallback {
    void onData(String data);
}
