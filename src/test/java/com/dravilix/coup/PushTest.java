package com.dravilix.coup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dravilix.engine.Engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** J21-J22: pushes reach the engine while the game is in front, and Parse's notification otherwise. */
public class PushTest extends CoupTest {
    private static JSONObject push(String locKey, String... args) throws Exception {
        return new JSONObject().put("alert", new JSONObject().put("loc-key", locKey).put("loc-args", new JSONArray(Arrays.asList(args))));
    }

    /** Delivers a Parse push the way Android delivers it to the manifest's receiver. */
    private static void deliver(JSONObject payload) {
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", payload.toString());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        until(() -> true);
    }

    /** J21: game, chat, friend and plain pushes reach their native handlers, localized, on the UI thread. */
    @Test
    public void pushesInFrontReachTheEngineLocalized() throws Exception {
        deliver(push("GAME_TURN", "Bob").put("gameId", "g1").put("primaryPlayer", "p1").put("u", new JSONArray().put("bob").put("ann")));
        Engine.Call game = Engine.await("PushGameReceived", 5000);
        assertEquals(Arrays.asList("It's your turn against Bob.", "g1", "p1"), Arrays.asList(game.args).subList(0, 3));
        assertArrayEquals(new Object[] { "bob", "ann" }, (Object[]) game.arg(3));
        assertEquals(Thread.currentThread().getName(), game.thread);

        // The UTC time counts in Berlin from the same reference as the game's own times.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            deliver(push("CHAT_MESSAGE", "Bob", "Hi").put("gameId", "g1").put("message", 3).put("userIndex", 1)
                    .put("time", "2001-01-02T00:00:01.500Z").put("source", "s1").put("target", 2));
            double sent = coup.gameUtility_GetSecondsSinceReferenceData(Date.from(Instant.parse("2001-01-02T00:00:01.500Z")));
            assertEquals(Arrays.asList("Bob: Hi", "g1", "s1", 3, 1, 2, sent), Arrays.asList(Engine.await("PushChatReceived", 5000).args));
        } finally {
            TimeZone.setDefault(zone);
        }

        deliver(push("FRIEND_REQUEST", "Ca$h").put("friend", "u9").put("gameId", "g2"));
        assertEquals(Arrays.asList("Ca$h wants to be your friend.", "u9"), Arrays.asList(Engine.await("PushFriendReceived", 5000).args));

        deliver(push("MESSAGE_NEWS", "Cards are back"));
        assertEquals(Arrays.asList("Cards are back"), Arrays.asList(Engine.await("PushMessageReceived", 5000).args));
    }

    /** J21: a chat without target or with a time that does not parse is still delivered; an unknown loc-key drops a plain message. */
    @Test
    public void chatFallbacksAndUnknownKeys() throws Exception {
        deliver(push("CHAT_MESSAGE", "Bob", "Yo").put("gameId", "g1").put("message", 0).put("userIndex", 0)
                .put("time", "yesterday").put("source", "s1"));
        assertEquals(Arrays.asList("Bob: Yo", "g1", "s1", 0, 0, -1, 0.0), Arrays.asList(Engine.await("PushChatReceived", 5000).args));

        deliver(push("NO_SUCH_KEY", "x"));
        deliver(push("GAME_INVITE", "Dee").put("gameId", "g3"));
        Engine.Call invite = Engine.await("PushGameReceived", 5000);
        assertEquals("Dee has invited you to a game.", invite.arg(0));
        assertNull(invite.arg(2));
        assertEquals(0, ((Object[]) invite.arg(3)).length);
        assertNull(Engine.find("PushMessageReceived"));
        // The same table through coup.PushReceiver: a one-line block comment ends at once.
        assertEquals("Ca$h: hi", PushReceiver.formatLocalizedPushMessage("CHAT_MESSAGE", new ArrayList<>(List.of("Ca$h", "hi")),
                PushReceiver.loadLocalizedPushMessages(coup, R.raw.localizable)));
    }

    /** J22: with the game paused, the alert is localized and Parse posts the notification. */
    @Test
    public void pushesInTheBackgroundBecomeLocalizedNotifications() throws Exception {
        controller.pause();
        deliver(push("GAME_CHALLENGED", "Bob", "Ann").put("gameId", "g4"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Bob challenged Ann.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Engine.calls().isEmpty());
    }
}
