/*
 * Opens a TCP connection to an NTRIP caster, sends an HTTP/1.0 GET for the configured mount point
 * with optional Basic authentication, then passes every received chunk to a listener while turning
 * the chunk text into status codes. Settings live in the nested Builder, and the client reads them
 * through its getters at connect time. connect runs the blocking socketConnect on a pool thread.
 * While that loop runs, writeGGA writes to the same output stream, and close or the loop's finally
 * block release the socket and streams held in shared fields.
 */
package cn.rensator.rtklib.ntrip;

import android.util.Log;

import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NtripClient {

    private static final String TAG = NtripClient.class.getName();
    /**
     * Cached pool: each connect call submits its own task running socketConnect.
     */
    private ExecutorService threadPoolExecutor;
    /**
     * Set by socketConnect and read by writeGGA and close from other threads; null until the first
     * connect attempt.
     */
    private Socket nsocket;
    private InputStream nis;
    private OutputStream nos;

    /**
     * The client keeps this Builder rather than copying its values, so setter calls made later
     * change what the next connect uses.
     */
    private Builder builder;

    private static final int CONNECT_TIME_OUT = 10_000;

    private static final int SOCKET_READ_MAX = 4096;

    /**
     * If no bytes arrive for 20 s, read throws SocketTimeoutException and the loop ends with
     * NTRIP_SOCKET_TIME_OUT.
     */
    private static final int SOCKET_TIME_OUT = 20_000;

    public NtripClient(Builder builder) {
        this.threadPoolExecutor = Executors.newCachedThreadPool();
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getnServer() {
        return builder.nServer;
    }

    public int getnPort() {
        return builder.nPort;
    }

    public String getnMountpoint() {
        return builder.nMountpoint;
    }

    public String getnUsername() {
        return builder.nUsername;
    }

    public String getnPassword() {
        return builder.nPassword;
    }


    /**
     * Blocks the calling thread until the stream ends or fails. It returns results only through
     * listener callbacks: statuses from setStatus and ntripAuthState, and raw bytes from
     * onDataReceived.
     */
    public void socketConnect() {
        try {
            InetSocketAddress remoteaddr = new InetSocketAddress(getnServer(),
                    getnPort());

            nsocket = new Socket();
            nsocket.connect(remoteaddr, CONNECT_TIME_OUT);
            if (nsocket.isConnected()) {
                // set socket timeout 20 seconds
                nsocket.setSoTimeout(SOCKET_TIME_OUT);
                nis = nsocket.getInputStream();
                nos = nsocket.getOutputStream();

                String nsend = "GET /" + getnMountpoint() + " HTTP/1.0\r\n";

                nsend += "User-Agent: NTRIP JavaNTRIPClient/" + "20190711" + "\r\n";
                nsend += "Accept: */*\r\n";

                // An empty user name skips the Authorization header; otherwise "user:password" is
                // Base64-encoded for the Basic scheme.
                if (getnUsername().length() > 0) {
                    String nAuth = getnUsername() + ":" + getnPassword();
                    nAuth = StringUtil.ToBase64(nAuth);
                    nsend = nsend + "Authorization: Basic " + nAuth + "\r\n";
                }
                nsend = nsend + "Connection: close\r\n";
                // The empty CRLF line ends the request headers.
                nsend = nsend + "\r\n";
                // send request
                nos.write(nsend.getBytes());

                int nread = 0;
                byte[] buffer = new byte[SOCKET_READ_MAX];
                // start fetching data through looping
                while ((nread = nis.read(buffer, 0, SOCKET_READ_MAX)) != -1) {
                    // received bytes with buffer assigned
                    byte[] received = new byte[nread];
                    System.arraycopy(buffer, 0, received, 0, nread);

                    // Every chunk, including the one carrying the response header, reports
                    // NTRIP_CONNECT_SUCCESS before its data, but only when a listener is set.
                    if (null != builder.listener) {
                        setStatus(RtkConstance.NTRIP_CONNECT_SUCCESS);
                        builder.listener.onDataReceived(received);
                    }

                    // Each chunk therefore gets two statuses: success first, then the code derived
                    // from its text.
                    ntripAuthState(nread, buffer, builder.listener);
                }
            } else {
                setStatus(RtkConstance.NTRIP_UNCONNECT_ERROR);
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "ntrip SocketTimeoutException " + e);
            setStatus(RtkConstance.NTRIP_SOCKET_TIME_OUT);
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "ntrip Exception " + e);
            setStatus(RtkConstance.NTRIP_UNCONNECT_ERROR);
            Log.e(TAG, e.getMessage());
        } finally {
            // Runs on every exit path, including a normal end of stream; the fields are closed but
            // not reset to null.
            Log.e(TAG, "finally ");
            try {
                if (null != nis) {
                    nis.close();
                }
                if (null != nos) {
                    nos.close();
                }
                if (null != nsocket) {
                    nsocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
    }



    /**
     * Checks the chunk text in priority order: a leading "ICY 200 OK" gives 201, "401
     * Unauthorized" gives -301, and a case-insensitive "error" gives 30303, 30302, 30301 or 30999
     * depending on the detail. Anything else gives 10000, so later data chunks normally report
     * 10000.
     */
    private void ntripAuthState(int nread, byte[] buffer,
                                NtripClientListener listener) {
        if (nread >= 1) {
            // Only this chunk is checked, so header text split across two reads is classified
            // piece by piece.
            String nHeader = new String(buffer, 0, nread);
            if (nHeader.startsWith("ICY 200 OK")) {
                Log.d(TAG, "ICY 200 OK");
                if (null != listener) {
                    listener.onStatus(201);
                }
            } else if (nHeader.contains("401 Unauthorized")) {
                Log.d(TAG, "401 Unauthorized");
                if (null != listener) {
                    listener.onStatus(-301);
                }
            } else if (nHeader.toLowerCase().contains("error")) {
                if (nHeader.toLowerCase().contains("error - mount point invalid")) {
                    Log.w(TAG, "error mount point");
                    if (null != listener) {
                        listener.onStatus(30303);
                    }
                } else if (nHeader.toLowerCase().contains("error - bad password")) {
                    if (null != listener) {
                        listener.onStatus(30302);
                    }
                } else if (nHeader.toLowerCase().contains("error - account invalid")) {
                    if (null != listener) {
                        listener.onStatus(30301);
                    }
                } else {
                    if (null != listener) {
                        listener.onStatus(30999);
                    }
                }
            } else {
                if (null != listener) {
                    listener.onStatus(10000);
                }
                Log.d(TAG, "success");
            }
        }
    }

    private void setStatus(int status) {
        if (null != builder.listener) {
            builder.listener.onStatus(status);
        }
    }

    /**
     * Returns at once; socketConnect runs on a pool thread.
     */
    public void connect() {
        threadPoolExecutor.execute(new Runnable() {
            public void run() {
                socketConnect();
            }
        });
    }

    /**
     * Closing the socket makes a read blocked in socketConnect throw, which ends its loop through
     * the generic handler with NTRIP_UNCONNECT_ERROR.
     */
    public void close() {
        try {
            if (null != nis) {
                nis.close();
            }
            if (null != nos) {
                nos.close();
            }
            if (null != nsocket) {
                nsocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sends the text unchanged, so the caller supplies any line terminator; before socketConnect
     * has opened the socket, nothing is sent.
     */
    public void writeGGA(String gga) {
        try {
            if (null != nsocket && nsocket.isConnected()) {
                if (null != nos && gga.getBytes() != null) nos.write(gga.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    public static final class Builder {
        private String nServer;
        private int nPort;
        private String nMountpoint;
        private String nUsername;
        private String nPassword;
        private NtripClientListener listener;

        /**
         * Defaults are empty strings and port 2101; with the empty user name, no Authorization
         * header is sent.
         */
        public Builder() {
            nServer = "";
            nPort = 2101;
            nMountpoint = "";
            nUsername = "";
            nPassword = "";
        }

        public Builder setnServer(String nServer) {
            this.nServer = nServer;
            return this;
        }

        public Builder setnPort(int nPort) {
            this.nPort = nPort;
            return this;
        }

        public Builder setnMountpoint(String nMountpoint) {
            this.nMountpoint = nMountpoint;
            return this;
        }

        public Builder setnUsername(String nUsername) {
            this.nUsername = nUsername;
            return this;
        }

        public Builder setnPassword(String nPassword) {
            this.nPassword = nPassword;
            return this;
        }

        public Builder setListener(NtripClientListener listener) {
            this.listener = listener;
            return this;
        }

        public NtripClient build() {
            return new NtripClient(this);
        }
    }
}
