package cn.rensator.rtklib;

import cn.rensator.rtklib.api.RtkType;

/**
 * What a receiver reports to the caller of RtkManager2.startConnect.
 */
public interface IRtkCallback {

    void onRtkConfig(RtkConfigInfo rtkConfigInfo);

    void onStatus(int status);

    void onData(RtkType rtkType, byte[] data);
}
