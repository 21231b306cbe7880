import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: in the world the player attacks the stand-in's monster (601) and its HP falls in the program's
 * model (the PanelScreen in BaseScreen.monsters) as the server answers (2114); here the target is picked as
 * PacketHandler.handleAttack does for its counter-attack: Battle.target, then Game.player.attack (the confirm key
 * by a monster does the same, test e). Then the arena (menu 4, item
 * 41, list screen 81) and the guild menu (item 45, menu 9) with its status check and tower info (screen 60).
 * Then the HUD's own bars after login (622/623), the other player's request (771) and join request (849)
 * answered yes, the role menu's player list (item 16, request and reply 1952), and the NPC's quest row (608, 609).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	@BeforeClass
	public static void enter() throws Exception {
		GameHarness.enterWorld("Fita");
	}

	@Test
	public void a_attackLowersTheMonstersHp() throws Exception {
		assertTrue("the stand-in's monster is in BaseScreen's list", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.monsters.size() > 0;
			}
		}, 10000));
		final PanelScreen m = (PanelScreen) BaseScreen.monsters.elementAt(0);
		final int before = m.hpPercent;
		Battle.target = m;
		Game.player.attack(Skill.nextAvailable());
		assertTrue("its HP falls as the server answers", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return m.hpPercent < before;
			}
		}, 5000));
	}

	/** The HUD's target panel (drawHud) sizes its two bars from Battle.target's HP and MP percentages. */
	@Test
	public void b_targetPanelBarsFollowTheTarget() throws Exception {
		Game.resetStateStack(30);
		final int hp = Game.player.hp;
		Game.player.setHp(Game.player.stats[4] / 2);
		Battle.target = Game.player;
		final int want = Game.player.hpPercent * 36 / 100;
		boolean sized = GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				try {
					return ((Integer) Rules.get(Game.class, "avatarW")).intValue() == want;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000);
		Battle.target = null;
		Game.player.setHp(hp);
		assertTrue("the target's HP bar is " + want + " px wide", sized);
	}

	@Test
	public void c_arenaOpensTheListOutsideATeam() throws Exception {
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(41);
		assertEquals("list screen 81", 81, Game.peekState());
	}

	@Test
	public void d_guildChecksStatusAndOpensTowerInfo() throws Exception {
		Game.resetStateStack(30);
		GameHarness.frames(5);
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(45);
		assertEquals("the guild menu", 9, WorldMenuTest.menu());
		Game.player.status = 0;
		WorldMenuTest.choose(47);
		assertEquals("1:675", Rules.get(Game.class, "timedText"));
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(45);
		WorldMenuTest.choose(49);
		assertEquals("tower info", 60, Game.peekState());
		assertEquals(1, TowerInfo.mode);
		assertTrue("the list's first page (2284) holds the ranked role", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen.slots != null && GameScreen.slots[0] != null && "Fita".equals(GameScreen.slots[0][0].name);
			}
		}, 5000));
	}

	/**
	 * What the player stands by is its focus (Battle.finishUpdate). Confirm by the stand-in's NPC talks to
	 * it (607) and its menu opens (screen 1); confirm by the monster attacks it (601), the target panel showing it.
	 */
	@Test
	public void e_confirmTalksToTheNpcAndAttacksTheMonster() throws Exception {
		Game.resetStateStack(30);
		Game.hideOverlay(); // the guild's request (844) left its waiting overlay
		WalkTest.hold(GameHarness.LEFT, 9, 10);
		WalkTest.hold(GameHarness.UP, 9, 9); // by the NPC on (8,8)
		GameHarness.key(GameHarness.FIRE);
		assertTrue("the NPC's menu opens", GameHarness.reachesScreen(1, 5000));
		assertEquals("Elder", Game.messageTitle);
		assertTrue("its quest is an option", Game.menuItems[0].endsWith("Slimes"));
		GameHarness.key(GameHarness.DOWN);
		assertEquals("down moves to the next row", 1, Rules.get(Game.class, "selectedButtonPosition"));
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertEquals("back closes the box", 30, Game.peekState());
		final GameServer.Actor slime = GameHarness.server.monster;
		final int hp = slime.hp;
		WalkTest.hold(GameHarness.RIGHT, 13, 9); // by the monster on (14,10)
		GameHarness.key(GameHarness.FIRE);
		assertTrue("the attack reaches the stand-in", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return slime.hp < hp;
			}
		}, 5000));
		assertSame("the target panel shows it", BaseScreen.findMonster(slime.id), Battle.target);
	}

	@Test
	public void f_hudBarsHaveWidthAfterLogin() throws Exception {
		Game.resetStateStack(30);
		GameHarness.frames(5);
		assertEquals("HP bar", Game.player.hp * 49 / Game.player.stats[4], Rules.get(Game.class, "barWidthA"));
		assertTrue("MP bar", ((Integer) Rules.get(Game.class, "barWidthB")).intValue() > 0);
	}

	/** The other player's request (771) opens dialog 5; yes (fire) sends 772, which the stand-in keeps. */
	@Test
	public void g_requestAnsweredYesReachesTheServer() throws Exception {
		final GameServer.Conn link = GameHarness.server.conn(Game.player.id);
		final int bot = GameHarness.server.bot.id;
		if (Game.isOverlayVisible()) {
			GameHarness.key(GameHarness.RIGHT_SOFT); // a wait or notice left up holds the dialog keys: closed first
		}
		if (Game.isTimerActive()) {
			GameHarness.key(GameHarness.FIRE);
		}
		link.send(new GameServer.Out(771).i32(bot).str8("Mira"));
		GameHarness.must(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.isDialogOpen();
			}
		}, 5000), "dialog 5");
		GameHarness.key(GameHarness.FIRE);
		assertTrue("the stand-in heard yes", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return link.role.partner == bot;
			}
		}, 5000));
	}

	/** The other player asks to join (849); yes sends 850 and the stand-in's team (814) holds it. */
	@Test
	public void h_joinAnsweredYesMakesATeam() throws Exception {
		final int bot = GameHarness.server.bot.id;
		GameHarness.server.conn(Game.player.id).send(new GameServer.Out(849).i32(bot).str32("Mira"));
		GameHarness.must(GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.isDialogOpen();
			}
		}, 5000), "dialog 6");
		GameHarness.key(GameHarness.FIRE);
		assertTrue("the other player is in the team", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Battle.teamIds.contains(new Integer(bot));
			}
		}, 5000));
	}

	@Test
	public void i_roleMenuPlayerListOpensFromTheReply() throws Throwable {
		Game.resetStateStack(30);
		Holder.players = null;
		Rules.call(Game.class, "handleMenuAction", 16);
		assertTrue("screen 81 with the stand-in's players", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.peekState() == 81 && Holder.players != null && Holder.players.size() > 0;
			}
		}, 5000));
	}

	/** A team change (800; no key invites yet, so the board's request is sent itself) lists the members (804). */
	@Test
	public void j_teamChangeListsTheMembers() throws Exception {
		final int mira = GameHarness.server.bot.id;
		Game.board.sendPacket800(mira);
		assertTrue("Mira and the player listed", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.memberList.size() == 2 && BaseScreen.findInList(Game.memberList, mira) != null
						&& BaseScreen.findInList(Game.memberList, Game.player.id) != null;
			}
		}, 5000));
		assertEquals("the player leads", 2, Game.player.teamRole);
	}

	/** System item 72 (3500) gets a script dialog (845, screen 73); an entry chosen by keys answers it (2250). */
	@Test
	public void k_scriptDialogOpensAndAnswers() throws Exception {
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(7);
		WorldMenuTest.choose(72);
		assertTrue("the script dialog", GameHarness.reachesScreen(73, 5000));
		assertEquals("two groups and close", 3, Game.menuItems.length);
		for (int i = 0; i < 3 && Game.menuIndex != 0; i++) {
			GameHarness.key(GameHarness.UP);
		}
		GameHarness.key(GameHarness.FIRE);
		assertTrue("the stand-in got the first group", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.dialogLog.size() == 1 && GameHarness.server.dialogLog.get(0).endsWith(" 1");
			}
		}, 5000));
		assertEquals("closed to the world", 30, Game.peekState());
	}

	/**
	 * The Elder's quest row asks for its detail (608, screen 57 state 12); confirm there answers 609 with
	 * the quest and the NPC. The held quest is finished and leaves the log (613); asked again, it is taken (615).
	 */
	@Test
	public void l_npcQuestRowAnswersThroughItsDetail() throws Exception {
		Game.resetStateStack(30);
		WalkTest.hold(GameHarness.LEFT, 9, Game.player.tileY);
		WalkTest.hold(GameHarness.UP, 9, 9); // by the NPC on (8,8)
		final int held = Character.list.size();
		for (int kind = 1; kind >= 0; kind--) {
			Game.resetStateStack(30);
			GameHarness.key(GameHarness.FIRE);
			assertTrue("the NPC's box", GameHarness.reachesScreen(1, 5000));
			GameHarness.key(GameHarness.FIRE); // row 0: the quest
			assertTrue("the quest's detail", GameHarness.reachesScreen(57, 5000));
			assertEquals(12, Rules.get(GameMenu.class, "state"));
			assertTrue("the stand-in's text", GameMenu.detail.name.startsWith("Quest 1:"));
			GameHarness.key(GameHarness.FIRE);
			final String answer = GameHarness.server.npc.id + " 1 " + kind;
			final int size = held - kind;
			assertTrue("609 " + answer + ", the log holds " + size, GameHarness.waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return GameHarness.server.questLog.contains(answer) && Character.list.size() == size;
				}
			}, 5000));
		}
	}
}
