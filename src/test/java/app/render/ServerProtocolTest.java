/*
 * Runs ServerProtocol's requests against GameServerStub over HTTPS and checks the events each
 * reply queues for the GL thread and the statics it fills. The server starts once for the class,
 * and its URL goes into the mpa3.server.url property before every test. Each test starts from a
 * fresh profile with an empty event queue, a reset clock and no failures. Most tests register
 * through request 1 first, since later requests need the id and uid it sets. events() drains the
 * queue, so every check sees only what the last request produced.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.graphics.GameFlow;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import stubs.server.GameServerStub;

/** Requests and replies of ServerProtocol against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in; Robolectric's Conscrypt fails on its handshake
public class ServerProtocolTest {
    static GameServerStub server;

    @BeforeClass
    public static void startServer() {
        // One server serves every test in the class; url() gives the address newPlayer puts in the
        // property.
        server = GameServerStub.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // The property is cleared so later test classes in the same JVM do not send to a stopped
        // server.
        System.clearProperty("mpa3.server.url");
    }

    @Before
    public void newPlayer() {
        System.setProperty("mpa3.server.url", server.url());
        GameEngine.current = new ProfileData();
        GameRenderer.eventQueue.clear();
        // Resets the clock ServerProtocol.currentClock works from, and the failure count an
        // earlier test may have raised.
        ServerProtocol.clockServer = System.currentTimeMillis();
        ServerProtocol.failureCount = 0;
    }

    /** The events queued for the GL thread since the last call. */
    static List<Object> events() {
        // Copied before clearing, so the caller keeps the events while the queue is emptied.
        List<Object> out = new ArrayList<>(GameRenderer.eventQueue);
        GameRenderer.eventQueue.clear();
        return out;
    }

    static void register() {
        ServerProtocol.sendRequest(1);
        // Registration must queue exactly a profile save and then DATA_RECEIVED, in that order, by
        // the time sendRequest returns.
        assertEquals(Arrays.asList(EventType.EVENT_SAVE_PROFILE, EventType.EVENT_DATA_RECEIVED), events());
    }

    @Test
    public void registrationThenLoadWithTheStoredUid() {
        register();
        ProfileData p = GameEngine.current;
        assertTrue(p.state.id > 0);
        assertTrue(p.accountUid.startsWith("m") && p.accountUid.length() == 16);
        assertFalse(GameEngine.cachedItems.isEmpty());
        assertTrue(GameFlow.requestInterval > 0);

        // The saved profile keeps the uid that the load request then sends with the id.
        ProfileData loaded = new ProfileData();
        // Round-trips through toBytes and fromBytes as the saved file does; load request 2 then
        // fills name, gold and the battle unit list from the server.
        loaded.fromBytes(p.toBytes());
        assertEquals(p.accountUid, loaded.accountUid);
        assertEquals(p.state.id, loaded.state.id);
        GameEngine.current = loaded;
        ServerProtocol.sendRequest(2);
        assertEquals(Arrays.asList(EventType.EVENT_DATA_RECEIVED), events());
        assertEquals(p.state.name, loaded.state.name);
        assertEquals(p.gold, loaded.gold);
        assertFalse(GameEngine.battleUnitList.isEmpty());
    }

    @Test
    public void profileFileKeepsShortNameAndMode() {
        // A 4-character uid, shorter than the 16 a registration gives, and mode 16 must both come
        // back unchanged.
        ProfileData p = GameEngine.current;
        p.accountUid = "mabc";
        p.mode = 16;
        ProfileData q = new ProfileData();
        q.fromBytes(p.toBytes());
        assertEquals("mabc", q.accountUid);
        assertEquals(16, q.mode);
    }

    @Test
    public void rankingListIsParsedThenReusedWithinItsCooldown() {
        register();
        ServerProtocol.sendRequest(19);
        assertEquals(Arrays.asList(EventType.EVENT_DATA_RECEIVED), events());
        int id = GameEngine.current.state.id;
        assertTrue(ServerProtocol.topPlayerList.stream().anyMatch(s -> s.id == id));

        // Within 60 s the same list is answered at once, without a request.
        ServerProtocol.requestWithCooldown(19);
        assertEquals(Arrays.asList(EventType.EVENT_DATA_RECEIVED), events());
    }

    @Test
    public void buyingToArsenalSpendsGold() {
        register();
        SpriteTemplate row = null;
        // The last visible entry in the catalogue is bought, and invisible ones are skipped.
        for (Object o : GameEngine.cachedItems) {
            if (((SpriteTemplate) o).visible) row = (SpriteTemplate) o;
        }
        long gold = GameEngine.current.gold;
        // Request 16 sends this order string: the item name followed by #0#9#1.
        ServerProtocol.pendingChanges = row.name + "#0#9#1";
        ServerProtocol.sendRequest(16);
        assertEquals(Arrays.asList(EventType.EVENT_DATA_RECEIVED), events());
        // Gold drops by exactly the row's price, and the item then appears in arsenalList.
        assertEquals(gold - row.price, GameEngine.current.gold);
        String name = row.name;
        assertTrue(GameEngine.arsenalList.stream().anyMatch(s -> name.equals(((Sprite) s).name)));
    }

    @Test
    public void battlePollCarriesOnePlacementOnce() throws Exception {
        register();
        ServerProtocol.sendRequest(31);
        assertEquals(Arrays.asList(EventType.EVENT_DATA_RECEIVED), events());
        // Request 31 fills mapInfo.tick and the timeline keys in itemEntries.
        assertTrue(ServerProtocol.mapInfo.tick > 0);
        assertFalse(ServerProtocol.itemEntries.isEmpty());
        Sprite card = (Sprite) GameEngine.battleUnitList.get(0);

        ServerProtocol.clockServer = System.currentTimeMillis();
        // Waits until currentClock has passed mapInfo.tick by 100 ms, so the placement falls after
        // the server's tick; if the tick already lies in the past, the wait is just 100 ms.
        Thread.sleep(Math.max(0, ServerProtocol.mapInfo.tick - ServerProtocol.currentClock()) + 100);
        assertTrue(ServerProtocol.tryStorePending(card.name, 0.0f, -20.0f, GameEngine.packState(card)));
        // A second placement is refused while the first is still pending.
        assertFalse(ServerProtocol.tryStorePending(card.name, 1.0f, -20.0f, 0));
        ServerProtocol.sendRequest(32);
        // Sending request 32 consumes the pending placement.
        assertNull(ServerProtocol.pendingInput);
        assertEquals(Arrays.asList(EventType.EVENT_DATA_RECEIVED), events());
        // Reply type 2: the server took the placement of that card.
        assertEquals(2, ServerProtocol.currentType);
        assertEquals(card.name, ServerProtocol.sessionKey);
    }

    @Test
    public void statusRepliesSetTheirSituation() {
        GameEngine.current.state.id = 1;
        GameEngine.current.accountUid = "mnobody";
        // With id 1 and uid mnobody, request 5 gets EVENT_SITUATION with code 6 instead of data.
        ServerProtocol.sendRequest(5);
        assertEquals(Arrays.asList(EventType.EVENT_SITUATION), events());
        assertEquals(6, ServerProtocol.situationCode);

        register();
        CardRenderer.pendingText = "no such code";
        // With pendingText set to an unknown code, request 9 ends in situation 11.
        ServerProtocol.sendRequest(9);
        assertEquals(Arrays.asList(EventType.EVENT_SITUATION), events());
        assertEquals(11, ServerProtocol.situationCode);
    }

    @Test
    public void httpErrorIsRetriedOnceSilently() throws Exception {
        register();
        // Only this test's requests go to the missing path; newPlayer restores the URL for the
        // next test.
        System.setProperty("mpa3.server.url", server.url().replace("mpa3_main.php", "missing.php"));
        ServerProtocol.requestWithCooldown(5);
        // The error is awaited by polling, since it may be queued after requestWithCooldown
        // returns.
        assertEquals(Arrays.asList(EventType.EVENT_CONNECTION_ERROR), awaitEvents());

        // The GL thread sends the same request again once, without a dialog.
        GameRenderer.eventQueue.add(EventType.EVENT_CONNECTION_ERROR);
        // A fresh GameRenderer's frame takes the queued error, raises failureCount to 1 and
        // resends the request, which fails again with another CONNECTION_ERROR and no dialog.
        new GameRenderer().onDrawFrame(null);
        assertEquals(1, ServerProtocol.failureCount);
        assertEquals(Arrays.asList(EventType.EVENT_CONNECTION_ERROR), awaitEvents());
    }

    static List<Object> awaitEvents() throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about 5 s, then drains whatever is there,
        // possibly nothing.
        for (int i = 0; i < 100 && GameRenderer.eventQueue.isEmpty(); i++) Thread.sleep(50);
        return events();
    }
}
