// GameServer: a plain stand-in for the game's login server and game server, for local runs and tests.
// It is not the game's own server. It listens on 127.0.0.1 only, speaks the client's framing and answers
// each request with a reply built from that request and its own small in-memory state.
//
// Start:  java stubs/server/GameServer.java [loginPort] [gamePort]     (defaults 28000 30000; 0 = a free port)
// Tests:  GameServer s = new GameServer(0, 0); s.start(); ... s.getLoginPort(), s.getGamePort() ... s.stop();
//
// Framing (SocketClient): u16 total length (header included), i16 command, little-endian body; every byte i of a
// packet is shifted by key[i & 255] (the client's key is all zeros, so nothing changes). The client's ping (-1)
// is echoed as -257; the proxy handshake commands 10000-10003 are never sent. Every packet in and out is logged
// on stderr with its command.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	/** The client's 256-byte key (SocketClient.cipherKey): a placeholder of zeros. */
	static final byte[] KEY = new byte[256];

	private final int wantLogin, wantGame;
	private ServerSocket loginSocket, gameSocket;
	private volatile boolean running;
	private final List<Conn> conns = new ArrayList<Conn>();

	// ---- the server's own small state --------------------------------------------------------------------
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final List<Mail> mails = new ArrayList<Mail>();
	final List<String[]> chatLog = new ArrayList<String[]>();
	/** The skill requests (958 "skill id") and shortcut-bar saves (1223 and its 16 slots) received, in order. */
	final List<String> skillLog = new ArrayList<String>();
	/** The script dialog answers (2250 "dialog choice") received for the dialogs this stand-in opened, in order. */
	final List<String> dialogLog = new ArrayList<String>();
	/** The quest answers (609 "npc quest kind") received, in order. */
	final List<String> questLog = new ArrayList<String>();
	private int nextId = 1000;
	/** The game servers the login reply lists, by status (1 open, 0 unavailable); all on this stand-in's port. */
	volatile int[] serverStatus = { 1 };
	/** The notice the login server posts (reply 265); null: none. */
	volatile String notice;

	public GameServer(int loginPort, int gamePort) {
		wantLogin = loginPort;
		wantGame = gamePort;
	}

	public static void main(String[] args) throws IOException {
		int login = args.length > 0 ? Integer.parseInt(args[0]) : 28000;
		int game = args.length > 1 ? Integer.parseInt(args[1]) : 30000;
		GameServer s = new GameServer(login, game);
		s.start();
		log("login server on 127.0.0.1:" + s.getLoginPort() + ", game server on 127.0.0.1:" + s.getGamePort());
		try {
			Thread.currentThread().join(); // the listeners are daemon threads: keep the program alive
		} catch (InterruptedException e) {
			s.stop();
		}
	}

	public synchronized void start() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		loginSocket = new ServerSocket(wantLogin, 16, local);
		gameSocket = new ServerSocket(wantGame, 16, local);
		running = true;
		accept(loginSocket, false);
		accept(gameSocket, true);
		Thread beat = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
					heartbeat();
				}
			}
		}, "heartbeat");
		beat.setDaemon(true);
		beat.start();
	}

	/** The client drops a link after 30 s without a byte: every 10 s each game link gets -1 (time trailer only). */
	void heartbeat() {
		List<Conn> list;
		synchronized (conns) { list = new ArrayList<Conn>(conns); }
		for (Conn c : list) if (c.game) c.send(new Out(-1).i32((int) System.currentTimeMillis()));
	}

	public void stop() {
		running = false;
		close(loginSocket);
		close(gameSocket);
		synchronized (conns) {
			for (Conn c : conns) close(c.socket);
			conns.clear();
		}
	}

	public int getLoginPort() { return loginSocket.getLocalPort(); }

	public int getGamePort() { return gameSocket.getLocalPort(); }

	synchronized int newId() { return ++nextId; }

	private void accept(final ServerSocket server, final boolean game) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						Conn c = new Conn(GameServer.this, server.accept(), game);
						synchronized (conns) { conns.add(c); }
						Thread r = new Thread(c, c.tag);
						r.setDaemon(true);
						r.start();
					} catch (IOException e) {
						if (running) log("accept: " + e);
					}
				}
			}
		}, game ? "game-accept" : "login-accept");
		t.setDaemon(true);
		t.start();
	}

	void closed(Conn c) {
		synchronized (conns) { conns.remove(c); }
	}

	/** Game connections whose player is in the world on the given map. */
	List<Conn> inMap(int map) {
		List<Conn> out = new ArrayList<Conn>();
		synchronized (conns) {
			for (Conn c : conns) if (c.game && c.role != null && c.inWorld && c.role.map == map) out.add(c);
		}
		return out;
	}

	static void close(java.io.Closeable c) {
		try { if (c != null) c.close(); } catch (IOException e) { }
	}

	static void log(String s) {
		System.err.println("[server] " + s);
	}

	// ---- login server ----------------------------------------------------------------------------------------
	void onLogin(Conn c, int cmd, In in) {
		switch (cmd) {
		case -1: // ping: i32 client time, echoed as -257 (SocketClient takes the 8-byte -257 as the ping reply)
			c.send(new Out(-257).i32(in.i32()));
			return;
		case 5001: { // i32+user, i32+password, i32 11101, auth header, i32 6
			String user = in.str32();
			String pw = in.str32();
			login(c, user, pw);
			return;
		}
		case 263: { // i32+user, i32+password, i32+extra
			String user = in.str32();
			login(c, user, in.str32());
			return;
		}
		case 5000: { // auth header (i8, i32 game id, str8 token), i32+user, i32+password, ...: register
			in.i8();
			in.i32();
			// the token: str8, or i32 0 when the client has none (PacketHandler.writeString of null)
			if (in.str8().length() == 0 && in.d[in.p] == 0) in.p += 3;
			String user = in.str32();
			String pw = in.str32();
			// reply 1 (PacketHandler case 1): 1 = registered (the client then logs in), 3 = name taken
			if (user.length() == 0 || accounts.containsKey(user)) {
				c.send(new Out(1).i8(3));
			} else {
				account(user, pw);
				c.send(new Out(1).i8(1));
			}
			return;
		}
		case 4100: { // guest login: a new account with a made-up name
			int id = newId();
			login(c, "guest" + id, "g" + id);
			return;
		}
		case 259: { // change password: i32+user, i32+old, i32+new -> 260 (1 changed, 2 refused)
			Account a = accounts.get(in.str32());
			String old = in.str32();
			String pw = in.str32();
			if (a != null && a.password.equals(old)) {
				a.password = pw;
				c.send(new Out(260).i8(1));
			} else {
				c.send(new Out(260).i8(2));
			}
			return;
		}
		case 265: // account notice: i32 11101, i32 game id, i32 6, str8 token -> 265 i8 result, str32 text, str32 notice
			// result 10 shows the text (the client's dialog 28); 1: nothing to show
			c.send(new Out(265).i8(notice != null ? 10 : 1).str32(notice != null ? notice : c.account != null ? c.account.name : "").str32(""));
			return;
		default:
			log(c.tag + " no answer for " + cmd);
		}
	}

	Account account(String name, String pw) {
		Account a = new Account();
		a.id = newId();
		a.name = name;
		a.password = pw;
		accounts.put(name, a);
		return a;
	}

	/** Reply 258: u8 result; on 1: i32 account id, u8 login server id, i32+key, u8 count, servers. */
	void login(Conn c, String user, String pw) {
		Account a = accounts.get(user);
		if (user.length() == 0) {
			c.send(new Out(258).i8(2));
			return;
		}
		if (a == null) a = account(user, pw); // the first login of a name makes its account
		if (!a.password.equals(pw)) {
			c.send(new Out(258).i8(3));
			return;
		}
		c.account = a;
		byte[] key = utf8("key" + a.id);
		Out o = new Out(258).i8(1).i32(a.id).i8(1).i32(key.length).raw(key).i8(serverStatus.length);
		// per server: i32 id, str8 name, str8 host, u16 port, str8 backup host, u16 backup port, i8 status (0: unavailable)
		for (int i = 0; i < serverStatus.length; i++)
			o.i32(i + 1).str8("Local" + (i + 1)).str8("127.0.0.1").i16(getGamePort()).str8("127.0.0.1").i16(getGamePort()).i8(serverStatus[i]);
		c.send(o);
	}

	// ---- game server: session, roles, entering the world ---------------------------------------------------
	void onGame(Conn c, int cmd, In in) {
		switch (cmd) {
		case -1: // ping, echoed as -257
			c.send(new Out(-257).i32(in.i32()));
			return;
		case 513: { // session: i32 account id, i32+text, i32+"240W", i32 version, i32 11101 -> 513 i8 1
			int id = in.i32();
			for (Account a : accounts.values()) if (a.id == id) c.account = a;
			c.send(new Out(513).i8(c.account != null ? 1 : 0));
			return;
		}
		case 514: // role list request (i32 0)
			c.send(roleList(c.account));
			return;
		case 519: // name check before creating (empty) -> 519: one i32 per character type (all offered)
			c.send(typeValues());
			return;
		case 518: { // create: i8 side, i8 variant, i8 job, i8 slot, 33-byte name -> 518
			int side = in.i8(), variant = in.i8(), job = in.i8(), slot = in.i8();
			String name = in.name33();
			c.send(createRole(c.account, side, variant, job, slot, name));
			return;
		}
		case 515: { // delete: i32 role id -> 515 i8 1 (the client asks for the list again)
			int id = in.i32();
			boolean done = false;
			if (c.account != null)
				for (int i = 0; i < 3; i++)
					if (c.account.roles[i] != null && c.account.roles[i].id == id) {
						c.account.roles[i] = null;
						done = true;
					}
			c.send(new Out(515).i8(done ? 1 : 0));
			return;
		}
		case 523: { // select: i32 role id, i32 -1, i32 0
			int id = in.i32();
			Role r = null;
			if (c.account != null) for (Role x : c.account.roles) if (x != null && x.id == id) r = x;
			if (r == null) {
				c.send(new Out(523).i8(2));
				return;
			}
			c.role = r;
			c.inWorld = false;
			sendPlayer(c);
			c.send(zoneChange(r));
			return;
		}
		case 400: // reconnect: i32 server, i32 player, i32 map, i16 x, i16 y, session, key -> 401 i8 3
			c.send(new Out(401).i8(c.role != null ? 3 : 0));
			return;
		case 530: // map request: i32 -> 531 sections 1..4 (each with the server time after it), then 2112
			for (Out o : mapSections()) c.send(o);
			if (c.role != null) place(c);
			return;
		case 525: // empty: the loading is done -> 2112 (the player's place; the client answers 2116)
			if (c.role != null) place(c);
			return;
		case 2116: // i32 map: the client is on the map
			in.i32();
			if (c.role != null && !c.inWorld) enter(c);
			return;
		default:
			if (c.role == null || !world(c, cmd, in)) log(c.tag + " no answer for " + cmd);
		}
	}

	/** 514: i8 count, i32 0, then per role its record and str8 guild. */
	Out roleList(Account a) {
		Out o = new Out(514);
		int n = 0;
		if (a != null) for (Role r : a.roles) if (r != null) n++;
		o.i8(n).i32(0);
		if (a != null) for (Role r : a.roles) if (r != null) roleRecord(o, r).str8(r.guild);
		return o;
	}

	/** i8 slot, name33, i8 gender, 1 pad, i32 id, i32 level, i32 career, i32 style, i32 appearance, attributes. */
	Out roleRecord(Out o, Role r) {
		o.i8(r.slot).name33(r.name).i8(r.gender).i8(0).i32(r.id).i32(r.level).i32(r.career).i32(r.style).i32(r.appearance);
		return attributes(o, r);
	}

	/** The full attribute block (readAttributes full): ten i16 and one i32. */
	Out attributes(Out o, Role r) {
		for (int i = 0; i < 10; i++) o.i16(r.level + i);
		return o.i32(0);
	}

	Out typeValues() {
		Out o = new Out(519);
		for (int i = 0; i < 16; i++) o.i32(1);
		return o;
	}

	/** 518: i8 1 + the role record (the name kept as typed), or 3 when the name is taken. */
	Out createRole(Account a, int side, int variant, int job, int slot, String name) {
		if (a == null) return new Out(518).i8(0);
		for (Account x : accounts.values())
			for (Role r : x.roles) if (r != null && r.name.equals(name)) return new Out(518).i8(3);
		if (slot < 0 || slot > 2 || a.roles[slot] != null) {
			slot = -1;
			for (int i = 2; i >= 0; i--) if (a.roles[i] == null) slot = i;
			if (slot < 0) return new Out(518).i8(0);
		}
		Role r = new Role();
		r.id = newId();
		r.slot = slot;
		r.name = name;
		r.gender = side;
		r.style = variant;
		r.appearance = variant;
		r.career = job;
		r.quests.add(QUEST);
		give(r, WARES[0], 3);
		give(r, WARES[1], 3);
		a.roles[slot] = r;
		return roleRecord(new Out(518).i8(1), r);
	}

	/** The experience a level takes (622 carries it after the six i16, 619's level-up form after the gold). */
	static int expMax(Role r) { return 100 * r.level; }

	/** The player's records: 517 (who), 622 (main data), 623 (stats), 619 (gold). */
	void sendPlayer(Conn c) {
		Role r = c.role;
		Out o = new Out(517).i8(r.gender).name33(r.name).i8(0).i8(0).i32(r.id).i32(r.style).i32(r.level).i32(r.career).i32(r.career);
		c.send(attributes(o, r));
		o = new Out(622).i8(r.level).i32(0).i32(r.hp).i16(r.mp).i8(0).i32(0).i32(0).i32(0).i32(0).i32(r.exp);
		o.i8(0).i8(0).i8(0).i8(1).i8(0);
		for (int i = 0; i < 6; i++) o.i16(0);
		c.send(o.i32(expMax(r)).i32(0).i32(0).str8("").str8(""));
		o = new Out(623);
		for (int i = 0; i < 4; i++) o.i16(10 + r.level);
		o.i32(r.maxHp);
		o.i16(r.maxMp);
		for (int i = 6; i < 15; i++) o.i16(5 + r.level);
		c.send(o);
		c.send(new Out(619).i8(0).i32(r.gold).i32(0));
	}

	/**
	 * 521 map change: i32 zone key, i8 sprite count, i32 zone, i32 map, i32 layer, i8 map type, u8 region,
	 * i32 flags, i8 mode, str32 name, i8 portal count, i8 has exit.
	 */
	Out zoneChange(Role r) {
		return new Out(521).i32(r.map).i8(0).i32(r.map).i32(r.map).i32(0).i8(0).i8(0).i32(0).i8(0).str32("Map " + r.map).i8(0).i8(0);
	}

	/**
	 * 531 sections of map 0, taken from the client's own map pack (src/main/resources/7: big-endian int count,
	 * then per entry int length + bytes; entry 0 = i16 cols, i16 rows, one tile id per cell; 1 = 2-bit
	 * palettes; 2 = one byte per cell, 1 = blocked), or made alike (20 x 20, walled) when it is missing:
	 * 1 tile ids, 2 header (i16 cols, i16 rows, i32 sum of the tile ids), 3 palettes, 4 blocked cells (last:
	 * it moves the loading on). Each section ends with the i32 server time.
	 */
	List<Out> mapSections() {
		byte[][] pack = mapPack();
		int cells = pack[0].length - 4, sum = 0;
		byte[] ids = new byte[cells];
		System.arraycopy(pack[0], 4, ids, 0, cells);
		for (byte b : ids) sum += b & 255;
		byte[] head = new Out(0).i8(pack[0][0]).i8(pack[0][1]).i8(pack[0][2]).i8(pack[0][3]).i32(sum).b.toByteArray();
		byte[][] parts = { ids, head, pack[1], pack[2] };
		List<Out> list = new ArrayList<Out>();
		for (int i = 0; i < 4; i++)
			list.add(new Out(531).i32(i + 1).i16(parts[i].length).raw(parts[i]).i32((int) System.currentTimeMillis()));
		return list;
	}

	static byte[][] mapPack() {
		try (DataInputStream in = new DataInputStream(new java.io.FileInputStream("src/main/resources/7"))) {
			byte[][] e = new byte[in.readInt()][];
			for (int i = 0; i < e.length; i++) {
				e[i] = new byte[in.readInt()];
				in.readFully(e[i]);
			}
			if (e.length >= 3 && e[0].length >= 4) return e;
		} catch (IOException e) {
			log("no map pack src/main/resources/7 (" + e.getMessage() + "), a plain map is sent");
		}
		int cols = 20, rows = 20;
		byte[] tiles = new byte[4 + cols * rows], blocked = new byte[cols * rows];
		tiles[0] = (byte) cols; tiles[2] = (byte) rows;
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
				if (x == 0 || y == 0 || x == cols - 1 || y == rows - 1) tiles[4 + y * cols + x] = blocked[y * cols + x] = 1;
		return new byte[][] { tiles, new byte[(cols * rows + 3) / 4], blocked };
	}

	/** A connection went away: the player leaves the others' view. */
	void left(Conn c) {
		if (c.role != null && c.inWorld) {
			c.inWorld = false;
			for (Conn o : inMap(c.role.map)) o.send(new Out(2101).i32(c.role.id));
		}
	}

	// ---- game server: in the world -------------------------------------------------------------------------
	static final String BOT = "Mira";
	final List<Actor> actors = new ArrayList<Actor>();
	Actor npc, monster, bot;

	/** The world actors of map 0, made the first time a player enters: an NPC, a monster, another player. */
	void spawn() {
		if (npc != null) return;
		npc = new Actor(newId(), 1, "Elder", 8, 8, 1, 1);
		monster = new Actor(newId(), 2, "Slime", 14, 10, 120, 2);
		bot = new Actor(newId(), 3, BOT, 12, 12, 100, 0);
		actors.add(npc);
		actors.add(monster);
		actors.add(bot);
	}

	/** Tiles are 24 pixels: the 21xx world records and 634 carry pixels (the middle of the tile), 60x records tiles. */
	static int px(int tile) { return tile * 24 + 12; }

	/** 2700: the role's settings, i8 n, n bytes. */
	Out options(Role r) {
		Out o = new Out(2700).i8(r.options.length);
		for (byte b : r.options) o.i8(b);
		return o;
	}

	/** Loading is done: the player is placed on the map (2112); the client answers 2116. */
	void place(Conn c) {
		Role r = c.role;
		c.send(new Out(2112).i32(r.map).i16(px(r.x)).i16(px(r.y)));
	}

	/**
	 * The client is on the map (2116): it gets what it holds (bag, skills, quests, options), the map's weather
	 * and the actors and players around; the others see it arrive.
	 */
	void enter(Conn c) {
		Role r = c.role;
		spawn();
		c.inWorld = true;
		c.send(bag(r));
		c.send(new Out(1073).i8(1).i8(8).i8(0));
		c.send(skills());
		for (int q : r.quests) c.send(quest(616, r, q));
		if (r.bar != null) c.send(r.bar);
		if (r.options.length > 0) c.send(options(r)); // the settings last saved (2701)
		if (r.optionCodes.length > 0) {
			Out o = new Out(2702).i8(0).i8(r.optionCodes.length);
			for (short v : r.optionCodes) o.i16(v);
			c.send(o);
		}
		// weather of map 0, light rain: i8 primary, i16 count, i16 frames, i16 flags (2 drops of sprite 48, 32 spread
		// over the width), i16 dx, i16 dy, i8 repeats
		c.send(new Out(1246).i8(1).i16(30).i16(40).i16(2 | 32).i16(1).i16(6).i8(100));
		// the stats report it wants (3050 i32 mode, i32 flags): mode 2, the account's and the player's name
		c.send(new Out(3050).i32(2).i32(128 | 256));
		c.send(creatures(r.map, npc));
		if (!chatLog.isEmpty()) c.send(lines());
		c.send(monsterData(monster, r.map));
		c.send(playerData(bot.id, r.map, bot.x, bot.y, 0, 1, bot.name));
		for (Conn o : inMap(r.map)) {
			if (o == c) continue;
			c.send(playerData(o.role.id, r.map, o.role.x, o.role.y, o.role.gender, o.role.career, o.role.name));
			o.send(playerData(r.id, r.map, r.x, r.y, r.gender, r.career, r.name));
		}
		for (Mail m : box(r)) if (!m.read) { c.send(new Out(2402)); break; }
	}

	/**
	 * 1220 skills (Skill.readFrom): i32 n, n x (i16 id, i8 kind, i8 -, str32 name, i8 icon, i32 cooldown,
	 * i16 threshold, i16 recharge/100, i16 power/100, i16 range, i32 state, i32 mode, i32 flags: 0 = idle).
	 */
	Out skills() {
		String[] names = { "Strike", "Fireball", "Heal", "Rest" };
		Out o = new Out(1220).i32(names.length);
		for (int i = 0; i < names.length; i++)
			o.i16(101 + i).i8(i == 2 ? 1 : 0).i8(0).str32(names[i]).i8(i).i32(1000 * (i + 1)).i16(0).i16(10).i16(i + 1).i16(3).i32(0).i32(0).i32(i == 3 ? 0 : 1);
		return o;
	}

	/**
	 * 633 creatures (NPCs): i8 n, n x the record 634 carries one of: i32 id, i32 template, i8 type, i8 dir, i16 sprite,
	 * i8 status, i32 map, i16 x, i16 y, i8 n + name, i8 sub type.
	 */
	Out creatures(int map, Actor... list) {
		Out o = new Out(633).i8(list.length);
		for (Actor a : list) {
			byte[] name = cut(utf8(a.name), 127);
			o.i32(a.id).i32(NPC_TEMPLATE).i8(0).i8(0).i16(a.sprite).i8(0).i32(map).i16(px(a.x)).i16(px(a.y)).i8(name.length).raw(name).i8(0);
		}
		return o;
	}

	/** 774 the last (up to 10) chat lines said so far, as 769 records: i8 n, n x (i8 type 1, i32 0, str8 sender, str16 text, i64 0). */
	Out lines() {
		int from = Math.max(0, chatLog.size() - 10);
		Out o = new Out(774).i8(chatLog.size() - from);
		for (int i = from; i < chatLog.size(); i++) o.i8(1).i32(0).str8(chatLog.get(i)[0]).str16(chatLog.get(i)[1]).i64(0);
		return o;
	}

	/**
	 * 2104 monster: i32 id, i32 map, u16 x, u16 y, u32 bits (dir 3, blood 8, hp% 8, -, fallen, moving, owner),
	 * i16 template, u8 action offset, u8 speed, u8 status, u8 level, str32 name.
	 */
	Out monsterData(Actor a, int map) {
		int pct = a.hp * 100 / a.maxHp;
		int bits = 100 << 3 | pct << 11 | (a.hp <= 0 ? 1 << 20 : 0);
		return new Out(2104).i32(a.id).i32(map).i16(px(a.x)).i16(px(a.y)).i32(bits).i16(a.sprite).i8(0).i8(4).i8(0).i8(3).str32(a.name);
	}

	/**
	 * 2102 player: i32 id, i32 map, u16 x, u16 y, u32 bits (dir 3, - 4, hp% 8, fallen, team, pet, pk, gender 3,
	 * career 3, -, -, guild, vip 4), u8 camp, u8 status, u8 effect, str32 name, u16 stat 6, i16 title,
	 * attributes by mask (i16 mask 0).
	 */
	Out playerData(int id, int map, int x, int y, int gender, int career, String name) {
		int bits = 100 << 7 | (gender & 7) << 19 | (career & 7) << 22;
		return new Out(2102).i32(id).i32(map).i16(px(x)).i16(px(y)).i32(bits).i8(0).i8(0).i8(0).str32(name).i16(0).i16(0).i16(0);
	}

	/** Requests once a role is chosen. Returns false for commands it has no answer for. */
	boolean world(Conn c, int cmd, In in) {
		Role r = c.role;
		switch (cmd) {
		case 602: { // move: i16 x, i16 y -> the others see it walk (604)
			int x = in.i16(), y = in.i16();
			for (Conn o : inMap(r.map)) if (o != c) o.send(new Out(604).i32(r.id).i16(r.x).i16(r.y).i16(x).i16(y));
			r.x = x;
			r.y = y;
			return true;
		}
		case 601: { // attack: i32 target, i16 action [, i16 x, i16 y]; an empty body ends the attack
			if (!in.more()) return true;
			hit(c, in.i32(), in.i16(), 10 + r.level * 2);
			return true;
		}
		case 958: { // skill: i16 slot, i16 type, i32 target -> 1227 (no error, cooldown) and the hit
			int skill = in.i16();
			in.i16();
			int target = in.i32();
			skillLog.add("958 " + skill);
			c.send(new Out(1227).i16(skill).i8(0).i32(1000));
			if (target != 0) hit(c, target, skill, 20 + r.level * 3);
			return true;
		}
		case 1200: { // chat: i32 target, i8 channel, i8 n + text
			in.i32();
			int ch = in.i8();
			chat(c, ch, in.bytes(in.u8()));
			return true;
		}
		case 1203: // chat to all: i8 n + text
			chat(c, 0, in.bytes(in.u8()));
			return true;
		case 1204: { // chat: i8 has target, i32 id, i16 code, i8 channel, i8 style, i8 n + text
			in.i8();
			in.i32();
			in.i16();
			int ch = in.i8();
			in.i8();
			chat(c, ch, in.bytes(in.u8()));
			return true;
		}
		case 2153: // the text typed into a server prompt (2152): i32 role id, i32 n + text
			in.i32();
			chat(c, 0, in.str32());
			return true;
		case 769: { // a line with an item in it: i8 kind, i32 value, i16 group, i32 n + "text^type^id^..."
			int kind = in.i8();
			in.i32();
			in.i16();
			String text = in.str32();
			chat(c, kind, text.indexOf('^') >= 0 ? text.substring(0, text.indexOf('^')) : text);
			return true;
		}
		case 2701: { // options: i8 n, n bytes -> 2700 the same values
			r.options = bytes(in, in.u8());
			c.send(options(r));
			return true;
		}
		case 2702: { // option codes: i8 n, n x i16 (hi option, lo value) -> 2702 i8 group 0, the same codes
			int n = in.u8();
			r.optionCodes = new short[n];
			for (int i = 0; i < n; i++) r.optionCodes[i] = (short) in.i16();
			Out o = new Out(2702).i8(0).i8(n);
			for (short v : r.optionCodes) o.i16(v);
			c.send(o);
			return true;
		}
		case 2706: { // option values: i8 n, n bytes -> 2706 the same
			r.optionValues = bytes(in, in.u8());
			Out o = new Out(2706).i8(r.optionValues.length);
			for (byte b : r.optionValues) o.i8(b);
			c.send(o);
			return true;
		}
		case 3051: // stats report: i32 category, i32 amount, i16 n + text; the last one is kept with the role
			log(c.tag + " stats report " + in.i32() + "/" + in.i32() + ": " + (r.statsReport = in.str16()));
			return true;
		case 3101: // pay by SMS: the number and the text the client is to send (billing: nothing is unlocked)
			c.send(new Out(3101).str32("10658" + (r.id % 1000)).str32("PAY " + r.id));
			return true;
		case 966: { // item description: i16 item -> 966 u16 item, str16 text
			int id = in.i16();
			Item it = null;
			for (Item x : r.bag) if (x.id == id) it = x;
			c.send(new Out(966).i16(id).str16(it != null ? it.name + " x" + it.count : "item " + id));
			return true;
		}
		case 1: // the shop menu's entries (menu 14) send their number as an empty command
		case 2:
		case 3:
		case 4: { // -> 618 mode 0, the shop window: i8 0, i8 1 (closable), u16 npc, i8 0, u16 icon, str8 text, str8 title, i8 n, n x str8
			Out o = new Out(618).i8(0).i8(1).i16(npc != null ? npc.id : 0).i8(0).i16(0).str8("Wares for " + r.name).str8("Shop " + cmd).i8(WARES.length);
			for (Item w : WARES) o.str8(w.name + " " + w.price);
			c.send(o);
			return true;
		}
		case 3000: { // an empty request with a waiting overlay (menu item 30) -> 2283 the ranking of all roles by exp
			List<Role> all = ranked();
			int n = Math.min(all.size(), 20);
			Out o = new Out(2283).i8(1).str32("Ranking").i8(3).str32("No.").str32("Name").str32("Exp").i8(n);
			for (int i = 0; i < n; i++) o.i32(all.get(i).id).str32(all.get(i).name).i32(all.get(i).exp);
			c.send(o);
			return true;
		}
		case 607: { // talk to an NPC: i32 npc -> 607 the NPC's words and the quest it offers
			int id = in.i32();
			Actor a = actor(id);
			c.send(npcDialog(r, a != null ? a : npc));
			return true;
		}
		case 608: { // NPC option: i32 npc, i16 option (the quest id) -> 608 the quest's detail
			in.i32();
			c.send(questInfo(r, in.i16()));
			return true;
		}
		case 609: { // quest answer: i32 npc, i16 quest, i8 kind (0 take, 1 finish), i8 class, [i8] -> 615 taken / 613 finished
			int who = in.i32(), q = in.i16(), kind = in.i8();
			questLog.add(who + " " + q + " " + kind);
			if (kind == 0 && !r.quests.contains(q)) {
				r.quests.add(q);
				c.send(quest(615, r, q));
			} else if (kind == 1 && r.quests.remove((Integer) q)) {
				c.send(new Out(613).i16(q));
			}
			return true;
		}
		case 2250: { // script dialog answer: i32 dialog, i32 choice, i16 n, n x i32
			int dialog = in.i32(), choice = in.i32();
			log(c.tag + " dialog " + dialog + " answered " + choice);
			if (dialog == c.dialog) {
				dialogLog.add(dialog + " " + choice);
				c.dialog = 0;
			}
			return true;
		}
		case 3500: { // an empty request of the system menu (item 72) -> 845 a script dialog: the groups to choose from
			c.dialog = newId();
			Out o = new Out(845).i32(c.dialog).str32(npc != null ? npc.name : "").i8(1).i8(0).i16(0).str32("Groups for " + r.name).i8(GROUPS.length);
			for (int i = 0; i < GROUPS.length; i++) o.str8(GROUPS[i]).i16(0).i32(i + 1);
			c.send(o.i16(0));
			return true;
		}
		case 844: { // a list page: i8 kind, i32 page, i8 per page -> 2284 the roles by exp: i32 pages, i32 page, i8 n, n x (i32 id, str8 name)
			in.i8();
			int page = in.i32(), per = Math.max(1, in.i8());
			List<Role> all = ranked();
			int pages = Math.max(1, (all.size() + per - 1) / per);
			if (page < 0 || page >= pages) page = 0;
			int n = Math.max(0, Math.min(per, all.size() - page * per));
			Out o = new Out(2284).i32(pages).i32(page).i8(n);
			for (int i = page * per; i < page * per + n; i++) o.i32(all.get(i).id).str8(all.get(i).name);
			c.send(o);
			return true;
		}
		case 2201: { // trade: i32 partner, i8 n, n x i32 (an offer: item, count) -> 2202 the offer; none -> 2203 the result
			int partner = in.i32(), n = in.i8();
			Conn o = conn(partner);
			String with = o != null ? o.role.name : bot != null && partner == bot.id ? bot.name : null;
			if (with == null) return false;
			if (n >= 2) {
				int item = in.i32(), count = in.i32();
				String name = "item " + item;
				for (Item it : r.bag) if (it.id == item) name = it.name;
				r.trade = name + " x" + count;
				trade(c, o, new Out(2202).str32(with + ": " + r.trade));
			} else {
				trade(c, o, new Out(2203).str32(r.trade != null ? with + " took " + r.trade : with + ": no offer").i8(r.trade != null ? 1 : 0));
				r.trade = null;
			}
			return true;
		}
		case 3003: { // buy from an NPC: i32 npc, i32 item, i32 amount, i8 n, n x i32 price -> 619 gold, 1073 bag
			in.i32();
			int item = in.i32(), amount = Math.max(1, in.i32());
			Item ware = ware(item);
			if (ware != null && ware.price * amount <= r.gold) {
				r.gold -= ware.price * amount;
				give(r, ware, amount);
			}
			c.send(new Out(619).i8(0).i32(r.gold).i32(0));
			c.send(bag(r));
			return true;
		}
		case 800: // team invite: i32 player -> the other player joins; 814 the team
			join(c, in.i32());
			return true;
		case 850: { // answer to a join request (849): i32 requester, i8 1 yes -> the requester joins; 814 the team
			int id = in.i32();
			if (in.i8() == 1) join(c, id);
			return true;
		}
		case 772: { // answer to a request (771): i32 requester, i8 1 yes -> 777 to the requester: i8 1 yes / 2 no, str32 name
			int id = in.i32();
			boolean yes = in.i8() == 1;
			r.partner = yes ? id : 0;
			Conn o = conn(id);
			if (o != null) o.send(new Out(777).i8(yes ? 1 : 2).str32(r.name));
			return true;
		}
		case 2303: // the status byte of 2302 sent back: i8; kept with the role
			r.status = in.i8();
			return true;
		case 2708: // the skill option request (empty); kept in the log
			skillLog.add("2708");
			return true;
		case 805: // leave the team: i32 -> 853
			in.i32();
			r.teamId = 0;
			r.botInTeam = false;
			c.send(new Out(853));
			return true;
		case 1260: { // duel: i8 order, i32 challenger, i32 accepter
			duel(c, in.i8(), in.i32(), in.i32());
			return true;
		}
		case 1952: { // a player list: i8 type, i8 page, i8 -> 1952 the players on the map and the other player
			int type = in.i8();
			c.send(playerList(type, r));
			return true;
		}
		case 3006: { // a roster request: i32 what, i32 token, i32 selected -> 648 the roster (mode 2 opens it)
			in.i32();
			int token = in.i32();
			c.send(roster(token, r));
			return true;
		}
		case 527: { // travel: i16 slot, i16 map, i16 x, i16 y -> 605 the player's new place (there is one map)
			in.i16();
			in.i16();
			int x = in.i16(), y = in.i16();
			for (Conn o : inMap(r.map)) if (o != c) o.send(new Out(604).i32(r.id).i16(r.x).i16(r.y).i16(x).i16(y));
			r.x = x;
			r.y = y;
			c.send(new Out(605).i32(r.id).i16(x).i16(y));
			return true;
		}
		case 1125: { // auto-path: i32 quest, i32 map, i32 x, i32 y (pixels) -> 528 mode 1: i16 map, i16 x, i16 y, i8 n, n x i16
			in.i32(); // the maps on the way (one map: only this one)
			int map = in.i32(), x = in.i32(), y = in.i32();
			c.send(new Out(528).i8(1).i16(map).i16(x).i16(y).i8(1).i16(r.map));
			return true;
		}
		case 617: { // a quest of the log: i16 id -> 608 its detail
			int id = in.i16();
			if (r.quests.contains(id)) c.send(questInfo(r, id));
			return true;
		}
		case 2600: { // the group list -> 2601 i8 1, i32 0, i8 n, n x (u16 id, u16 0, i32 color, i32 shadow, i8 n + name)
			Out o = new Out(2601).i8(1).i32(0).i8(GROUPS.length);
			for (int i = 0; i < GROUPS.length; i++) {
				byte[] name = utf8(GROUPS[i]);
				o.i16(i + 1).i16(0).i32(0xf6e1a9).i32(-13032703).i8(name.length).raw(name);
			}
			c.send(o);
			return true;
		}
		case 2602: { // join a group: i32 id -> 2605 i8 1, i32 0, i32 group, i32 icon, i8 n + name
			int id = in.i32();
			if (id < 1 || id > GROUPS.length) return true;
			r.group = id;
			byte[] name = utf8(GROUPS[id - 1]);
			c.send(new Out(2605).i8(1).i32(0).i32(id).i32(id).i8(name.length).raw(name));
			return true;
		}
		case 2604: { // about a group: i32 id -> 2603 i8 1, i8 n + text
			int id = in.i32();
			int n = 0;
			for (Account a : accounts.values()) for (Role x : a.roles) if (x != null && x.group == id) n++;
			byte[] text = utf8(id >= 1 && id <= GROUPS.length ? GROUPS[id - 1] + ": " + n + " member(s)" : "-");
			c.send(new Out(2603).i8(1).i8(text.length).raw(text));
			return true;
		}
		case 2606: // leave the group: i32 id -> 2605 i8 1, i32 -1
			in.i32();
			r.group = 0;
			c.send(new Out(2605).i8(1).i32(-1));
			return true;
		case 2505: { // describe a list row or a skill: i32 list type, i32 id -> 2505 i32 id, str16 text
			in.i32();
			int id = in.i32();
			c.send(new Out(2505).i32(id).str16("Entry " + id));
			return true;
		}
		case 2709: { // take a skill out of use: i16 skill -> 2709 u16 skill
			c.send(new Out(2709).i16(in.i16()));
			return true;
		}
		case 2707: // the skill rotation: i8 n, n x (i32 skill, i32 flags); kept in the log -> 2707 i8 n, n x (u16 skill, u8 flags)
		case 1223: // the shortcut bar: its slots as i32; kept in the log
			log(c.tag + " saved " + (cmd == 2707 ? "rotation" : "shortcuts") + " (" + (in.d.length - 4) + " bytes)");
			if (cmd == 1223) {
				StringBuilder bar = new StringBuilder("1223");
				c.role.bar = new Out(1224);
				for (int i = 0; i < 16; i++) {
					int slot = in.i32();
					bar.append(' ').append(slot);
					c.role.bar.i32(slot);
				}
				skillLog.add(bar.toString());
			}
			if (cmd == 2707) {
				StringBuilder rotation = new StringBuilder("2707");
				int n = in.i8();
				Out saved = new Out(2707).i8(n);
				for (int i = 0; i < n; i++) {
					int skill = in.i32(), flags = in.i32();
					rotation.append(' ').append(skill).append(' ').append(flags);
					saved.i16(skill).i8(flags);
				}
				skillLog.add(rotation.toString());
				c.send(saved);
			}
			return true;
		default:
			return mail(c, cmd, in);
		}
	}

	/** The player id joins c's team, c leading (814 to both); the world's other player joins too; else 806 i8 1. */
	void join(Conn c, int id) {
		Role r = c.role;
		Conn o = conn(id);
		if (o != null) {
			o.role.teamId = r.id;
			r.teamId = r.id;
			o.send(team(r.id));
			c.send(team(r.id));
			o.send(members(r.id));
			c.send(members(r.id));
		} else if (bot != null && id == bot.id) {
			r.teamId = r.id;
			r.botInTeam = true;
			c.send(team(r.id));
			c.send(members(r.id));
		} else {
			c.send(new Out(806).i8(1));
		}
	}

	static final String[] GROUPS = { "Wanderers", "Guardians" };

	/** Every role, by exp then level (the ranking). */
	List<Role> ranked() {
		List<Role> all = new ArrayList<Role>();
		for (Account a : accounts.values()) for (Role x : a.roles) if (x != null) all.add(x);
		all.sort((p, q) -> q.exp != p.exp ? q.exp - p.exp : q.level - p.level);
		return all;
	}

	/** A trade's update or result goes to both sides. */
	void trade(Conn c, Conn other, Out o) {
		c.send(o);
		if (other != null && other != c) other.send(o);
	}

	Actor actor(int id) {
		for (Actor a : actors) if (a.id == id) return a;
		return null;
	}

	Conn conn(int roleId) {
		synchronized (conns) {
			for (Conn o : conns) if (o.game && o.role != null && o.role.id == roleId) return o;
		}
		return null;
	}

	/** The quest the NPC gives: id 1, asked back by 608; the NPC's template id, by which quests name it. */
	static final int QUEST = 1, NPC_TEMPLATE = 7;

	/**
	 * 607 NPC dialog: i8 type 0, u16 n + text, i8 quests, each (i16 id, i8 available, i8 order, i8 n + name),
	 * i32 npc id, i8 links.
	 */
	Out npcDialog(Role r, Actor a) {
		byte[] text = utf8(a.name + ": welcome, " + r.name + ".");
		byte[] qn = utf8("Slimes");
		Out o = new Out(607).i8(0).i16(text.length).raw(text);
		o.i8(1).i16(QUEST).i8(r.quests.contains(QUEST) ? 0 : 1).i8(0).i8(qn.length).raw(qn); // available until taken
		return o.i32(a.id).i8(0);
	}

	/**
	 * 608 quest detail: i8 mode (0 to take, 1 to finish: one held, then i8 answer 1), u8 type, u16 stage,
	 * u16 n + text, u16 min level, u16 max level, i32 exp, i32 money, i32 honor, i32 contribution, i32 points,
	 * i32 bonus, i8 reward items.
	 */
	Out questInfo(Role r, int quest) {
		byte[] text = utf8("Quest " + quest + ": drive off the slime.");
		Out o = r.quests.contains(quest) ? new Out(608).i8(1).i8(1) : new Out(608).i8(0);
		return o.i8(0).i16(0).i16(text.length).raw(text).i16(1).i16(99).i32(50).i32(100).i32(0).i32(0).i32(0).i32(0).i8(0);
	}

	/** 615 (shown) / 616 (quiet): i16 id, i32 npc, i8 type, i16 level, i16 stage, str32 name, str32 text, u8 steps. */
	Out quest(int cmd, Role r, int id) {
		return new Out(cmd).i16(id).i32(NPC_TEMPLATE).i8(0).i16(1).i16(0).str32("Slimes").str32("Drive off the slime.")
				.i8(1).i32(r.map).i32(r.map).i16(monster != null ? px(monster.x) : 0).i16(monster != null ? px(monster.y) : 0).str32("Slime");
	}

	/** What the NPC sells (item id, type flags, price, name). */
	static final Item[] WARES = { new Item(201, 512, 1, 10, "Red potion"), new Item(202, 1024, 1, 12, "Blue potion"),
			new Item(301, 0, 1, 80, "Short sword") };

	static Item ware(int id) {
		for (Item w : WARES) if (w.id == id) return w;
		return null;
	}

	void give(Role r, Item ware, int amount) {
		for (Item it : r.bag)
			if (it.id == ware.id) {
				it.count += amount;
				return;
			}
		r.bag.add(new Item(ware.id, ware.type, amount, ware.price, ware.name));
	}

	/**
	 * One item record (Actor2.read): i32 id, i8 slot, i16 count, i16 max count, i16 icon, i8 kind, i8 level,
	 * i8 bonus, i8 class (3 = all), i32 type flags, i32 price, str32 name.
	 */
	Out item(Out o, Item it, int slot) {
		return o.i32(it.id).i8(slot).i16(it.count).i16(99).i16(it.id % 100).i8(it.id >= 300 ? 1 : 0).i8(0).i8(0).i8(3).i32(it.type).i32(it.price).str32(it.name);
	}

	/** 1073 the bag (grid 0): i8 type, i8 capacity, i8 n, n item records. */
	Out bag(Role r) {
		Out o = new Out(1073).i8(0).i8(24).i8(r.bag.size());
		for (int i = 0; i < r.bag.size(); i++) item(o, r.bag.get(i), i);
		return o;
	}

	/** The connected roles in the leader's team. */
	List<Role> teamRoles(int leader) {
		List<Role> m = new ArrayList<Role>();
		synchronized (conns) {
			for (Conn o : conns)
				if (o.game && o.role != null && o.role.teamId == leader) m.add(o.role);
		}
		return m;
	}

	/** 814 team: i8 n, i16 team, i32 leader, n x (i32 id, u8 level + 128 gender, u8 style, u8 career, u8 rank, u8 title, str8 name). */
	Out team(int leader) {
		List<Role> m = teamRoles(leader);
		boolean withBot = false;
		for (Role x : m) withBot |= x.botInTeam;
		Out o = new Out(814).i8(m.size() + (withBot ? 1 : 0)).i16(leader & 0x7fff).i32(leader);
		for (Role x : m) o.i32(x.id).i8((x.level & 127) | (x.gender & 1) << 7).i8(x.style).i8(x.career).i8(0).i8(0).str8(x.name);
		if (withBot) o.i32(bot.id).i8(5 | 128).i8(0).i8(1).i8(0).i8(0).str8(bot.name);
		return o;
	}

	/** 804 the team's members: i8 n, n x (i32 id, str32 name, i8 role (2 leads), u8 level + 128 gender, i8 career, i8 style, i32 map). */
	Out members(int leader) {
		List<Role> m = teamRoles(leader);
		boolean withBot = false;
		for (Role x : m) withBot |= x.botInTeam;
		Out o = new Out(804).i8(m.size() + (withBot ? 1 : 0));
		for (Role x : m) o.i32(x.id).str32(x.name).i8(x.id == leader ? 2 : 0).i8((x.level & 127) | (x.gender & 1) << 7).i8(x.career).i8(x.style).i32(x.map);
		if (withBot) o.i32(bot.id).str32(bot.name).i8(0).i8(5 | 128).i8(1).i8(0).i32(m.isEmpty() ? 1 : m.get(0).map);
		return o;
	}

	/**
	 * A duel (1260 order: 1 challenge, 2 accept, 3/4 refuse, 5 cancel). A challenge to a connected player reaches
	 * it as order 6 (its accept/refuse prompt); an accept starts the duel for both (9: u16 x, u16 y, i32 time),
	 * a refusal reaches the challenger (7/8), a cancel the other (11). The world's other player takes any
	 * challenge, and challenges back whoever hits it (see hit).
	 */
	void duel(Conn c, int order, int challenger, int accepter) {
		boolean vsBot = bot != null && (challenger == bot.id || accepter == bot.id);
		Conn other = conn(c.role.id == challenger ? accepter : challenger);
		Out start = new Out(1261).i8(9).i32(challenger).i32(accepter).i16(c.role.x).i16(c.role.y).i32(60);
		if (order == 1 && vsBot) c.send(start);
		else if (order == 1 && other != null) other.send(new Out(1261).i8(6).i32(challenger).i32(accepter));
		else if (order == 2) {
			c.send(start);
			if (other != null) other.send(start);
		} else if ((order == 3 || order == 4) && other != null) other.send(new Out(1261).i8(order == 3 ? 7 : 8).i32(challenger).i32(accepter));
		else if (order == 5 && other != null) other.send(new Out(1261).i8(11).i32(challenger).i32(accepter));
	}

	/**
	 * 1952 player list: i8 type, i8 pages, i8 page, i8 options 0, i8 n, n x (i32 id, str32 name, i8 relation,
	 * i8 level, u8 career + 128 gender).
	 */
	Out playerList(int type, Role self) {
		Out o = new Out(1952).i8(type).i8(1).i8(0).i8(0);
		List<Role> list = new ArrayList<Role>();
		for (Conn x : inMap(self.map)) if (x.role != self) list.add(x.role);
		o.i8(list.size() + (bot != null ? 1 : 0));
		if (bot != null) o.i32(bot.id).str32(bot.name).i8(1).i8(5).i8(1);
		for (Role x : list) o.i32(x.id).str32(x.name).i8(1).i8(x.level).i8((x.career & 127) | (x.gender & 1) << 7);
		return o;
	}

	/** 648 roster: i8 mode 2, i32 page, i32 token, i8 n, n x (i32 id >= 423, str8 name), i8 0 extra ids. */
	Out roster(int token, Role self) {
		Out o = new Out(648).i8(2).i32(0).i32(token);
		List<Role> list = new ArrayList<Role>();
		for (Conn x : inMap(self.map)) list.add(x.role);
		o.i8(list.size() + (bot != null ? 1 : 0));
		if (bot != null) o.i32(bot.id).str8(bot.name);
		for (Role x : list) o.i32(x.id).str8(x.name);
		return o.i8(0);
	}

	static byte[] bytes(In in, int n) {
		byte[] b = new byte[Math.max(0, n)];
		for (int i = 0; i < b.length; i++) b[i] = (byte) in.u8();
		return b;
	}

	/**
	 * An attack on a target. The attacker's swing (2108) and the hit (1268) go to everyone on the map; a
	 * monster loses HP (2114 hp%), dies at 0 (2109) and comes back after 5 s (2110).
	 */
	void hit(Conn c, int target, int anim, int damage) {
		Role r = c.role;
		List<Conn> all = inMap(r.map);
		for (Conn o : all) o.send(new Out(2108).i32(r.id).i32(target).i16(anim & 0xffff));
		if (bot != null && target == bot.id) { // the other player answers a blow with a duel challenge
			c.send(new Out(1261).i8(6).i32(bot.id).i32(r.id));
			return;
		}
		if (monster == null || target != monster.id || monster.hp <= 0) return;
		final Actor m = monster;
		m.hp = Math.max(0, m.hp - damage);
		for (Conn o : all) {
			o.send(new Out(1268).i32(target).i8(0).i16(damage).i32(m.hp));
			o.send(new Out(2114).i32(target).i8(1).i8(m.hp * 100 / m.maxHp));
		}
		if (m.hp > 0) return;
		for (Conn o : all) o.send(new Out(2109).i32(target));
		r.exp += 10;
		c.send(new Out(624).i8(17).i32(r.exp));
		final int map = r.map;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
				synchronized (GameServer.this) {
					m.hp = m.maxHp;
					for (Conn o : inMap(map)) o.send(new Out(2110).i32(m.id).i16(px(m.x)).i16(px(m.y)).i8(0));
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A chat line: kept, shown to the others with its sender, and echoed back by the world's other player, as
	 * 769 history records: i8 type (the channel, 1..11), i32 id, str8 sender, str16 text, i64 time.
	 */
	void chat(Conn c, int channel, String text) {
		Role r = c.role;
		int type = channel >= 1 && channel < 12 ? channel : 1;
		chatLog.add(new String[] { r.name, text });
		long now = System.currentTimeMillis();
		for (Conn o : inMap(r.map)) if (o != c) o.send(new Out(769).i8(type).i32(r.id).str8(r.name).str16(text).i64(now));
		c.send(new Out(769).i8(type).i32(bot != null ? bot.id : 0).str8(BOT).str16(text).i64(now));
	}

	// ---- mail ------------------------------------------------------------------------------------------------
	boolean mail(Conn c, int cmd, In in) {
		Role r = c.role;
		switch (cmd) {
		case 2400: { // send: i32+to, i32+body, i32 gold given, i32 gold asked, i16 item group, i16 item -> 2401
			Mail m = new Mail();
			m.id = newId();
			m.to = in.str32();
			m.body = in.str32();
			m.gold = in.i32();
			m.demand = in.i32();
			m.from = r.name;
			m.fromId = r.id;
			m.title = m.body.length() > 10 ? m.body.substring(0, 10) : m.body;
			Role to = findRole(m.to);
			// 0 sent; 1 no such player; 2 not enough gold; 3 gold both given and asked
			int result = to == null ? 1 : m.gold > r.gold ? 2 : m.gold > 0 && m.demand > 0 ? 3 : 0;
			if (result == 0) {
				r.gold -= m.gold;
				mails.add(m);
				c.send(new Out(619).i8(0).i32(r.gold).i32(0));
				for (Conn o : inMap(to.map)) if (o.role == to) o.send(new Out(2402));
			}
			c.send(new Out(2401).i8(result));
			return true;
		}
		case 2403: { // the mailbox: i8 n, n x (i32 id, i32 sender id, str8 sender, str8 title, i8 flags: 1 unread), as paintMailbox shows them
			List<Mail> box = box(r);
			// 2404 opens the mailbox; after a delete-all (2411) the client asks again and 2403 only refills the open list
			Out o = new Out(c.relist ? 2403 : 2404).i8(box.size());
			c.relist = false;
			for (Mail m : box) o.i32(m.id).i32(m.fromId).str8(m.from).str8(m.title).i8(m.read ? 0 : 1);
			c.send(o);
			return true;
		}
		case 2405: { // open: i32 id -> i32 id, i32 sender id, str8 sender, str16 body, i32 gold, i32 asked, i64 0, i8 0 items
			Mail m = find(r, in.i32());
			if (m == null) return true;
			m.read = true;
			c.lastMail = m.id;
			c.send(new Out(2405).i32(m.id).i32(m.fromId).str8(m.from).str16(m.body).i32(m.gold).i32(m.demand).i64(0).i8(0));
			return true;
		}
		case 2412: // the client's receipt for 2405
			in.i32();
			return true;
		case 2407: { // take what is attached: i32 mail -> 2408 (1 taken, 2 nothing to take or not enough gold)
			Mail m = find(r, in.i32());
			if (m == null) m = find(r, c.lastMail);
			if (m == null || (m.gold <= 0 && m.demand <= 0) || m.demand > r.gold) {
				c.send(new Out(2408).i8(2));
				return true;
			}
			r.gold += m.gold - m.demand;
			Role from = findRole(m.from);
			if (from != null) from.gold += m.demand;
			m.gold = m.demand = 0;
			c.send(new Out(619).i8(0).i32(r.gold).i32(0));
			c.send(new Out(2408).i8(1));
			return true;
		}
		case 2410: { // send back what is attached: i32 mail -> the mail returns to its sender; 2409 takes it off the list
			Mail m = find(r, in.i32());
			if (m == null) m = find(r, c.lastMail);
			if (m != null) {
				m.to = m.from;
				m.from = r.name;
				m.fromId = r.id;
				m.read = false;
			}
			c.send(new Out(2409));
			return true;
		}
		case 2409: { // delete: i32 id -> 2409
			Mail m = find(r, in.i32());
			if (m != null) mails.remove(m);
			c.send(new Out(2409));
			return true;
		}
		case 2411: // delete all -> 2411 (the client asks for the list again with 2403)
			mails.removeAll(box(r));
			c.relist = true;
			c.send(new Out(2411));
			return true;
		default:
			return false;
		}
	}

	List<Mail> box(Role r) {
		List<Mail> box = new ArrayList<Mail>();
		for (Mail m : mails) if (m.to.equals(r.name)) box.add(m);
		return box;
	}

	Mail find(Role r, int id) {
		for (Mail m : box(r)) if (m.id == id) return m;
		return null;
	}

	Role findRole(String name) {
		for (Account a : accounts.values())
			for (Role x : a.roles) if (x != null && x.name.equals(name)) return x;
		return null;
	}

	// ---- records ---------------------------------------------------------------------------------------------
	static final class Account {
		int id;
		String name, password;
		final Role[] roles = new Role[3];
	}

	static final class Role {
		int id, slot, gender, career, style, appearance, level = 1;
		String name, guild = "";
		int map = 1, x = 10, y = 10; // the client takes map 0 for none
		int hp = 100, maxHp = 100, mp = 50, maxMp = 50, exp, gold = 500;
		int teamId, group;
		/** The player whose request (771) this one accepted last (772), 0 none; the byte of 2302 sent back (2303). */
		int partner, status;
		boolean botInTeam;
		/** The goods offered in the trade going on ("name x count"), or null. */
		String trade;
		final List<Item> bag = new ArrayList<Item>();
		final List<Integer> quests = new ArrayList<Integer>();
		byte[] options = new byte[0], optionValues = new byte[0];
		short[] optionCodes = new short[0];
		String statsReport;
		/** The shortcut bar last saved (1223), sent back as 1224 (16 x i32) when the role enters; null: never saved. */
		Out bar;
	}

	static final class Item {
		int id, type, count, price;
		String name;
		Item(int id, int type, int count, int price, String name) {
			this.id = id; this.type = type; this.count = count; this.price = price; this.name = name;
		}
	}

	static final class Mail {
		int id, fromId, gold, demand;
		String from, to, title, body;
		boolean read;
		Item item;
	}

	/** A world actor the server spawns: an NPC, a monster or another player. */
	static final class Actor {
		int id, kind, x, y, hp, maxHp, sprite;
		String name;
		Actor(int id, int kind, String name, int x, int y, int hp, int sprite) {
			this.id = id; this.kind = kind; this.name = name; this.x = x; this.y = y;
			this.hp = this.maxHp = hp; this.sprite = sprite;
		}
	}

	// ---- one connection ------------------------------------------------------------------------------------
	static final class Conn implements Runnable {
		final GameServer srv;
		final Socket socket;
		final boolean game;
		final String tag;
		private OutputStream out;
		Account account;
		Role role;
		boolean inWorld;
		int lastMail;
		boolean relist;
		/** The script dialog (845) open on this client, 0: none. */
		int dialog;

		Conn(GameServer srv, Socket socket, boolean game) {
			this.srv = srv;
			this.socket = socket;
			this.game = game;
			this.tag = (game ? "game:" : "login:") + socket.getPort();
		}

		public void run() {
			log(tag + " connected");
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[4];
				while (true) {
					in.readFully(head);
					transform(head, 0, 4, false);
					int len = (head[0] & 255) | (head[1] & 255) << 8;
					int cmd = (short) ((head[2] & 255) | (head[3] & 255) << 8);
					if (len < 4) {
						log(tag + " in  " + cmd + " bad length " + len + " (is the client's header length patched?)");
						break;
					}
					byte[] f = new byte[len];
					System.arraycopy(head, 0, f, 0, 4);
					in.readFully(f, 4, len - 4);
					transform(f, 4, len, false);
					log(tag + " in  " + cmd + " len=" + len + hex(f));
					try {
						synchronized (srv) {
							if (game) srv.onGame(this, cmd, new In(f));
							else srv.onLogin(this, cmd, new In(f));
						}
					} catch (RuntimeException e) {
						log(tag + " error on " + cmd + ": " + e);
					}
				}
			} catch (IOException e) {
				log(tag + " closed (" + e.getClass().getSimpleName() + ")");
			} finally {
				close(socket);
				synchronized (srv) { srv.left(this); }
				srv.closed(this);
			}
		}

		void send(Out o) {
			if (out == null) return;
			byte[] f = o.frame();
			log(tag + " out " + o.cmd + " len=" + f.length + hex(f));
			transform(f, 0, f.length, true);
			try {
				synchronized (this) {
					out.write(f);
					out.flush();
				}
			} catch (IOException e) {
				log(tag + " send failed: " + e);
			}
		}

		static String hex(byte[] f) {
			StringBuilder sb = new StringBuilder(" [");
			for (int i = 4; i < f.length && i < 36; i++) sb.append(i > 4 ? " " : "").append(String.format("%02x", f[i] & 255));
			return sb.append(f.length > 36 ? " ..]" : "]").toString();
		}
	}

	// ---- wire ------------------------------------------------------------------------------------------------
	/** An outgoing packet: body fields little-endian, header added by frame(). */
	static final class Out {
		final int cmd;
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		Out(int cmd) { this.cmd = cmd; }
		Out i8(int v) { b.write(v & 255); return this; }
		Out i16(int v) { i8(v); return i8(v >> 8); }
		Out i32(int v) { i16(v); return i16(v >> 16); }
		Out i64(long v) { i32((int) v); return i32((int) (v >>> 32)); }
		Out raw(byte[] d) { b.write(d, 0, d.length); return this; }
		/** u8 length + UTF-8 (readSmallString; also readFixedString(0, readByte())). */
		Out str8(String s) { byte[] d = cut(utf8(s), 127); i8(d.length); return raw(d); }
		/** u16 length + UTF-8 (readShortString). */
		Out str16(String s) { byte[] d = utf8(s); i16(d.length); return raw(d); }
		/** i32 length + UTF-8 (readString). */
		Out str32(String s) { byte[] d = cut(utf8(s), 4095); i32(d.length); return raw(d); }
		/** A 33-byte zero-padded name field (readNameField(0, 33)). */
		Out name33(String s) { byte[] d = cut(utf8(s), 32); raw(d); for (int i = d.length; i < 33; i++) i8(0); return this; }
		byte[] frame() {
			byte[] body = b.toByteArray();
			byte[] f = new byte[body.length + 4];
			int n = f.length;
			f[0] = (byte) n; f[1] = (byte) (n >> 8); f[2] = (byte) cmd; f[3] = (byte) (cmd >> 8);
			System.arraycopy(body, 0, f, 4, body.length);
			return f;
		}
	}

	/** An incoming packet, read from offset 4 (after the header). Reads past the end give 0 / "". */
	static final class In {
		final byte[] d;
		int p = 4;
		In(byte[] d) { this.d = d; }
		boolean more() { return p < d.length; }
		int u8() { return p < d.length ? d[p++] & 255 : 0; }
		int i8() { return (byte) u8(); }
		int u16() { int lo = u8(); return lo | u8() << 8; }
		int i16() { return (short) u16(); }
		int i32() { int lo = u16(); return lo | u16() << 16; }
		long i64() { long lo = i32() & 0xffffffffL; return lo | (long) i32() << 32; }
		String bytes(int n) {
			if (n <= 0 || p + n > d.length) return "";
			String s = new String(d, p, n, StandardCharsets.UTF_8);
			p += n;
			return s;
		}
		String str8() { return bytes(u8()); }
		String str16() { return bytes(u16()); }
		String str32() { return bytes(i32()); }
		String name33() {
			int end = p;
			while (end < p + 33 && end < d.length && d[end] != 0) end++;
			String s = new String(d, p, end - p, StandardCharsets.UTF_8);
			p = Math.min(p + 33, d.length);
			return s;
		}
	}

	static byte[] utf8(String s) { return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8); }

	static byte[] cut(byte[] d, int max) {
		if (d.length <= max) return d;
		byte[] c = new byte[max];
		System.arraycopy(d, 0, c, 0, max);
		return c;
	}

	/** SocketClient.transform: +key on send (dir 1), -key on receive. */
	static void transform(byte[] f, int from, int to, boolean send) {
		for (int i = from; i < to; i++) f[i] = (byte) (send ? f[i] + KEY[i & 255] : f[i] - KEY[i & 255]);
	}
}
