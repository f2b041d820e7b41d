/*
 * Tests the Flutter plugin's method channel under Robolectric. FlutterHost attaches the plugin
 * with or without an activity and invokes channel methods by name, and the tests compare each call
 * result as text. The shadow activity shows which room screen was started and with which extras.
 * The tests cover init and code entry for each layout template, sign entry with and without user
 * info, and the cases where the plugin must do nothing.
 */
package com.baijiayun.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.baijiayun.flutter.bjy_liveui_flutter.BJYLiveUIFlutterPlugin;
import com.baijiayun.groupclassui.InteractiveClassUI;
import com.baijiayun.live.ui.LiveSDKWithUI;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPJoinCodeEnterRoomModel;
import com.baijiayun.livebase.models.LPSignEnterRoomModel;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.liveshow.ui.LiveShowSDKWithUI;
import com.baijiayun.liveuiee.LiveEESDKWithUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import io.flutter.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class BJYLiveUIFlutterPluginTest {
    private static final String CHANNEL = "bjy_liveui_flutter";
    private final FlutterHost host = new FlutterHost();

    private Intent started() {
        // Pops the next activity started by the host's activity, or null when none was started, so
        // each intent is checked once.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    /**
     * Builds a channel argument map from alternating keys and values; for example, args("code",
     * "c1") gives {code=c1}.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void initSetsTheDomainAndEachTemplateEntersItsRoomByCode() {
        host.attach(new BJYLiveUIFlutterPlugin(), true);
        // initSDK replies null and stores the domain as the SDK's custom environment prefix.
        assertEquals("null", host.call(CHANNEL, "initSDK", args("domain", "school")));
        assertEquals("school", LiveSDK.customEnvironmentPrefix);

        // Each row pairs a template name with the room activity it must open; a null template
        // opens the same screen as triple.
        Object[][] templates = {{"enterprise", LiveEESDKWithUI.RoomActivity.class}, {"sell", LiveShowSDKWithUI.RoomActivity.class},
                {"professional", InteractiveClassUI.RoomActivity.class}, {"triple", LiveSDKWithUI.RoomActivity.class},
                {null, LiveSDKWithUI.RoomActivity.class}};
        for (Object[] template : templates) {
            host.call(CHANNEL, "startLiveByCodeWithLayoutTemplateAndCodeAndUserName",
                    args("code", "c1", "userName", "Ann", "template", template[0]));
            Intent intent = started();
            assertEquals(((Class<?>) template[1]).getName(), intent.getComponent().getClassName());
            LPJoinCodeEnterRoomModel room = (LPJoinCodeEnterRoomModel) intent.getSerializableExtra("room");
            // The code and user name travel in the room extra as the serialized entry model.
            assertEquals("c1 Ann", room.code + " " + room.userName);
        }
    }

    @Test
    public void signEntryCarriesTheRoomAndTheUser() {
        host.attach(new BJYLiveUIFlutterPlugin(), true);
        host.call(CHANNEL, "startLiveBySignWithLayoutTemplateAndRoomIDAndSignAndUserInfo", args("roomID", "123",
                "sign", "s", "template", "sell", "userInfo", args("name", "Bo", "type", 1, "groupId", 2)));
        Intent intent = started();
        assertEquals(LiveShowSDKWithUI.RoomActivity.class.getName(), intent.getComponent().getClassName());
        LPSignEnterRoomModel room = (LPSignEnterRoomModel) intent.getSerializableExtra("room");
        // The roomID string arrives as the number 123, and user type 1 becomes Teacher.
        assertEquals(123L, room.roomId);
        assertEquals("s Bo 2", room.sign + " " + room.user.name + " " + room.user.groupId);
        assertEquals(LPConstants.LPUserType.Teacher, room.user.type);
        // No avatar was given, so it stays null.
        assertNull(room.user.avatar);

        // Without userInfo the entry still starts, with a Student user by default.
        host.call(CHANNEL, "startLiveBySignWithLayoutTemplateAndRoomIDAndSignAndUserInfo", args("roomID", "9", "sign", "t"));
        room = (LPSignEnterRoomModel) started().getSerializableExtra("room");
        assertEquals(LPConstants.LPUserType.Student, room.user.type);
    }

    @Test
    public void withoutAnActivityOrForAnUnknownMethodNothingIsDone() {
        // Attached without an activity, the plugin answers notImplemented and starts nothing;
        // after onAttachedToActivity, an unknown method name gets the same answer.
        BJYLiveUIFlutterPlugin plugin = host.attach(new BJYLiveUIFlutterPlugin(), false);
        assertEquals("notImplemented", host.call(CHANNEL, "startLiveByCodeWithLayoutTemplateAndCodeAndUserName", args("code", "c")));
        plugin.onAttachedToActivity(host.activityBinding);
        assertEquals("notImplemented", host.call(CHANNEL, "enterRoom", null));
        // Neither call may have started an activity.
        assertNull(started());
    }
}
