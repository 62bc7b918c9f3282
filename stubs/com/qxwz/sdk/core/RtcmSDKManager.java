/*
 * Stand-in for the QX RTCM SDK (com.qxwz.sdk), whose service signs in to servers that can't be
 * had. It takes its corrections from the NTRIP caster stand-in instead: the system property
 * qxwz.caster gives host:port/mount (127.0.0.1:2101/RTCM32_GGB by default), the key and secret
 * are the caster's user and password. auth answers 201 when the caster takes the account, -301
 * when it refuses it, -101 when it can't be reached; start(1) answers onStart(101, 1) and opens
 * the stream; each GGA sent goes to the caster and each chunk that comes back goes to onData.
 * setCoordSys answers 0 while the stream is open and -6 (not started) while it isn't.
 */
package com.qxwz.sdk.core;

import android.content.Context;
import android.util.Base64;

import com.qxwz.sdk.configs.SDKConfig;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class RtcmSDKManager {

    private static final int DATA_TYPE_RTCM = 1;
    private static final RtcmSDKManager instance = new RtcmSDKManager();

    private volatile SDKConfig config;
    private volatile Socket stream;

    public static RtcmSDKManager getInstance(Context context) {
        return instance;
    }

    public int init(SDKConfig config) {
        this.config = config;
        return 0;
    }

    public int auth() {
        final SDKConfig session = config;
        if (session == null) {
            return -4;
        }
        new Thread(() -> {
            int code;
            try (Socket socket = open(session)) {
                code = reply(socket).startsWith("ICY 200 OK") ? 201 : -301;
            } catch (Exception e) {
                code = -101;
            }
            session.getRtcmSDKCallback().onAuth(code, new ArrayList<>());
        }, "qx-auth").start();
        return 0;
    }

    public int start(final int capId) {
        final SDKConfig session = config;
        if (session == null) {
            return -4;
        }
        new Thread(() -> {
            IRtcmSDKCallback callback = session.getRtcmSDKCallback();
            try (Socket socket = open(session)) {
                if (!reply(socket).startsWith("ICY 200 OK")) {
                    callback.onStart(-203, capId);
                    return;
                }
                stream = socket;
                callback.onStart(101, capId);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    callback.onData(DATA_TYPE_RTCM, Arrays.copyOf(buffer, read));
                }
            } catch (Exception e) {
                if (stream != null) {
                    callback.onStatus(-101);
                }
            }
        }, "qx-stream").start();
        return 0;
    }

    public int sendGga(String gga) {
        Socket socket = stream;
        if (socket == null) {
            return -6;
        }
        try {
            socket.getOutputStream().write(gga.getBytes(StandardCharsets.US_ASCII));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public void setCoordSys(int coordSys, IRtcmSDKSetCoordCallback callback) {
        callback.onResult(stream == null ? -6 : 0);
    }

    public int stop(int capId) {
        Socket socket = stream;
        stream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    public int cleanup() {
        stop(1);
        config = null;
        return 0;
    }

    private static Socket open(SDKConfig session) throws Exception {
        String[] address = System.getProperty("qxwz.caster", "127.0.0.1:2101/RTCM32_GGB").split("[:/]");
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
        socket.setSoTimeout(20000);
        String auth = session.getAccountInfo().getKey() + ":" + session.getAccountInfo().getSecret();
        String request = "GET /" + address[2] + " HTTP/1.0\r\nUser-Agent: NTRIP QxStandIn\r\nAuthorization: Basic "
                + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n\r\n";
        socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** The caster's status line. */
    private static String reply(Socket socket) throws Exception {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = socket.getInputStream().read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        return line.toString();
    }
}
