/*
 * Drives the activity's game-utility calls against the Parse server and a local HTTP server, and
 * checks what each one reports back through named Engine callbacks. Game actions are posted to a
 * game built from two signed-up players. Contact import runs through the permission prompt, once
 * granted and once denied. A texture is served as a PNG and checked as raw pixels. Each test
 * starts a call, waits with Engine.await for its callback and asserts on the arguments, while
 * importAsking gives both contact tests the same opening request that the caller then answers.
 */
package com.dravilix.coup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.dravilix.engine.ContactsProvider;
import com.dravilix.engine.Engine;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** J12-J14: game actions, contact import and textures. */
public class GameTest extends CoupTest {
    /** J12: an action updates the stored game; a stale revision is a mismatch; an unknown game fails. */
    @Test
    public void postedActionsUpdateTheGameOrReportAMismatch() throws Exception {
        // The rival is signed up before the player, and the player posts the first action; the
        // rival logs in later for the second one.
        ParseUser other = signUpPlayer(unique("rival"));
        ParseUser player = signUpPlayer(unique("player"));
        Object game = coup.gameUtility_GetNewParseObject("Game");
        // The player is added before the rival, so the player is entry 0 of users, which the users
        // check further down reads.
        for (ParseUser user : new ParseUser[] { player, other }) {
            Object action = coup.gameUtility_GetNewParseObject("PlayerAction");
            // Each PlayerAction carries its user's userStats object, so the game refers to both
            // players' stats.
            coup.gameUtility_SetSubObjectOnParseObject(action, "stats", user.getParseObject("userStats"));
            coup.gameUtility_AddUniqueObjectToParseArray(game, "playerActions", action);
            coup.gameUtility_AddUniqueObjectToParseArray(game, "users", user);
        }
        // The game starts at revision 0; each accepted action raises it by one, which the asserts
        // below count from.
        coup.gameUtility_SetIntOnParseObject(game, "revision", 0);
        // The game has to be saved before it is posted to, because actions address it only by its
        // server objectId.
        String gameId = saved(game).getObjectId();
        // The same parameter array goes with every post; its first entry, 2, is what the first
        // check expects back as data.gameAction.
        int[] params = { 2, 1, -1, -1, 0, -1, -1, -1 };

        coup.gameUtility_PostGameAction(41L, gameId, "income", 0, 1, params);
        Engine.Call first = Engine.await("PostGameActionCallback", PARSE_WAIT_MS);
        // Argument 1 is the game as stored after the action; arguments 2 and 3 are the two flags
        // that the later posts set.
        ParseObject updated = (ParseObject) first.arg(1);
        assertEquals(41L, first.arg(0));
        assertEquals(Arrays.asList(gameId, 1, "income", false, false),
                Arrays.asList(updated.getObjectId(), updated.getInt("revision"), updated.getString("action"), first.arg(2), first.arg(3)));
        assertEquals(2, updated.getMap("data").get("gameAction"));
        // The first entry of users comes back with its userStats data already loaded, not as a
        // bare pointer.
        assertTrue(((ParseUser) ((List<?>) updated.getList("users")).get(0)).getParseObject("userStats").isDataAvailable());

        // The round ends once the other user has acted too.
        ParseUser.logIn(other.getUsername(), "secret");
        // With the game at revision 1, the rival's action is accepted and takes it to 2, and the
        // fourth argument turns true.
        coup.gameUtility_PostGameAction(42L, gameId, "tax", 1, 1, params);
        Engine.Call second = Engine.await("PostGameActionCallback", PARSE_WAIT_MS);
        assertEquals(Arrays.asList(2, false, true), Arrays.asList(((ParseObject) second.arg(1)).getInt("revision"), second.arg(2), second.arg(3)));

        // The arguments that were accepted at revision 1 no longer match at revision 2. The third
        // argument turns true, and the game comes back unchanged with action still "tax".
        coup.gameUtility_PostGameAction(43L, gameId, "steal", 1, 1, params);
        Engine.Call stale = Engine.await("PostGameActionCallback", PARSE_WAIT_MS);
        assertEquals(Arrays.asList(2, "tax", true, false), Arrays.asList(((ParseObject) stale.arg(1)).getInt("revision"),
                ((ParseObject) stale.arg(1)).getString("action"), stale.arg(2), stale.arg(3)));

        // An unknown objectId reports the callback id with no game and both flags false.
        coup.gameUtility_PostGameAction(44L, "noSuchGame", "income", 0, 1, params);
        Engine.Call unknown = Engine.await("PostGameActionCallback", PARSE_WAIT_MS);
        assertEquals(Arrays.asList(44L, null, false, false), Arrays.asList(unknown.args));
    }

    /** J13: contacts are asked for first; granted, those on the server not yet friends are followed and returned. */
    @Test
    public void importContactsFollowsUsersWithThoseEmails() {
        // The local user is signed up last, after the stranger and the friend.
        ParseUser stranger = signUpPlayer(unique("stranger"));
        ParseUser friend = signUpPlayer(unique("friend"));
        ParseUser local = signUpPlayer(unique("local"));
        Object friendList = local.getParseObject("friendList");
        // The friend is listed before the import, so importing should add only the stranger.
        coup.gameUtility_AddUniqueStringToParseArray(friendList, "friends", friend.getObjectId());
        saved(friendList);
        // Of the four addresses, only the stranger's both belongs to a server user and is missing
        // from the friends list. Local's own address and the address of no user add nothing.
        ContactsProvider.install(stranger.getEmail(), friend.getEmail(), local.getEmail(), "nobody@example.com");
        // The first import only asks for READ_CONTACTS; the grant below answers that request
        // before the import is run a second time.
        ShadowActivity.PermissionsRequest asked = importAsking(50L);
        shadowOf(coup).grantPermissions(Manifest.permission.READ_CONTACTS);
        coup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        coup.gameUtility_ImportContacts(51L);
        Engine.Call done = Engine.await("ImportContactsCallback", PARSE_WAIT_MS);
        assertEquals(Arrays.asList(51L, false, false), Arrays.asList(done.args).subList(0, 3));
        Object[] users = (Object[]) done.arg(3);
        assertEquals(1, users.length);
        assertEquals(stranger.getObjectId(), ((ParseUser) users[0]).getObjectId());

        // The server updates the friends list, so the local copy is fetched until it holds two
        // ids: the friend and the stranger.
        coup.gameUtility_FetchInBackground(friendList);
        until(() -> ((ParseObject) friendList).getList("friends").size() == 2);
        assertTrue(((ParseObject) friendList).getList("friends").contains(stranger.getObjectId()));
    }

    /** J13: with the permission denied no contacts are read and no users come back; the next import asks again. */
    @Test
    public void importWithContactsDeniedReadsNone() {
        ContactsProvider.install("someone@example.com");
        ShadowActivity.PermissionsRequest asked = importAsking(52L);
        coup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        // After a denial, the next import raises a new permission request instead of reusing the
        // old one.
        assertNotSame(asked, importAsking(53L));
    }

    private ShadowActivity.PermissionsRequest importAsking(long callback) {
        coup.gameUtility_ImportContacts(callback);
        // Without the permission, the import reports at once, with both flags false and no user
        // array.
        assertEquals(Arrays.asList(callback, false, false, null), Arrays.asList(Engine.await("ImportContactsCallback", PARSE_WAIT_MS).args));
        ShadowActivity.PermissionsRequest asked = shadowOf(coup).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, asked.requestedPermissions);
        return asked;
    }

    /** J14: a PNG from a URL reaches the engine as pixels with their stride; a failing URL as null. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void texturesLoadFromUrls() throws Exception {
        // A 3 by 2 image of one opaque colour gives a known pixel count and a known first pixel.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) image.setRGB(x, y, 0xFF40A040);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/card.png", exchange -> {
            // The exact body length is declared so the PNG is sent in one fixed-length response.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            coup.gameUtility_LoadTextureFromURL(61, base + "/card.png");
            Engine.Call done = Engine.await("LoadTextureFromURLFinished", PARSE_WAIT_MS);
            // The stride is 12 bytes, 3 pixels at 4 bytes each, and the height is 2.
            assertEquals(Arrays.asList(61, 12, 2), Arrays.asList(done.arg(0), done.arg(2), done.arg(3)));
            byte[] pixels = (byte[]) done.arg(1);
            // 24 is 12 bytes per row times 2 rows.
            assertEquals(24, pixels.length);
            // The ARGB value FF 40 A0 40 comes back as the bytes 40 A0 40 FF, so channels reach
            // the engine in R, G, B, A order.
            assertArrayEquals(new byte[] { 0x40, (byte) 0xA0, 0x40, (byte) 0xFF }, Arrays.copyOf(pixels, 4));
            assertTrue(done.thread.equals("engine"));

            // No context matches /missing.png, so the server answers 404, and the load reports
            // null pixels with zero stride and height.
            coup.gameUtility_LoadTextureFromURL(62, base + "/missing.png");
            assertEquals(Arrays.asList(62, null, 0, 0), Arrays.asList(Engine.await("LoadTextureFromURLFinished", PARSE_WAIT_MS).args));
        } finally {
            // The server is stopped in finally, so its port is released even when an assert fails.
            server.stop(0);
        }
    }
}
