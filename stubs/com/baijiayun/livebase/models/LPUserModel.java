// Stand-in for the Baijiayun live SDK (livebase): a user of a live room.
package com.baijiayun.livebase.models;

public class LPUserModel {
    public String name;
    public String number;
}
