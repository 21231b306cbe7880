/*
 * Runs one step of the game's state machine. processPhase is called with a pass number: 0 does a
 * state's entry setup, 1 its update and input, 2 its drawing into screenGraphics2, and 3 its
 * teardown. On the update pass, input goes first to the open overlay, then to the timed popup,
 * then to the dialog or prompt, and then to the general screen handler. After that, getState()
 * picks the per-state branch. On the paint pass, prompts, dialogs, popups and debug text are drawn
 * over the state's own output. All state lives in static fields shared with the other screens, so
 * the dialog, timer and overlay fields must be set before the passes that read them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all of its state in static fields, so screens such as MainMenu, ConnectScreen and
 * ShopScreen can read and change it directly without an instance.
 */
public final class Game extends BaseCanvas implements GameConstants {

	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Computed once at class load from smallFont, so it is not updated if the font reference is
	 * replaced later.
	 */
	public static int fontHeight = smallFont.getHeight();
	public static boolean started = false;
	public static boolean isMuted;
	public static boolean mapLoaded;
	public static boolean running = true;
	/**
	 * Read with lastFrameTime by the ping display: if no frame time newer than this tick is
	 * recorded after a long gap, the ping shows as stale.
	 */
	public static long lastTickTime;
	public static long lastFrameTime;
	/**
	 * Deadline fields activeTimer and activeDialogKey count as expired when they are positive and
	 * no greater than this value.
	 */
	static long clock;
	public static CanvasHost canvasHost;
	public static Panel topPanel;
	public static Panel bottomPanel;
	/**
	 * Frame index for the sprite 18 loading animation. It counts up to frameCount-1 and then wraps
	 * to 0.
	 */
	private static int lastKey2;
	static String statusText;
	static int tickCount;
	public static Graphics screenGraphics;
	public static int localState;
	/**
	 * Confirmed timer popups and size changes set this and localState to 3 together. Closing most
	 * dialogs sets only this one.
	 */
	public static int pendingState;
	public static Vector messages;
	public static boolean paintRequested;
	public static int pageIndex;
	public static byte canvasState;
	public static int targetId;
	/**
	 * Passed with targetId and selectedTabId to answerChoice when a mode 25 dialog is answered or
	 * times out.
	 */
	private static int targetPointId;
	public static int[] selectedTabId;
	public static String tipText;
	/**
	 * Identifies the sender when a mode 2 dialog answers a friend request. targetPosition and
	 * remote_target_cell play the same role for team invites in mode 1.
	 */
	static int remote_target_player;
	static int targetPosition;
	static int remote_target_cell;
	static int[] layoutValues;
	public static int textWidth;
	public static InfoPanel infoPanel;
	public static int menuX;
	public static int menuY;
	public static int[] colorTable;
	static String versionText;
	public static boolean chatVisible;
	public static boolean bufferReady;
	public static long[] timestamps;
	static byte screenMode;
	static Graphics screenGraphics2;
	static int animFrame;
	public static final int[] keyCodes;
	public static int keyCode;
	/**
	 * changeState target used when state 2 finishes its update pass.
	 */
	private static int phaseB;
	private static int phaseD;
	/**
	 * Splash drawing step. When an image is missing it skips ahead (0 to 1 without a banner, 2 to
	 * 3 without a logo) and resets animFrame.
	 */
	private static int phaseE;
	public static GameClient gameClient;
	public static MenuScreen rootMenu;
	private static Effect effectRenderer;
	static String playerName;
	static String systemInfo;
	static boolean noticePending;
	/**
	 * The entry at stateHistoryIndex is checked against states 22, 9 and 11 during input handling.
	 * Entry 0 is checked against state 3 when the main menu is entered.
	 */
	private static int[] stateHistory;
	private static int stateHistoryIndex;
	static int scrollOffset;
	static TextEncoder encoder;
	static Hashtable hashtable;
	static boolean refreshMenu;
	static int cameraX;
	static int cameraY;
	static Actor currentLevel;
	private static int focusIndex;
	static boolean firstEnter;
	public static byte requestType;
	public static String offerName;
	public static long offerId;
	/**
	 * offerName, offerId, offerCount and offerPrice fill the mode 23 confirmation text and are
	 * sent by mode 24's acceptOffer or either mode's declineOffer.
	 */
	public static int offerCount;
	public static long offerPrice;
	/**
	 * Parallel to dialogButtonsMessages. selectedButtonPosition indexes both, so the two arrays
	 * must have the same length.
	 */
	private static int[] dialogButtonsIds;
	static int[] optionValues;
	private static String[] dialogButtonsMessages;
	/**
	 * Chooses what confirm, back and deadline expiry do in the dialog handler. Mode 0 ignores the
	 * back key.
	 */
	private static int dialogButtonsMode;
	private static String dialogTitle;
	private static String dialogHint;
	private static int selectedButtonPosition;
	/**
	 * Dialog deadline in clock units. Zero means the dialog waits indefinitely.
	 */
	private static long activeDialogKey;
	private static Member dialogTarget;
	public static boolean subDialogOpen;
	private static String timerText;
	private static long activeTimer;
	/**
	 * Selects the action run when the timed popup is confirmed or dismissed with back.
	 */
	private static int timerType;
	private static boolean isCanvasListActive;
	/**
	 * Chooses what the back key does while isCanvasListActive is set.
	 */
	private static int activeCanvas;
	public static Panel healthBar;
	private static Panel altTheme;
	public static Panel mainTheme;
	/**
	 * Like altTheme, this is created only when extraThemes is set on entering state 22, so it
	 * stays null otherwise.
	 */
	private static Panel plainTheme;
	public static boolean extraThemes;
	static boolean showFps;
	public static boolean showPing;
	/**
	 * Set to 999999 by the paint pass when ticks appear stalled.
	 */
	public static int pingValue;

	/**
	 * Must be called with loadState 0 to 3. Any other value skips every pass-specific branch and
	 * only applies the size-change reset.
	 */
	static void processPhase(int loadState) {
		// Input handling runs only on the update pass, in a fixed priority: overlay, timer popup,
		// dialog or prompt, then the general screen.
		if (loadState == 1) {
			// In state 22, the key with mask 2048 requests the map currently shown by InfoPanel.
			if (stateHistory[stateHistoryIndex] == 22 && isKeyDown(2048)) {
				gameClient.requestMap(InfoPanel.mapId);
			}
			DialogPainter.pressed = false;
			// Back-key handling for the open overlay. Case 1 clears the client's pending queue
			// before hiding, and leaves the overlay open when there is no client or queue.
			if (isCanvasListActive) {
				// back key
				if (isKeyDown(262144)) {
					switch (activeCanvas) {
					case 1:
						if (gameClient != null && gameClient.queue != null) {
							gameClient.queue.clear();
							hideOverlay();
						}
						break;
					case 3:
					case 7:
						hideOverlay();
						break;
					case 4:
						hideOverlay();
						resetDialogState();
						break;
					case 5:
						ShopScreen.setPage(0);
						hideOverlay();
						break;
					case 6:
						hideOverlay();
						resetDialogState();
						break;
					default:
						hideOverlay();
						break;
					}
				}
				// Runs whether or not the back key was pressed, after the overlay has had its
				// chance at the keys.
				resetKeys();
			}
			// An expired timer is cleared before its keys are checked. For example, with
			// activeTimer 5000, the popup is reset on the first update where clock reaches 5000. A
			// value of 0 never expires.
			if (isTimerActive() && activeTimer > 0L && activeTimer <= clock) {
				resetPending();
			}
			if (isTimerActive()) {
				// confirm key
				if (isKeyDown(196608)) {
					switch (timerType) {
					case 1:
						// Type 1: when the client is not ready and the screen is not state 11,
						// state 9 returns to state 5. Any other state closes the client and goes
						// to state 4. A ready client or state 11 resets everything instead.
						if (!isReady() && stateHistory[stateHistoryIndex] != 11) {
							if (stateHistory[stateHistoryIndex] == 9) {
								changeState(5);
								break;
							}
							if (gameClient != null) {
								gameClient.close();
								gameClient = null;
							}
							changeState(4);
							break;
						}
						resetAll();
						break;
					case 2:
						ConnectScreen.setMode(2);
						break;
					case 3:
						ConnectScreen.setMode(2);
						ConnectScreen.cancel();
						GameStorage.sync(false, 1);
						break;
					case 6:
						if (gameClient != null) {
							gameClient.close();
							gameClient = null;
						}
						changeState(4);
						break;
					case 10:
						changeState(5);
						if (gameClient != null) {
							gameClient.close();
							gameClient = null;
						}
						break;
					case 11:
						resetAll();
						break;
					default:
						break;
					}
					// Every type except 4 clears the popup after confirm, so a type 4 popup stays
					// up. Both state fields are still set to 3 below.
					if (timerType != 4) {
						resetPending();
					}
					// Type 7 also shows localized message 309 as message type 9 with no position.
					if (timerType == 7) {
						String text = getLocalizedString(0, 309);
						int messageType = 9;
						showMessageAt(text, messageType, -1);
					}
					localState = 3;
					pendingState = 3;
				}
				// Back dismisses only types 7, 8 and 9, and type 11 resets everything. Other types
				// ignore back, so they can only be confirmed or expire.
				if (isKeyDown(262144)) {
					switch (timerType) {
					case 7:
					case 8:
					case 9:
						resetPending();
						break;
					case 11:
						resetAll();
						break;
					default:
						break;
					}
				}
				resetKeys();
			}
			if (isDialogOpen()) {
				// While the InfoPanel sub-dialog is open it takes all updates, and the dialog
				// buttons do not react.
				if (subDialogOpen) {
					InfoPanel.update();
				} else {
					// the dialog answers itself once its deadline has passed
					if (activeDialogKey != 0L && activeDialogKey > 0L
							&& activeDialogKey <= clock) {
						switch (dialogButtonsMode) {
						case 1:
							gameClient.answerTeamInvite(targetPosition,
									remote_target_cell, 0);
							break;
						case 2:
							gameClient.answerFriendRequest(remote_target_player,
									(byte) 0);
							break;
						case 25:
							gameClient.answerChoice(targetId, targetPointId,
									dialogButtonsIds[dialogButtonsIds.length - 1],
									selectedTabId);
							break;
						default:
							break;
						}
						resetDialog();
						pendingState = 3;
					}
					// Buttons react only when no timer popup is up. For example, with 3 buttons,
					// moving back from 0 selects 2 and moving forward from 2 selects 0.
					if (!isTimerActive() && dialogButtonsMessages != null) {
						int length = dialogButtonsMessages.length;
						if (isKeyDown(16388)) {
							selectedButtonPosition = selectedButtonPosition - 1 < 0 ? length - 1
									: selectedButtonPosition - 1;
						} else if (isKeyDown(33024)) {
							selectedButtonPosition = selectedButtonPosition + 1 > length - 1 ? 0
									: selectedButtonPosition + 1;
						}
						// In modes 1 to 6, 21 and 23, button id 282 sends the positive answer (1
						// or accept) and 283 the negative one. In modes 22, 24, 26, 27 and 28, ids
						// 2 and 39 play these roles.
						if (isKeyDown(196608)) {
							switch (dialogButtonsMode) {
							case 1:
								// In modes 1 to 4, a button matching neither id leaves the dialog
								// open.
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									gameClient.answerTeamInvite(targetPosition,
											remote_target_cell, 1);
									resetDialog();
									pendingState = 3;
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									gameClient.answerTeamInvite(targetPosition,
											remote_target_cell, 0);
									resetDialog();
									pendingState = 3;
								}
								break;
							case 2:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									gameClient.answerFriendRequest(
											remote_target_player, (byte) 1);
									resetDialog();
									pendingState = 3;
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									gameClient.answerFriendRequest(
											remote_target_player, (byte) 0);
									resetDialog();
									pendingState = 3;
								}
								break;
							case 3:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									// The trade pair is cleared right after answering, so a later
									// dialog does not reuse it. Only acceptance plays effect 30
									// and resets the dialog state.
									gameClient.acceptTrade(Actor.tradeFrom,
											Actor.tradeTo);
									Actor.setTradePair((Actor) null, (Actor) null);
									resetDialog();
									pendingState = 3;
									resetDialogState();
									playEffect(30);
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									gameClient.rejectTrade(Actor.tradeFrom,
											Actor.tradeTo);
									Actor.setTradePair((Actor) null, (Actor) null);
									resetDialog();
									pendingState = 3;
									localState = 3;
								}
								break;
							case 4:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									gameClient.answerGuildInvite(
											GameClient.requestId,
											GameClient.requesterId, 1);
									resetDialog();
									pendingState = 3;
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									gameClient.answerGuildInvite(
											GameClient.requestId,
											GameClient.requesterId, 0);
									resetDialog();
									pendingState = 3;
								}
								break;
							case 5:
								// Modes 5 and 6 close whichever button was chosen, and answer only
								// for ids 282 and 283.
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									gameClient.answerRequest(GameClient.requesterId, 1);
								} else if (dialogButtonsIds[selectedButtonPosition] == 283) {
									gameClient.answerRequest(GameClient.requesterId, 0);
								}
								resetDialog();
								pendingState = 3;
								break;
							case 6:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									gameClient.answerJoin(GameClient.requesterId, 1);
								} else if (dialogButtonsIds[selectedButtonPosition] == 283) {
									gameClient.answerJoin(GameClient.requesterId, 0);
								}
								resetDialog();
								pendingState = 3;
								break;
							case 7:
								resetDialog();
								pendingState = 3;
								break;
							case 8:
								closeDialog();
								break;
							case 11:
								// Formats localized string 273 with the chosen option value passed
								// twice, and shows it as timed text of type 8.
								showTimedText(
										Text.format(getLocalizedString(1, 273),
												optionValues[selectedButtonPosition],
												optionValues[selectedButtonPosition]),
										8);
								closeDialog();
								break;
							case 12:
								closeDialog();
								break;
							case 21:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									// Sends the request only for id 282. Either way the dialog
									// closes.
									gameClient.sendRequest(requestType);
								}
								closeDialog();
								break;
							case 22:
								// Id 2 passes a fixed string to addMessage and leaves the dialog
								// open. Id 39 closes it.
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									addMessage("http://wap.game.example");
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 39) {
									resetDialog();
									pendingState = 3;
								}
								break;
							case 23:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									closeDialog();
									// Accepting does not buy yet. It replaces this dialog with a
									// mode 24 prompt showing the offer name, price and unit name,
									// and that prompt's id 2 calls acceptOffer.
									openPrompt(24, localizeString(249),
											Text.format(localizeString(274),
													offerName, offerPrice,
													DialogPainter.unitName),
											3);
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									closeDialog();
									gameClient.declineOffer(offerName);
								}
								break;
							case 24:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									gameClient.acceptOffer((int) offerId,
											offerCount, offerName, (byte) 0);
								} else if (dialogButtonsIds[selectedButtonPosition] == 39) {
									gameClient.declineOffer(offerName);
								}
								closeDialog();
								break;
							case 25:
								// The button labelled with localized string 275 opens the info
								// panel for dialogTarget instead of answering. The description is
								// set to "" before requestInfo so that a later open does not
								// request it again.
								if (dialogTarget != null
										&& dialogButtonsMessages[selectedButtonPosition]
												.equals(localizeString(275))) {
									InfoPanel.selected = dialogTarget;
									InfoPanel.open(false, null, null);
									if (dialogTarget.description == null) {
										dialogTarget.description = "";
										gameClient.requestInfo(dialogTarget.id);
									}
									subDialogOpen = true;
									break;
								}
								gameClient.answerChoice(targetId, targetPointId,
										dialogButtonsIds[selectedButtonPosition],
										selectedTabId);
								closeDialog();
								break;
							case 26:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									// Id 2 turns on auto-connect, saves record 1 and refreshes the
									// main menu. Id 39 cancels the connection screen.
									ConnectScreen.autoConnect = true;
									GameStorage.sync(true, 1);
									MainMenu.refresh(true);
								} else if (dialogButtonsIds[selectedButtonPosition] == 39) {
									ConnectScreen.cancel();
								}
								closeDialog();
								break;
							case 27:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									// Id 2 stores the menu's current value as the profile
									// selection, saves record 3, logs out and clears transient
									// data before flagging the menu for refresh.
									Profile.selection = MainMenu.currentValue;
									GameStorage.sync(true, 3);
									gameClient.logout();
									clearTransient();
									localState = 3;
									refreshMenu = true;
									pendingState = 3;
								}
								closeDialog();
								break;
							case 28:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									addMessage(ConnectScreen.helpUrl);
								}
								closeDialog();
								break;
							default:
								break;
							}
						}
						// Back sends a refusal before closing in modes 1, 2, 3, 23 and 24. Mode 0
						// stays open, and every other mode just closes.
						if (isKeyDown(262144)) {
							switch (dialogButtonsMode) {
							case 0:
								break;
							case 1:
								gameClient.answerTeamInvite(targetPosition,
										remote_target_cell, 0);
								closeDialog();
								break;
							case 2:
								gameClient.answerFriendRequest(remote_target_player,
										(byte) 0);
								closeDialog();
								break;
							case 3:
								gameClient.rejectTrade(Actor.tradeFrom, Actor.tradeTo);
								Actor.setTradePair((Actor) null, (Actor) null);
								closeDialog();
								break;
							case 23:
							case 24:
								gameClient.declineOffer(offerName);
								closeDialog();
								break;
							default:
								closeDialog();
								break;
							}
						}
						resetKeys();
					}
				}
			} else if (Prompt.mode == 1 && Prompt.visible) {
				Prompt.update();
				resetKeys();
			}
			// General screen input runs last, on top of whatever the overlays above have already
			// handled.
			if (canvasState == 3) {
				handleInput();
				resetKeys();
			}
		}
		// Applies on every pass, not only updates, so a resize always forces both state fields to
		// 3.
		if (BaseCanvas.sizeChanged) {
			localState = 3;
			pendingState = 3;
		}

		switch (getState()) {
		case 0:
			if (loadState == 0) {
				// read the build configuration
				try {
					// The resource holds an int version, then three optional UTF strings, each
					// preceded by a flag byte that must be 1 for the string to be read. Any read
					// error is ignored, and the Config fields keep their earlier values.
					InputStream stream = BaseCanvas.openResource("/oo");
					DataInputStream data = new DataInputStream(stream);
					Config.version = data.readInt();
					if (data.readByte() == 1) {
						Config.channel = data.readUTF();
					}
					if (data.readByte() == 1) {
						Config.serverHost = data.readUTF();
					}
					if (data.readByte() == 1) {
						Config.extra = data.readUTF();
					}
					data.close();
					stream.close();
				} catch (Exception e) {
				}
				// Tables 1 to 4 are loaded before storage and settings. Table 0 is loaded further
				// down, before any localizeString call.
				loadStringTable(1);
				loadStringTable(2);
				loadStringTable(3);
				loadStringTable(4);
				GameStorage.open();
				GameStorage.sync(false, 3);
				GameStorage.sync(false, 4);
				MainMenu.loadSettings();
				MainMenu.loadExtras();
				GameStorage.sync(false, 5);
				GameStorage.sync(false, 6);
				systemInfo = getSystemInfo();
				playerName = Config.defaultName;
				setState(2);
				resetDialog();
				timerText = null;
				activeTimer = 0L;
				loadStringTable(0);
				ConnectScreen.init();
				closeScreen();
				// Each splash image is loaded only if it is not already set. A failed load leaves
				// it null, and the paint pass then skips that splash step.
				try {
					if (Splash.logoImage == null) {
						Splash.logoImage = Image.createImage(BaseCanvas
								.openResource("/al.png"));
					}
				} catch (Exception e) {
				}
				try {
					if (Splash.bannerImage == null) {
						Splash.bannerImage = Image.createImage(BaseCanvas
								.openResource("/bl.png"));
					}
				} catch (Exception e) {
				}
				// The arrays of localized labels for the other screens are built here, once table
				// 0 is loaded.
				Hints.hintGTG = new String[] { localizeString(142),
						localizeString(161), localizeString(162) };
				Hints.hintT = new String[] { localizeString(142),
						localizeString(150), localizeString(151),
						localizeString(152) };
				Hints.hintC = new String[] { localizeString(142),
						localizeString(153), localizeString(154),
						localizeString(155), localizeString(156),
						localizeString(157), localizeString(158) };
				Hints.hintS = new String[] { localizeString(142),
						localizeString(159), localizeString(160) };
				Hints.hint = new String[] { localizeString(142),
						localizeString(143), localizeString(144),
						localizeString(145), localizeString(146),
						localizeString(147), localizeString(148),
						localizeString(149) };
				ItemCatalog.categories = new String[] { localizeString(1208),
						localizeString(1209), localizeString(1210),
						localizeString(1211), localizeString(1212),
						localizeString(1213), localizeString(1214),
						localizeString(1215), localizeString(1216),
						localizeString(1217), localizeString(834) };
				Member.roleNames = new String[] { localizeString(558),
						localizeString(559), localizeString(560),
						localizeString(561) };
				Member.actionNames = new String[] { localizeString(552),
						localizeString(553), localizeString(554),
						localizeString(555), localizeString(556),
						localizeString(557) };
				// Row sizes follow the percentage lists. The first two rows have six formatted
				// values (30 to 80) plus one extra, matching percentLabels' 7 entries. The next
				// two rows have four (10 to 40) plus one, matching lowPercentLabels' 5 entries.
				MainMenu.optionLabels = new String[][] {
						{ Text.format(localizeString(431), 30),
								Text.format(localizeString(431), 40),
								Text.format(localizeString(431), 50),
								Text.format(localizeString(431), 60),
								Text.format(localizeString(431), 70),
								Text.format(localizeString(431), 80),
								localizeString(432) },
						{ Text.format(localizeString(433), 30),
								Text.format(localizeString(433), 40),
								Text.format(localizeString(433), 50),
								Text.format(localizeString(433), 60),
								Text.format(localizeString(433), 70),
								Text.format(localizeString(433), 80),
								localizeString(434) },
						{ Text.format(localizeString(435), 10),
								Text.format(localizeString(435), 20),
								Text.format(localizeString(435), 30),
								Text.format(localizeString(435), 40),
								localizeString(436) },
						{ Text.format(localizeString(437), 10),
								Text.format(localizeString(437), 20),
								Text.format(localizeString(437), 30),
								Text.format(localizeString(437), 40),
								localizeString(438) },
						{ localizeString(439), localizeString(440) },
						{ localizeString(441), localizeString(442) },
						{ localizeString(443), localizeString(444) },
						{ localizeString(445), localizeString(446) },
						{ localizeString(447), localizeString(448),
								localizeString(449) },
						{ localizeString(450), localizeString(451) } };
				MainMenu.itemNames = new String[] { localizeString(378),
						localizeString(379), localizeString(380),
						localizeString(381), localizeString(382),
						localizeString(383), localizeString(384),
						localizeString(385), localizeString(386),
						localizeString(387), localizeString(388),
						localizeString(1361) };
				MainMenu.itemOptions = new String[][] {
						{ localizeString(237), localizeString(389),
								localizeString(390), localizeString(391) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(392), localizeString(393),
								localizeString(394) },
						{ localizeString(389), localizeString(390),
								localizeString(391) },
						{ localizeString(237), localizeString(395),
								localizeString(394) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(396),
								localizeString(236) },
						{ localizeString(237), localizeString(397),
								localizeString(398), localizeString(394) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(236) } };
				MainMenu.percentLabels = new String[] { "30%", "40%", "50%",
						"60%", "70%", "80%", localizeString(237) };
				MainMenu.lowPercentLabels = new String[] { "10%", "20%",
						"30%", "40%", localizeString(237) };
				MainMenu.itemHints = new String[][] {
						{ localizeString(399), localizeString(400),
								localizeString(401), localizeString(402) },
						{ localizeString(403), localizeString(404) },
						{ localizeString(405), localizeString(406),
								localizeString(407) },
						{ localizeString(408), localizeString(409),
								localizeString(410) },
						{ localizeString(411), localizeString(412),
								localizeString(413) },
						{ localizeString(414), localizeString(415) },
						{ localizeString(399), localizeString(416),
								localizeString(417) },
						{ localizeString(418), localizeString(419),
								localizeString(420), localizeString(421) },
						{ localizeString(422), localizeString(423) },
						{ localizeString(424), localizeString(425) },
						{ localizeString(426), localizeString(427) },
						{ localizeString(1362), localizeString(1363) } };
				DialogPainter.unitName = localizeString(1294);
				DialogPainter.unitNames = new String[] { DialogPainter.unitName,
						localizeString(543), localizeString(544),
						localizeString(545), localizeString(546),
						localizeString(547), localizeString(548),
						localizeString(549), localizeString(1295),
						localizeString(551) };
				// Index 0 is left empty, so the localized ranks start at index 1.
				InfoPanel.rankNames = new String[] { "", localizeString(1124),
						localizeString(1125), localizeString(1126),
						localizeString(1127), localizeString(1128),
						localizeString(1129) };
				InfoPanel.priceHint = Text.formatWith(localizeString(1167),
						DialogPainter.unitName);
				InfoPanel.tipNames = new String[] { localizeString(1172),
						localizeString(1173), localizeString(1174),
						localizeString(1175) };
				localizeString(1166);
				StatPanel.statNames = new String[] { localizeString(577),
						localizeString(291), localizeString(578),
						localizeString(579), localizeString(1316), "",
						localizeString(580), localizeString(581),
						localizeString(582), localizeString(583), "HP", "MP",
						localizeString(584), localizeString(585),
						localizeString(586), localizeString(587),
						localizeString(588), localizeString(589),
						localizeString(590) };
				String[] mallNames = { localizeString(1297),
						localizeString(1298), localizeString(1299),
						localizeString(1300), localizeString(1301),
						localizeString(1302), localizeString(1303),
						localizeString(1304) };
				Profile.titles = new String[] { localizeString(1199),
						localizeString(1200), localizeString(1201) };
				StatsText.STATS_TYPE = new String[] { localizeString(182),
						localizeString(183), localizeString(184) };
				StatsText.STATS_DETAIL_TYPE = new String[] {
						localizeString(285), localizeString(287),
						localizeString(288) };
				StatsText.STATS_PROP_TYPE = new String[] {
						localizeString(285), localizeString(257),
						localizeString(286) };
				StatsText.LOCATION_TYPE = new String[] { localizeString(662),
						localizeString(663) };
				StatsText.LOCATION_TYPE2 = new String[] { localizeString(660),
						localizeString(661) };
				StatsText.LOCATION_TYPE3 = new String[] { localizeString(257),
						localizeString(258), localizeString(259) };
				StatsText.STATS_LABELS = new String[][] {
						{ localizeString(250), "" },
						{ localizeString(251), "" },
						{ localizeString(252), "" },
						{ localizeString(253), "" },
						{ localizeString(254), "" },
						{ localizeString(255), "" } };
				String[] handNames = { localizeString(236), localizeString(237) };
				// The empty strings at indices 0, 13, 16 to 18, 28 and 29 keep each later name at
				// a fixed index.
				Effect.TYPE_NAME = new String[] { "", localizeString(737),
						localizeString(738), localizeString(740),
						localizeString(743), localizeString(742),
						localizeString(744), localizeString(747),
						localizeString(746), localizeString(745),
						localizeString(748), localizeString(749),
						localizeString(753), "", localizeString(739),
						localizeString(741), "", "", "", localizeString(750),
						localizeString(751), localizeString(752),
						localizeString(755), localizeString(756),
						localizeString(757), localizeString(754),
						localizeString(759), localizeString(758), "", "",
						localizeString(760), localizeString(762),
						localizeString(761), localizeString(763),
						localizeString(764), localizeString(773),
						localizeString(772), localizeString(765),
						localizeString(766), localizeString(767),
						localizeString(768), localizeString(771),
						localizeString(770), localizeString(769),
						localizeString(774), localizeString(775),
						localizeString(776), localizeString(777),
						localizeString(778), localizeString(779) };
				Effect.TYPE_TITLE = localizeString(733);
				ConnectScreen.connectionTypes = new String[] {
						localizeString(723), "WAP" };
				StatsText.HAND_TYPE2 = new String[] { localizeString(639),
						localizeString(640), localizeString(641),
						localizeString(642), localizeString(643),
						localizeString(644), localizeString(644),
						localizeString(645), localizeString(646),
						localizeString(647) };
				StatsText.HAND_TYPE_CAPTION2 = new String[] {
						localizeString(648), localizeString(649),
						localizeString(650), localizeString(651),
						localizeString(652) };
				StatsText.HAND_TYPE_CAPTION2 = new String[] {
						localizeString(648), localizeString(649),
						localizeString(650), localizeString(651),
						localizeString(652) };
				StatsText.HAND_TYPE_CAPTION3 = new String[] { "    ",
						localizeString(648), localizeString(649),
						localizeString(650), localizeString(651),
						localizeString(652) };
				StatsText.HAND_TYPE_CAPTION4 = new String[] {
						localizeString(635), localizeString(636),
						localizeString(637), localizeString(638) };
				StatsText.STATS_INFO_TYPE = new String[] {
						localizeString(580), localizeString(581),
						localizeString(582), localizeString(583),
						localizeString(628), localizeString(629),
						localizeString(630), localizeString(584),
						localizeString(631), localizeString(586),
						localizeString(585), localizeString(587),
						localizeString(632), localizeString(633),
						localizeString(634) };
				String[] menuNames = { localizeString(277),
						localizeString(1180), localizeString(1181),
						localizeString(304) };
				String[] extraNames = { localizeString(1182),
						localizeString(1183), localizeString(1184),
						localizeString(1185) };
				animFrame = 0;
				break;
			}
			// The splash state's update pass only advances loading.
			if (loadState == 1) {
				updateLoading();
				break;
			}
			if (loadState == 2) {
				// Each splash frame first clears the whole 320x240 buffer to white, then draws the
				// logo for the current phaseE.
				screenGraphics2.setClip(0, 0, 320, 240);
				screenGraphics2.setColor(16777215);
				screenGraphics2.fillRect(0, 0, 320, 240);
				switch (phaseE) {
				case 0:
					if (Splash.bannerImage != null) {
						drawLogo(BaseCanvas.backBuffer, false);
						break;
					}
					phaseE = 1;
					animFrame = 0;
					break;
				case 1:
					drawLogo(BaseCanvas.backBuffer, false);
					break;
				case 2:
					drawLogo(BaseCanvas.backBuffer, false);
					if (Splash.logoImage == null) {
						phaseE = 3;
						animFrame = 0;
					}
					break;
				default:
					break;
				}
				if (Sprites.get(18) != null) {
					// With a 4-frame sprite, lastKey2 goes 0, 1, 2, 3, 0, and so on, one step per
					// paint pass.
					if (lastKey2 < Sprites.get(18).frameCount(0) - 1) {
						lastKey2++;
					} else {
						lastKey2 = 0;
					}
					Sprites.get(18).draw(0, lastKey2, 6, 9);
				}
				break;
			}
			// On leaving the splash, sprite 17 is released, the text renderer is set up, and both
			// splash images are dropped.
			if (loadState == 3) {
				Sprites.release(17);
				TextRenderer.setup(smallFont, encoder, 2);
				Splash.logoImage = null;
				Splash.bannerImage = null;
			}
			break;
		case 2:
			if (loadState == 0) {
				// Entry to state 2 turns sound off, sets options 0 to 2 through setOption(option,
				// 7, 0), saves record 3, and then prepares the world.
				Sound.musicOn = false;
				Sound.effectsOn = false;
				for (byte option = 0; option < 3; option++) {
					MainMenu.setOption(option, 7, 0);
				}
				GameStorage.sync(true, 3);
				prepareWorld();
			}
			if (loadState == 1) {
				// State 2 lasts one update. It records state 3 and moves on to the state held in
				// phaseB.
				setState(3);
				changeState(phaseB);
				break;
			}
			if (loadState == 2) {
				screenGraphics2.setClip(0, 0, 320, 240);
				screenGraphics2.setColor(16777215);
				screenGraphics2.fillRect(0, 0, 320, 240);
				drawLogo(BaseCanvas.backBuffer, false);
			}
			break;
		case 3:
			if (loadState == 0) {
				// State 3 only starts sound 0 and moves on to state 4 during entry.
				Sound.play(0);
				changeState(4);
			}
			break;
		case 4:
			if (loadState == 0) {
				// Entering state 4 records state 5 and zeroes phaseD. Leaving it releases the
				// loading sprite 18.
				setState(5);
				phaseD = 0;
				break;
			}
			if (loadState == 1) {
				updateLoading();
				break;
			}
			if (loadState == 2) {
				drawLogo(BaseCanvas.backBuffer, false);
				if (Sprites.get(18) != null) {
					if (lastKey2 < Sprites.get(18).frameCount(0) - 1) {
						lastKey2++;
					} else {
						lastKey2 = 0;
					}
					Sprites.get(18).draw(0, lastKey2, 6, 9);
				}
				break;
			}
			if (loadState == 3) {
				Sprites.release(18);
			}
			break;
		case 5:
			if (loadState == 0) {
				isMuted = false;
				currentLevel = null;
				// Sound 0 is not restarted when history entry 0 is state 3.
				if (stateHistory[0] != 3) {
					Sound.play(0);
				}
				// A connection flagged as pending starts ConnectScreen with 16 and clears both
				// pending flags, so it starts only once.
				if (ConnectScreen.pending) {
					ConnectScreen.start(16);
					ConnectScreen.pending = false;
					noticePending = false;
				}
				break;
			}
			if (loadState == 1) {
				MainMenu.update();
				break;
			}
			if (loadState == 2) {
				MainMenu.paint(screenGraphics2);
			}
			break;
		case 9:
			if (loadState != 0) {
				if (loadState == 1) {
					ConnectScreen.update();
					break;
				}
				if (loadState == 2) {
					ConnectScreen.paint(screenGraphics2);
				}
			}
			break;
		case 10:
			if (loadState == 0) {
				// The shop opens on page 4 with closing cleared. Backing out of overlay 5 resets
				// it to page 0.
				ShopScreen.setPage(4);
				prepareOverlay();
				ShopScreen.closing = false;
				ShopScreen.setActive(true);
				break;
			}
			if (loadState == 1) {
				ShopScreen.update();
				break;
			}
			if (loadState == 2) {
				ShopScreen.paint(screenGraphics2);
			}
			break;
		case 11:
			if (loadState == 0) {
				prepareMenu();
				// The menu object is reused across visits and only re-initialised. Entering state
				// 22 sets it to null, so the next visit builds a new one.
				if (rootMenu == null) {
					rootMenu = new MenuScreen();
				}
				rootMenu.init();
				break;
			}
			if (loadState == 1) {
				rootMenu.update();
				break;
			}
			if (loadState == 2) {
				rootMenu.paint(screenGraphics2);
			}
			break;
		case 20:
			if (loadState == 0) {
				// State 20's entry pass only records state 22, and its updates advance loading.
				setState(22);
				break;
			}
			if (loadState == 1) {
				updateLoading();
			}
			break;
		case 22:
			// Any exception in the scene passes is printed and swallowed. The dialog and popup
			// drawing after the switch still runs.
			try {
				if (loadState == 0) {
					rootMenu = null;
					currentLevel.setAction(0);
					clearScreen();
					Sound.stop();
					initScene();
					// Both branches rebuild the buffer, camera and effect renderer. Only the first
					// entry also clears focusIndex to -1 and resets firstEnter.
					if (firstEnter) {
						initBuffer();
						// Centers the camera on the level actor in the 320x240 view. For example,
						// an actor at (500, 300) gives a camera at (340, 180).
						cameraX = currentLevel.x - 160;
						cameraY = currentLevel.y - 120;
						effectRenderer = new Effect(0);
						firstEnter = false;
						focusIndex = -1;
					} else {
						initBuffer();
						cameraX = currentLevel.x - 160;
						cameraY = currentLevel.y - 120;
						effectRenderer = new Effect(0);
					}
					// Marks the map as not loaded and drops the cached table until the scene loads
					// again.
					mapLoaded = false;
					hashtable = null;
					healthBar = new Panel(canvasHost);
					mainTheme = new Panel(canvasHost, 10);
					mainTheme.setVisible(true);
					if (extraThemes) {
						altTheme = new Panel(canvasHost, 11);
						altTheme.setVisible(true);
						plainTheme = new Panel(canvasHost);
						plainTheme.setVisible(true);
					}
					loadImages();
					currentLevel.enterMap();
					startScene();
					break;
				}
				if (loadState == 1) {
					updateScene();
					break;
				}
				if (loadState == 2) {
					paintScene();
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		default:
			break;
		}

		// Overlays are drawn after the state's own paint so they appear on top, in this order:
		// prompt, overlay, dialog, info sub-panel, timer popup, popups.
		if (loadState == 2) {
			if (Prompt.mode == 1 && Prompt.visible) {
				Prompt.paint(screenGraphics2);
			}
			if (canvasState == 3) {
				paintOverlay();
			}
			if (isDialogOpen()) {
				DialogPainter.paint(screenGraphics2, dialogTarget,
						"^x" + dialogTitle + "^t", dialogButtonsMessages,
						selectedButtonPosition, null, 0, 170, true,
						dialogHint, true, true, false, false, false);
				if (subDialogOpen) {
					InfoPanel.paint(screenGraphics2, 0, 0, -1, true);
				}
			}
			if (isTimerActive()) {
				// The timer popup is drawn with no buttons, so it can only be answered with the
				// confirm or back keys.
				DialogPainter.paint(screenGraphics2, timerText,
						new String[0], 0, 170, false, null, true);
			}
			paintPopups(screenGraphics2);
		}

		// While the client's outgoing queue holds anything, localized text 241 is drawn in yellow
		// at the top left.
		if (loadState == 2
				&& (screenGraphics2 != null)
				&& (gameClient != null)
				&& (gameClient.queue != null)
				&& (gameClient.queue.size() > 0)) {
			screenGraphics2.setClip(0, 0, 320, 240);
			screenGraphics2.setColor(0xffff00);
			screenGraphics2.drawString(localizeString(241), 10, 20,
					Graphics.LEFT | Graphics.TOP);
		}

		if (loadState == 2 && screenGraphics2 != null) {
			/*
			 * ping status
			 */
			if (showPing) {
				screenGraphics2.setClip(0, 0, 320, 240);
				int now = (int) elapsedTime();
				// When no frame is recorded after the last tick and elapsedTime has moved at least
				// 10000 past it, the shown ping becomes 999999.
				if (lastFrameTime < lastTickTime
						&& now - lastTickTime >= 10000L) {
					pingValue = 999999;
				}
				screenGraphics2.setColor(0x00ff00);
				screenGraphics2.drawString("ping: " + pingValue, 309, 29,
						Graphics.RIGHT | Graphics.TOP);

				// Shows the size of Network.pending, or 0 when it is null.
				int countPZ = 0;
				if (Network.pending != null) {
					countPZ = Network.pending.size();
				}
				screenGraphics2.drawString("PZ: " + countPZ, 10, 29,
						Graphics.LEFT | Graphics.TOP);
			}
			/*
			 * fps
			 */
			if (showFps) {
				screenGraphics2.setClip(0, 0, 320, 240);
				// The FPS text is drawn twice, first in black one pixel lower and to the right,
				// then in green, which gives the green text a dark shadow.
				screenGraphics2.setColor(0x000000);
				screenGraphics2.drawString("FPS: " + BaseCanvas.fps, 10, 50,
						Graphics.LEFT | Graphics.TOP);

				screenGraphics2.setColor(0x00ff00);
				screenGraphics2.drawString("FPS: " + BaseCanvas.fps, 9, 49,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

}
