package cn.rensator.rtklib.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device opened as its device file, for reading and writing. The line is set raw at
 * the given baud rate with stty where the device takes it.
 */
public class SerialPort {

    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(String path, int baudRate, int flags) throws IOException {
        File device = new File(path);
        if (!device.canRead() || !device.canWrite()) {
            throw new IOException("cannot open serial port " + path);
        }
        try {
            new ProcessBuilder("stty", "-F", path, String.valueOf(baudRate), "raw", "-echo")
                    .redirectErrorStream(true).start().waitFor();
        } catch (Exception ignored) {
            // a device file that is no terminal keeps its settings
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
