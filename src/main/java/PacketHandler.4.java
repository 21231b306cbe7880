import java.util.Vector;

// Packet handlers that read server messages and update game state, plus the
// fields they share.
public final class PacketHandler {
	public static int currentMapPos = 0;
	public static int sequence = 0;
	private static int bitOffset = 0;
	public static Vector pendingPackets = new Vector();
	private byte[] data = null;
	private int offset = 0;
	private int packetLength = 0;
	private int stringLen = 0;
	private byte returnValue;
	public static boolean attackPending;
	private static int pendingCount;
	public SocketClient connection;

	private void handleLoginResult() {
		byte loginStatus;
		if ((loginStatus = this.readByte()) == 0) {
			Game.showMessage(Game.getString(921), true);
			return;
		}
		if (loginStatus == 2)
			Game.showNotice(Game.getString(922));
	}

	private void handleTradeRequest() {
		int tradePlayerId = this.readInt();
		byte nLen = this.readByte();
		if (Game.isDialogOpen()) {
			this.sendCode2253(tradePlayerId);
			return;
		}
		String text = this.readFixedString(0, nLen);
		text = StringUtil.fill(Game.getString(923), text);
		if (Game.showConfirm(5, Game.getText(162), text, 2, 30000L))
			PacketHandler.sequence = tradePlayerId;
	}

	private void handleDuelRequest() {
		int duelSession = this.readInt();
		int duelMapPos = this.readInt();
		String challengerName = this.readSmallString();
		String levelText = this.readSmallString();
		if (Game.isDialogOpen()) {
			this.sendCode2253(duelSession);
			return;
		}
		String msg = StringUtil.fillTwo(Game.getString(924), challengerName, levelText);
		if (Game.showConfirm(4, Game.getText(162), msg, 2, 30000L)) {
			PacketHandler.sequence = duelSession;
			PacketHandler.currentMapPos = duelMapPos;
		}
	}

	private void handleUpdateMonsterState() {
		int monsterId = this.readInt();
		byte someByte = this.readByte();
		Battle monster;
		if ((monster = BaseScreen.findPlayer(monsterId)) != null) {
			if (someByte > monster.level)
				monster.onLevelUp();
			monster.level = someByte;
		}
	}

	private void readStringTable2() {
		int entryCount = this.readInt();
		int n = entryCount;
		if (n < 0 || n > (this.data.length - this.offset) / 4)
			return;
		Game.tableIds = new int[n];
		Game.tableNames = new String[n];
		for (int i = 0; i < n; ++i)
			Game.tableIds[i] = this.readInt();
		int j = 0;
		while (j < n) {
			this.stringLen = this.readInt();
			Game.tableNames[j] = this.readFixedString(0, this.stringLen);
			++j;
		}
	}

	private static void handleTimerUpdate(int remainingMs, int activeFlag) {
		if (remainingMs < 0 || activeFlag < 0)
			return;
		if (remainingMs == 0) {
			if (Game.timerActive)
				Game.timerActive = false;
			Game.showMessage(Game.getString(925), true);
			return;
		}
		if (activeFlag != 0) {
			Game.timerActive = true;
			int minutes = remainingMs / 1000 / 60;
			int seconds = remainingMs / 1000 % 60;
			String timerMsg = StringUtil.fillInts(Game.getString(926), minutes, seconds);
			Game.showMessage(timerMsg, true);
			int remCount = Game.player.effects.size();
			boolean remFound = false;
			for (int i = 0; i < remCount; ++i) {
				Reminder rem;
				if ((rem = (Reminder) Game.player.effects.elementAt(i)) != null
						&& rem.type == 100000) {
					rem.expireTime = Game.currentTime() + remainingMs;
					remFound = true;
					break;
				}
			}
			if (!remFound) {
				Reminder newRem = new Reminder();
				newRem.expireTime = Game.currentTime() + remainingMs;
				newRem.type = 100000;
				newRem.count = 256 + PageCacheScreen.slotIconIds[14];
				newRem.kind = 1;
				newRem.name = Game.getString(927);
				Game.player.effects.addElement(newRem);
			}
		} else {
			Game.timerActive = false;
			Game.showNotice(Game.getString(928));
			int i = Game.player.effects.size();
			for (int j = 0; j < i; ++j) {
				Reminder rem;
				if ((rem = (Reminder) Game.player.effects.elementAt(j)) != null
						&& rem.type == 100000) {
					Game.player.effects.removeElementAt(j);
					break;
				}
			}
		}
	}

	private void handleStatusAlert() {
		byte count = this.readByte();
		Game.alertIndex = 0;
		Game.alertPending = true;
		if (count > 0) {
			Game.alertIds = new int[count];
			for (int i = 0; i < count; ++i)
				Game.alertIds[i] = this.readVarInt8();
		}
	}

	private void handleSetStats() {
		int entityId = this.readInt();
		Battle pl;
		if ((pl = BaseScreen.findPlayer(entityId)) != null) {
			int cnt = this.readVarInt8();
			int idx = 0;
			while (idx < cnt) {
				int tag = this.readVarInt8();
				int val = this.readVarInt16();
				if (tag >= 0 && tag < 15)
					pl.setStat(tag, val);
				++idx;
			}
		}
	}

	private static void showCountMessage(int cur, int max) {
		if (cur < 0 || max < 0)
			return;
		if (cur == 0) {
			if (max == 0)
				ItemGrid.showStatus(Game.getString(929), 0);
			else
				ItemGrid.showStatus(String.valueOf(String.valueOf(Game
						.getString(930)))
						+ max, 5);
		} else if (max == 0)
			ItemGrid.showStatus(Game.getString(931), 0);
		else
			ItemGrid.showStatus(String.valueOf(String.valueOf(Game
					.getString(932)))
					+ max, 6);
	}

	private static void handleStartupFlag(int flag) {
		if (flag == 1 && Game.player.level > 5) {
			Game.showHint(5);
			Popup.show(65, 16, 180, 1, 5000, Game.getText(379));
			Game.hintTimes[0] = Game.currentTime();
		} else
			Game.hideHint(5);
	}

	private static void handleSpawnCheck(int itemType, int slot) {
		if (slot == -1)
			return;
		if (Game.player.level < 5)
			return;
		if (Game.equipGrid == null || Game.bagGrid == null)
			return;
		Actor2 placedItem;
		if (((placedItem = Game.bagGrid.get(slot)) == null || placedItem.typeId != itemType))
			StringUtil.log(
					String.valueOf(String.valueOf(String.valueOf(String
							.valueOf(Game.getString(933))))
							+ itemType)
							+ " pos " + slot);
		if (Actor2.fits(placedItem, Game.equipGrid)) {
			Game.showHint(4);
			Popup.show(65, 16, 180, 1, 5000, Game.getText(378));
			Game.hintTimes[1] = Game.currentTime();
		}
	}

	private void handleSetProgress() {
		short monsterSlotId = this.readShortValue();
		short monLevel = this.readShortValue();
		short maxHp = this.readShortValue();
		ItemGrid g;
		Actor2 mon;
		if (monsterSlotId < ItemGrid.pages.size()
				&& monsterSlotId >= 0
				&& (g = (ItemGrid) ItemGrid.pages
						.elementAt(monsterSlotId)) != null
				&& (mon = g.get(monLevel)) != null && maxHp > 0)
			mon.amount = maxHp;
	}

	private void handleStatusAlertDetail() {
		Game.hideLoading();
		int type = this.readInt();
		int count = this.readInt();
		switch (type) {
		case 100004: {
			String msg = StringUtil.fillInt(Game.getString(934),
					count);
			Game.showMessage(msg, true);
			break;
		}
		}
	}

	private void handleCreateCharacter() {
		int pos = this.readInt();
		byte res = this.readByte();
		if (res == 0) {
			Game.showMessage(Game.getString(935), true);
			return;
		}
		int job = this.readInt();
		int face = this.readInt();
		if (job < 10000) {
			Game.player.job = job;
			int face2 = Game.player.id;
			this.beginPacketWithId(16, (short) 1119);
			this.writeInt(face2);
			this.writeInt(pos);
			this.writeInt(face);
			this.flushBuffer();
			Game.showLoading();
		} else
			Game.showMessage(Game.getString(936), true);
		Game.hideLoading();
	}

	private void handleActionResult() {
		switch (this.readInt()) {
		case 0:
			Game.showMessage(Game.getString(937), true);
			break;
		case 1:
			Game.showNotice(Game.getString(938));
			break;
		case 2:
			Game.showNotice(Game.getString(939));
			break;
		}
		Game.hideLoading();
	}

	private void handleStringResult() {
		this.returnValue = this.readByte();
		this.stringLen = this.readInt();
		String s = this.readFixedString(0, this.stringLen);
		if (1 == this.returnValue)
			Game.showMessage(
					String.valueOf(String.valueOf(String.valueOf(String
							.valueOf(Game.getString(941)))))
							+ s, true);
		else if (2 == this.returnValue)
			Game.showMessage(Game.getString(898), true);
		Game.hideLoading();
	}

	private void handleStringResultAlt() {
		this.returnValue = this.readByte();
		this.stringLen = this.readInt();
		String s = this.readFixedString(0, this.stringLen);
		if (1 == this.returnValue)
			Game.showMessage(
					String.valueOf(String.valueOf(String.valueOf(String
							.valueOf(Game.getString(941)))))
							+ s, true);
		else if (2 == this.returnValue)
			Game.showMessage(Game.getString(942), true);
		Game.hideLoading();
	}

	private void handleRangeMessage() {
		this.returnValue = this.readByte();
		int min = this.readInt();
		int max = this.readInt();
		if (1 == this.returnValue) {
			Game.showMessage(StringUtil.fillInts(Game.getString(943), min,
					max), true);
		}
		Game.hideLoading();
	}

	private void handleNotice() {
		this.returnValue = this.readByte();
		if (2 == this.returnValue)
			Game.showNotice(Game.getString(944));
		else if (1 == this.returnValue)
			Game.showNotice(Game.getString(945));
		Game.hideLoading();
	}

	private void handleSystemMessage() {
		switch (this.readInt()) {
		case 0:
			Game.showNotice(Game.getString(944));
			break;
		case 1:
			Game.showMessage(Game.getString(947), true);
			break;
		case 2:
			Game.showMessage(Game.getString(948), true);
			break;
		case 3:
			Game.showMessage(Game.getString(949), true);
			break;
		case 4:
			Game.showNotice(Game.getString(950));
			break;
		case 6:
			Game.showNotice(Game.getString(951));
			break;
		case 7:
			Game.showMessage(Game.getString(952), true);
			break;
		case 5:
			Game.showNotice(Game.getString(950));
			break;
		}
		Game.hideLoading();
	}

	private void handleSetName() {
		this.returnValue = this.readByte();
		this.stringLen = this.readInt();
		Game.player.name = this.readFixedString(0,
				this.stringLen);
		if (1 == this.returnValue)
			Game.showTimedMessage(Game.getString(956), 5);
		else if (0 == this.returnValue)
			Game.showError(Game.getString(957));
		else if (0 == this.returnValue)
			Game.showError(Game.getString(958));
		Game.hideLoading();
	}

	private void handleStatsTable() {
		final int hp = this.readInt();
		final int mp = this.readInt();
		final int atk = this.readInt();
		final int mag = this.readInt();
		final int points = this.readInt();
		final int hpTotal = hp + mp + atk + mag;
		StatsTable.rows[0][1] = String.valueOf(hp) + "";
		StatsTable.rows[1][1] = String.valueOf(mp) + "";
		StatsTable.rows[2][1] = String.valueOf(atk) + "";
		StatsTable.rows[3][1] = String.valueOf(mag) + "";
		StatsTable.rows[4][1] = String.valueOf(hpTotal) + "";
		StatsTable.rows[5][1] = String.valueOf(points) + "";
		Game.closeMenus();
		Game.openMenu(28);
		Game.menuTab = 6;
		Game.menu.reset();
		Game.menu.select(16);
	}

	private void readItemTable() {
		Game.itemTableTitle = this.readString();
		Game.itemTableText = this.readString();
		Game.itemCount = this.readByte();
		if (Game.itemCount < 0)
			Game.itemCount = 0;
		Game.itemIds = new int[Game.itemCount];
		Game.itemStocks = new short[Game.itemCount];
		Game.itemPrices = new short[Game.itemCount];
		Game.itemNames = new String[Game.itemCount];
		final int len = Game.itemCount;
		int i = 0;
		while (i < len) {
			Game.itemIds[i] = this.readInt();
			Game.itemPrices[i] = this.readShortValue();
			Game.itemStocks[i] = this.readShortValue();
			Game.itemNames[i] = this.readString();
			++i;
		}
		Game.showItemTable();
	}

	private void handleUpdateEntityStatus() {
		final int entityId = this.readInt();
		final int face = this.readVarInt8();
		final int job = this.readVarInt8();
		final int status = this.readVarInt8();
		if (entityId == Game.player.id)
			return;
		int vecLen = Game.partyMembers.size();
		int idx = 0;
		while (idx < vecLen) {
			Battle member;
			if ((member = (Battle) Game.partyMembers.elementAt(idx)).id == entityId) {
				member.hpPercent = (byte) face;
				member.stats[4] = 100;
				member.stats[5] = 100;
				member.mpPercent = (byte) job;
				member.level = (byte) status;
			}
			++idx;
		}
	}

	private void handleHpMpUpdate(boolean isOwn) {
		int playerId = 0;
		if (isOwn)
			playerId = Game.player.id;
		else
			playerId = this.readInt();
		final byte updateFlags = this.readByte();
		BaseScreen target;
		if ((target = BaseScreen.findEntity(playerId)) != null) {
			if (isOwn) {
				Battle mine = Game.player;
				if ((updateFlags & 0x1) != 0) {
					int curHpFlat = this.readInt();
					if ((updateFlags & 0x40) != 0) {
						mine.setHpBonus(this.readInt());
					}
					if (Battle.currentHp > 0 && curHpFlat <= 0) {
						Game.timerActive = false;
						mine.setState(5);
					}
					Game.player.setHp(curHpFlat);
				}
				if ((updateFlags & 0x2) != 0) {
					int maxHpFlat = this.readInt();
					mine.stats[4] = maxHpFlat;
				}
				if ((updateFlags & 0x4) != 0) {
					int curMpFlat = this.readVarInt16();
					if ((updateFlags & 0x40) != 0) {
						mine.setMpBonus(this.readShortValue());
					}
					Game.player.setMp(curMpFlat);
				}
				if ((updateFlags & 0x8) != 0) {
					int maxMpFlat = this.readVarInt16();
					mine.stats[5] = maxMpFlat;
				}
			} else {
				if ((updateFlags & 0x1) != 0 || (updateFlags & 0x2) != 0) {
					int hpPct = this.readVarInt8();
					target.hpPercent = (byte) hpPct;
					if (hpPct <= 0)
						target.die();
				} else if (((updateFlags & 0x4) != 0 || (updateFlags & 0x8) != 0))
					target.mpPercent = (byte) this.readVarInt8();
			}
		}
	}

	private void skipUnusedFields() {
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
	}

	private void handleCharacterData() {
		Game.hideLoading();
		int entityId = this.readInt();
		Battle player;
		if ((player = BaseScreen.findPlayer(entityId)) == null)
			player = new Battle();
		String playerName = this.readString();
		player.name = playerName;
		int fieldIdx = 0;
		while (fieldIdx <= 6) {
			switch (fieldIdx) {
			case 0:
				player.appearance = this.readByte();
				break;
			case 1:
				player.style = this.readByte();
				break;
			case 2:
				player.variant = this.readByte();
				break;
			case 3:
				player.level = this.readByte();
				break;
			case 4:
				this.readInt();
				break;
			case 5:
				ItemGrid.posX = this.readInt();
				break;
			case 6:
				ItemGrid.posY = this.readInt();
				break;
			}
			++fieldIdx;
		}
		final int pointsValue = this.readInt();
		for (int statIdx = 0; statIdx < 15; ++statIdx)
			if (statIdx == 4)
				player.stats[statIdx] = this.readInt();
			else
				player.stats[statIdx] = this.readVarInt16();
		final int buffType = this.readVarInt8();
		int buffValue = -1;
		if (buffType > 0 && buffType <= 3)
			buffValue = this.readInt();
		if (Game.characterGrid == null)
			Game.characterGrid = new ItemGrid(1, 12, 2);
		else
			Game.characterGrid.clear();
		final byte invCount = this.readByte();
		int itemIdx = 0;
		while (itemIdx < invCount) {
			final DataReader reader = new DataReader(this.data,
					this.offset);
			Actor2 item = Actor2.read(reader);
			this.offset += reader.length();
			Game.characterGrid.put(item, item.slot);
			itemIdx++;
		}
		if (player.sprite == null)
			player.createSprite(player.name, player.id, player.appearance,
					player.style);
		this.updateCharacter(player, false);
		player.points = pointsValue;
		player.title = this.readSmallString();
		player.guild = this.readSmallString();
		this.readSmallString();
		this.readSlotItems(false);
		player.currency = this.readInt();
		ItemGrid.positionName = this.readSmallString();
		if (buffValue >= 0) {
			player.setBuff(buffType, 0, buffValue);
		}
		ItemGrid.setCharacter(player);
		Game.dialogName = playerName;
		Game.previousGrid = null;
		Game.currentGrid = Game.characterGrid;
		Game.currentGrid.setBounds(0, 0, 0, 0);
		Game.setState(1, false);
	}

	// Reads the two extra slots (10 and 11); for the equip grid only slots flagged as present are read.
	private void readSlotItems(boolean isMpSlot) {
		final ItemGrid d2 = (isMpSlot ? Game.equipGrid : Game.characterGrid);
		if (d2 == null)
			return;
		int slot = 0;
		while (slot < 2) {
			boolean hasItem = this.readByte() == 1;
			if (isMpSlot && !hasItem) {
				slot++;
			} else {
				final Actor2 item = new Actor2();
				byte itemTag = 0;
				itemTag = this.readByte();
				item.slot = (byte) (itemTag + 10);
				byte itemType = this.readByte();
				if (itemType == 0) {
					d2.remove((int) item.slot);
					++slot;
				} else {
					if (item.slot == 10) {
						item.itemId = (short) (itemType + 66 - 1);
						item.grade = this.readByte();
						switch (item.itemId) {
						case 66:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.getString(961)))))
									+ item.grade;
							break;
						case 67:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.getString(962)))))
									+ item.grade;
							break;
						case 68:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.getString(963)))))
									+ item.grade;
							break;
						case 69:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.getString(964)))))
									+ item.grade;
							break;
						case 70:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.getString(965)))))
									+ item.grade;
							break;
						}
					}
					if (item.slot == 11) {
						item.itemId = 65;
						item.grade = itemType;
						item.label = String.valueOf(String.valueOf(String
								.valueOf(String.valueOf(Game.getString(966)))))
								+ itemType;
					}
					item.quality = 3;
					item.amount = 1;
					byte propCount = this.readByte();
					if (propCount < 0)
						propCount = 0;
					item.props = new int[1][propCount];
					int propIdx = 0;
					while (propIdx < propCount) {
						item.props[0][propIdx] = this
								.readShortValue();
						++propIdx;
					}
					d2.put(item, item.slot);
					++slot;
				}
			}
		}
	}

	private void handleMapTransition() {
		this.readInt();
		Game.mapName = this.readString();
		Game.closeMenus();
		Game.loadMap();
		Game.resetView();
		Game.setState(5, true);
		Game.loadStep = 3;
	}

	private void handleReloadResources() {
		Game.hideLoading();
		ItemGrid.refreshAll();
		switch (this.readByte()) {
		case 0:
			Game.showMessage(Game.getString(967), true);
			break;
		case 1:
			Game.showMessage(Game.getString(969), true);
			break;
		case 2:
			Game.showMessage(Game.getString(968), true);
			break;
		case 3:
			Game.showMessage(Game.getString(970), true);
			break;
		case 4:
			Game.showMessage(Game.getString(971), true);
			break;
		}
		ItemGrid.toggle(false);
		Game.resetView();
		ItemGrid.selection = null;
		Game.closeMenus();
	}

	private void handleInventoryList() {
		Game.hideLoading();
		ItemGrid.refreshAll();
		ItemGrid.mode = 2;
		ItemGrid.listTotal = this.readInt();
		final byte count = this.readByte();
		int idx = 0;
		while (idx < count) {
			final DataReader reader = new DataReader(this.data,
					this.offset);
			final Actor2 chr = Actor2.read(reader);
			this.offset += reader.length();
			chr.slot = (byte) idx;
			if (Game.characterListGrid != null)
				Game.characterListGrid.put(chr, chr.slot);
			++idx;
		}
	}

	private void handleJoinPrompt() {
		int groupId = this.readInt();
		final int inviteId = this.readInt();
		this.stringLen = this.readInt();
		final String leaderName = this.readFixedString(0,
				this.stringLen);
		if (Battle.currentHp > 0) {
			if (Game.isDialogOpen()) {
				this.sendCode2253(inviteId);
				return;
			}
			Game.inviterName = leaderName;
			Game.inviteGroupId = groupId;
			Game.inviteId = inviteId;
			final String msg = String.valueOf(String.valueOf(String
					.valueOf(String.valueOf("^b").concat(
							String.valueOf(leaderName))))
					+ "^b" + Game.getText(221));
			Game.showConfirm(1, Game.getText(162), msg, 2, 30000L);
		} else
			this.sendJoinReply(groupId, inviteId, 3);
	}

	private void handleAddItem() {
		byte type = this.readByte();
		final DataReader reader = new DataReader(this.data,
				this.offset);
		Actor2 d2 = Actor2.read(reader);
		this.offset += reader.length();
		ItemGrid d3;
		(d3 = ItemGrid.forType(type, false, 0)).put(d2, d2.slot);
		Game.refreshGrid(type);
		if (Game.bagGrid.freeSlots() <= 3) {
			Game.showHint(21);
			Popup.show(65, 16, 180, 1, 5000, Game.getText(380));
			Game.hintTimes[2] = Game.currentTime();
		}
		ItemGrid.refreshAll();
	}

	private void handleSetMatrix() {
		for (int i = 0; i < PageCacheScreen.slots.length; ++i) {
			for (int j = 0; j < PageCacheScreen.slots[i].length; ++j)
				PageCacheScreen.slots[i][j] = this.readInt();
		}
		Game.applySlots();
	}

	private void handleContainerUpdate() {
		byte type = this.readByte();
		if (type == 2)
			ItemGrid.ownerId = this.readInt();
		ItemGrid d2 = ItemGrid.forType(type, true, this.readByte());
		int itemCount = this.readByte();
		int idx = 0;
		while (idx < itemCount) {
			final DataReader reader = new DataReader(this.data,
					this.offset);
			final Actor2 d3 = Actor2.read(reader);
			this.offset += reader.length();
			if (d2 != null)
				d2.put(d3, d3.slot);
			++idx;
		}
		if (type == 1)
			Game.equipGrid.update();
		if (type == 0) {
			final int hpItemCount = Game.bagGrid.countOf(512);
			final int mpItemCount = Game.bagGrid.countOf(1024);
			if ((hpItemCount <= 3 || mpItemCount <= 3) && Game.player.level > 5) {
				Game.showHint(2);
				Popup.show(65, 16, 180, 1, 5000, Game.getText(376));
			}
			if (Game.bagGrid.freeSlots() <= 3) {
				Game.showHint(21);
				Popup.show(65, 16, 180, 1, 5000, Game.getText(380));
				Game.hintTimes[2] = Game.currentTime();
			}
		}
		Game.refreshGrid(type);
		if (d2 == Game.storageGrid) {
			Game.setState(6, true);
			if (Game.isLoading())
				Game.hideLoading();
		}
	}

	private void handleWindowUpdate() {
		int mode = this.readByte();
		if (mode == 0) {
			int rawByte;
			int direction = ((rawByte = this.readByte()) >> 4 == 1) ? 1 : 0;
			if (direction == 1)
				Game.selectedNpc = null;
			ItemGrid.closable = (rawByte & 0xF) == 1;
			int npcId = this.readVarInt16();
			byte npcStatus = this.readByte();
			ItemGrid.npcIcon = this.readVarInt16();
			String npcMsg = this.readSmallString();
			String npcTitle = this.readSmallString();
			ItemGrid.pages.removeAllElements();
			ItemGrid.optionCount = this.readByte();
			if (ItemGrid.optionCount < 0)
				ItemGrid.optionCount = 0;
			ItemGrid.optionTexts = new String[ItemGrid.optionCount];
			ItemGrid.optionIndexes = new int[ItemGrid.optionCount];
			int i = 0;
			while (i < ItemGrid.optionCount) {
				ItemGrid.optionTexts[i] = this.readSmallString();
				ItemGrid.pages.addElement(null);
				ItemGrid.optionIndexes[i] = i;
				++i;
			}
			ItemGrid.npcStatus = npcStatus;
			Game.setState(2, true);
			Game.npcId = npcId;
			Game.npcTitle = npcTitle;
			Game.dialogName = npcMsg;
		} else {
			if (Game.isLoading())
				Game.hideLoading();
			if (Game.isMenuOpen(47) && 2 == Game.dialogMode) {
				byte slotIdx = this.readByte();
				ItemGrid.shopTitle = this.readSmallString();
				ItemGrid.shopId = this.readInt();
				byte itemCategory = this.readByte();
				ItemGrid g;
				if ((g = (ItemGrid) ItemGrid.pages
						.elementAt(slotIdx)) == null) {
					ItemGrid.shopPage = slotIdx;
					byte itemCount = this.readByte();
					ItemGrid g2;
					(g2 = new ItemGrid(0, itemCount, 1))
							.setBounds(2, 8, 80, 70);
					g2.sellMode = (itemCategory == 1);
					int itemIdx = 0;
					while (itemIdx < itemCount) {
						DataReader reader = new DataReader(this.data,
								this.offset);
						Actor2 d = Actor2.read(reader);
						this.offset += reader.length();
						d.price = this.readInt();
						short priceOverride;
						if ((priceOverride = this.readShortValue()) != -1)
							d.amount = priceOverride;
						d.description = this.readSmallString();
						d.slot = (byte) itemIdx;
						g2.put(d, d.slot);
						++itemIdx;
					}
					if (slotIdx < ItemGrid.pages.size() && slotIdx >= 0)
						ItemGrid.pages.setElementAt(g2, slotIdx);
					Game.currentGrid = g2;
					if (Game.openGrid != null)
						(Game.openGrid = Game.currentGrid).show();
				}
			}
		}
	}

}
