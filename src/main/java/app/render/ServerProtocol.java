/*
 * Sends game requests to a server as HTTPS form posts and turns the '#'-delimited text replies
 * into shared static state. requestWithCooldown either answers at once from recently fetched lists
 * by posting EVENT_DATA_RECEIVED, or starts a thread that runs sendRequest. sendRequest builds the
 * payload from the request type and the pending fields, sends it through postRequest, and lets
 * handleStatusMessage screen out '%' status replies. It then runs a chain of parse methods chosen
 * by request type. Each parse method reads its fields in a fixed order and returns the text after
 * the last '#' it consumed, so the next parser starts where the previous one stopped, and a wrong
 * order shifts every later field. Results land in the lists and fields here, in GameEngine,
 * GameFlow and the ProfileData passed in, and progress is reported through
 * GameRenderer.eventQueue.
 */
package app.render;

import app.graphics.GameFlow;
import app.graphics.Vec3;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public abstract class ServerProtocol {
    /**
     * Secondary list of a type 19 reply, filled through parseItemLists from the part after the
     * primary entries; topPlayerList below is the primary list of the same reply.
     */
    public static final ArrayList<BackgroundState> rankList = new ArrayList<>();
    public static final ArrayList<BackgroundState> topPlayerList = new ArrayList<>();
    /**
     * Both tournament lists are refilled by a type 39 reply with tournamentScores set, so each
     * entry's fifth field lands in altScore instead of score; tournamentTopList is the primary
     * list.
     */
    public static final ArrayList<BackgroundState> tournamentRankList = new ArrayList<>();
    public static final ArrayList<BackgroundState> tournamentTopList = new ArrayList<>();
    /**
     * topSellerList comes from type 17 replies and topBuyerList from type 40 replies; neither
     * reply has a secondary list.
     */
    public static final ArrayList<BackgroundState> topSellerList = new ArrayList<>();
    public static final ArrayList<BackgroundState> topBuyerList = new ArrayList<>();
    /**
     * Refilled together with friendsList by a type 23 reply through parseTwoLists. A type 21 reply
     * whose first field is 1 also inserts one entry at the front through parseRequestReply.
     */
    public static final ArrayList<BackgroundState> followingList = new ArrayList<>();
    /**
     * Refilled by a type 25 reply; parseAcceptReply also inserts one entry at the front when its
     * upgradeType field reads 1.
     */
    public static final ArrayList<BackgroundState> followerList = new ArrayList<>();
    /**
     * Second list of a type 23 reply; parseAcceptReply inserts an accepted entry here at the front
     * when its upgradeType field is not 1.
     */
    public static final ArrayList<BackgroundState> friendsList = new ArrayList<>();
    /**
     * followRequestList and friendRequestList are the first and second lists of a type 24 reply.
     */
    public static final ArrayList<BackgroundState> followRequestList = new ArrayList<>();
    public static final ArrayList<BackgroundState> friendRequestList = new ArrayList<>();
    /**
     * parseIdList and parseEventList only append, so sendRequest clears idList and eventList right
     * before parsing a type 2, 3 or 4 reply.
     */
    public static final ArrayList<Integer> idList = new ArrayList<>();
    public static final ArrayList<PlayerInfo> eventList = new ArrayList<>();
    /**
     * These four stay null until the first parseBulkData, which replaces each with a new list
     * every time it runs; code that kept a reference to an earlier list keeps the earlier entries.
     */
    public static ArrayList<SpriteInfo> skillEntries;
    /**
     * One shared object; parseBulkData overwrites its eight header fields in place on every bulk
     * reply.
     */
    public static final PlayerStats mapInfo = new PlayerStats();
    public static ArrayList<Unit> unitEntries;
    public static ArrayList<AnimState> itemEntries;
    public static ArrayList<SpawnConfig> spawnList;
    /**
     * Set only by parseResponse for reply type 2, which carries a key and then a numeric stamp.
     */
    public static String sessionKey;
    public static long sessionStamp;
    /**
     * Written by handleStatusMessage for status replies. It starts at 1, and a status word that is
     * not recognised leaves the previous code in place.
     */
    public static int situationCode = 1;
    /**
     * Set to true by every requestWithCooldown call, including calls answered from the cache.
     */
    public static boolean busy = false;
    /**
     * Recorded on every requestWithCooldown call; a type 28 cache hit sets it back to 0.
     */
    public static int lastRequestType = 0;
    public static int failureCount;
    /**
     * currentType is both a reply result and a request input: several parsers write it, and
     * request types 20, 21, 26 and 27 send it. Whatever the last reply stored is what the next
     * such request sends unless the caller sets it first.
     */
    public static int currentType;
    /**
     * Written by parseTypeCount when its flag is false and by parseGift; a type 37 reply stops
     * parsing when this reads 1.
     */
    public static int altType;
    /**
     * Sent as up_type for types 7, 10, 15, 18, 33, 34 and 35, and as the first half of r_info for
     * 21, 26 and 27. Replies to 21, 26 and 27 overwrite it, and parseAcceptReply adds 3 to it.
     */
    public static int upgradeType;
    /**
     * Sent as the level parameter only with request types 18, 33 and 34.
     */
    public static int level;
    /**
     * quotedValue, quotedNext and quotedCost are the three fields of a type 18 or 33 reply, read
     * by parseQuote.
     */
    public static int quotedValue;
    public static int quotedNext;
    public static int quotedCost;
    /**
     * Set only when parseItemLists reads a secondary part. When the primary count is 0 or no
     * secondary list is given, it keeps its earlier value.
     */
    public static int extraCount;
    /**
     * The currentClock() value when the most recent requestWithCooldown call began.
     */
    public static long requestStartTime;
    /**
     * clockBase is the server time plus 10 ms from the last accepted sync, and clockLocal is the
     * local millisecond time taken at that moment. currentClock() combines both with clockServer.
     */
    public static long clockBase;
    public static long clockLocal;
    public static long clockServer;
    /**
     * Appended as it stands, with no URL encoding: after "&changes=" for type 16, after "&bInfo="
     * for 29 and 30, and with no key at all for type 28.
     */
    public static String pendingChanges;
    /**
     * Holds at most one input. tryStorePending fills it, type 32 and 38 requests send it once and
     * clear it, and requestWithCooldown clears it for types 31, 36 and 37.
     */
    public static String pendingInput;
    /**
     * Each time stamp is set with currentClock() after its list reply is parsed.
     * requestWithCooldown compares against them to reuse recent lists.
     */
    public static long lastRankingsTime;
    public static long lastTournamentRankingsTime;
    public static long lastFollowingsTime;
    public static long lastTopSellersTime;
    public static long lastTopBuyersTime;
    public static long lastFollowersTime;
    public static long lastRequestsTime;
    public static long lastStoresTime;

    /**
     * Reads three '#'-ended integers in order. For example, "120#150#30#more" sets quotedValue
     * 120, quotedNext 150 and quotedCost 30, and ignores what follows. If a '#' is missing,
     * indexOf gives -1 and substring throws, which sendRequest reports as a connection error.
     */
    public static void parseQuote(String response) {
        int end = response.indexOf('#');
        quotedValue = Integer.parseInt(response.substring(0, end));
        int start = end + 1;
        end = response.indexOf('#', start);
        quotedNext = Integer.parseInt(response.substring(start, end));
        start = end + 1;
        end = response.indexOf('#', start);
        quotedCost = Integer.parseInt(response.substring(start, end));
    }

    /**
     * Reads the first field into currentType when more is true, otherwise into altType, and
     * returns everything after the first '#'. For example, "2#abc" with more false sets altType to
     * 2 and returns "abc".
     */
    public static String parseTypeCount(String response, boolean more) {
        int end = response.indexOf('#');
        if (more) {
            currentType = Integer.parseInt(response.substring(0, end));
        } else {
            altType = Integer.parseInt(response.substring(0, end));
        }
        return response.substring(end + 1);
    }

    /**
     * Posts the payload exactly as given, so any escaping must already be done by the caller;
     * sendRequest URL-encodes only the text for types 9 and 22. The target comes from the system
     * property mpa3.server.url, or from the built-in default address when that property is unset.
     */
    public static String postRequest(String payload) throws IOException {
        URL url = new URL(System.getProperty("mpa3.server.url", "https://www.server.example/mpa3_main.php"));
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        connection.setFixedLengthStreamingMode(payload.length());
        PrintWriter writer = new PrintWriter(connection.getOutputStream());
        writer.print(payload);
        writer.close();
        // HttpsURLConnection throws an IOException here for an HTTP error status. The exception is
        // not caught in this method and reaches sendRequest's catch blocks.
        InputStream input = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder builder = new StringBuilder();
        String line;
        // Lines are joined without separators, so line breaks in the reply disappear. For example,
        // "1#" and "2#" on two lines become "1#2#", which the '#' parsers read as a single stream.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        String body = builder.toString();
        connection.disconnect();
        return body;
    }

    /**
     * Builds the request for requestType, sends it on the calling thread and parses the reply into
     * shared state. Parsing runs only when handleStatusMessage declines the reply. Only then is
     * EVENT_DATA_RECEIVED posted and failureCount set to 0.
     */
    public static void sendRequest(int requestType) {
        try {
            // Every later value is appended unencoded unless URLEncoder is applied explicitly, as
            // it is for types 9 and 22.
            String payload = "mp_code=MP_CODE_PLACEHOLDER&req_type=" + requestType;
            int version = 0;
            // Types 1 and below, and types 3, 6 and 18, send no id or uid and leave version at 0,
            // so they always send version 131072. The other types add the slot, so slot 2 gives
            // 131074.
            if (requestType > 1 && requestType != 3 && requestType != 6 && requestType != 18) {
                payload = payload + "&id=" + GameEngine.current.state.id + "&uid=" + GameEngine.current.accountUid;
                version = GameEngine.current.slot;
            }

            payload = payload + "&version=" + (131072 + version);
            switch(requestType) {
                // Type 3 sends pendingText as the uid instead of the account uid from
                // GameEngine.current.
                case 3 -> payload = payload + "&uid=" + CardRenderer.pendingText;
                case 7, 10, 15, 35 -> payload = payload + "&up_type=" + upgradeType;
                // For type 8, pendingText is appended directly after the version digits, with no
                // key and no '&' added.
                case 8 -> payload = payload + CardRenderer.pendingText;
                case 9 -> payload = payload + "&g_name=" + URLEncoder.encode(CardRenderer.pendingText, "UTF-8");
                // The six state fields are joined with '#' into the one new_flag value, in the
                // order written here.
                case 14 -> payload = payload + "&new_flag=" + GameEngine.current.state.firstLevel + "#" + GameEngine.current.state.secondLevel + "#" + GameEngine.current.state.thirdLevel + "#" + GameEngine.current.state.fourthLevel + "#" + GameEngine.current.state.fifthLevel + "#" + GameEngine.current.state.emblem;
                case 16 -> payload = payload + "&changes=" + pendingChanges;
                case 18, 33, 34 -> payload = payload + "&up_type=" + upgradeType + "&level=" + level;
                case 20 -> payload = payload + "&new_setting=" + currentType;
                case 21, 26, 27 -> payload = payload + "&r_info=" + upgradeType + "#" + currentType;
                case 22 -> payload = payload + "&new_name=" + URLEncoder.encode(CardRenderer.pendingText, "UTF-8");
                case 28 -> payload = payload + pendingChanges;
                case 29, 30 -> payload = payload + "&bInfo=" + pendingChanges;
                // The input is sent once and then cleared, so the next tryStorePending call can
                // store a fresh value; with no pending input, types 32 and 38 send no u_input.
                case 32, 38 -> {
                    if (pendingInput != null) {
                        payload = payload + "&u_input=" + pendingInput;
                        pendingInput = null;
                    }
                }
            }

            // The ping covers only postRequest. parseClockSync uses it to decide whether the
            // server time in this reply replaces an earlier sync.
            long startTime = System.currentTimeMillis();
            String response = postRequest(payload);
            long pingTime = System.currentTimeMillis() - startTime;
            // A status reply skips all parsing: no EVENT_DATA_RECEIVED is posted and failureCount
            // keeps its value.
            if (!handleStatusMessage(response, GameEngine.current)) {
                String body = response;
                EventType saveEvent = EventType.EVENT_SAVE_PROFILE;
                ArrayList eventTarget = eventList;
                ArrayList<Integer> idTarget = idList;
                ArrayList<BackgroundState> followingTarget = followingList;
                switch(requestType) {
                    // A type 1 reply carries settings, clock, id and uid, name, flags, profile,
                    // status and catalog, in that order; EVENT_SAVE_PROFILE is queued only after
                    // the catalog parses.
                    case 1:
                        body = parseSettings(body);
                        body = parseClockSync(body, pingTime);
                        body = parseUserPart(body, GameEngine.current, 1);
                        body = parseName(body, GameEngine.current);
                        body = parseDataHeader(body, GameEngine.current, false);
                        body = parseProfile(body, GameEngine.current);
                        body = parseStatus(body, GameEngine.current);
                        body = parseCatalog(body);
                        GameRenderer.eventQueue.add(saveEvent);
                        break;
                    case 2:
                    case 3:
                        // Type 3 reads the account uid first, sets bit 16 of mode and queues
                        // EVENT_SAVE_PROFILE before the rest is parsed, so the save event stays
                        // queued even if a later field fails to parse.
                        if (requestType == 3) {
                            body = parseUserPart(body, GameEngine.current, 2);
                            GameEngine.current.mode |= 16;
                            GameRenderer.eventQueue.add(saveEvent);
                        }

                        body = parseSettings(body);
                        body = parseClockSync(body, pingTime);
                        body = parseTypeCount(body, true);
                        body = parseUserPart(body, GameEngine.current, 0);
                        body = parseName(body, GameEngine.current);
                        body = parseDataHeader(body, GameEngine.current, false);
                        body = parseProfile(body, GameEngine.current);
                        body = parseStatus(body, GameEngine.current);
                        body = parseCatalog(body);
                        // Each unit list is cleared right before its parse, because parseUnitList
                        // only adds; the three lists come in the order arsenal, battle, store.
                        GameEngine.arsenalList.clear();
                        body = parseUnitList(body, GameEngine.arsenalList);
                        GameEngine.battleUnitList.clear();
                        body = parseUnitList(body, GameEngine.battleUnitList);
                        GameEngine.storeUnitList.clear();
                        body = parseUnitList(body, GameEngine.storeUnitList);
                        idTarget.clear();
                        body = parseIdList(body);
                        eventTarget.clear();
                        // parseEventList is the last reader and returns nothing, so anything after
                        // its terminating 0 field is ignored.
                        parseEventList(body);
                        break;
                    case 4:
                        body = parseSettings(body);
                        body = parseClockSync(body, pingTime);
                        // With true, parseDataHeader moves the old flags into previousFlags before storing
                        // the new ones.
                        body = parseDataHeader(body, GameEngine.current, true);
                        // The copy is made before parseStatus overwrites combo, so
                        // playerState.bonus keeps the combo value from before this reply.
                        GameEngine.playerState.bonus = GameEngine.current.combo;
                        body = parseProfile(body, GameEngine.current);
                        body = parseStatus(body, GameEngine.current);
                        GameEngine.storeUnitList.clear();
                        body = parseUnitList(body, GameEngine.storeUnitList);
                        idTarget.clear();
                        body = parseIdList(body);
                        eventTarget.clear();
                        parseEventList(body);
                        break;
                    case 5:
                        GameEngine.storeUnitList.clear();
                        parseUnitList(body, GameEngine.storeUnitList);
                        break;
                    case 6:
                        // Type 6 replies carry no type field, so currentType is fixed at 4 before
                        // the settings are parsed.
                        currentType = 4;
                        body = parseSettings(body);
                        GameEngine.battleUnitList.clear();
                        parseUnitList(body, GameEngine.battleUnitList);
                        break;
                    case 7:
                        parseLevel(body, GameEngine.current, true);
                        break;
                    case 8:
                        parseLevel(body, GameEngine.current, false);
                        break;
                    case 9:
                        parseGift(body, GameEngine.current);
                        break;
                    case 10:
                        parseAchievementClaim(body, GameEngine.current);
                        break;
                    case 11, 12, 13:
                        // Types 11 to 13 differ from 14, 15 and 20 only by the type field between
                        // the clock value and the profile.
                        body = parseClockSync(body, pingTime);
                        body = parseTypeCount(body, true);
                        body = parseProfile(body, GameEngine.current);
                        parseStatus(body, GameEngine.current);
                        break;
                    case 14, 15, 20:
                        body = parseClockSync(body, pingTime);
                        body = parseProfile(body, GameEngine.current);
                        parseStatus(body, GameEngine.current);
                        break;
                    case 16:
                        body = parseClockSync(body, pingTime);
                        body = parseDataHeader(body, GameEngine.current, false);
                        body = parseProfile(body, GameEngine.current);
                        body = parseStatus(body, GameEngine.current);
                        GameEngine.arsenalList.clear();
                        body = parseUnitList(body, GameEngine.arsenalList);
                        GameEngine.battleUnitList.clear();
                        body = parseUnitList(body, GameEngine.battleUnitList);
                        GameEngine.storeUnitList.clear();
                        parseUnitList(body, GameEngine.storeUnitList);
                        break;
                    case 17:
                        parseItemLists(body, topSellerList, null, false);
                        // Stamping with currentClock() starts the 60 s window in which
                        // requestWithCooldown reuses topSellerList.
                        lastTopSellersTime = currentClock();
                        break;
                    case 18, 33:
                        parseQuote(body);
                        break;
                    case 19:
                        parseItemLists(body, topPlayerList, rankList, false);
                        lastRankingsTime = currentClock();
                        break;
                    case 21:
                        // For type 21, followingList receives the optional entry that
                        // parseRequestReply inserts at the front.
                        parseRequestReply(body, followingTarget, GameEngine.current);
                        break;
                    case 22:
                        // Here the flags field comes before the name, while type 1 and 2 replies
                        // put the name first; each order follows its own reply layout.
                        body = parseDataHeader(body, GameEngine.current, false);
                        parseName(body, GameEngine.current);
                        break;
                    case 23:
                        // The following list comes first and the friends list second, each with
                        // its own count field.
                        parseTwoLists(body, followingTarget, friendsList);
                        lastFollowingsTime = currentClock();
                        break;
                    case 24:
                        parseTwoLists(body, followRequestList, friendRequestList);
                        lastRequestsTime = currentClock();
                        break;
                    case 25:
                        parseItemLists(body, followerList, null, false);
                        lastFollowersTime = currentClock();
                        break;
                    case 26:
                        parseRemoveReply(body);
                        break;
                    case 27:
                        parseAcceptReply(body);
                        break;
                    case 28:
                        GameEngine.friendStoreList.clear();
                        body = parseUnitList(body, GameEngine.friendStoreList);
                        GameEngine.followingStoreList.clear();
                        parseUnitList(body, GameEngine.followingStoreList);
                        lastStoresTime = currentClock();
                        break;
                    case 29, 30:
                        // Types 29 and 30 replace only the arsenal list; the battle and store
                        // lists keep their contents.
                        body = parseTypeCount(body, true);
                        body = parseProfile(body, GameEngine.current);
                        GameEngine.arsenalList.clear();
                        parseUnitList(body, GameEngine.arsenalList);
                        break;
                    case 31:
                        // Type 31 reads a clock field and then falls through into the 32 and 38
                        // handling, which has none.
                        body = parseClockSync(body, pingTime);
                    case 32, 38:
                        // parseResponse consumes the type field and any type-specific part, and
                        // the text it returns is the bulk data. Types it does not handle return an
                        // empty string.
                        parseBulkData(parseResponse(body));
                        break;
                    case 34, 35:
                        // parseProfile runs first, and its remainder feeds parseCatalog, which
                        // replaces GameEngine.cachedItems.
                        parseCatalog(parseProfile(body, GameEngine.current));
                        break;
                    case 37:
                        // Type 37 reads altType first. A value of 1 ends parsing with nothing else
                        // read, although EVENT_DATA_RECEIVED is still posted; any other value
                        // continues exactly like type 36.
                        body = parseTypeCount(body, false);
                        if (altType == 1) {
                            break;
                        }
                    case 36:
                        body = parseClockSync(body, pingTime);
                        // Two fixed-layout records follow the clock field, the first for leftSide
                        // and the second for rightSide.
                        body = parseItemRecord(body, GameEngine.leftSide);
                        body = parseItemRecord(body, GameEngine.rightSide);
                        parseBulkData(parseResponse(body));
                        break;
                    case 39:
                        parseItemLists(body, tournamentTopList, tournamentRankList, true);
                        lastTournamentRankingsTime = currentClock();
                        break;
                    case 40:
                        parseItemLists(body, topBuyerList, null, false);
                        lastTopBuyersTime = currentClock();
                }

                // Posted for every non-status reply, including request types with no parse case
                // here, such as 0.
                GameRenderer.eventQueue.add(EventType.EVENT_DATA_RECEIVED);
                failureCount = 0;
            }
        } catch (EOFException e) {
            sendRequest(requestType);
            return;
        } catch (Exception e) {
            GameRenderer.eventQueue.add(EventType.EVENT_CONNECTION_ERROR);
        }

    }

    /**
     * Marks the request as started, then either answers from data fetched recently or starts a
     * background request. For example, if the rankings were stamped at 1,000,000 and
     * currentClock() is now 1,045,000, the 45,000 ms gap is under 60,000, so EVENT_DATA_RECEIVED
     * is posted at once and no thread starts.
     */
    public static void requestWithCooldown(int requestType) {
        busy = true;
        requestStartTime = currentClock();
        lastRequestType = requestType;
        // The cache path posts the same event a fresh reply would, so listeners cannot tell the
        // two apart.
        EventType event = EventType.EVENT_DATA_RECEIVED;
        // Recently fetched data is reused instead of asking the server again.
        switch(requestType) {
            case 17:
                if (currentClock() - lastTopSellersTime < 60000L) {
                    GameRenderer.eventQueue.add(event);
                    return;
                }
                break;
            case 19:
                if (currentClock() - lastRankingsTime < 60000L) {
                    GameRenderer.eventQueue.add(event);
                    return;
                }
                break;
            case 23:
                // Followings and followers are reused for 120 s, pending requests for 40 s, stores
                // for 10 s, and the rankings, tournament rankings, top sellers and top buyers for
                // 60 s.
                if (currentClock() - lastFollowingsTime < 120000L) {
                    GameRenderer.eventQueue.add(event);
                    return;
                }
                break;
            case 24:
                if (currentClock() - lastRequestsTime < 40000L) {
                    GameRenderer.eventQueue.add(event);
                    return;
                }
                break;
            case 25:
                if (currentClock() - lastFollowersTime < 120000L) {
                    GameRenderer.eventQueue.add(event);
                    return;
                }
                break;
            case 28:
                if (currentClock() - lastStoresTime < 10000L) {
                    GameRenderer.eventQueue.add(event);
                    // A type 28 cache hit also sets lastRequestType back to 0, unlike the other
                    // cached types.
                    lastRequestType = 0;
                    return;
                }
                break;
            case 31, 36, 37:
                // Types 31, 36 and 37 drop any stored input before sending, so the next
                // tryStorePending call succeeds.
                pendingInput = null;
                break;
            case 39:
                if (currentClock() - lastTournamentRankingsTime < 60000L) {
                    GameRenderer.eventQueue.add(event);
                    return;
                }
                break;
            case 40:
                if (currentClock() - lastTopBuyersTime < 60000L) {
                    GameRenderer.eventQueue.add(event);
                    return;
                }
        }

        (new Thread(() -> {
            sendRequest(requestType);
        })).start();
    }

    /**
     * With the stamp at 0, the next type 28 call skips the 10 s reuse check as long as
     * currentClock() is at least 10,000.
     */
    public static void resetStoresTime() {
        lastStoresTime = 0L;
    }

    /**
     * Keeps only the first input until a type 32 or 38 request sends it. For example, "tap", 1.5,
     * 2.0 and 300 store "tap#1.5#2.0#300" and return true; while that value waits, later calls
     * return false and change nothing.
     */
    public static boolean tryStorePending(String text, float x, float y, long time) {
        if (pendingInput == null) {
            pendingInput = text + "#" + x + "#" + y + "#" + time;
            return true;
        } else {
            return false;
        }
    }

    // Replies containing '%' are status messages instead of data.
    public static boolean handleStatusMessage(String response, ProfileData data) {
        // Any '%' anywhere in the reply makes it a status reply, even one inside a name field.
        int start = response.indexOf('%');
        if (start == -1) {
            return false;
        } else {
            ++start;
            int end = response.indexOf('%', start);
            if (end == -1) {
                // With a single '%', the whole reply must equal one of these words exactly. An
                // unknown word leaves situationCode unchanged, but the reply still counts as a
                // status reply.
                switch(response) {
                    case "%consume":
                        situationCode = 13;
                        break;
                    case "%db_connect":
                    case "%maintenance":
                        situationCode = 4;
                        break;
                    case "%gift_consumed":
                        situationCode = 12;
                        break;
                    case "%gift_not_found":
                        situationCode = 11;
                        break;
                    case "%invalid":
                        situationCode = 7;
                        break;
                    case "%invalid_purchase":
                        situationCode = 14;
                        break;
                    case "%not_found":
                        situationCode = 6;
                        break;
                    case "%pvp_not_found":
                        situationCode = 10;
                        break;
                    case "%trn_time":
                        situationCode = 9;
                        break;
                    case "%two":
                        situationCode = 8;
                        break;
                    case "%update":
                        situationCode = 2;
                        break;
                    case "%wait":
                        situationCode = 3;
                }
            } else {
                // With two '%' signs, the text between them is the tag, and only "banned" is acted
                // on. For example, "%banned%abc#x#7" gives state.name "abc", skips "x" and sets
                // state.level to 7; the text after the second '#' must be digits only.
                String tag = response.substring(start, end);
                if (tag.equals("banned")) {
                    String banInfo = response.substring(end + 1);
                    String duration = parseName(banInfo, data);
                    data.state.level = Integer.parseInt(duration);
                    situationCode = 5;
                }
            }

            // Every reply containing '%' posts EVENT_SITUATION and returns true, even when no code
            // was set.
            GameRenderer.eventQueue.add(EventType.EVENT_SITUATION);
            return true;
        }
    }

    // Server time derived from the last clock sync.
    public static long currentClock() {
        // The result is clockBase moved by the difference clockServer minus clockLocal. For
        // example, clockBase 1,000,010, clockLocal 500,000 and clockServer 500,250 give 1,000,260.
        return clockServer - clockLocal + clockBase;
    }

    /**
     * Reads an index, then upgradeType, then currentType. When the index is 1, one item detail
     * follows and goes to the front of followerList if upgradeType is 1, otherwise to the front of
     * friendsList.
     */
    public static void parseAcceptReply(String response) {
        int index = 0;
        int start = response.indexOf('#');
        index = Integer.parseInt(response.substring(index, start));
        start++;
        int end = response.indexOf('#', start);
        upgradeType = Integer.parseInt(response.substring(start, end));
        start = end + 1;
        end = response.indexOf('#', start);
        currentType = Integer.parseInt(response.substring(start, end));
        // The item detail is read only when the index is 1, and the upgradeType test below uses
        // the value as read, before 3 is added.
        if (index == 1) {
            response = response.substring(end + 1);
            BackgroundState data = new BackgroundState();
            response = parseItemDetail(response, data, false);
            if (upgradeType == 1) {
                followerList.add(0, data);
            } else {
                friendsList.add(0, data);
            }
        }

        // The stored value is always shifted by 3 after reading, so a reply field of 1 leaves
        // upgradeType at 4.
        upgradeType += 3;
    }

    /**
     * Replaces the four entry lists, reads eight header fields into mapInfo, then reads records
     * until a record type of 0. Each record begins with its type field, which chooses the layout
     * that follows.
     */
    public static void parseBulkData(String data) {
        spawnList = new ArrayList<>();
        itemEntries = new ArrayList<>();
        unitEntries = new ArrayList<>();
        skillEntries = new ArrayList<>();
        int start = 0;
        int end = data.indexOf('#');
        // The header order is tick, roundEnd, level, score, hits, misses, fieldHalfLength,
        // nextTick; tick, roundEnd and nextTick are longs, and fieldHalfLength is a float.
        mapInfo.tick = Long.parseLong(data.substring(start, end));
        start = end + 1;
        end = data.indexOf('#', start);
        mapInfo.roundEnd = Long.parseLong(data.substring(start, end));
        start = end + 1;
        end = data.indexOf('#', start);
        mapInfo.level = Integer.parseInt(data.substring(start, end));
        start = end + 1;
        end = data.indexOf('#', start);
        mapInfo.score = Integer.parseInt(data.substring(start, end));
        start = end + 1;
        end = data.indexOf('#', start);
        mapInfo.hits = Integer.parseInt(data.substring(start, end));
        start = end + 1;
        end = data.indexOf('#', start);
        mapInfo.misses = Integer.parseInt(data.substring(start, end));
        start = end + 1;
        end = data.indexOf('#', start);
        mapInfo.fieldHalfLength = Float.parseFloat(data.substring(start, end));
        start = end + 1;
        end = data.indexOf('#', start);
        mapInfo.nextTick = Long.parseLong(data.substring(start, end));
        data = data.substring(end + 1);

        while(true) {
            end = data.indexOf('#');
            int type = Integer.parseInt(data.substring(0, end));
            // A type field of 0 ends the bulk data, and any text after it is ignored.
            if (type == 0) {
                return;
            }

            switch(type) {
                // Types 1, 2, 7 and 8 share one layout: phase, startTime and progress, with the
                // type kept in state.
                case 1, 2, 7, 8 -> {
                    AnimState item = new AnimState();
                    item.state = type;
                    start = end + 1;
                    end = data.indexOf('#', start);
                    item.phase = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    item.startTime = Long.parseLong(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    item.progress = Float.parseFloat(data.substring(start, end));
                    data = data.substring(end + 1);
                    itemEntries.add(item);
                }
                // A type 3 record has nine fields, then a unit detail read in the shorter mode 2
                // layout, then one more field that is skipped.
                case 3 -> {
                    Unit unitSpawn = new Unit();
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.ownerSideId = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.time = Long.parseLong(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.unitId = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.posX = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.startZ = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.posY = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.startPhase = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    // The seventh field of a unit spawn is parsed only to check its format; its
                    // value is discarded.
                    Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    unitSpawn.startHeading = Float.parseFloat(data.substring(start, end));
                    unitSpawn.target = new Sprite(0);
                    // Mode 2 reads no count, price, cost, name or level. A unit id of 0 consumes
                    // only that single field.
                    data = parseUnitDetail(2, data.substring(end + 1), unitSpawn.target);
                    // The field after the unit detail is skipped by jumping past the next '#'.
                    data = data.substring(data.indexOf('#') + 1);
                    unitEntries.add(unitSpawn);
                }
                case 4, 6 -> {
                    SpriteInfo spriteInfo = new SpriteInfo();
                    // kind keeps the record type, which tells type 4 entries, with offsets, from
                    // type 6 entries, without them.
                    spriteInfo.kind = type;
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spriteInfo.time = Long.parseLong(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spriteInfo.row = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    // Only type 4 carries the two offsets; type 6 goes straight from row to pathPhase.
                    if (type == 4) {
                        spriteInfo.offsetY = Float.parseFloat(data.substring(start, end));
                        start = end + 1;
                        end = data.indexOf('#', start);
                        spriteInfo.offsetX = Float.parseFloat(data.substring(start, end));
                        start = end + 1;
                        end = data.indexOf('#', start);
                    }

                    spriteInfo.pathPhase = Integer.parseInt(data.substring(start, end));
                    data = data.substring(end + 1);
                    skillEntries.add(spriteInfo);
                }
                case 5 -> {
                    // A type 5 record fills a new SpawnConfig and two new Vec3 points, origin and
                    // destination, over thirteen fields.
                    SpawnConfig spawnConfig = new SpawnConfig();
                    Vec3 origin = new Vec3();
                    spawnConfig.from = origin;
                    Vec3 dest = new Vec3();
                    spawnConfig.to = dest;
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spawnConfig.seed = Long.parseLong(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spawnConfig.type = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spawnConfig.team = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spawnConfig.slot = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spawnConfig.count = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    spawnConfig.index = Integer.parseInt(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    origin.x = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    origin.y = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    origin.z = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    dest.x = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    dest.y = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    dest.z = Float.parseFloat(data.substring(start, end));
                    start = end + 1;
                    end = data.indexOf('#', start);
                    // The thirteenth field is parsed and discarded, and the record ends after it.
                    Integer.parseInt(data.substring(start, end));
                    data = data.substring(end + 1);
                    spawnList.add(spawnConfig);
                }
            }
        }
    }

    /**
     * Reads the leading type into currentType and returns the text after it. Types 1 and 4 carry
     * nothing more, 2 brings a session key and a stamp, 3 refills battleUnitList, and 10 to 14 bring a
     * full profile plus stats.
     */
    public static String parseResponse(String response) {
        int start = 0;
        int end = response.indexOf('#');
        currentType = Integer.parseInt(response.substring(start, end));
        switch(currentType) {
            case 1, 4:
                response = response.substring(end + 1);
                return response;
            case 2:
                start = end + 1;
                end = response.indexOf('#', start);
                sessionKey = response.substring(start, end);
                start = end + 1;
                end = response.indexOf('#', start);
                sessionStamp = Long.parseLong(response.substring(start, end));
                response = response.substring(end + 1);
                return response;
            case 3:
                response = response.substring(end + 1);
                GameEngine.battleUnitList.clear();
                response = parseUnitList(response, GameEngine.battleUnitList);
                return response;
            default:
                switch(currentType) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        // The cooldown and bonus copies are taken before parseStatus overwrites
                        // lives and combo, so they keep the values from before this reply.
                        UnitStats status = GameEngine.playerState;
                        ProfileData holder = GameEngine.current;
                        status.cooldown = holder.lives;
                        status.bonus = holder.combo;
                        response = response.substring(end + 1);
                        response = parseDataHeader(response, GameEngine.current, false);
                        response = parseProfile(response, GameEngine.current);
                        response = parseStatus(response, GameEngine.current);
                        // kind takes the reply type, 10 to 14, and then nine '#'-ended integers
                        // follow.
                        status.kind = currentType;
                        start = 0;
                        end = response.indexOf('#');
                        status.level = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.count = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.cost = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.hp = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.damage = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.armor = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.speed = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.range = Integer.parseInt(response.substring(start, end));
                        start = end + 1;
                        end = response.indexOf('#', start);
                        status.ammo = Integer.parseInt(response.substring(start, end));
                        response = response.substring(end + 1);
                        // A catalog follows only when the parsed speed is above 0; otherwise the
                        // text after the ninth field is returned untouched.
                        if (status.speed > 0) {
                            response = parseCatalog(response);
                        }

                        return response;
                    default:
                        // Any type not listed returns an empty string, which drops the rest of the
                        // reply.
                        return "";
                }
        }
    }

    /**
     * Reads four fields: gems, claimMaskA, alpha, then currentType. The last one is read with
     * Integer.parseInt and still needs a '#' after it, or substring throws.
     */
    public static void parseAchievementClaim(String line, ProfileData profile) {
        int index = 0;
        int space = line.indexOf('#');
        profile.gems = TextUtils.parseIntRange(line, index, space, 10);
        index = space + 1;
        space = line.indexOf('#', index);
        profile.claimMaskA = TextUtils.parseIntRange(line, index, space, 10);
        index = space + 1;
        space = line.indexOf('#', index);
        profile.alpha = TextUtils.parseIntRange(line, index, space, 10);
        index = space + 1;
        int end = line.indexOf('#', index);
        currentType = Integer.parseInt(line.subSequence(index, end).toString(), 10);
    }

    /**
     * currentType, altType, gold and gems are read in that order, and text after the fourth
     * '#' is ignored.
     */
    public static void parseGift(String line, ProfileData profile) {
        int index = 0;
        int space = line.indexOf('#');
        currentType = TextUtils.parseIntRange(line, index, space, 10);
        index = space + 1;
        space = line.indexOf('#', index);
        altType = TextUtils.parseIntRange(line, index, space, 10);
        index = space + 1;
        space = line.indexOf('#', index);
        profile.gold = TextUtils.parseIntRange(line, index, space, 10);
        index = space + 1;
        int end = line.indexOf('#', index);
        // The gems field must be followed by a '#', because end is found with indexOf.
        profile.gems = Integer.parseInt(line.subSequence(index, end).toString(), 10);
    }

    /**
     * The mode picks the leading fields. For example, "12#ab#rest" gives id 12 and returns
     * "ab#rest" in mode 0, gives id 12 and uid "ab" and returns "rest" in mode 1, and in mode 2
     * takes "12" as the uid and returns "ab#rest". Any other mode returns an empty string.
     */
    public static String parseUserPart(String data, ProfileData profile, int mode) {
        int index = 0;
        int end = data.indexOf('#');
        switch(mode) {
            case 0:
                profile.state.id = Integer.parseInt(data.substring(index, end));
                index = end + 1;
                data = data.substring(index);
                return data;
            case 1:
                profile.state.id = Integer.parseInt(data.substring(index, end));
                index = end + 1;
                end = data.indexOf('#', index);
                profile.accountUid = data.substring(index, end);
                index = end + 1;
                data = data.substring(index);
                return data;
            case 2:
                profile.accountUid = data.substring(index, end);
                index = end + 1;
                data = data.substring(index);
                return data;
            default:
                return "";
        }
    }

    /**
     * Reads entries of score, uid and name until a score field of 0, appending each to eventList
     * without clearing it. A score of 0 therefore always ends the list and cannot be stored.
     */
    public static void parseEventList(String payload) {
        int start = 0;

        while(true) {
            int end = payload.indexOf('#');
            int itemId = Integer.parseInt(payload.substring(0, end));
            if (itemId == 0) {
                return;
            }

            PlayerInfo info = new PlayerInfo();
            info.score = itemId;
            start = end + 1;
            end = payload.indexOf('#', start);
            info.uid = payload.substring(start, end);
            start = end + 1;
            end = payload.indexOf('#', start);
            info.name = payload.substring(start, end);
            eventList.add(info);
            payload = payload.substring(end + 1);
        }
    }

    /**
     * Clears both lists, then reads a count followed by that many item details for the primary
     * list. A count of 0 stops there, so the secondary list stays empty and the rest of the
     * payload is ignored.
     */
    public static void parseItemLists(String payload, ArrayList<BackgroundState> primary, ArrayList<BackgroundState> secondary, boolean tournamentScores) {
        primary.clear();
        if (secondary != null) {
            secondary.clear();
        }

        int start = 0;
        int end = payload.indexOf('#');
        int count = Integer.parseInt(payload.substring(start, end));
        if (count != 0) {
            start = end + 1;
            payload = payload.substring(start);

            for(int i = 0; i < count; ++i) {
                BackgroundState item = new BackgroundState();
                payload = parseItemDetail(payload, item, tournamentScores);
                primary.add(item);
            }

            // The secondary part is read only when text remains after the primary entries. Its
            // leading count goes to extraCount, but details are read until the payload runs out,
            // not up to that count.
            if (!payload.isEmpty() && secondary != null) {
                start = 0;
                end = payload.indexOf('#');
                extraCount = Integer.parseInt(payload.substring(start, end));
                payload = payload.substring(end + 1);

                // Being a do-while loop, at least one detail is read once a secondary count has
                // been seen.
                do {
                    BackgroundState item = new BackgroundState();
                    payload = parseItemDetail(payload, item, tournamentScores);
                    secondary.add(item);
                } while(!payload.isEmpty());
            }

        }
    }

    /**
     * Clears both lists, then reads two counted sections. The first count field is always
     * consumed, and a count of 0 or less adds nothing.
     */
    public static void parseTwoLists(String payload, ArrayList<BackgroundState> first, ArrayList<BackgroundState> second) {
        first.clear();
        if (second != null) {
            second.clear();
        }

        int start = 0;
        int end = payload.indexOf('#');
        int firstCount = Integer.parseInt(payload.substring(start, end));
        payload = payload.substring(end + 1);
        if (firstCount > 0) {
            for(int i = 0; i < firstCount; ++i) {
                BackgroundState state = new BackgroundState();
                payload = parseItemDetail(payload, state, false);
                first.add(state);
            }
        }

        start = 0;
        end = payload.indexOf('#');
        int secondCount = Integer.parseInt(payload.substring(start, end));
        // The second section is read only when its count is positive and a second list is given;
        // otherwise its count field stays unconsumed, which matters only to callers of the return
        // value.
        if (secondCount > 0 && second != null) {
            start = end + 1;
            payload = payload.substring(start);

            for(int i = 0; i < secondCount; ++i) {
                BackgroundState state = new BackgroundState();
                payload = parseItemDetail(payload, state, false);
                second.add(state);
            }
        }

    }

    /**
     * Reads a seven-field record: id, name, a discarded field, level, count, altScore, and a
     * packed long. Unlike parseItemDetail, count comes before altScore here and no stats or masks
     * follow.
     */
    public static String parseItemRecord(String payload, BackgroundState state) {
        int start = 0;
        int end = payload.indexOf('#');
        state.id = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.name = payload.substring(start, end);
        start = end + 1;
        end = payload.indexOf('#', start);
        // The third field is located and skipped without being stored.
        payload.substring(start, end);
        start = end + 1;
        end = payload.indexOf('#', start);
        state.level = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.count = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.altScore = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        long packed = Long.parseLong(payload.substring(start, end));
        // GameEngine.unpackState receives the packed long together with the target state, so it
        // fills that same state.
        GameEngine.unpackState(packed, state);
        return payload.substring(end + 1);
    }

    /**
     * Stores the first field as the profile's state name and skips the second, so exactly two
     * fields are consumed. handleStatusMessage reuses it for ban replies.
     */
    public static String parseName(String payload, ProfileData profile) {
        int start = 0;
        int end = payload.indexOf('#');
        profile.state.name = payload.substring(start, end);
        start = end + 1;
        end = payload.indexOf('#', start);
        // The second field is skipped without being stored.
        payload.substring(start, end);
        return payload.substring(end + 1);
    }

    /**
     * Reads a 33-field entry: seven leading fields, eleven named counters from tournamentsPlayed
     * to stars, and fifteen masks. The whole entry is consumed, and the text after the last mask's
     * '#' is returned.
     */
    public static String parseItemDetail(String payload, BackgroundState state, boolean tournamentScores) {
        int start = 0;
        int end = payload.indexOf('#');
        state.id = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.name = payload.substring(start, end);
        start = end + 1;
        end = payload.indexOf('#', start);
        // The third field is skipped without being stored.
        payload.substring(start, end);
        start = end + 1;
        end = payload.indexOf('#', start);
        state.level = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        // The fifth field goes to altScore when tournamentScores is set, otherwise to score.
        int flagValue = Integer.parseInt(payload.substring(start, end));
        if (tournamentScores) {
            state.altScore = flagValue;
        } else {
            state.score = flagValue;
        }

        start = end + 1;
        end = payload.indexOf('#', start);
        state.count = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        long packed = Long.parseLong(payload.substring(start, end));
        // unpackState runs before tournamentsPlayed through stars are parsed, so those explicit fields win over
        // anything it sets for them.
        GameEngine.unpackState(packed, state);
        start = end + 1;
        end = payload.indexOf('#', start);
        state.tournamentsPlayed = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.tournamentsWon = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.madeForces = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.destroyedEnemies = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.wallLevelReached = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.arsenalCapacityReached = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.battleCapacityReached = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.upgradedForces = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.soldForces = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.energy = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        state.stars = Integer.parseInt(payload.substring(start, end));

        // state.masks must hold at least 15 values, because every one of the fifteen fields is
        // written by index.
        for(int i = 0; i < 15; ++i) {
            start = end + 1;
            end = payload.indexOf('#', start);
            int mask = TextUtils.parseIntRange(payload, start, end, 10);
            state.masks[i] = mask;
        }

        start = end + 1;
        return payload.substring(start);
    }

    /**
     * Reads a 50-field profile: twelve leading fields up to a packed long, thirteen more values,
     * fifteen masks, nine closing values, and one last field that is skipped.
     */
    public static String parseProfile(String payload, ProfileData profile) {
        int start = 0;
        int end = payload.indexOf('#');
        // The first field goes to state.level and the eighth to profile.level; these are two
        // different fields.
        profile.state.level = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.score = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.altScore = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        // gold and the two time fields are read as longs, while the other fields go through
        // TextUtils.parseIntRange.
        profile.gold = Long.parseLong(payload.subSequence(start, end).toString(), 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.gems = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.health = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.slot = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.level = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.xp = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.gemCollectTime = Long.parseLong(payload.subSequence(start, end).toString(), 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.startTime = Long.parseLong(payload.subSequence(start, end).toString(), 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        long packed1 = Long.parseLong(payload.subSequence(start, end).toString(), 10);
        // unpackState runs before tournamentsWon, madeForces, tournamentsPlayed and the rest are parsed, so those explicit
        // fields win over anything it sets for them.
        GameEngine.unpackState(packed1, profile.state);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.claimMaskA = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.alpha = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.tournamentsWon = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.madeForces = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.stage = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.tournamentsPlayed = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.destroyedEnemies = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.wallLevelReached = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.arsenalCapacityReached = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.hits = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.battleCapacityReached = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.brightness = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.ownStoreLevel = TextUtils.parseIntRange(payload, start, end, 10);

        // profile.state.masks must hold at least 15 values, as in parseItemDetail.
        for(int i = 0; i < 15; ++i) {
            start = end + 1;
            end = payload.indexOf('#', start);
            int mask = TextUtils.parseIntRange(payload, start, end, 10);
            profile.state.masks[i] = mask;
        }

        start = end + 1;
        end = payload.indexOf('#', start);
        profile.pending = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.timer = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.width = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.height = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.rank = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.upgradedForces = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.soldForces = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.energy = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.state.stars = TextUtils.parseIntRange(payload, start, end, 10);
        // The field after stars is located and skipped, and only the text after it is returned.
        start = end + 1;
        end = payload.indexOf('#', start);
        return payload.substring(end + 1);
    }

    /**
     * Reads six fields in this order: misses, speed, volume, the state count, combo and lives.
     */
    public static String parseStatus(String payload, ProfileData profile) {
        int start = 0;
        int end = payload.indexOf('#');
        profile.misses = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.speed = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.volume = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        int count = TextUtils.parseIntRange(payload, start, end, 10);
        profile.state.count = count;
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.combo = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        profile.lives = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        return payload.substring(start);
    }

    /**
     * Reads gems, then gold when withGold is set, otherwise level. Anything after the
     * second '#' is ignored.
     */
    public static void parseLevel(String payload, ProfileData profile, boolean withGold) {
        int start = 0;
        int end = payload.indexOf('#');
        profile.gems = TextUtils.parseIntRange(payload, start, end, 10);
        start = end + 1;
        end = payload.indexOf('#', start);
        if (withGold) {
            profile.gold = TextUtils.parseIntRange(payload, start, end, 10);
        } else {
            profile.level = TextUtils.parseIntRange(payload, start, end, 10);
        }

    }

    /**
     * Reads two fields, upgradeType then currentType, with no adjustment, and ignores anything
     * after the second '#'.
     */
    public static void parseRemoveReply(String payload) {
        int start = 0;
        int end = payload.indexOf('#');
        upgradeType = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        currentType = Integer.parseInt(payload.substring(start, end));
    }

    /**
     * Reads upgradeType, gold and gems. When upgradeType is 1, one item detail follows and
     * goes to the front of rewards. Unlike parseAcceptReply, upgradeType stays as read.
     */
    public static void parseRequestReply(String payload, ArrayList<BackgroundState> rewards, ProfileData data) {
        int start = 0;
        int end = payload.indexOf('#');
        upgradeType = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        // Here gold is read with Integer.parseInt, so this reply's gold must fit in an int even
        // though parseProfile reads gold as a long.
        data.gold = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        data.gems = Integer.parseInt(payload.substring(start, end));
        if (upgradeType == 1) {
            start = end + 1;
            payload = payload.substring(start);
            BackgroundState item = new BackgroundState();
            payload = parseItemDetail(payload, item, false);
            rewards.add(0, item);
        }

    }

    /**
     * Reads 23 fixed settings into GameFlow, then replaces GameEngine.stageEvents with records
     * read until a flags field of 0.
     */
    public static String parseSettings(String payload) {
        int start = 0;
        int end = payload.indexOf('#');
        GameFlow.followPrice = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.friendPrice = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.flagChangePrice = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.upgradePrice = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.rankBase = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.levelThreshold = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.goldRateFactor = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.storageHours = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.productionFactor = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.capacityFactor = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.maxLevel = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        // sellRate, requestInterval, deployZone, maxEnergy and dotInterval are read as floats; the
        // other settings must be plain integers.
        GameFlow.sellRate = Float.parseFloat(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.topCounter = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.roundSeconds = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.requestInterval = Float.parseFloat(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.deployZone = Float.parseFloat(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.featureFlags = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.maxEnergy = Float.parseFloat(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.dotInterval = Float.parseFloat(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.priceMultiplier = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.currencyRate = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.storeMinLevel = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        end = payload.indexOf('#', start);
        GameFlow.starLimit = Integer.parseInt(payload.substring(start, end));
        start = end + 1;
        payload = payload.substring(start);
        // stageEvents is cleared before the loop, so a reply with no events leaves it empty.
        GameEngine.stageEvents.clear();

        while(true) {
            end = payload.indexOf('#');
            int flagMask = Integer.parseInt(payload.substring(0, end));
            // The flags field doubles as the end marker, so an event whose flags are 0 cannot be
            // sent; the marker's '#' is consumed before returning.
            if (flagMask == 0) {
                start = end + 1;
                payload = payload.substring(start);
                return payload;
            }

            // Each event has 25 fields, starting with the flags just read; label is the only text
            // field, and startTime and endTime are longs.
            Hud event = new Hud();
            event.flags = flagMask;
            start = end + 1;
            end = payload.indexOf('#', start);
            event.titleId = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.zone = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.loop = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.label = payload.substring(start, end);
            start = end + 1;
            end = payload.indexOf('#', start);
            event.trigger = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.gravity = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.maskA = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.maskB = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.xp = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.dataOffset = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.snapshotIndex = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.stats = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.groupId = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.kind = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.bonus = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.count = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.total = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.delay = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.limit = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.duration = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.mask = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.startTime = Long.parseLong(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.endTime = Long.parseLong(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            event.linked = Integer.parseInt(payload.substring(start, end));
            GameEngine.stageEvents.add(event);
            payload = payload.substring(end + 1);
        }
    }

    /**
     * With keepOldFlags, previousFlags keeps the flags from before this reply; without it, previousFlags equals the
     * new flags. Example: old flags 5 and new 9 give previousFlags 5 with true and 9 with false.
     */
    public static String parseDataHeader(String payload, ProfileData data, boolean keepOldFlags) {
        int start = 0;
        int end = payload.indexOf('#');
        if (keepOldFlags) {
            data.previousFlags = data.flags;
        }

        data.flags = Integer.parseInt(payload.substring(start, end));
        if (!keepOldFlags) {
            data.previousFlags = data.flags;
        }

        start = end + 1;
        return payload.substring(start);
    }

    /**
     * Appends values until one reads 0. The 0 ends the list and is consumed, so it never enters
     * idList; the list is not cleared here.
     */
    public static String parseIdList(String payload) {
        int start = 0;

        while(true) {
            int end = payload.indexOf('#');
            int value = Integer.parseInt(payload.substring(0, end));
            if (value == 0) {
                start = end + 1;
                payload = payload.substring(start);
                return payload;
            }

            idList.add(value);
            start = end + 1;
            payload = payload.substring(start);
        }
    }

    // An existing sync is kept when the round trip took longer than 500 ms.
    public static String parseClockSync(String payload, long ping) {
        int start = 0;
        int end = payload.indexOf('#');
        // The server time is increased by 10 ms. For example, a field of 1,000,000 with a 120 ms
        // ping sets clockBase to 1,000,010 and clockLocal to the local time. With a 600 ms ping
        // and an earlier sync in place, the field is still consumed but nothing changes.
        long serverTime = Long.parseLong(payload.substring(start, end)) + 10L;
        // While clockBase is 0, the first sync is accepted however long the ping was.
        if (clockBase > 0L && ping > 500L) {
            start = end + 1;
            return payload.substring(start);
        } else {
            clockBase = serverTime;
            clockLocal = System.currentTimeMillis();
            start = end + 1;
            return payload.substring(start);
        }
    }

    /**
     * Replaces cachedItems with entries ended by an id of 0. The second field picks the layout: 1
     * gives 16 more fields, two of which are discarded, and any other value gives only requiredLevel
     * and price.
     */
    public static String parseCatalog(String payload) {
        // The cached items are cleared first, so the catalog in the reply replaces them
        // completely.
        GameEngine.cachedItems.clear();

        while(true) {
            int end = payload.indexOf('#');
            int id = Integer.parseInt(payload.substring(0, end));
            // An id of 0 ends the catalog; the rest is returned after that id's '#'.
            if (id == 0) {
                return payload.substring(end + 1);
            }

            SpriteTemplate item = new SpriteTemplate();
            // kind comes from UnitView.toIndexCode applied to the id, not from the raw id.
            item.kind = UnitView.toIndexCode(id);
            int start = end + 1;
            end = payload.indexOf('#', start);
            // Only a value of exactly 1 selects the long layout and sets visible; 0, 2 or any
            // other value give the short layout.
            boolean directional = Integer.parseInt(payload.substring(start, end)) == 1;
            item.visible = directional;
            if (directional) {
                start = end + 1;
                end = payload.indexOf('#', start);
                item.requiredLevel = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.flags = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.hitpoints = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.damage = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.range = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.energy = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                // size arrives as a decimal and is truncated toward zero. Example: "2.9" gives
                // 2.
                item.size = (int)Float.parseFloat(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.levelA = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.levelB = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.scale = Float.parseFloat(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                // The eleventh and twelfth fields of the long layout are parsed only to check
                // their format and are then discarded.
                Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.levelC = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.name = payload.substring(start, end);
                start = end + 1;
                end = payload.indexOf('#', start);
                item.levelD = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.price = Integer.parseInt(payload.substring(start, end));
            } else {
                start = end + 1;
                end = payload.indexOf('#', start);
                item.requiredLevel = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                item.price = Integer.parseInt(payload.substring(start, end));
            }

            GameEngine.cachedItems.add(item);
            payload = payload.substring(end + 1);
        }
    }

    /**
     * Reads one unit. The leading id goes through UnitView.toIndexCode into kind, and an id of 0
     * consumes only that field. Mode 1 reads the long 16-field layout with count, price, cost,
     * name and level; any other mode reads nine fields.
     */
    public static String parseUnitDetail(int mode, String payload, Sprite sprite) {
        int start = 0;
        int end = payload.indexOf('#');
        int id = Integer.parseInt(payload.substring(start, end));
        sprite.kind = UnitView.toIndexCode(id);
        if (id == 0) {
            start = end + 1;
            return payload.substring(start);
        } else {
            start = end + 1;
            end = payload.indexOf('#', start);
            sprite.flags = Integer.parseInt(payload.substring(start, end));
            // Only mode 1 has count and price between flags and damage.
            if (mode == 1) {
                start = end + 1;
                end = payload.indexOf('#', start);
                sprite.count = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                sprite.price = Integer.parseInt(payload.substring(start, end));
            }

            start = end + 1;
            end = payload.indexOf('#', start);
            sprite.damage = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            sprite.range = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            // maxHealth arrives as a decimal and is cut toward zero, so "9.7" gives 9.
            sprite.maxHealth = (int)Float.parseFloat(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            sprite.speed = Integer.parseInt(payload.substring(start, end));
            start = end + 1;
            end = payload.indexOf('#', start);
            sprite.scale = Float.parseFloat(payload.substring(start, end));
            long packed;
            // The mode 1 tail has two discarded fields, then cost, name, the sprite's own id,
            // level and the packed long; the other mode goes straight to id and the packed long.
            if (mode == 1) {
                start = end + 1;
                end = payload.indexOf('#', start);
                Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                sprite.cost = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                sprite.name = payload.substring(start, end);
                start = end + 1;
                end = payload.indexOf('#', start);
                sprite.id = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                sprite.level = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                packed = Long.parseLong(payload.substring(start, end));
            } else {
                start = end + 1;
                end = payload.indexOf('#', start);
                sprite.id = Integer.parseInt(payload.substring(start, end));
                start = end + 1;
                end = payload.indexOf('#', start);
                packed = Long.parseLong(payload.substring(start, end));
            }

            // A new six-element array is filled by GameEngine.unpackFields for each unit.
            int[] fields = new int[6];
            // The packed long is split into six values, stored in levelA to levelF in order.
            GameEngine.unpackFields(packed, fields);
            sprite.levelA = fields[0];
            sprite.levelB = fields[1];
            sprite.levelC = fields[2];
            sprite.levelD = fields[3];
            sprite.levelE = fields[4];
            sprite.levelF = fields[5];
            start = end + 1;
            return payload.substring(start);
        }
    }

    /**
     * Reads mode 1 units until one parses with kind 1. That last unit marks the end and is not
     * added, and the text after it is returned.
     */
    public static String parseUnitList(String payload, ArrayList<Sprite> list) {
        while(true) {
            Sprite unit = new Sprite(0);
            payload = parseUnitDetail(1, payload, unit);
            if (unit.kind == 1) {
                return payload;
            }

            list.add(unit);
        }
    }
}
