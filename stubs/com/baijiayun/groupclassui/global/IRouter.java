// Stand-in for the Baijiayun group-class UI SDK's router (groupclassui): what the room screen hands its
// windows to reach the room.
package com.baijiayun.groupclassui.global;

import com.baijiayun.livecore.context.LiveRoom;

public interface IRouter {
    LiveRoom getLiveRoom();
}
