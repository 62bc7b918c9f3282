package cn.rensator.base;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives the LoRa module's power and mode pins through their GPIO value files, each
 * {folder}/{pin}/value. The folder is the system property rensator.gpio.dir, /sys/class/gpio by
 * default. M0 and M1 high put the module in config mode, both low in receive mode.
 */
public class GpioController {

    private static final String TAG = "GpioController";
    public static final String LORA_POWER = "lora_power";
    public static final String LORA_M0 = "lora_m0";
    public static final String LORA_M1 = "lora_m1";

    public void openLora() {
        write(LORA_POWER, 1);
    }

    public void changeLoraToConfigModel() {
        write(LORA_M0, 1);
        write(LORA_M1, 1);
    }

    public void changeLoraToReceiveModel() {
        write(LORA_M0, 0);
        write(LORA_M1, 0);
    }

    /** The value file of a pin. */
    public static File valueFile(String pin) {
        return new File(new File(System.getProperty("rensator.gpio.dir", "/sys/class/gpio"), pin), "value");
    }

    private void write(String pin, int value) {
        File file = valueFile(pin);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(String.valueOf(value).getBytes());
        } catch (IOException e) {
            Log.e(TAG, "write " + file + ": " + e.getMessage());
        }
    }
}
