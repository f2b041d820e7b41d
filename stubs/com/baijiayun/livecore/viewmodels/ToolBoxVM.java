// Stand-in for the Baijiayun live SDK's tool box (livecore): with no server behind it, a winner's
// details are kept in the room, and the send succeeds.
package com.baijiayun.livecore.viewmodels;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class ToolBoxVM {
    private final List<LotteryWinnerInfo> sentLotteryResults = new ArrayList<>();

    public Observable<Boolean> sendLotteryResult(long beginTime, String name, String mobile, String address) {
        return Observable.fromCallable(() -> sentLotteryResults.add(new LotteryWinnerInfo(beginTime, name, mobile, address)));
    }

    public List<LotteryWinnerInfo> getSentLotteryResults() {
        return sentLotteryResults;
    }

    public static final class LotteryWinnerInfo {
        public final long beginTime;
        public final String name;
        public final String mobile;
        public final String address;

        LotteryWinnerInfo(long beginTime, String name, String mobile, String address) {
            this.beginTime = beginTime;
            this.name = name;
            this.mobile = mobile;
            this.address = address;
        }
    }
}
