// Stand-in for a Baijiayun live-room UI (not served): enterRoom opens its plain room screen with
// the enter-room model under "room"; no live-room service behind it.
package com.baijiayun.liveuiee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class LiveEESDKWithUI {

    public static class RoomActivity extends Activity {
    }

    public static void enterRoom(Context context, Serializable enterRoomModel) {
        context.startActivity(new Intent(context, RoomActivity.class).putExtra("room", enterRoomModel));
    }
}
