/*
 * Maps the two coordinate systems to an int code and a name, with static lookups in both
 * directions done by a linear scan over values(). On a miss the lookups differ: getEnum and
 * getName return null, getValue(String) returns -1, and both getRtkCoordSysEnum overloads fall
 * back to CGCS2000.
 */
package cn.rensator.rtklib;

/**
 * Rtk当前坐标系
 * 0-CGCS2000 1-WGS84
 */
public enum RtkCoordSysEnum {
    CGCS2000(0, "CGCS2000"),
    WGS84(1, "WGS84");
    private int value;
    private String name;

    RtkCoordSysEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static RtkCoordSysEnum getEnum(int value) {
        for (RtkCoordSysEnum rcse : RtkCoordSysEnum.values()) {
            if (rcse.getValue() == value) {
                return rcse;
            }
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "wgs84" or a null name gives -1.
     */
    public static int getValue(String name) {
        for (RtkCoordSysEnum rcse : RtkCoordSysEnum.values()) {
            if (rcse.getName().equals(name)) {
                return rcse.getValue();
            }
        }
        return -1;
    }

    public static String getName(int value) {
        for (RtkCoordSysEnum rcse : RtkCoordSysEnum.values()) {
            if (rcse.getValue() == value) {
                return rcse.getName();
            }
        }
        return null;
    }

    /**
     * Use this when a default is wanted: an unknown name such as "WGS-84" yields CGCS2000 rather
     * than -1 or null.
     */
    public static RtkCoordSysEnum getRtkCoordSysEnum(String name) {
        for (RtkCoordSysEnum rcse : RtkCoordSysEnum.values()) {
            if (rcse.getName().equals(name)) {
                return rcse;
            }
        }
        return CGCS2000;
    }

    public static RtkCoordSysEnum getRtkCoordSysEnum(int value) {
        for (RtkCoordSysEnum rcse : RtkCoordSysEnum.values()) {
            if (rcse.getValue() == value) {
                return rcse;
            }
        }
        return CGCS2000;
    }
}
