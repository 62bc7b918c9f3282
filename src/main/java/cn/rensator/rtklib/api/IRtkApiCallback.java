/*
 * Receives an account's config and integer status codes.
 */
package cn.rensator.rtklib.api;

import cn.rensator.rtklib.RtkConfigInfo;

public interface IRtkApiCallback {

    void onRtkAccount(RtkConfigInfo accountInfo);

    void onStatus(int status);
}
