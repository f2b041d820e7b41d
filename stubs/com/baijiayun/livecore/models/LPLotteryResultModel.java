// Stand-in for the Baijiayun live SDK (livecore): the result of a lottery drawn in the room.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.LPUserModel;

import java.util.ArrayList;
import java.util.List;

public class LPLotteryResultModel {
    public long beginTime;
    public String lotteryName;
    public List<LPUserModel> hitList = new ArrayList<>();
}
