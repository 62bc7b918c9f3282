package cn.rensator.base;

/**
 * The device's own hardware, one per process.
 */
public class DeviceInfoManager {

    private static final DeviceInfoManager instance = new DeviceInfoManager();

    public final GpioController gpioController = new GpioController();

    public static DeviceInfoManager getInstance() {
        return instance;
    }
}
