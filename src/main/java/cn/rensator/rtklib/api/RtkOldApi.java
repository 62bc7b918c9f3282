/*
 * Fetches RTK account settings from a remote HTTP service, hands them to a callback and refreshes
 * them on a timer. startConnect stores the callback, device id and position, then posts a message
 * to a main-thread Handler, which runs doConnect. doConnect asks for an RSA public key, wraps a
 * fresh random AES key with it, sends the AES-encrypted request, decrypts the reply and turns it
 * into an RtkConfigInfo according to the reply's type. Success schedules the next fetch after
 * TIME_CONNECT, and failure reports a status and retries after five seconds. This loop continues
 * until stop clears the pending messages and disposes the latest subscription.
 */
package cn.rensator.rtklib.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.old.GetRtkAccountInfoRequest;
import cn.rensator.rtklib.api.old.PublicKey;
import cn.rensator.rtklib.api.old.RtkOldService;
import cn.rensator.rtklib.utils.encode.AES;
import cn.rensator.rtklib.utils.encode.RSA;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RtkOldApi implements IRtkApi {

    private static final int MSG_CONNECT = 1;
    private static final int MSG_REQUEST = 2;

    /**
     * Refresh period in milliseconds, the unit Handler delays use: 5 * 60 * 1000 = 300000, which
     * is five minutes.
     */
    public static final long TIME_CONNECT = 5 * 60 * 1000;

    private static volatile RtkOldApi instance;
    private Retrofit mRetrofit;
    private RtkOldService mService;

    private IRtkApiCallback callback;
    /**
     * Holds only the subscription from the most recent doConnect. Each run overwrites it, so stop
     * can cancel only that one.
     */
    private Disposable disposable;

    /**
     * Bound to the main looper, so doConnect always starts on the main thread, and start, refresh
     * and retry messages are handled one at a time.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The periodic refresh asks for the account the same way as the first request.
                case MSG_CONNECT:
                case MSG_REQUEST:
                    doConnect();
                    break;
            }
        }
    };

    private String deviceId;
    /**
     * Written by startConnect and notifyLatlng, and read when doConnect builds the request object,
     * so a position update affects only fetches that build their request afterwards.
     */
    private double lat, lng;

    private RtkOldApi() {
        Gson gson = new Gson().newBuilder()
                .setLenient()
                .serializeNulls()
                .create();
        // The base URL comes from the rtk.api.base_url system property, with a built-in default.
        // The converter uses the lenient, null-serializing Gson built above.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("rtk.api.base_url", "https://corsapi.example"))
                .client(initOkHttpClient())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        mService = mRetrofit.create(RtkOldService.class);
    }

    private OkHttpClient initOkHttpClient() {
        // Both timeouts are 5 seconds, so a stalled call fails quickly into onError and then into
        // the 5-second retry.
        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Double-checked lazy creation. Because instance is volatile, another thread never sees a
     * partly built object.
     */
    public static RtkOldApi getInstance() {
        if (instance == null) {
            synchronized (RtkOldApi.class) {
                if (instance == null) {
                    instance = new RtkOldApi();
                }
            }
        }
        return instance;
    }

    @Override
    public void startConnect(String deviceId, double lat, double lng, IRtkApiCallback callback) {
        this.callback = callback;
        this.deviceId = deviceId;
        notifyLatlng(lat, lng);
        mMainHandler.sendEmptyMessage(MSG_CONNECT);
    }

    @Override
    public void notifyLatlng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    private void doConnect() {
        // The steps run on the io scheduler and results arrive on the main thread. Any exception
        // thrown in map or flatMap, including a JSON or crypto failure, ends the chain in onError.
        mService.getRsaPublicKey()
                .map(response -> getPublicKey(response.getInfo()))
                .flatMap(key -> {
                    GetRtkAccountInfoRequest request = new GetRtkAccountInfoRequest(deviceId, lat, lng);
                    Log.d("=====", "request " + GsonUtils.toJson(request));
                    // The request is serialized with a plain Gson rather than the configured one,
                    // then AES-encrypted with the key made in getPublicKey. The key id and the
                    // RSA-wrapped AES key are sent alongside it.
                    String encrypted = AES.encryptWithKeyBase64(new Gson().toJson(request), key.getAesKey());
                    return mService.getRtkAccountInfo(key.getKeyId(), key.getEncryptAesKey(), encrypted)
                            .map(response -> getRtkAccount(response.getInfo(), response.getType(), deviceId, key));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RtkConfigInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(RtkConfigInfo accountInfo) {
                        if (callback != null) {
                            callback.onRtkAccount(accountInfo);
                        }
                        // Chains the next fetch: each success queues MSG_REQUEST TIME_CONNECT
                        // milliseconds later.
                        mMainHandler.sendEmptyMessageDelayed(MSG_REQUEST, TIME_CONNECT);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Every failure, whatever its cause, is reported as
                        // QXWZ_SDK_ERR_NETWORK_UNAVAILABLE.
                        if (callback != null) {
                            callback.onStatus(RtkConstance.QXWZ_SDK_ERR_NETWORK_UNAVAILABLE);
                        }
                        // Retries after 5000 ms through MSG_CONNECT, which the handler routes to
                        // doConnect just like a refresh.
                        mMainHandler.sendEmptyMessageDelayed(MSG_CONNECT, 5000);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void stop() {
        // Removing both message kinds ends the retry and refresh loops, and disposing keeps an
        // in-flight result from reaching the callback.
        mMainHandler.removeMessages(MSG_CONNECT);
        mMainHandler.removeMessages(MSG_REQUEST);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Missing keys become empty strings through optString. A new random AES key is generated on
     * every call, so each fetch uses its own key, sent RSA-encrypted under the server's public
     * key.
     */
    private PublicKey getPublicKey(String info) throws Exception {
        JSONObject object = new JSONObject(info);
        String keyId = object.optString("keyId");
        String rsaPublicKey = object.optString("rsaPublicKey");
        String aesKey = AES.genarateRandomKeyWithBase64();
        String encryptAesKey = RSA.encrypt(aesKey, rsaPublicKey);
        return new PublicKey(keyId, rsaPublicKey, aesKey, encryptAesKey);
    }

    /**
     * Returns null for any type not listed below, and also for an unlisted credential type under
     * "3". RxJava rejects a null from map, so such a reply also ends in onError and the 5-second
     * retry. A null type throws in the switch and takes the same path.
     */
    private RtkConfigInfo getRtkAccount(String info, String type, String deviceId, PublicKey publicKey) throws JSONException {
        String decrypted = AES.decryptWithKeyBase64(info, publicKey.getAesKey());
        JSONObject object = new JSONObject(decrypted);
        RtkConfigInfo rtkConfigInfo = null;
        switch (type) {
            // All three type strings share one builder. The port is passed on as the string read
            // from the reply, and type is forwarded unchanged.
            case "cmcc_sdk":
            case "CMCC_TIME_POOL":
            case "cmcc_time_pool": {
                String mount = object.optString("mount");
                String username = object.optString("username");
                String password = object.optString("password");
                String domain = object.optString("domain");
                String port = object.optString("port");
                rtkConfigInfo = new RtkConfigInfo.Builder()
                        .buildCmccRtk(deviceId, domain, port, mount, username, password, type);
                break;
            }
            case "0": {
                // Uses the device id taken from the reply, not the one the caller gave.
                String tempDeviceId = object.optString("tempDeviceId");
                String deviceType = object.optString("deviceType");
                String appSecret = object.optString("as");
                String appKey = object.optString("ak");
                rtkConfigInfo = new RtkConfigInfo.Builder()
                        .buildQxRtk(tempDeviceId, deviceType, "AK", appKey, appSecret);
                break;
            }
            case "1": {
                // This case keeps the caller's deviceId and uses a fixed device type together with
                // the "AK" key type.
                String appKey = object.optString("appKey");
                String appSecret = object.optString("appSecret");
                rtkConfigInfo = new RtkConfigInfo.Builder()
                        .buildQxRtk(deviceId, "i208", "AK", appKey, appSecret);
                break;
            }
            // Host, port 8003 and mount value are fixed; only the account and password are read
            // from the reply.
            case "2": {
                //cors类型的千寻账号
                String account = object.optString("chafenzhanghao");
                String password = object.optString("chafenmima");
                rtkConfigInfo = new RtkConfigInfo.Builder()
                        .buildCorsRtk("rtk.ntrip.qxwz.com", 8003, "RTCM32_GGB", account, password);
                break;
            }
            case "3": {
                // optInt yields 0 when "type" is absent, so such a reply takes the buildCorsRtk
                // branch below, with key and secret used as the login.
                int credentialType = object.optInt("type");
                String key = object.optString("key");
                String secret = object.optString("secret");
                String virtualDevice = object.optString("virtualDevice");
                String virtualDeviceType = object.optString("virtualDeviceType");
                object.optLong("expiration");
                switch (credentialType) {
                    case 0: {
                        rtkConfigInfo = new RtkConfigInfo.Builder()
                                .buildCorsRtk("rtk.ntrip.qxwz.com", 8003, "RTCM32_GGB", key, secret);
                        break;
                    }
                    case 1: {
                        rtkConfigInfo = new RtkConfigInfo.Builder()
                                .buildQxRtk(virtualDevice, virtualDeviceType, "AK", key, secret);
                        break;
                    }
                    case 2: {
                        rtkConfigInfo = new RtkConfigInfo.Builder()
                                .buildQxRtk(virtualDevice, virtualDeviceType, "DSK", key, secret);
                        break;
                    }
                }
                break;
            }
        }
        return rtkConfigInfo;
    }
}
