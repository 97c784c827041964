// Stand-in for the HMS Core SDK (not served): the return codes of the map service.
package com.huawei.hms.maps.foundation.consts;

public enum ReturnCodes {
    SUCCESS("0", "success"),
    SERVICE_UNAVAILABLE("503", "HMS Core map service is not available");

    public final String code;
    public final String desc;

    ReturnCodes(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public boolean matches(String returnCode) {
        return code.equals(returnCode);
    }
}
