/*
 * Loads a map as a step machine: enter picks the starting stage, update advances about one stage
 * per call, and paint shows a random tip with progress scaled to stage out of 11. Stage 0 takes
 * its next stage from Game.loadMapData. Later stages check a stored record or request it, build
 * the TileMap, run sprite commands in three slices, announce the loaded map and wait for loadDone.
 * Only then does the game start in state 22.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
	public static boolean loaded = false;
	public int stage = 0;
	public static boolean loadDone;
	private static int tipIndex;

	/**
	 * Creates the packet handler only if none exists, unloads the current level, then calls
	 * System.gc and sleeps 100 ms.
	 */
	public LoadingScreen() {
		if (Game.board == null) Game.board = new PacketHandler();

		Game.unloadLevel();
		System.gc();

		try {
			Thread.sleep(100L);
		}
		catch (InterruptedException interruptedException) {
			interruptedException.printStackTrace();
		}
	}

	public final void enter() {
		FeedbackFx.reset();
		SpriteCache.clear();
		SpriteCache.removeSprite(8);
		// When loaded is true, stages 0 to 4 are skipped and loading goes straight to building the
		// map.
		stage       = loaded ? 5 : 0;
		Battle.started = false;
		Game.setup();
		Game.drawState = 3;
		tipIndex    = Game.randomRange(1, 73);
	}

	public final void update() {
		try {
			switch (stage) {
				case 0 : {
					stage = Game.loadMapData();
					break;
				}

				case 1 : {
					// If transferRecord(false, 7) returns true, the map is built at once.
					// Otherwise 530 is sent and stage 3 is reached, which this switch leaves
					// unchanged.
					if (SaveStore.transferRecord(false, 7))
						stage = 5;
					else
						stage = 2;

					break;
				}

				case 2 : {
					Game.board.sendPacket530();
					stage = 3;
					break;
				}

				case 4 : {
					SaveStore.transferRecord(true, 7);
					stage = 5;
					break;
				}

				case 5 : {
					Game.currentScreen = new TileMap();
					Game.currentScreen.load(Game.mapCols, Game.mapRows, Game.tileIndexes, 1, 1, 0, 8, 106);
					SpriteCache.clearCommands();
					Game.resetLoad();
					SpriteCache.addCommands(Game.dataInts);
					Game.loadIndex = 0;
					SpriteCache.addCommandRange(85, 275);
					stage = 6;
					break;
				}

				case 6 : {
					// Stages 6 and 7 each run half of the commands and stage 8 runs the rest. With
					// 11 commands they run 5, 5 and 1.
					for (int i = 0; i < SpriteCache.getCommandCount() / 2; i++) {
						SpriteCache.runCommand(false, Game.loadIndex++);
					}

					stage = 7;
					break;
				}

				case 7 : {
					for (int i = 0; i < SpriteCache.getCommandCount() / 2; i++) {
						SpriteCache.runCommand(false, Game.loadIndex++);
					}

					stage = 8;
					break;
				}

				case 8 : {
					for (; Game.loadIndex < SpriteCache.getCommandCount(); SpriteCache.runCommand(false, Game.loadIndex++)) ;

					Game.finishLoad();
					stage = 9;
					break;
				}

				case 9 : {
					loadDone = false;
					// Tells the server the map is loaded (525); its answer 2112 places the player and sets
					// loadDone through Game.onMapEntered.
					if (Game.board != null) Game.board.sendPacket525();

					stage = 10;
					break;
				}

				case 10 : {
					// Returns on each call until loadDone is set, so the bar stays at stage 10.
					if (loadDone)
						stage = 11;
					else
						return;

					break;
				}

				case 11 : {
					Game.startGame();
					Game.drawState = 3;
					Game.enterState(22);
					Game.resetLevel();
					return;
				}
			}
		}
		catch (Exception ex) {
			StringUtil.log(new StringBuffer().append("loadErr at").append(stage).append(" ").append(ex.toString()).toString());
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 320, 240);

		if (SpriteCache.getSprite(13) != null)
			SpriteCache.getSprite(13).drawFrame(g, 0, 0, 0, 0);

		Backdrop.setFillColor(-939524096);
		Backdrop.fillAlphaRect(g, 0, 0, 320, 240);
		Game.canvasHost.drawFrame(g, 0, 0, 0, 0);
		Game.canvasHost.drawFrame(g, 4, 0, 0, 0);

		// draw the loading tip (wrapped text)
		TextDraw.setColors(g, -597591, -13032703, 4);
		String tipText = new StringBuffer().append(Game.text(666)).append(Game.getLocalizedString(2, tipIndex)).toString();
		int[]  tipLines = MenuRenderer.wrapText(tipText, 146);
		MenuRenderer.drawWrapped(g, tipText, tipLines, 87, 55, 0, -1, 0, false);

		// some tips show an item icon
		if (tipIndex >= 45) {
			int iconGoodsId = -1;

			switch (tipIndex) {
				case 45 : {
					iconGoodsId = 296;
					break;
				}

				case 46 : {
					iconGoodsId = 298;
					break;
				}

				case 47 : {
					iconGoodsId = 284;
					break;
				}
			}

			if (iconGoodsId > 0) Actor2.drawIcon(g, 150, 120, iconGoodsId, 0, 1, false, false, 0);
		}

		int  progressY = 170;
		TextDraw.setColors(g, 16179625, -5868702, -1);
		TextDraw.drawString(g, Game.text(667), 160, 160, 1);
		// Example: with 12 frames, stage 5 gives 5 * 11 / 11 = frame 5, and stage 11 reaches the
		// last frame.
		Game.canvasHost.drawProgress(0, (stage * (Game.canvasHost.frameCount(0) - 1)) / 11, 160, progressY);
	}
}
