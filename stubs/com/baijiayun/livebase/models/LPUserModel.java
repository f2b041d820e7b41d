// Stand-in for the Baijiayun live SDK (not served): the user who enters a room.
package com.baijiayun.livebase.models;

import com.baijiayun.livebase.context.LPConstants;

import java.io.Serializable;

public class LPUserModel implements Serializable {
    public String name;
    public String number;
    public LPConstants.LPUserType type;
    public String avatar;
    public int groupId;
}
