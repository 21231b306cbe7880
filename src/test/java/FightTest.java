import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job (issue 16): in the world the player attacks the stand-in's monster (601) and its HP falls in the program's
 * model (the PanelScreen in BaseScreen.panels) as the server answers (2114). No key or menu in the tree picks a
 * monster as target (Skill's target menu, state 71, lists the player and allies only); the target is picked as
 * PacketHandler.handleAttack does for its counter-attack: Battle.target, then Game.player.attack.
 */
public class FightTest {
	@Test
	public void attackLowersTheMonstersHp() throws Exception {
		GameHarness.enterWorld("Fita");
		assertTrue("the stand-in's monster is in BaseScreen's list", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.panels.size() > 0;
			}
		}, 10000));
		final PanelScreen m = (PanelScreen) BaseScreen.panels.elementAt(0);
		final int before = m.hpPercent;
		Battle.target = m;
		Game.player.attack(Skill.nextAvailable());
		assertTrue("its HP falls as the server answers", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return m.hpPercent < before;
			}
		}, 5000));
	}
}
