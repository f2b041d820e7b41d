// Stand-in for the Baijiayun live SDK's room (livecore): no server or media engine behind it. It holds
// the current user and the tool box, and passes on the link statistics that the media engine reports.
package com.baijiayun.livecore.context;

import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livecore.models.LPNetworkStatsModel;
import com.baijiayun.livecore.viewmodels.ToolBoxVM;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class LiveRoom {
    private final ToolBoxVM toolBoxVM = new ToolBoxVM();
    private final BehaviorSubject<LPNetworkStatsModel> networkStats = BehaviorSubject.create();
    private LPUserModel currentUser;

    public LPUserModel getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(LPUserModel currentUser) {
        this.currentUser = currentUser;
    }

    public ToolBoxVM getToolBoxVM() {
        return toolBoxVM;
    }

    /** The latest statistics, then each new report. */
    public Observable<LPNetworkStatsModel> getObservableOfNetworkStats() {
        return networkStats;
    }

    /** Where the media engine reports new link statistics. */
    public void updateNetworkStats(LPNetworkStatsModel stats) {
        networkStats.onNext(stats);
    }
}
