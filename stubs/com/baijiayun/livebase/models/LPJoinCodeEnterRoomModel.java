// Stand-in for the Baijiayun live SDK (not served): enter a room by its join code.
package com.baijiayun.livebase.models;

import java.io.Serializable;

public class LPJoinCodeEnterRoomModel implements Serializable {
    public final String code;
    public final String userName;

    public LPJoinCodeEnterRoomModel(String code, String userName) {
        this.code = code;
        this.userName = userName;
    }
}
