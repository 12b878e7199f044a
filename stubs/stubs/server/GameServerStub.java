/*
 * Decodes each posted form in handle and answers it while holding the server object's lock, which
 * the public test helpers also take, so requests and helpers change the players one at a time. The
 * answer method checks the version and the id/uid pair, then dispatches on req_type. It fills an
 * Out with '#'-ended fields from shared blocks such as settings, profile, catalog and units.
 * Battles keep no running state: settle and battle each build a fresh Sim from the battle's seed,
 * decks and kept inputs and replay it from time zero, so they reach the same outcome from the same
 * inputs.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the game's server (not the real one, which is not rebuilt here): a small HTTPS server on 127.0.0.1 that
 * takes the form posts of ServerProtocol.sendRequest and answers every request type 1-40 in the '#'-field layout the
 * client's parse methods read, computed from the state it keeps in memory (players, their units, social lists, store,
 * mines, achievements, purchases, gift codes and one battle per player, simulated on the server clock).
 * It makes a self-signed certificate for localhost/127.0.0.1 with the JDK's keytool (kept in the temp dir and reused)
 * and points the JVM's trust store settings at it so the client's HttpsURLConnection trusts it.
 * Use: GameServerStub s = GameServerStub.start(0); System.setProperty("mpa3.server.url", s.url()); ... s.stop();
 * Alone: java -cp <classes> stubs.server.GameServerStub [port]  (prints the -D flags a client JVM needs to trust it)
 */
public final class GameServerStub {
	static final String PASS = "stubpass";
	static final int MAX_ENERGY = 10, ROUND_MS = 180000, STEP = 100, LOOKAHEAD = 1500, EVENT_PERIOD = 7200000, EVENT_LENGTH = 3600000;
	static final float HALF = 25f;
	// Unit types by category 1..11: server code, name, hp, damage, range, speed, fire ms, energy, gold price, size,
	// class flags (8 robot, 16 infantry, 32 explosive, 64 air, 128 armored), projectile kind, height, level needed, gems to unlock.
	static final int[] CODE = {0, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14};
	static final String[] NAME = {"", "Gunner", "Auto Gunner", "Sniper", "Mine", "Rocketeer", "Hummer", "Light Tank", "Heavy Tank", "Missile", "Cobra", "Robot"};
	static final float[][] STAT = { {}, // hp, dmg, range, speed, fireMs, energy, price, size, flags, shot, height, level, gems
		{100, 10, 6, 1.5f, 1000, 2, 50, 1, 16, 1, 0, 1, 0}, {120, 6, 5, 1.5f, 400, 3, 80, 1, 16, 1, 0, 2, 20},
		{80, 30, 12, 1.2f, 2500, 3, 100, 1, 16, 1, 0, 3, 30}, {50, 150, 1.5f, 0, 0, 2, 60, 1, 32, 0, 0, 4, 40},
		{100, 40, 8, 1.3f, 2000, 4, 120, 2, 48, 2, 0, 5, 50}, {250, 12, 7, 3, 600, 4, 200, 3, 128, 1, 0, 6, 60},
		{500, 50, 9, 1.5f, 2000, 6, 350, 4, 128, 2, 0, 8, 80}, {700, 70, 10, 1.2f, 2500, 7, 500, 5, 128, 2, 0, 10, 100},
		{60, 300, 1, 6, 0, 8, 400, 3, 32, 0, 2.5f, 12, 120}, {300, 25, 9, 2.5f, 800, 7, 600, 4, 64, 2, 3, 14, 150},
		{800, 40, 8, 1, 1000, 8, 800, 5, 8, 3, 0, 16, 200}};
	// Achievement thresholds (types 1..10), as the client shows them.
	static final int[][] ACH = {{10, 50, 100, 200, 300}, {3, 10, 30, 100, 300}, {10, 50, 200, 1000, 5000},
		{100, 1000, 10000, 100000, 1000000}, {100, 1000, 10000, 100000, 1000000}, {5, 10, 20, 40, 80},
		{5, 10, 20, 30, 40}, {5, 10, 15, 20, 25}, {10, 30, 100, 300, 500}, {10, 100, 1000, 10000, 100000}};
	static final String[] GEM_SKU = {"mpa3_gem200", "mpa3_gem480", "mpa3_gem1000", "mpa3_gem2600", "mpa3_gem5600"};
	static final int[] GEM_PACK = {200, 480, 1000, 2600, 5600};

	final HttpsServer server;
	final ExecutorService executor;
	final Map<Integer, Player> players = new HashMap<>();
	final Map<String, int[]> gifts = new HashMap<>();
	final HashSet<String> redeemed = new HashSet<>();
	final Random random = new Random();
	int nextId = 1000;
	// Tournaments run one hour in two from this time: 0 by the wall clock, or (setting mpa3.server.tournamentNow=true) a minute before the start.
	final long eventBase = Boolean.getBoolean("mpa3.server.tournamentNow") ? System.currentTimeMillis() - 60000 : 0;
	final int[] served = new int[41];

	/** One stack of units: a unit type with its six packed levels, a count, store visibility bits; market copies carry seller and price. */
	static final class Stack {
		int cat, count, vis, owner, sale;
		int[] lv = {1, 1, 1, 1, 0, 0};

		Stack(int cat, int count, int[] levels) {
			this.cat = cat;
			this.count = count;
			System.arraycopy(levels, 0, lv, 0, 4);
		}

		long packed() { return lv[0] | (long) lv[1] << 5 | (long) lv[2] << 10 | (long) lv[3] << 15 | (long) lv[4] << 20 | (long) lv[5] << 25; }

		float stat(int i) { return i < 3 ? STAT[cat][i] * (1 + 0.15f * (lv[i] - 1)) : STAT[cat][i]; }

		int energy() { return Math.max(1, (int) STAT[cat][5] - (lv[3] - 1) / 2); }

		int price() { return sale > 0 ? sale : (int) STAT[cat][6]; }

		int size() { return (int) STAT[cat][7]; }
	}

	static final class Player {
		int id, level = 1, points, eventScore, gems = 100, gemMine = 1, goldMine = 1, claimA, claimB, flags, status = 0x12;
		int arsenalLv = 1, battleLv = 1, storeLv = 1, wallLv = 1, friendsPrice = 3, followersPrice = 1, flagChanges, pointsBefore, rankReward;
		int tournaments, tournamentWins, forcesMade, enemiesDestroyed, forcesUpgraded, forcesSold, won, lost, goldSold, goldBought;
		long gold = 1000, gemCollect, goldCollect, flag, joined = -1;
		String uid, name;
		int[][] catLv = new int[12][4];
		boolean[] unlocked = new boolean[12];
		final ArrayList<Stack> arsenal = new ArrayList<>(), battle = new ArrayList<>(), store = new ArrayList<>();
		final ArrayList<Integer> ids = new ArrayList<>(), following = new ArrayList<>(), followers = new ArrayList<>(), friends = new ArrayList<>();
		final ArrayList<Integer> followReqs = new ArrayList<>(), friendReqs = new ArrayList<>();
		final ArrayList<String> notes = new ArrayList<>();
		Battle fight;
	}

	/** A player's battle: its sides, the accepted inputs, and a deterministic simulation replayed up to the server clock. */
	static final class Battle {
		long start, seed, resignAt = -1;
		int leftCamp, rightCamp, leftLevel, rightLevel;
		boolean compact, event, settled;
		Player left, right;
		final ArrayList<Stack> deck = new ArrayList<>(), aiDeck = new ArrayList<>();
		final ArrayList<long[]> inputs = new ArrayList<>(); // time, deck index, x bits, z bits, 1 once deployed
		int[] result;
	}

	/** Starts the stand-in on 127.0.0.1 (port 0 = a free port) with a trusted self-signed certificate. */
	public static GameServerStub start(int port) {
		try {
			return new GameServerStub(port);
		} catch (Exception e) {
			throw new IllegalStateException("game server stand-in failed to start", e);
		}
	}

	/** The URL to set as System property mpa3.server.url. */
	public String url() { return "https://127.0.0.1:" + server.getAddress().getPort() + "/mpa3_main.php"; }

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		GameServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("game server stand-in at " + stub.url() + "\nclient JVM flags: -Dmpa3.server.url=" + stub.url() + " -Djavax.net.ssl.trustStore="
			+ System.getProperty("javax.net.ssl.trustStore") + " -Djavax.net.ssl.trustStorePassword=" + PASS + " -Djavax.net.ssl.trustStoreType=PKCS12");
		Thread.currentThread().join();
	}

	GameServerStub(int port) throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "mpa3-stub-server");
		File keys = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
		if (!keys.isFile() || !trust.isFile()) {
			dir.mkdirs();
			keys.delete();
			trust.delete();
			File cert = new File(dir, "server.cer");
			keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
			keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore ks = load(keys), ts = load(trust);
		// TLS comes from the first provider installed when the stand-in starts (the JDK's, or Robolectric's Conscrypt in a test).
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// The properties only reach a default SSL context made after this point; the client's connection class gets the
		// same trust directly, in case something in this JVM made the default context earlier.
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "game-server-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/mpa3_main.php", this::handle);
		gifts.put("WELCOME", new int[] {0, 50});
		gifts.put("GOLDRUSH", new int[] {1, 500});
		server.start();
	}

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + out);
	}

	static KeyStore load(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, PASS.toCharArray());
		}
		return ks;
	}

	void handle(HttpExchange ex) {
		int code = 200;
		String reply;
		try {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			synchronized (this) {
				reply = answer(form);
			}
		} catch (Exception e) {
			code = 400;
			reply = "bad request: " + e;
		}
		try (OutputStream out = ex.getResponseBody()) {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(code, body.length);
			out.write(body);
		} catch (Exception ignored) {
		}
	}

	// ---------------------------------------------------------------------------------------------------- requests

	/** For tests: how many requests of this type were answered. */
	public synchronized int served(int type) {
		return served[type];
	}

	String answer(Map<String, String> f) {
		int type = Integer.parseInt(f.get("req_type"));
		served[type]++;
		if (Integer.parseInt(f.getOrDefault("version", "0")) < 131072)
			return "%update";
		long now = System.currentTimeMillis();
		Out o = new Out();
		if (type == 1) {
			Player p = register(now);
			settings(o, now).add(now).add(p.id).add(p.uid).add(p.name).add("-").add(p.flags & ~2);
			profile(o, p, now);
			return catalog(o, p).text();
		}
		if (type == 6) {
			settings(o, now);
			Player starter = new Player();
			starterUnits(starter);
			return units(o, starter.battle).text();
		}
		if (type == 18)
			return quote(o, num(f, "up_type"), num(f, "level")).text();
		Player p;
		if (type == 3) {
			p = byUid(f.get("uid"));
			if (p == null)
				return "%invalid";
			o.add(p.uid);
		} else {
			p = players.get(num(f, "id"));
			if (p == null || !p.uid.equals(f.get("uid")))
				return "%not_found";
		}
		if (p.joined != event(now) && (p.flags & 1) != 0) // flags bit 1: played in the current tournament; bit 2: the last one's results are in
			p.flags = p.flags & ~1 | 2;
		switch (type) {
			case 2, 3 -> {
				Battle b = p.fight;
				boolean running = b != null && !settle(b, now);
				settings(o, now).add(now).add(running ? (b.compact ? 2 : 1) : 0).add(p.id).add(p.name).add("-").add(p.flags & ~2);
				profile(o, p, now);
				catalog(o, p);
				units(o, p.arsenal);
				units(o, p.battle);
				units(o, p.store);
				ids(o, p);
				notes(o, p);
			}
			case 4 -> {
				settings(o, now).add(now).add(p.flags);
				p.flags &= ~2;
				profile(o, p, now);
				units(o, p.store);
				ids(o, p);
				notes(o, p);
			}
			case 5 -> units(o, p.store);
			case 7 -> {
				int gems = num(f, "up_type") == 2 ? 1000 : 200;
				if (p.gems >= gems) {
					p.gems -= gems;
					p.gold += (long) gems * setting(20);
				}
				o.add(p.gems).add(p.gold);
			}
			case 8 -> {
				return purchase(o, p, f);
			}
			case 9 -> {
				String gift = f.getOrDefault("g_name", "").trim().toUpperCase();
				int[] g = gifts.get(gift);
				if (g == null)
					return "%gift_not_found";
				if (!redeemed.add(p.id + ":" + gift))
					return "%gift_consumed";
				if (g[0] == 1)
					p.gold += g[1];
				else
					p.gems += g[1];
				o.add(g[0]).add(g[1]).add(p.gold).add(p.gems);
			}
			case 10 -> {
				// Each achievement has 5 bits in a claim mask, one per tier claimed; the reward is the tier's multiplier in gems.
				int a = num(f, "up_type") - 1, shift = a < 6 ? a * 5 : (a - 6) * 5, claimed = Integer.bitCount(((a < 6 ? p.claimA : p.claimB) >> shift) & 31), reward = 0;
				if (a >= 0 && a < 10 && claimed < 5 && counter(p, a) >= ACH[a][claimed]) {
					reward = new int[] {1, 3, 10, 30, 100}[claimed];
					p.gems += reward;
					if (a < 6)
						p.claimA |= 1 << (shift + claimed);
					else
						p.claimB |= 1 << (shift + claimed);
				}
				o.add(p.gems).add(p.claimA).add(p.claimB).add(reward);
			}
			case 11, 12, 13 -> {
				o.add(now).add(type == 11 ? collectGold(p, now) : type == 12 ? collectGems(p, now) : upgradeMine(p));
				profile(o, p, now);
			}
			case 14 -> {
				String[] v = f.getOrDefault("new_flag", "").split("#");
				int[] parts = new int[6];
				for (int i = 0; i < 6 && i < v.length; i++)
					parts[i] = Math.max(0, Math.min(i < 5 ? 31 : 255, Integer.parseInt(v[i].trim())));
				int price = p.flagChanges > 0 ? setting(2) : 0;
				if (p.gems >= price) {
					p.gems -= price;
					p.flagChanges++;
					p.flag = parts[0] | (long) parts[1] << 5 | (long) parts[2] << 10 | (long) parts[3] << 15 | (long) parts[4] << 20 | (long) parts[5] << 25;
					if (!p.ids.contains(parts[5]) && parts[5] > 0)
						p.ids.add(parts[5]);
				}
				profile(o.add(now), p, now);
			}
			case 15 -> {
				int t = num(f, "up_type"), lv = t == 1 ? p.arsenalLv : t == 2 ? p.battleLv : t == 3 ? p.storeLv : p.wallLv, cost = upgradeCost(t, lv);
				if (t >= 1 && t <= 4 && lv < setting(10) && (t == 4 ? p.gold : p.gems) >= cost) {
					if (t == 4) {
						p.gold -= cost;
						p.wallLv++;
					} else {
						p.gems -= cost;
						if (t == 1)
							p.arsenalLv++;
						else if (t == 2)
							p.battleLv++;
						else
							p.storeLv++;
					}
				}
				profile(o.add(now), p, now);
			}
			case 16 -> {
				if (!applyChanges(p, f.getOrDefault("changes", "")))
					return "%invalid";
				o.add(now).add(p.flags & ~2);
				profile(o, p, now);
				units(o, p.arsenal);
				units(o, p.battle);
				units(o, p.store);
			}
			case 17, 40 -> {
				List<Player> top = ranked(Comparator.comparingInt(q -> type == 17 ? -q.goldSold : -q.goldBought));
				top = top.subList(0, Math.min(setting(12), top.size()));
				o.add(top.size());
				for (Player q : top)
					item(o, q, type == 17 ? q.goldSold : q.goldBought);
			}
			case 19, 39 -> rankings(o, p, type == 39);
			case 20 -> {
				int s = num(f, "new_setting");
				if ((s >> 4) >= 1 && (s >> 4) <= 3 && (s & 15) >= 2 && (s & 15) <= 3)
					p.status = s;
				profile(o.add(now), p, now);
			}
			case 21 -> social(o, p, f.getOrDefault("r_info", "0#0"));
			case 22 -> {
				String name = clean(f.getOrDefault("new_name", ""));
				if (!name.isEmpty()) {
					p.flags |= (p.flags & 8) != 0 ? 0x10 : 8;
					p.name = name;
				}
				o.add(p.flags & ~2).add(p.name).add("-");
			}
			case 23 -> lists(o, p, p.following, p.friends);
			case 24 -> lists(o, p, p.followReqs, p.friendReqs);
			case 25 -> lists(o, p, p.followers, null);
			case 26 -> removeLink(o, p, f.getOrDefault("r_info", "0#0"));
			case 27 -> acceptLink(o, p, f.getOrDefault("r_info", "0#0"));
			case 28 -> {
				units(o, marketOf(p, f.getOrDefault("fr_ids", "0"), true));
				units(o, marketOf(p, f.getOrDefault("fo_ids", "0"), false));
			}
			case 29, 30 -> {
				o.add(buy(p, f.getOrDefault("bInfo", "")));
				profile(o, p);
				units(o, p.arsenal);
			}
			case 31, 36, 37 -> {
				Battle b = p.fight;
				if (type == 37 && (b == null || !b.compact || settle(b, now)))
					return o.add(1).text();
				if (type != 37) {
					if (type == 36 && (now - eventBase) % EVENT_PERIOD >= EVENT_LENGTH)
						return "%trn_time";
					Player rival = type == 31 ? null : rival(p);
					if (type == 36 && rival == null)
						return "%pvp_not_found";
					b = startBattle(p, rival, type, now);
				}
				if (type == 37)
					o.add(0);
				o.add(now);
				if (type != 31)
					record(record(o, b.left), b.right);
				return battle(o, p, b, null, now, true);
			}
			case 32, 38 -> {
				if (p.fight == null)
					return "%invalid";
				return battle(o, p, p.fight, f.get("u_input"), now, false);
			}
			case 33 -> {
				int c = num(f, "up_type"), s = num(f, "level") - 1;
				int lv = c >= 1 && c <= 11 && s >= 0 && s < 4 ? p.catLv[c][s] : 1;
				o.add(statValue(c, s, lv)).add(statValue(c, s, lv + 1)).add(10 * lv);
			}
			case 34, 35 -> {
				int c = num(f, "up_type"), s = num(f, "level") - 1;
				if (c >= 1 && c <= 11) {
					if (type == 35 && !p.unlocked[c] && p.level >= STAT[c][11] && p.gems >= STAT[c][12]) {
						p.gems -= (int) STAT[c][12];
						p.unlocked[c] = true;
					} else if (type == 34 && s >= 0 && s < 4 && p.catLv[c][s] < 5 && p.gems >= 10 * p.catLv[c][s]) {
						p.gems -= 10 * p.catLv[c][s];
						p.catLv[c][s]++;
						p.forcesUpgraded++;
					}
				}
				profile(o, p);
				catalog(o, p);
			}
			default -> throw new IllegalArgumentException("req_type " + type);
		}
		return o.text();
	}

	/** Reply fields, each ended by '#'; text never carries '#' or '%'. */
	static final class Out {
		final StringBuilder sb = new StringBuilder();

		Out add(Object v) {
			sb.append(v instanceof String ? clean((String) v) : v).append('#');
			return this;
		}

		String text() { return sb.toString(); }
	}

	static String clean(String s) { return s.replace("#", "").replace("%", "").replace("&", "").trim(); }

	static int num(Map<String, String> f, String key) {
		try {
			return Integer.parseInt(f.getOrDefault(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------------------------------------------- blocks

	static final Object[] SETTINGS = {100, 200, 20, 10, 10, 5, 100, 8, 5, 10, 20, 0.5f, 50, ROUND_MS / 1000, 1.0f, 4.0f, 6, (float) MAX_ENERGY, 0.5f, 1, 10, 3, 5};

	static int setting(int i) { return ((Number) SETTINGS[i]).intValue(); }

	/** The 23 tuning values, then the current and the next tournament (a 1-hour event every 2 hours), then 0. */
	Out settings(Out o, long now) {
		for (Object v : SETTINGS)
			o.add(v);
		for (long k = event(now); k <= event(now) + 1; k++) {
			// allowed classes, symbol mark, map type, 0, label, 0, prize marks for ranks 1-3 (and two of the second table),
			// prize slots for ranks 1-4 and the second table's 1-3, prize unit, second table's rank-4 slot and prize unit, its rank-1 mark
			int m = (int) (k % 100);
			o.add(k % 3 == 0 ? 248 : k % 3 == 1 ? 48 : 192).add(m + 1).add((int) (k % 7) + 1).add(0).add("Tournament " + m).add(0);
			o.add(m + 2).add(m + 3).add(m + 4).add(m + 6).add(m + 7).add(1).add(2).add(3).add(4).add(5).add(6).add(7).add(1).add(8).add(2).add(m + 5);
			o.add(eventBase + k * EVENT_PERIOD).add(eventBase + k * EVENT_PERIOD + EVENT_LENGTH).add(0);
		}
		return o.add(0);
	}

	/** The number of the tournament that started last. */
	long event(long now) { return (now - eventBase) / EVENT_PERIOD; }

	/** PROFILE (50 fields) then STATUS (6): arsenal, battle-units and wall levels, social setting, next rank's points, points before the round. */
	Out profile(Out o, Player p, long now) {
		return profile(o, p).add(p.arsenalLv).add(p.battleLv).add(p.wallLv).add(p.status).add(threshold(p.level + 1)).add(p.pointsBefore);
	}

	/** PROFILE (50 fields); the counters in the same order as ITEM's, the tournament standing at 41-44, the last rank-up reward at 45. */
	Out profile(Out o, Player p) {
		o.add(p.level).add(p.points).add(p.eventScore).add(p.gold).add(p.gems).add(p.points).add(0).add(p.gemMine).add(p.goldMine)
			.add(p.gemCollect).add(p.goldCollect).add(p.flag).add(p.claimA).add(p.claimB).add(p.tournamentWins).add(p.forcesMade)
			.add(capacity(1, p.arsenalLv)).add(p.tournaments).add(p.enemiesDestroyed).add(p.wallLv).add(p.arsenalLv).add(capacity(2, p.battleLv))
			.add(p.battleLv).add(capacity(3, p.storeLv)).add(p.storeLv);
		masks(o, p);
		List<Player> event = ranked(Comparator.comparingInt(q -> -q.eventScore));
		int standing = p.eventScore > 0 ? event.indexOf(p) + 1 : 0, m = (int) (event(System.currentTimeMillis()) % 100);
		o.add(standing).add(standing >= 1 && standing <= 8 ? new int[] {5000, 3000, 1000, 300, 100, 50, 20, 10}[standing - 1] : 0)
			.add(standing >= 1 && standing <= 3 ? m + 1 + standing : 0).add(standing >= 1 && standing <= 4 ? standing : 0).add(p.rankReward).add(p.forcesUpgraded).add(p.forcesSold).add(p.won).add(p.lost);
		return o.add(0);
	}

	/** The 15 masks: store price levels for friends and followers, flag changes made, then zeros. */
	static Out masks(Out o, Player p) {
		o.add(p.friendsPrice).add(p.followersPrice).add(p.flagChanges);
		for (int i = 3; i < 15; i++)
			o.add(0);
		return o;
	}

	/** ITEM: a player list entry of 33 fields; score is the list's own number. */
	static Out item(Out o, Player q, int score) {
		o.add(q.id).add(q.name).add("-").add(q.level).add(score).add(q.status).add(q.flag).add(q.tournaments).add(q.tournamentWins)
			.add(q.forcesMade).add(q.enemiesDestroyed).add(q.wallLv).add(q.arsenalLv).add(q.battleLv).add(q.forcesUpgraded).add(q.forcesSold)
			.add(q.won).add(q.lost);
		return masks(o, q);
	}

	/** RECORD: a battle side of 7 fields (the computer is id 0). */
	static Out record(Out o, Player q) {
		return q == null ? o.add(0).add("Computer").add("-").add(1).add(0).add(0).add(0L)
			: o.add(q.id).add(q.name).add("-").add(q.level).add(q.status).add(q.eventScore).add(q.flag);
	}

	/** CATALOG: one entry per unit type, full when unlocked, else required level and unlock price. */
	static Out catalog(Out o, Player p) {
		for (int c = 1; c <= 11; c++) {
			o.add(CODE[c]).add(p.unlocked[c] ? 1 : 0).add((int) STAT[c][11]);
			if (p.unlocked[c]) {
				int[] lv = p.catLv[c];
				o.add((int) STAT[c][8]).add(statValue(c, 0, lv[0])).add(statValue(c, 1, lv[1])).add(statValue(c, 2, lv[2]))
					.add(Math.max(1, (int) STAT[c][5] - (lv[3] - 1) / 2)).add(STAT[c][7]).add(lv[0]).add(lv[1]).add(STAT[c][3])
					.add(0).add(0).add(lv[2]).add(NAME[c]).add(lv[3]);
			}
			o.add(p.unlocked[c] ? (int) STAT[c][6] : (int) STAT[c][12]);
		}
		return o.add(0);
	}

	/** UNITS: long-layout records, then 0; a market copy carries its seller in the group field. */
	static Out units(Out o, List<Stack> list) {
		for (Stack s : list)
			if (s.count > 0)
				o.add(CODE[s.cat]).add((int) STAT[s.cat][8] | s.vis).add(s.count).add(s.price()).add((int) s.stat(1)).add((int) s.stat(2))
					.add(s.stat(0)).add((int) (STAT[s.cat][3] * 10)).add(1.0f).add(0).add(0).add(s.energy()).add(NAME[s.cat])
					.add(s.owner).add(s.size()).add(s.packed());
		return o.add(0);
	}

	/** The short layout of a unit card, as it rides on a spawn record. */
	static Out card(Out o, Stack s) {
		return o.add(CODE[s.cat]).add((int) STAT[s.cat][8]).add((int) s.stat(1)).add((int) s.stat(2)).add(s.stat(0))
			.add((int) (STAT[s.cat][3] * 10)).add(1.0f).add(0).add(s.packed());
	}

	static Out ids(Out o, Player p) {
		for (int id : p.ids)
			o.add(id);
		return o.add(0);
	}

	/** NOTES: queued notices (type, text, extra), delivered once. */
	static Out notes(Out o, Player p) {
		for (String n : p.notes)
			o.sb.append(n);
		p.notes.clear();
		return o.add(0);
	}

	static void note(Player to, int type, String text, String extra) {
		to.notes.add(new Out().add(type).add(text.isEmpty() ? "-" : text).add(extra.isEmpty() ? "-" : extra).text());
	}

	// ---------------------------------------------------------------------------------------------------- players

	/** For tests and tries: registers a player an hour ago (its mines have produced since), as request 1 does, at the given level,
	 * and returns its uid (the id the game's "load previous game" takes). */
	public synchronized String newPlayer(int level) {
		Player p = register(System.currentTimeMillis() - 3600000L);
		p.level = level;
		return p.uid;
	}

	Player register(long now) {
		Player p = new Player();
		p.id = nextId++;
		StringBuilder uid = new StringBuilder("m");
		while (uid.length() < 16)
			uid.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
		p.uid = uid.toString();
		p.name = "Player" + p.id;
		p.gemCollect = p.goldCollect = now;
		p.flag = 3 | 7L << 5 | 12L << 10 | 1L << 15 | 5L << 20 | 1L << 25;
		for (int i = 1; i <= 20; i++)
			p.ids.add(i);
		starterUnits(p);
		p.arsenal.add(new Stack(1, 5, p.catLv[1]));
		players.put(p.id, p);
		return p;
	}

	static void starterUnits(Player p) {
		for (int[] lv : p.catLv)
			java.util.Arrays.fill(lv, 1);
		p.unlocked[1] = true;
		p.battle.add(new Stack(1, 8, p.catLv[1]));
	}

	Player byUid(String uid) {
		for (Player p : players.values())
			if (p.uid.equals(uid))
				return p;
		return null;
	}

	List<Player> ranked(Comparator<Player> order) {
		ArrayList<Player> list = new ArrayList<>(players.values());
		list.sort(order.thenComparingInt(q -> q.id));
		return list;
	}

	/** 19/39: the top rows; when the player is below them, its rank−1 and the rows around it follow to the end. */
	void rankings(Out o, Player p, boolean event) {
		List<Player> all = ranked(Comparator.comparingInt(q -> event ? -q.eventScore : -q.points));
		int n = Math.min(setting(12), all.size()), at = all.indexOf(p);
		o.add(n);
		for (int i = 0; i < n; i++)
			item(o, all.get(i), event ? all.get(i).eventScore : all.get(i).points);
		if (n > 0 && at >= n) {
			int from = Math.max(n, at - 2);
			o.add(from);
			for (int i = from; i <= Math.min(all.size() - 1, at + 2); i++)
				item(o, all.get(i), event ? all.get(i).eventScore : all.get(i).points);
		}
	}

	static int threshold(int level) { return (level - 1) * (level - 1) * 10; }

	static int capacity(int type, int level) {
		return type == 1 ? 10 + 10 * level : type == 2 ? 5 + 5 * level : type == 3 ? 10 * level : 1000 + 200 * (level - 1);
	}

	static int upgradeCost(int type, int level) { return type == 4 ? 500 * level : (type == 2 ? 25 : 20) * level; }

	Out quote(Out o, int type, int level) { return o.add(capacity(type, level)).add(capacity(type, level + 1)).add(upgradeCost(type, level)); }

	static int statValue(int c, int s, int lv) {
		if (c < 1 || c > 11)
			return 0;
		return s < 3 ? (int) (STAT[c][s] * (1 + 0.15f * (lv - 1))) : Math.max(1, (int) STAT[c][5] - (lv - 1) / 2);
	}

	static int counter(Player p, int a) {
		return new int[] {p.level - 1, p.tournaments, p.tournamentWins, p.forcesMade, p.enemiesDestroyed, p.wallLv, p.arsenalLv,
			p.battleLv, p.forcesUpgraded, p.forcesSold}[a];
	}

	static long collectGold(Player p, long now) {
		long ms = Math.min(now - p.goldCollect, setting(7) * 3600000L), amount = ms * setting(6) * p.goldMine / 3600000L;
		p.gold += amount;
		p.goldCollect = now;
		return amount;
	}

	static long collectGems(Player p, long now) {
		long ms = Math.min(now - p.gemCollect, setting(7) * 3600000L), amount = ms * setting(8) * p.gemMine / 86400000L;
		p.gems += (int) amount;
		if (amount > 0)
			p.gemCollect = now;
		return amount;
	}

	static int upgradeMine(Player p) {
		int cost = ((p.goldMine + 1) * (p.goldMine + 1) + setting(4)) * setting(3);
		if (p.goldMine < 5 && p.gems >= cost) {
			p.gems -= cost;
			p.goldMine++;
		}
		return p.goldMine;
	}

	/** Request 8: grants what a verified purchase carries; a token already used only asks the client to consume. */
	String purchase(Out o, Player p, Map<String, String> f) {
		String sku = f.getOrDefault("sku", ""), token = f.getOrDefault("token", ""), data = f.getOrDefault("data", "");
		if (f.getOrDefault("signature", "").isEmpty() || token.isEmpty() || !sku.equals(json(data, "productId"))
			|| !token.equals(json(data, "purchaseToken")) || !"0".equals(json(data, "purchaseState")))
			return "%invalid_purchase";
		int pack = java.util.Arrays.asList(GEM_SKU).indexOf(sku), mine = sku.startsWith("mpa3_gm_") ? num(Map.of("l", sku.substring(8)), "l") : 0;
		if (pack < 0 && (mine < 2 || mine > 5))
			return "%invalid_purchase";
		if (!redeemed.add("purchase:" + token))
			return "%consume";
		if (pack >= 0)
			p.gems += GEM_PACK[pack];
		else
			p.gemMine = Math.max(p.gemMine, mine);
		return o.add(p.gems).add(p.gemMine).text();
	}

	/** A top-level field of the purchase's JSON, as text (quotes dropped). */
	static String json(String data, String key) {
		int i = data.indexOf("\"" + key + "\"");
		if (i < 0)
			return null;
		i = data.indexOf(':', i) + 1;
		int end = i;
		boolean quoted = false;
		while (end < data.length() && (quoted || (data.charAt(end) != ',' && data.charAt(end) != '}'))) {
			if (data.charAt(end) == '"')
				quoted = !quoted;
			end++;
		}
		return data.substring(i, end).trim().replace("\"", "");
	}

	// ---------------------------------------------------------------------------------------------------- units

	static Stack find(List<Stack> list, String name, String value) {
		for (Stack s : list)
			if (NAME[s.cat].equals(name) && (value == null || Long.toString(s.packed()).equals(value)))
				return s;
		return null;
	}

	static void put(List<Stack> list, Stack s, int count, int vis) {
		for (Stack t : list)
			if (t.cat == s.cat && t.packed() == s.packed()) {
				t.count += count;
				return;
			}
		Stack t = new Stack(s.cat, count, s.lv);
		t.vis = vis;
		list.add(t);
	}

	static int used(List<Stack> list) {
		int n = 0;
		for (Stack s : list)
			n += s.size() * s.count;
		return n;
	}

	/** Request 16: records name#value#kind#count; false when they don't match the server's lists (a sync error). */
	boolean applyChanges(Player p, String changes) {
		String[] v = changes.split("#", -1);
		float sellRate = (Float) SETTINGS[11];
		for (int i = 0; i + 3 < v.length; i += 4) {
			int kind = Integer.parseInt(v[i + 2].trim()), n = Integer.parseInt(v[i + 3].trim());
			if (kind == 6 || kind == 7 || kind == 8) {
				// The store's switch (40) sends 2 as it opens the store and 1 as it closes it.
				if (kind == 6)
					p.flags = n == 2 ? p.flags | 0x20 : p.flags & ~0x20;
				else if (kind == 7)
					p.followersPrice = Math.max(1, Math.min(5, n));
				else
					p.friendsPrice = Math.max(1, Math.min(5, n));
				continue;
			}
			if (kind == 9 || kind == 10) {
				int c = java.util.Arrays.asList(NAME).indexOf(v[i]);
				for (int k = 1; k <= 11 && c < 1; k++)
					c = v[i + 1].trim().equals(Integer.toString(CODE[k])) ? k : -1;
				if (c < 0 || !p.unlocked[c] || p.gold < (long) STAT[c][6] * n)
					return false;
				Stack s = new Stack(c, n, p.catLv[c]);
				List<Stack> to = kind == 9 ? p.arsenal : p.store;
				if (used(to) + s.size() * n > capacity(kind == 9 ? 1 : 3, kind == 9 ? p.arsenalLv : p.storeLv))
					return false;
				p.gold -= (long) s.price() * n;
				p.forcesMade += n;
				put(to, s, n, kind == 10 ? 3 : 0);
				continue;
			}
			List<Stack> from = kind == 1 || kind == 2 ? p.arsenal : kind == 3 ? p.battle : p.store;
			Stack s = find(from, v[i], v[i + 1].trim());
			if (s == null || (kind != 4 && s.count < n))
				return false;
			switch (kind) {
				case 1, 5 -> {
					s.count -= n;
					p.gold += (long) (s.price() * sellRate) * n;
					p.forcesSold += n;
				}
				case 2 -> {
					if (used(p.battle) + s.size() * n > capacity(2, p.battleLv))
						return false;
					s.count -= n;
					put(p.battle, s, n, 0);
				}
				case 3 -> {
					s.count -= n;
					put(p.arsenal, s, n, 0);
				}
				case 4 -> s.vis = Math.max(1, Math.min(3, n));
				default -> {
					return false;
				}
			}
			from.removeIf(t -> t.count <= 0);
		}
		return true;
	}

	/** For tests and tries: a player as newPlayer makes, whose open store offers count units of the first type to friends and followers. */
	public synchronized String newSeller(int level, int count) {
		Player p = byUid(newPlayer(level));
		p.flags |= 0x20;
		put(p.store, new Stack(1, count, p.catLv[1]), count, 3);
		return p.uid;
	}

	/** For tests: a player's gold, points, the room its arsenal, battle row and store take, then the four stat levels of each unit type it has unlocked. */
	public synchronized long[] holdings(String uid) {
		Player p = byUid(uid);
		java.util.stream.LongStream.Builder out = java.util.stream.LongStream.builder().add(p.gold).add(p.points).add(used(p.arsenal)).add(used(p.battle)).add(used(p.store));
		for (int c = 1; c <= 11; c++)
			if (p.unlocked[c])
				for (int lv : p.catLv[c])
					out.add(lv);
		return out.build().toArray();
	}

	/** Request 28: the stores of the listed friends (friends' visibility, bit 1) or followings (bit 2) at their prices. */
	ArrayList<Stack> marketOf(Player p, String idList, boolean friends) {
		ArrayList<Stack> out = new ArrayList<>();
		for (String s : idList.split("#")) {
			Player q = players.get(Integer.parseInt(s.trim()));
			if (q == null || !(friends ? p.friends : p.following).contains(q.id) || (q.flags & 0x20) == 0)
				continue;
			for (Stack t : q.store)
				if ((t.vis & (friends ? 1 : 2)) != 0) {
					Stack c = new Stack(t.cat, t.count, t.lv);
					c.vis = t.vis;
					c.owner = q.id;
					c.sale = marketPrice(q, t, friends);
					out.add(c);
				}
		}
		return out;
	}

	static int marketPrice(Player seller, Stack s, boolean friends) {
		return s.price() * (friends ? 7 + seller.friendsPrice : 10 + seller.followersPrice) / 10;
	}

	/** Requests 29/30: groups channel#flags#name#count (channel 2 friends' stores, 1 followings'); problem bits 1 gone, 2 gold, 4 space. */
	int buy(Player p, String info) {
		String[] v = info.split("#", -1);
		int bits = 0;
		for (int i = 0; i + 3 < v.length; i += 4) {
			boolean friends = v[i].trim().equals("2");
			int n = Integer.parseInt(v[i + 3].trim());
			for (; n > 0; n--) {
				Player seller = null;
				Stack s = null;
				for (int id : friends ? p.friends : p.following) {
					Player q = players.get(id);
					Stack t = q == null || (q.flags & 0x20) == 0 ? null : find(q.store, v[i + 2], null);
					if (t != null && t.count > 0 && (t.vis & (friends ? 1 : 2)) != 0) {
						seller = q;
						s = t;
						break;
					}
				}
				if (s == null) {
					bits |= 1;
					break;
				}
				int price = marketPrice(seller, s, friends);
				if (p.gold < price) {
					bits |= 2;
					break;
				}
				if (used(p.arsenal) + s.size() > capacity(1, p.arsenalLv)) {
					bits |= 4;
					break;
				}
				p.gold -= price;
				p.goldBought += price;
				seller.gold += price;
				seller.goldSold += price;
				s.count--;
				put(p.arsenal, s, 1, 0);
				seller.store.removeIf(t -> t.count <= 0);
				note(seller, 1, p.name, NAME[s.cat]);
			}
		}
		return bits;
	}

	// ---------------------------------------------------------------------------------------------------- social

	/** Request 21: t#target, 1 follow, 2 follow request, 3 friend request; reply result, gold, gems [, ITEM]. */
	void social(Out o, Player p, String info) {
		String[] v = info.split("#");
		int t = Integer.parseInt(v[0].trim()), result = 0;
		Player q = players.get(Integer.parseInt(v[1].trim()));
		int price = t == 3 ? setting(1) : setting(0);
		if (q != null && q != p && p.gold >= price) {
			if (t == 3 && (q.status & 15) >= 2 && !p.friends.contains(q.id) && !q.friendReqs.contains(p.id)) {
				q.friendReqs.add(p.id);
				result = 2;
			} else if (t != 3 && (q.status >> 4) == 1 && !p.following.contains(q.id)) {
				p.following.add(0, q.id);
				q.followers.add(0, p.id);
				result = 1;
			} else if (t != 3 && (q.status >> 4) == 2 && !p.following.contains(q.id) && !q.followReqs.contains(p.id)) {
				q.followReqs.add(p.id);
				result = 2;
			}
			if (result > 0)
				p.gold -= price;
		}
		o.add(result).add(p.gold).add(p.gems);
		if (result == 1)
			item(o, q, q.points);
	}

	void lists(Out o, Player p, List<Integer> a, List<Integer> b) {
		for (List<Integer> list : java.util.Arrays.asList(a, b)) {
			ArrayList<Player> rows = new ArrayList<>();
			if (list != null)
				for (int id : list)
					if (players.containsKey(id))
						rows.add(players.get(id));
			o.add(rows.size());
			for (Player q : rows)
				item(o, q, q.points);
		}
	}

	/** Request 26: listType#id, 1 followings, 2 followers, 3 friends, 4 follow requests, 5 friend requests. */
	void removeLink(Out o, Player p, String info) {
		String[] v = info.split("#");
		int t = Integer.parseInt(v[0].trim());
		Integer id = Integer.parseInt(v[1].trim());
		Player q = players.get(id);
		if (q != null) {
			switch (t) {
				case 1 -> {
					p.following.remove(id);
					q.followers.remove((Integer) p.id);
				}
				case 2 -> {
					p.followers.remove(id);
					q.following.remove((Integer) p.id);
				}
				case 3 -> {
					if (p.friends.remove(id) && q.friends.remove((Integer) p.id))
						note(q, 6, p.name, "");
				}
				case 4 -> {
					if (p.followReqs.remove(id))
						note(q, 4, p.name, "");
				}
				case 5 -> {
					if (p.friendReqs.remove(id))
						note(q, 5, p.name, "");
				}
				default -> {
				}
			}
		}
		o.add(t).add(id);
	}

	/** Request 27: t#id, 1 accept a follow request, 2 a friend request; reply hasItem, t, id [, ITEM]. */
	void acceptLink(Out o, Player p, String info) {
		String[] v = info.split("#");
		int t = Integer.parseInt(v[0].trim());
		Integer id = Integer.parseInt(v[1].trim());
		Player q = players.get(id);
		boolean ok = q != null && (t == 1 ? p.followReqs : p.friendReqs).remove(id);
		if (ok && t == 1) {
			p.followers.add(0, id);
			q.following.add(0, p.id);
			note(q, 2, p.name, "");
		} else if (ok) {
			p.friends.add(0, id);
			q.friends.add(0, p.id);
			note(q, 3, p.name, "");
		}
		o.add(ok ? 1 : 0).add(t).add(id);
		if (ok)
			item(o, q, q.points);
	}

	// ---------------------------------------------------------------------------------------------------- battle

	Player rival(Player p) {
		Player best = null;
		for (Player q : players.values())
			if (q != p && (best == null || Math.abs(q.points - p.points) < Math.abs(best.points - p.points)))
				best = q;
		return best;
	}

	Battle startBattle(Player p, Player rival, int type, long now) {
		Battle b = new Battle();
		b.start = now + 2000;
		b.seed = now ^ p.id;
		b.left = p;
		b.right = rival;
		b.compact = type != 31;
		b.event = type == 36;
		b.leftLevel = Math.min(11, p.wallLv);
		b.leftCamp = capacity(4, p.wallLv);
		b.rightLevel = rival == null ? Math.min(11, p.level) : Math.min(11, rival.wallLv);
		b.rightCamp = rival == null ? 1000 + 100 * (p.level - 1) : capacity(4, rival.wallLv);
		for (Stack s : p.battle)
			b.deck.add(new Stack(s.cat, s.count, s.lv));
		if (rival != null && !rival.battle.isEmpty())
			for (Stack s : rival.battle)
				b.aiDeck.add(new Stack(s.cat, s.count, s.lv));
		else {
			for (int c = 1; c <= Math.min(11, 1 + p.level / 2); c++)
				if (c != 4 && c != 9)
					b.aiDeck.add(new Stack(c, 1, new int[] {1, 1, 1, 1}));
			// The computer brings five units spread over its types, at least one of each.
			for (Stack s : b.aiDeck)
				s.count = Math.max(1, 5 / b.aiDeck.size());
		}
		if (b.event) {
			p.tournaments++;
			p.flags |= 1;
			p.joined = event(now);
		}
		p.pointsBefore = p.points;
		p.fight = b;
		return b;
	}

	/** Answers 31/32/36/37/38 from the battle's timeline: RESP (3 = the deck on a start, 2 = a placement taken, else 1, or the end) then BULK. */
	String battle(Out o, Player p, Battle b, String input, long now, boolean start) {
		long t = now - b.start;
		int accepted = -1;
		if (input != null && !b.settled) {
			String[] v = input.split("#");
			if (v[0].equals("resign")) {
				if (b.resignAt < 0 && t < ROUND_MS)
					b.resignAt = Math.max(0, t) / STEP * STEP;
			} else if (v.length >= 4 && t >= 0) {
				int k = 0;
				while (k < b.deck.size() && !(NAME[b.deck.get(k).cat].equals(v[0]) && Long.toString(b.deck.get(k).packed()).equals(v[3].trim())))
					k++;
				if (k == b.deck.size())
					for (k = 0; k < b.deck.size() && !NAME[b.deck.get(k).cat].equals(v[0]); k++) ;
				if (k < b.deck.size()) {
					long[] in = {t, k, Float.floatToIntBits(Float.parseFloat(v[1])), Float.floatToIntBits(Float.parseFloat(v[2])), 0};
					b.inputs.add(in);
					new Sim(b).run(t + STEP);
					if (in[4] == 1) {
						accepted = k;
						Stack s = find(p.battle, NAME[b.deck.get(k).cat], Long.toString(b.deck.get(k).packed()));
						if (s != null && --s.count <= 0)
							p.battle.remove(s);
					} else
						b.inputs.remove(in);
				}
			}
		}
		Sim sim = new Sim(b);
		sim.run(Math.max(0, t) + LOOKAHEAD);
		if (settle(b, now)) {
			int[] r = b.result;
			o.add(r[0]).add(p.flags & ~2);
			profile(o, p, now);
			for (int i = 1; i < 10; i++)
				o.add(r[i]);
			if (r[7] > 0)
				catalog(o, p);
		} else if (accepted >= 0)
			o.add(2).add(NAME[b.deck.get(accepted).cat]).add(b.deck.get(accepted).packed());
		else if (start) {
			o.add(3);
			units(o, p.battle);
		} else
			o.add(1);
		return sim.bulk(o, Math.max(0, t)).text();
	}

	/** True once the round is over on the server clock; applies the result to the player once. */
	boolean settle(Battle b, long now) {
		if (b.settled)
			return true;
		Sim sim = new Sim(b);
		sim.run(Math.max(0, now - b.start));
		if (sim.endKind == 0)
			return false;
		Player p = b.left;
		boolean won = sim.endKind == 10 || sim.endKind == 13, draw = sim.endKind == 12;
		// Gold: 10 per enemy destroyed, up to 50 for the camp kept, and the victory reward on a win.
		int oldLevel = p.level, points = won ? 10 : draw ? 2 : 0, gems = won && b.event ? 5 : 0, destroyed = 10 * sim.destroyedBy[0];
		int kept = (int) (50 * sim.camp[0] / b.leftCamp), victory = won ? 100 + 20 * p.level : 0;
		p.points += points;
		p.gold += destroyed + kept + victory;
		p.gems += gems;
		p.enemiesDestroyed += sim.destroyedBy[0];
		if (won) {
			p.won++;
			if (b.event) {
				p.tournamentWins++;
				p.eventScore += 10;
			}
		} else if (!draw)
			p.lost++;
		while (p.level < 21 && p.points >= threshold(p.level + 1))
			p.level++;
		p.rankReward = p.level > oldLevel ? 100 * p.level : 0;
		p.gold += p.rankReward;
		// exp gained, gold for enemies destroyed, gold earned, gold for the camp kept, % damage to the enemy camp, victory reward,
		// level-up reward (> 0: CATALOG follows), gems won, enemies destroyed
		b.result = new int[] {sim.endKind, points, destroyed, destroyed + kept + victory, kept, (int) (100 * (b.rightCamp - sim.camp[1]) / b.rightCamp),
			victory, p.rankReward, gems, sim.destroyedBy[0]};
		b.settled = true;
		return true;
	}

	static final class Unit {
		int id, side, cat, phase;
		Stack card;
		float x, y, z, z0, hp;
		int phase0;
		long born, died = -1, nextFire;
		final Out keys = new Out();
	}

	static final class Shot {
		int id, side, unit, kind;
		long fire, end;
		float fx, fy, fz, vx, vy, vz, damage;
		Unit target;
		boolean done;
	}

	/** Replays a battle from its start in 100 ms steps: energy, deployments, the computer's moves, units, shots, camps. */
	static final class Sim {
		final Battle b;
		final Random rng;
		final float[] energy = {4, 4}, camp = new float[2];
		final int[] destroyedBy = new int[2], deployed = new int[2];
		final int[][] deckLeft;
		final ArrayList<Unit> units = new ArrayList<>();
		final ArrayList<Shot> shots = new ArrayList<>();
		final ArrayList<long[]> keys = new ArrayList<>(); // type (1 energy, 2 camp), side, time, value bits
		int endKind, nextId = 1;
		long endAt = -1, until;

		Sim(Battle b) {
			this.b = b;
			rng = new Random(b.seed);
			camp[0] = b.leftCamp;
			camp[1] = b.rightCamp;
			deckLeft = new int[2][];
			deckLeft[0] = new int[b.deck.size()];
			deckLeft[1] = new int[b.aiDeck.size()];
			for (int i = 0; i < deckLeft[0].length; i++)
				deckLeft[0][i] = b.deck.get(i).count;
			for (int i = 0; i < deckLeft[1].length; i++)
				deckLeft[1][i] = b.aiDeck.get(i).count;
		}

		int sideId(int side) {
			Player q = side == 0 ? b.left : b.right;
			return q == null ? 0 : q.id;
		}

		float campZ(int side) { return side == 0 ? -(HALF - 0.3f) : HALF - 0.3f; }

		void key(int type, int side, long t, float v) {
			keys.add(new long[] {type, side, t, Float.floatToIntBits(v)});
		}

		void run(long limit) {
			until = limit;
			for (int s = 0; s < 2; s++) {
				key(1, s, 0, energy[s]);
				key(2, s, 0, camp[s]);
			}
			for (long t = 0; t <= limit && endKind == 0; t += STEP) {
				for (long[] in : b.inputs)
					if (in[0] > t - STEP && in[0] <= t)
						in[4] = deploy(0, (int) in[1], Float.intBitsToFloat((int) in[2]), Float.intBitsToFloat((int) in[3]), t) ? 1 : 0;
				if (t >= 3000 && t % 2500 == 0) {
					int k = rng.nextInt(b.aiDeck.size());
					float x = rng.nextFloat() * 12 - 6, z = HALF - 4 - rng.nextFloat() * 12;
					deploy(1, k, x, z, t);
				}
				for (int s = 0; s < 2; s++) {
					energy[s] = Math.min(MAX_ENERGY, energy[s] + STEP / 1500f);
					if (t % 1000 == 0)
						key(1, s, t, energy[s]);
				}
				for (Unit u : units)
					if (u.died < 0)
						act(u, t);
				for (Shot s : shots)
					if (!s.done && s.end <= t)
						hit(s, t);
				if (camp[0] <= 0 || camp[1] <= 0)
					end(camp[0] <= 0 ? 11 : 10, t);
				else if (b.resignAt >= 0 && b.resignAt <= t)
					end(14, t); // only the requester (left side) resigns
				else if (t >= ROUND_MS)
					end(camp[0] / b.leftCamp > camp[1] / b.rightCamp ? 10 : camp[0] / b.leftCamp < camp[1] / b.rightCamp ? 11 : 12, t);
			}
		}

		void end(int kind, long t) {
			endKind = kind;
			endAt = t;
		}

		boolean deploy(int side, int k, float x, float z, long t) {
			Stack s = (side == 0 ? b.deck : b.aiDeck).get(k);
			if (deckLeft[side][k] <= 0 || energy[side] < s.energy())
				return false;
			deckLeft[side][k]--;
			deployed[side]++;
			key(1, side, Math.max(0, t - 1), energy[side]);
			energy[side] -= s.energy();
			key(1, side, t, energy[side]);
			Unit u = new Unit();
			u.id = side * 100000 + nextId++;
			u.side = side;
			u.cat = s.cat;
			u.card = s;
			u.hp = s.stat(0);
			u.born = t;
			u.x = Math.max(-6.5f, Math.min(6.5f, x));
			u.y = STAT[s.cat][10];
			float home = campZ(side), dir = side == 0 ? 1 : -1;
			u.z = u.z0 = s.cat == 4 ? -Math.max(0, Math.min(HALF - 4, Math.abs(z))) * dir : home + 1.5f * dir;
			u.phase = u.phase0 = s.cat == 4 ? 0 : s.cat == 9 ? 7 : 1;
			units.add(u);
			return true;
		}

		void act(Unit u, long t) {
			float dir = u.side == 0 ? 1 : -1, enemyCamp = campZ(1 - u.side), range = u.card.stat(2);
			if (u.cat == 4 || u.cat == 9) {
				Unit near = nearest(u, 1.5f, true);
				if (u.cat == 9 && Math.abs(enemyCamp - u.z) < 1) {
					damageCamp(1 - u.side, u.card.stat(1), t);
					kill(u, t);
				} else if (u.cat == 4 && near != null) {
					damage(near, u.card.stat(1), t);
					kill(u, t);
				} else if (u.cat == 9)
					u.z += dir * STAT[9][3] * STEP / 1000f;
				return;
			}
			Unit target = nearest(u, range, false);
			boolean atCamp = target == null && Math.abs(enemyCamp - u.z) <= range;
			int phase = target != null || atCamp ? 2 : 1;
			if (phase != u.phase) {
				u.phase = phase;
				path(u, t);
			}
			if (phase == 1) {
				u.z += dir * STAT[u.cat][3] * STEP / 1000f;
				return;
			}
			if (t < u.nextFire)
				return;
			u.nextFire = t + (long) STAT[u.cat][4];
			Shot s = new Shot();
			s.id = nextId++;
			s.side = u.side;
			s.unit = u.id;
			s.kind = (int) STAT[u.cat][9];
			s.fire = t;
			s.fx = u.x;
			s.fy = u.y + 1;
			s.fz = u.z;
			float tx = target != null ? target.x : u.x, ty = target != null ? target.y + 1 : 1, tz = target != null ? target.z : enemyCamp;
			float dist = (float) Math.sqrt((tx - s.fx) * (tx - s.fx) + (ty - s.fy) * (ty - s.fy) + (tz - s.fz) * (tz - s.fz));
			float speed = s.kind == 2 ? 12 : s.kind == 3 ? 40 : 25, sec = Math.max(0.1f, dist / speed);
			s.end = t + (long) (sec * 1000);
			s.vx = (tx - s.fx) / sec;
			s.vy = (ty - s.fy) / sec;
			s.vz = (tz - s.fz) / sec;
			s.target = target;
			s.damage = u.card.stat(1);
			shots.add(s);
		}

		Unit nearest(Unit u, float range, boolean groundOnly) {
			Unit best = null;
			float bestD = range * range;
			for (Unit v : units) {
				if (v.side == u.side || v.died >= 0 || v.hp <= 0 || v.cat == 4 || (groundOnly && v.y > 0))
					continue;
				float d = (v.x - u.x) * (v.x - u.x) + (v.z - u.z) * (v.z - u.z);
				if (d <= bestD) {
					bestD = d;
					best = v;
				}
			}
			return best;
		}

		void hit(Shot s, long t) {
			s.done = true;
			if (s.target == null)
				damageCamp(1 - s.side, s.damage, t);
			else if (s.target.died < 0 && s.target.hp > 0)
				damage(s.target, s.damage, t);
		}

		void damage(Unit u, float amount, long t) {
			u.hp = Math.max(0, u.hp - amount);
			u.keys.add(8).add(u.id).add(t).add(u.hp);
			if (u.hp <= 0)
				kill(u, t);
		}

		void kill(Unit u, long t) {
			if (u.hp > 0) {
				u.hp = 0;
				u.keys.add(8).add(u.id).add(t).add(0f);
			}
			if (u.died < 0) {
				u.died = t;
				destroyedBy[1 - u.side]++;
				path(u, t);
			}
		}

		void path(Unit u, long t) {
			u.keys.add(4).add(t).add(u.id).add(u.z).add(u.y).add(u.phase);
		}

		void damageCamp(int side, float amount, long t) {
			key(2, side, Math.max(0, t - 1), camp[side]);
			camp[side] = Math.max(0, camp[side] - amount);
			key(2, side, t, camp[side]);
		}

		/** BULK: header, energy and camp keys, the units alive within the last 8 s with their keys, the shots in flight, 0. */
		Out bulk(Out o, long now) {
			long last = endAt >= 0 ? endAt : ROUND_MS;
			o.add(b.start).add(last).add(b.leftLevel).add(b.rightLevel).add(b.leftCamp).add(b.rightCamp).add(HALF).add(b.start + now + 1000);
			long[][] carry = new long[4][];
			for (long[] k : keys)
				if (k[2] < now - 5000)
					carry[(int) (k[0] - 1) * 2 + (int) k[1]] = k;
			for (long[] k : carry)
				if (k != null)
					o.add(k[0]).add(sideId((int) k[1])).add(k[2]).add(Float.intBitsToFloat((int) k[3]));
			for (long[] k : keys)
				if (k[2] >= now - 5000)
					o.add(k[0]).add(sideId((int) k[1])).add(k[2]).add(Float.intBitsToFloat((int) k[3]));
			for (int s = 0; s < 2; s++)
				o.add(1).add(sideId(s)).add(until).add(energy[s]);
			for (Unit u : units) {
				if (u.died >= 0 && u.died < now - 8000)
					continue;
				o.add(3).add(sideId(u.side)).add(u.born).add(u.id).add(u.x).add(u.z0).add(u.y).add(u.phase0).add(0)
					.add(u.side == 0 ? 0f : (float) Math.PI);
				card(o, u.card).add(0);
				o.sb.append(u.keys.sb);
				if (u.died < 0)
					o.add(4).add(until).add(u.id).add(u.z).add(u.y).add(u.phase);
			}
			for (Shot s : shots)
				if (s.end >= now - 200)
					o.add(5).add(s.fire).add(s.kind).add(sideId(s.side)).add(s.unit).add(s.id).add(1).add(s.fx).add(s.fy).add(s.fz)
						.add(s.vx).add(s.vy).add(s.vz).add(0).add(6).add(s.end).add(s.id).add(0);
			return o.add(0);
		}
	}
}
