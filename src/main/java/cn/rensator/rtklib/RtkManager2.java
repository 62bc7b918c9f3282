/*
 * Manages the RTK correction session for a device. It picks and starts one correction receiver
 * (QX, CMCC or NTRIP over the network, HX or Lora radio over serial, or both for HD) and stops the
 * others. It also resends the latest GGA position to the active network receiver once a second
 * from a worker thread. It resolves AUTO mode through RtkOldApi, which supplies a concrete account
 * that is then connected like any other. Account configs are kept as JSON in shared preferences
 * (and a record table) when caching is on, and serial ports can be probed to tell HX radios from
 * LR ones.
 */
package cn.rensator.rtklib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.rensator.rtklib.api.IRtkApiCallback;
import cn.rensator.rtklib.api.RtkOldApi;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.MountPoint;
import cn.rensator.rtklib.bean.StateSelfInspection;
import cn.rensator.rtklib.db.RtkDataBase;
import cn.rensator.rtklib.db.RtkInfo;
import cn.rensator.rtklib.ntrip.NtripInfoRequest;
import cn.rensator.rtklib.ntrip.NtripRequestBean;
import cn.rensator.rtklib.ntrip.Response;
import cn.rensator.rtklib.receiver.CmccRtkReceiver;
import cn.rensator.rtklib.receiver.HxRtkReceiver;
import cn.rensator.rtklib.receiver.LoraRtkReceiver;
import cn.rensator.rtklib.receiver.NtripRtkReceiver;
import cn.rensator.rtklib.receiver.QxRtkReceiver;
import cn.rensator.rtklib.receiver.RtkReceiver;
import cn.rensator.rtklib.serialport.SerialPort;
import cn.rensator.rtklib.sp.RtkParamerSp;
import cn.rensator.rtklib.utils.DataFormUtils;
import cn.rensator.rtklib.utils.StringUtil;
import cn.rensator.rtklib.utils.ThreadPoolUtil;

import com.blankj.utilcode.util.GsonUtils;

import java.util.List;

public class RtkManager2 {
    private static final String TAG = RtkManager2.class.getName();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * manager.
     */
    private static volatile RtkManager2 instance;
    public final static long TIME_CONNECT = 15000;

    /**
     * The network receiver that GGA ticks are sent to; null in RADIO mode, so ticks then do
     * nothing.
     */
    private RtkReceiver mCurCorsRtkReceiver;
    private HandlerThread mWorkThread;
    /**
     * Bound to mWorkThread's looper, so every GGA send runs on that one thread, in order.
     */
    private Handler mWorkHandler;
    private static final int MSG_SEND_GGA = 1;
    private static final long GGA_SEND_DELAY = 1000;

    /**
     * Last GGA sentence normalized by sendGGA; each tick resends this same value until sendGGA
     * replaces it.
     */
    private String gga;
    private RtkParamerSp rtkParamerSp;
    /**
     * Gate for every cache and database read or write below; false by default, so nothing is
     * stored until setCache(true).
     */
    private boolean isCache = false;
    private RtkDataBase rtkDataBase;
    /**
     * deviceId, latitude and longitude are remembered so an auto-mode config can rebuild its AUTO
     * request later; changeLatLong keeps the position current.
     */
    private String deviceId;
    private double latitude;
    private double longitude;
    private int count = 0;

    /**
     * Private so that getInstance is the only way in, which gives a single worker thread and a
     * single GGA loop per process.
     */
    private RtkManager2() {
        mWorkThread = new HandlerThread("Thread-RtkManager");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // One GGA tick: send the stored sentence to the current network receiver if there
                // is one and the sentence is not blank, then queue the next tick.
                if (msg.what == MSG_SEND_GGA) {
                    if (mCurCorsRtkReceiver != null) {
                        if (gga != null) {
                            if (!gga.trim().isEmpty()) {
                                mCurCorsRtkReceiver.sendGGA(gga);
                            }
                        }
                    }
                    // Requeued even when nothing was sent, so the loop keeps running while no
                    // receiver or no GGA is set; only removeMessages (in doConnect, stopReceiver
                    // or the per-type clears) breaks it.
                    mWorkHandler.sendEmptyMessageDelayed(MSG_SEND_GGA, GGA_SEND_DELAY);
                }
            }
        };
    }

    public static RtkManager2 getInstance() {
        if (instance == null) {
            synchronized (RtkManager2.class) {
                if (instance == null) {
                    instance = new RtkManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called with a non-null context before any cache method does anything; until then
     * rtkParamerSp stays null and those methods return early.
     */
    public RtkManager2 initCachePath(Context context) {
        if (context != null) {
            this.rtkParamerSp = RtkParamerSp.getInstance(context);
        }

        return this;
    }

    private RtkManager2 initDataBase(Context context) {
        if (context != null) {
            this.rtkDataBase = RtkDataBase.getInstance(context);
        }
        return this;
    }

    /**
     * Enables or disables persistence; returns this so it can be chained after initCachePath.
     */
    public RtkManager2 setCache(boolean isCache) {
        this.isCache = isCache;
        return this;
    }

    public boolean getCache() {
        return this.isCache;
    }

    /**
     * 登录
     *
     * @param rtkConfigInfo 登录信息
     * @param rtkCallback   回调
     */
    public void startConnect(final Context context, final RtkConfigInfo rtkConfigInfo, final IRtkCallback rtkCallback) {
        Log.d(TAG, "startConnect: " + rtkConfigInfo);
        // A config given an AutoConfigInfo (by the AUTO builder or its setter) sets the device id
        // and position; one without keeps the last ones, which an auto-mode config restarts its
        // AUTO request from.
        if (rtkConfigInfo.getAutoConfigInfo() != null) {
            this.deviceId = rtkConfigInfo.getAutoConfigInfo().deviceId;
            this.latitude = rtkConfigInfo.getAutoConfigInfo().lat;
            this.longitude = rtkConfigInfo.getAutoConfigInfo().lng;
        }
        // Any earlier AUTO request in RtkOldApi is stopped first, whatever type the new config
        // has, so a stale account callback is not left running.
        this.stopRtkAutoMessage();
        if (rtkConfigInfo.getRtkType() == RtkType.AUTO) {
            // Needs getAutoConfigInfo to be non-null, since its fields are read directly here; the
            // connection happens later, in onRtkAccount.
            RtkOldApi.getInstance().startConnect(rtkConfigInfo.getAutoConfigInfo().deviceId, rtkConfigInfo.getAutoConfigInfo().lat, rtkConfigInfo.getAutoConfigInfo().lng, new IRtkApiCallback() {
                @Override
                public void onRtkAccount(RtkConfigInfo accountInfo) {
                    // 连接成功后刷新用户信息为自动连接
                    accountInfo.setAutoMode(true);
                    // The returned account is marked auto mode and given the expected mount point
                    // and coordinate system name from the request before it is reported and
                    // connected.
                    accountInfo.setExceptParams(rtkConfigInfo.getAutoConfigInfo().expectMountPoint, rtkConfigInfo.getAutoConfigInfo().coordSysEnum.name());
                    rtkCallback.onRtkConfig(accountInfo);
                    // The receiver's startReceive caches the account under AUTO, since it is in
                    // auto mode.
                    doConnect(context, accountInfo, rtkCallback);
                }

                @Override
                public void onStatus(int status) {
                    // Status codes from the AUTO request are passed through to the caller
                    // unchanged.
                    rtkCallback.onStatus(status);
                }
            });
        } else {
            Log.d(TAG, "doConnect " + rtkConfigInfo.getRtkType());
            // The caller hears of the config before any receiver is started.
            rtkCallback.onRtkConfig(rtkConfigInfo);
            doConnect(context, rtkConfigInfo, rtkCallback);
            if (rtkConfigInfo.isAutoMode()) {
                Log.d(TAG, "isAutoMode " + deviceId + " " + rtkConfigInfo.getRtkType());
                // The rebuilt config is AUTO, so the recursive call takes the AUTO branch: the
                // cached account serves at once while a fresh one is requested, and its arrival
                // runs doConnect again to replace the receiver.
                startConnect(context, new RtkConfigInfo.Builder().buildAutoRtk(deviceId, latitude, longitude), rtkCallback);
            }
        }
    }

    /**
     * 创建接收机同步数据
     *
     * @param rtkConfigInfo 用户信息
     */
    private void doConnect(final Context context, final RtkConfigInfo rtkConfigInfo, final IRtkCallback rtkCallback) {
        Log.d(TAG, "doConnect: " + rtkConfigInfo);
        // The account string is recorded for the state report returned by getStateInfos.
        StateSelfInspection.INSTANCE.setAccountInfo(rtkConfigInfo.toString());
        switch (rtkConfigInfo.getRtkType()) {
            // QX, CMCC and NTRIP follow one pattern: stop the other network receivers and both
            // radios, clear every queued worker message, stop the previous current receiver, then
            // start the chosen one and make it current so GGA ticks reach it.
            case QX:
                CmccRtkReceiver.getInstance().stopReceive();
                NtripRtkReceiver.getInstance().stopReceive();
                LoraRtkReceiver.getInstance().stopReceive();
                HxRtkReceiver.getInstance().stopReceive();
                mWorkHandler.removeCallbacksAndMessages(null);
                if (this.mCurCorsRtkReceiver != null) {
                    this.mCurCorsRtkReceiver.stopReceive();
                }
                this.mCurCorsRtkReceiver = QxRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                break;

            case CMCC:
                QxRtkReceiver.getInstance().stopReceive();
                NtripRtkReceiver.getInstance().stopReceive();
                LoraRtkReceiver.getInstance().stopReceive();
                HxRtkReceiver.getInstance().stopReceive();
                mWorkHandler.removeCallbacksAndMessages(null);
                if (this.mCurCorsRtkReceiver != null) {
                    this.mCurCorsRtkReceiver.stopReceive();
                }
                this.mCurCorsRtkReceiver = CmccRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                break;

            case NTRIP:
                QxRtkReceiver.getInstance().stopReceive();
                CmccRtkReceiver.getInstance().stopReceive();
                LoraRtkReceiver.getInstance().stopReceive();
                HxRtkReceiver.getInstance().stopReceive();
                mWorkHandler.removeCallbacksAndMessages(null);
                if (this.mCurCorsRtkReceiver != null) {
                    this.mCurCorsRtkReceiver.stopReceive();
                }
                this.mCurCorsRtkReceiver = NtripRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                break;
            // HD runs the NTRIP receiver as the network source and keeps it current for GGA, plus
            // one radio receiver chosen by radio type.
            case HD:
                QxRtkReceiver.getInstance().stopReceive();
                CmccRtkReceiver.getInstance().stopReceive();
                // 前置网络差分
                this.mCurCorsRtkReceiver = NtripRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                // 后置电台
                if(rtkConfigInfo.getRadioConfigInfo().builder.radioType == RadioType.HX ){
                    LoraRtkReceiver.getInstance().stopReceive();
                    HxRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                }else{
                    HxRtkReceiver.getInstance().stopReceive();
                    LoraRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                }
                break;
            // Radio-only: all network receivers are stopped and the current receiver is cleared,
            // so the GGA loop keeps ticking but sends nothing.
            case RADIO:
                QxRtkReceiver.getInstance().stopReceive();
                CmccRtkReceiver.getInstance().stopReceive();
                NtripRtkReceiver.getInstance().stopReceive();
                if(rtkConfigInfo.getRadioConfigInfo().builder.radioType == RadioType.HX ){
                    LoraRtkReceiver.getInstance().stopReceive();
                    HxRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                }else{
                    HxRtkReceiver.getInstance().stopReceive();
                    LoraRtkReceiver.getInstance().startReceive(context, rtkConfigInfo, rtkCallback);
                }
                this.mCurCorsRtkReceiver = null;
                break;

            // AUTO never reaches a receiver here; startConnect resolves it to a concrete account
            // first.
            case AUTO:
                break;
            default:
                break;
        }

        // Every doConnect schedules a new tick in place of any pending one, so only one loop is
        // left running after a switch.
        mWorkHandler.removeMessages(MSG_SEND_GGA);
        mWorkHandler.sendEmptyMessageDelayed(MSG_SEND_GGA, GGA_SEND_DELAY);
    }

    /**
     * GGA推送数据
     *
     * @param gga gga串
     */
    public void sendGGA(String gga) {
        // The normalized sentence is what the GGA loop sends; the raw input is what the state
        // report shows.
        this.gga = DataFormUtils.Companion.toCheckGGAForm(gga);
        StateSelfInspection.INSTANCE.setGgaStr(gga);
    }

    /**
     * Returns the report synchronously on the caller's thread; it holds the last account from
     * doConnect and the last raw GGA from sendGGA.
     */
    public void getStateInfos(IRtkExtraCallback rtkCallback) {
        rtkCallback.onExtraMsg(StateSelfInspection.INSTANCE.toString());
    }

    /**
     * 设置经纬度
     *
     * @param lat 纬度
     * @param lng 经度
     */
    public void changeLatLong(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
        // The new position is also pushed to RtkOldApi, which serves the AUTO account request.
        RtkOldApi.getInstance().notifyLatlng(lat, lng);
    }

    /**
     * 获取RTK缓存信息
     *
     * @param rtkType RTK类型 {@link RtkType}
     * @return 设备信息
     */
    public RtkConfigInfo cacheConfig(RtkType rtkType) {
        // Returns null when the type is null, caching is off, initCachePath was never called, the
        // key is empty, or reading fails; errors are logged, not thrown.
        RtkConfigInfo rtkConfigInfo = null;
        if (rtkType == null) {
            return null;
        }
        if (!isCache) {
            return null;
        }
        if (rtkParamerSp == null) {
            return null;
        }
        try {
            switch (rtkType) {
                case QX:
                    String cacheQxInfo = rtkParamerSp.getString("rtk_qx_info");
                    if (!StringUtil.isEmpty(cacheQxInfo)) {
                        rtkConfigInfo = getConfig(RtkType.QX, cacheQxInfo);
                    }
                    break;
                case CMCC:
                    String cacheCmccInfo = rtkParamerSp.getString("rtk_cmcc_info");
                    if (!StringUtil.isEmpty(cacheCmccInfo)) {
                        rtkConfigInfo = getConfig(RtkType.CMCC, cacheCmccInfo);
                    }
                    break;
                case NTRIP:
                    String cacheNtripInfo = rtkParamerSp.getString("rtk_ntrip_info");
                    if (!StringUtil.isEmpty(cacheNtripInfo)) {
                        rtkConfigInfo = getConfig(RtkType.NTRIP, cacheNtripInfo);
                    }
                    break;
                case RADIO:
                    String cacheRadioInfo = rtkParamerSp.getString("rtk_radio_info");
                    if (!StringUtil.isEmpty(cacheRadioInfo)) {
                        rtkConfigInfo = getConfig(RtkType.RADIO, cacheRadioInfo);
                    }
                    break;
                // AUTO needs two keys: the JSON of the real type and that type's config JSON. For
                // example, after saveCache(AUTO, account of type NTRIP), this reads NTRIP back,
                // builds an NTRIP config and marks it auto mode.
                case AUTO:
                    String autoType = rtkParamerSp.getString("rtk_auto_real_type");
                    String autoInfo = rtkParamerSp.getString("rtk_auto_info");
                    if (!StringUtil.isEmpty(autoType) && !StringUtil.isEmpty(autoInfo)) {
                        RtkType type = null;
                        try {
                            type = GsonUtils.fromJson(autoType, RtkType.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (type != null) {
                            rtkConfigInfo = getConfig(type, autoInfo);
                            rtkConfigInfo.setAutoMode(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return rtkConfigInfo;
    }

    /**
     * Reads back the type last written by setRtkMode or saveCache; null if caching is off,
     * preferences are not set up, nothing is stored, or parsing fails.
     */
    public RtkType getRtkMode() {
        RtkType rtkType = null;
        if (!isCache) {
            return null;
        }
        if (rtkParamerSp == null) {
            return null;
        }
        try {
            String rtkMode = rtkParamerSp.getString("rtk_mode");
            if (!StringUtil.isEmpty(rtkMode)) {
                rtkType = GsonUtils.fromJson(rtkMode, RtkType.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        return rtkType;
    }

    /**
     * A null type is ignored, so the stored mode is never cleared this way.
     */
    public void setRtkMode(RtkType rtkType) {
        if (rtkType != null) {
            putCache("rtk_mode", rtkType);
        }
    }

    /**
     * Builds a config of the given type and parses the JSON into its matching sub-config. Other
     * types, such as AUTO or HD, get a config with no sub-config. If parsing throws, the config
     * made before the switch is still returned, without its sub-config.
     */
    private RtkConfigInfo getConfig(RtkType rtkType, String configInfo) {
        if (rtkType == null || StringUtil.isEmpty(configInfo)) {
            return null;
        }
        RtkConfigInfo rtkConfigInfo = null;
        try {
            rtkConfigInfo = new RtkConfigInfo(rtkType);
            switch (rtkType) {
                case QX:
                    rtkConfigInfo.setQxConfigInfo(StringUtil.toParse(configInfo, RtkConfigInfo.QxConfigInfo.class));
                    break;
                case CMCC:
                    rtkConfigInfo.setCmccConfigInfo(StringUtil.toParse(configInfo, RtkConfigInfo.CmccConfigInfo.class));
                    break;
                case NTRIP:
                    rtkConfigInfo.setNtripConfigInfo(StringUtil.toParse(configInfo, RtkConfigInfo.NtripConfigInfo.class));
                    break;
                case RADIO:
                    rtkConfigInfo.setRadioConfigInfo(StringUtil.toParse(configInfo, RtkConfigInfo.RadioConfigInfo.class));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "getConfig: " + rtkConfigInfo);
        return rtkConfigInfo;
    }

    /**
     * 保存缓存
     *
     * @param rtkType    RTK类型 {@link RtkType}
     * @param rtkAccount RTK实体 {@link RtkConfigInfo}
     */
    public void saveCache(final RtkType rtkType, RtkConfigInfo rtkAccount) {
        // Same guards as cacheConfig; nothing is stored unless the type and account are non-null,
        // caching is on and preferences are set up.
        if (rtkType == null || rtkAccount == null) {
            return;
        }
        if (!isCache) {
            return;
        }
        if (rtkParamerSp == null) {
            return;
        }
        try {
            // The mode is written before the per-type info, so it is updated even if the later
            // write fails.
            setRtkMode(rtkType);
            switch (rtkType) {
                case QX:
                    putCache("rtk_qx_info", rtkAccount.getQxConfigInfo());
                    break;

                case CMCC:
                    putCache("rtk_cmcc_info", rtkAccount.getCmccConfigInfo());
                    break;

                case NTRIP:
                    putCache("rtk_ntrip_info", rtkAccount.getNtripConfigInfo());
                    break;

                case RADIO:
                    putCache("rtk_radio_info", rtkAccount.getRadioConfigInfo());
                    break;

                case AUTO:
                    // Under AUTO the account's own type says which sub-config to store; an account
                    // without a type stores nothing for AUTO.
                    RtkType realType = rtkAccount.getRtkType();
                    if (realType != null) {
                        putCache("rtk_auto_real_type", realType);
                        saveRtkAutoCache(realType, rtkAccount);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Only QX, CMCC and NTRIP sub-configs are written to the shared AUTO key; any other real type
     * leaves the earlier rtk_auto_info in place, though its type key was already updated.
     */
    private void saveRtkAutoCache(RtkType rtkType, RtkConfigInfo account) {
        switch (rtkType) {
            case QX:
                putCache("rtk_auto_info", account.getQxConfigInfo());
                break;

            case CMCC:
                putCache("rtk_auto_info", account.getCmccConfigInfo());
                break;

            case NTRIP:
                putCache("rtk_auto_info", account.getNtripConfigInfo());
                break;

            default:
                break;
        }
    }

    /**
     * Serializes to JSON and writes it only if serializing succeeded; callers must make sure
     * rtkParamerSp is set.
     */
    private void putCache(String key, Object info) {
        String jsonInfo = null;
        try {
            jsonInfo = GsonUtils.toJson(info);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        if (jsonInfo != null) {
            rtkParamerSp.putString(key, jsonInfo);
        }
    }

    /**
     * 获取NTRIP挂载点
     *
     * @param ntripRequestBean 请求
     */
    public void getNtripMountPoint(NtripRequestBean ntripRequestBean, final NtripInfoRequest.MountPointListCallBack mountPointCallback) {
        NtripInfoRequest.INSTANCE.getMountPointList(ntripRequestBean, new NtripInfoRequest.MountPointListCallBack() {
            @Override
            public void onPointList(Response<List<MountPoint>> response) {
                // Only responses with code 200, 408 or 400 reach the caller; any other code is
                // dropped and the callback is never called.
                if (response.getCode() == 200 || response.getCode() == 408 || response.getCode() == 400) {
                    mountPointCallback.onPointList(response);
                }
            }
        });
    }

    /**
     * Probes on a pool thread and reports through the callback. It tries up to three times and
     * stops early on HX, so LR or None is reported only after all three tries.
     */
    public void getRadioType(final String port, final int baudRate, final RadioTypeCallBack callback){
        ThreadPoolUtil.getInstance().execute(() -> {
            RadioType radioType  = RadioType.None;
            for (int i = 0; i < 3; i++) {
                radioType = getRadioType(port,baudRate);
                if(radioType ==RadioType.HX){
                    break;
                }
            }
            callback.onRadioType(radioType);
        });
    }

    /**
     * Returns None when the probe gets no bytes, throws, or when executeTimeOut yields null.
     */
    private RadioType getRadioType(String port, int baudRate){
        RadioType detected = ThreadPoolUtil.getInstance().executeTimeOut(3, () -> {
            RadioType probed = RadioType.None;
            SerialPort serialPort = null;
            try {
                // 串口连接
                serialPort = new SerialPort(port, baudRate, 0);
                Log.d(TAG, "打开串口");
                byte[] buf = new byte[1024];
                // 进入配置模式并读取
                serialPort.getOutputStream().write("ATA\r\n".getBytes());
                Thread.sleep(1000);
                serialPort.getOutputStream().write("+++".getBytes());
                Log.d(TAG, "发送+++");
                Thread.sleep(1000);
                // Drains every byte available; each chunk overwrites the verdict, so the last
                // chunk read decides. A chunk containing OK in any case means HX, any other reply
                // means LR.
                while (serialPort.getInputStream().available() > 0) {
                    int len = serialPort.getInputStream().read(buf);
                    String result = new String(buf, 0, len);
                    Log.d(TAG, "读取数据: " + result);
                    probed = !result.toUpperCase().contains("OK")? RadioType.LR:RadioType.HX;
                }

                // ATA is sent before the port closes, and the finally block closes the port even
                // when an exception is thrown.
                serialPort.getOutputStream().write("ATA\r\n".getBytes());
                Log.d(TAG, "退出配置模式");
                Thread.sleep(50);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (serialPort != null) {
                    serialPort.close();
                }
            }
            return probed;
        });
        return detected != null ? detected : RadioType.None;
    }

    /**
     * 测试电台
     */
    public void getRadioConfigTest(final String port, final int baudRate, final TestCallback callback) {
        String reply = ThreadPoolUtil.getInstance().executeTimeOut(3000, () -> {
            String result = "";
            SerialPort serialPort = null;
            try {
                // 串口连接
                serialPort = new SerialPort(port, baudRate, 0);
                Log.d(TAG, "打开串口");
                byte[] buf = new byte[256];
                int len;
                // 进入配置模式并读取
                serialPort.getOutputStream().write("ATA\r\n".getBytes());
                Thread.sleep(1000);
                serialPort.getOutputStream().write("+++".getBytes());
                Log.d(TAG, "发送+++");
                Thread.sleep(1000);
                // The first read holds the reply to +++; it is logged and then overwritten by the
                // AT&V reply, which is what the caller receives.
                len = serialPort.getInputStream().read(buf);
                result = new String(buf, 0, len);
                Log.d(TAG, "读取数据: " + result);

                serialPort.getOutputStream().write("AT&V\r\n".getBytes());
                Log.d(TAG, "发送AT&V");
                Thread.sleep(50);
                len = serialPort.getInputStream().read(buf);
                result = new String(buf, 0, len);
                Log.d(TAG, "读取配置: " + result);

                serialPort.getOutputStream().write("ATA\r\n".getBytes());
                Log.d(TAG, "退出配置模式");
                Thread.sleep(50);
            } catch (Exception e) {
                // On any exception the caller gets the exception message in place of the
                // configuration text.
                result = e.getMessage();
                Log.e(TAG, e.getMessage());
            } finally {
                if (serialPort != null) {
                    serialPort.close();
                }
            }

            return result;
        });
        // A null result from executeTimeOut becomes a fixed failure message, so the callback
        // always gets a non-null string.
        if (reply == null) {
            reply = "获取失败";
        }
        callback.onData(reply);
    }

    /**
     * Takes the type of the newest row, then loads a config through loadRtkByType for that type;
     * an unknown type name yields null.
     */
    private RtkConfigInfo latestRtkRecord() {
        RtkConfigInfo rtkConfigInfo = null;
        RtkInfo rtkInfo = rtkDataBase.getRtkDao().loadLastRecord();
        if (rtkInfo == null) {
            return null;
        }
        try {
            rtkConfigInfo = loadRtkByType(RtkType.valueOf(rtkInfo.rtkType));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        return rtkConfigInfo;
    }

    /**
     * Rows with the same type and config JSON are deleted before the insert, so each distinct pair
     * is stored once and carries the newest createTime.
     */
    private void addRtkRecord(RtkInfo info) {
        if (info != null) {
            List<RtkInfo> rtkInfoList = rtkDataBase.getRtkDao().loadSameRtkInfo(info.rtkType, info.configInfo);
            if (rtkInfoList != null) {
                for (RtkInfo rtkInfo : rtkInfoList) {
                    rtkDataBase.getRtkDao().deleteRecord(rtkInfo);
                }
            }
            rtkDataBase.getRtkDao().addRecord(info);
        }
    }

    /**
     * AUTO rows are parsed with the real type kept in autoType and marked auto mode; other rows
     * are parsed as their own type, and a row with no config JSON yields null.
     */
    private RtkConfigInfo loadRtkByType(RtkType rtkType) {
        if (rtkType == null) {
            return null;
        }
        RtkConfigInfo config = null;
        RtkInfo rtkInfo = rtkDataBase.getRtkDao().loadRecordByType(rtkType.name());
        if (rtkInfo != null) {
            if (rtkType.equals(RtkType.AUTO)) {
                try {
                    config = getConfig(RtkType.valueOf(rtkInfo.autoType), rtkInfo.configInfo);
                    config.setAutoMode(true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            } else {
                if (rtkInfo.configInfo != null) {
                    config = getConfig(rtkType, rtkInfo.configInfo);
                }
            }
        }
        return config;
    }

    /**
     * 保存数据库
     *
     * @param rtkType                RTK类型 {@link RtkType}
     * @param defaultRtkConfigEntity 配置
     */
    private void saveDataBase(final RtkType rtkType, RtkConfigInfo defaultRtkConfigEntity) {
        // Same guards as saveCache, but this one depends on rtkDataBase, which only initDataBase
        // sets.
        if (rtkType == null || defaultRtkConfigEntity == null) {
            return;
        }
        if (!isCache) {
            return;
        }
        if (rtkDataBase == null) {
            return;
        }
        try {
            RtkInfo info = null;
            // For AUTO the account's real type chooses the sub-config; with no real type, info
            // stays null and addRtkRecord does nothing.
            if (rtkType.equals(RtkType.AUTO)) {
                RtkType autoType = defaultRtkConfigEntity.getRtkType();
                if (autoType != null) {
                    info = addRtkInfo(autoType, defaultRtkConfigEntity, true);
                }
            } else {
                info = addRtkInfo(rtkType, defaultRtkConfigEntity, false);
            }
            addRtkRecord(info);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * With isAuto set, the row is filed under AUTO and the real type goes in autoType. For
     * example, an NTRIP account saved under AUTO becomes the row type AUTO with autoType NTRIP and
     * the NTRIP config JSON.
     */
    private RtkInfo addRtkInfo(RtkType rtkType, RtkConfigInfo defaultRtkConfigEntity, boolean isAuto) {
        RtkInfo rtkInfo = new RtkInfo();
        if (isAuto) {
            rtkInfo.rtkType = RtkType.AUTO.name();
            rtkInfo.autoType = rtkType.name();
        } else {
            rtkInfo.rtkType = rtkType.name();
        }

        // Types other than the four listed leave configInfo null.
        switch (rtkType) {
            case QX:
                rtkInfo.configInfo = GsonUtils.toJson(defaultRtkConfigEntity.getQxConfigInfo());
                break;
            case CMCC:
                rtkInfo.configInfo = GsonUtils.toJson(defaultRtkConfigEntity.getCmccConfigInfo());
                break;
            case NTRIP:
                rtkInfo.configInfo = GsonUtils.toJson(defaultRtkConfigEntity.getNtripConfigInfo());
                break;
            case RADIO:
                rtkInfo.configInfo = GsonUtils.toJson(defaultRtkConfigEntity.getRadioConfigInfo());
                break;
            default:
                break;
        }
        rtkInfo.createTime = System.currentTimeMillis();

        return rtkInfo;
    }

    /**
     * 断开登录
     */
    public void stop() {
        // Receivers and the GGA loop stop first, then the AUTO request.
        stopReceiver();
        stopRtkAutoMessage();
    }

    /**
     * 停止RTK自动数据
     */
    private void stopRtkAutoMessage() {
        RtkOldApi.getInstance().stop();
    }

    /**
     * 停止所有接收机
     */
    private void stopReceiver() {
        // Only GGA ticks are removed here; every receiver is stopped whether or not it was
        // running.
        mWorkHandler.removeMessages(MSG_SEND_GGA);
        QxRtkReceiver.getInstance().stopReceive();
        CmccRtkReceiver.getInstance().stopReceive();
        NtripRtkReceiver.getInstance().stopReceive();
        LoraRtkReceiver.getInstance().stopReceive();
        HxRtkReceiver.getInstance().stopReceive();
    }

}
