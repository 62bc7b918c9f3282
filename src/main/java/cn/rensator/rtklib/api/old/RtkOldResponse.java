package cn.rensator.rtklib.api.old;

/**
 * Answer of the old account API: info is the payload and type says how to read it.
 */
public class RtkOldResponse {

    private String info;
    private String type;

    public String getInfo() {
        return info;
    }

    public String getType() {
        return type;
    }
}
