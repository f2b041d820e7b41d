// Stand-in for the Baijiayun live UI SDK's room router (liveuibase): the activity-wide view model
// through which the room's screens reach the room and ask the room screen for actions.
package com.baijiayun.liveuibase.base;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.baijiayun.livecore.context.LiveRoom;

import kotlin.Unit;

public class RouterViewModel extends ViewModel {
    private final MutableLiveData<Unit> actionDismissLottery = new MutableLiveData<>();
    private LiveRoom liveRoom;

    public LiveRoom getLiveRoom() {
        return liveRoom;
    }

    public void setLiveRoom(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    public MutableLiveData<Unit> getActionDismissLottery() {
        return actionDismissLottery;
    }

    /** This stand-in runs rooms in touch mode only. */
    public boolean isTvMode() {
        return false;
    }
}
