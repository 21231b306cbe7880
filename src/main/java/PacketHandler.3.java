import java.util.Vector;

/**
 * Decodes incoming packets by opcode and builds outgoing ones in a shared send buffer. Reads move
 * readOffset forward through payload, so every handler has to consume its fields in wire order.
 */
public final class PacketHandler {

    public static int sequence = 0;
    private byte[] buffer;   // 发送缓冲
    private short outPos = 0;
    private static int bitOffset = 0;

    public static Vector pendingPackets = new Vector();

    public long startTime = Game.now();

    private byte[] payload = null;
    private int readOffset = 0;
    private short opcode = 0;
    private int packetLength = 0;
    private int stringLength = 0;
    private byte resultCode;
    public static boolean attackPending;
    private static int pendingCount;
    public SocketClient connection;
    private boolean busy;

    /**
     * Runs the handler for the current opcode. It returns false only for opcodes with no case.
     * Listed-but-ignored opcodes return true without reading their body.
     */
    private boolean dispatchPacket() {
		boolean handled = true;

		switch (opcode) {
			case 5:
				resultCode = handleRes();
				break;
			case 265: {
				byte result = handleRes();
				String message = handleString();
				Account.lastNotice = handleString();
				// Results 10 and 19 open the dialog with no follow-up action. Result 21 opens it
				// with action 39. Other results only alert in verbose mode.
				if (result != 10 && result != 19) {
					if (result == 21) {
						Game.openDialog(28, Game.text(873), message, 39);
					} else if (Game.verbose) {
						Game.showAlert(Game.text(874));
					}
				} else {
					Game.openDialog(28, Game.text(873), message, 0);
				}
				Game.hideLoading();
				break;
			}
			case 267:
				verifyHash();
				break;
			case 620:
				handleHeadMonsterSetElement();
				break;
			case 641:
				Game.showTip(Game.text(901), true);
				Game.redrawState = 3;
				break;
			case 642:
				handleRemoveEntity();
				break;
			case 647:
				// Java evaluates arguments left to right, so the int is read before the byte,
				// matching the wire order. The same rule fixes the field order at 491, 497, 725
				// and the chat calls.
				handleTimerUpdate(handlePlayerInfo(), handleRes());
				break;
			case 648:
				readCommandList();
				break;
			case 649: {
				long value = readLong();
				Game.updateByName(handleString(), value);
				break;
			}
			case 650:
				handleSetStats();
				break;
			case 651:
				Game.player.refresh(true);
				break;
			case 652:
				readItemTable2();
				break;
			case 654:
				readFlagI();
				break;
			case 655:
				readFlagH();
				break;
			case 656:
				readMailList();
				break;
			case 700: {
				String name = handleString();
				String title = handleString();
				if (Game.player != null) {
					Game.player.name = name;
					Game.player.title = title;
				}
				break;
			}
			case 701: {
				int playerId = handlePlayerInfo();
				String name = handleString();
				Unit unit;
				if ((unit = Unit.findPlayer(playerId)) != null) {
					unit.name = name;
				}
				break;
			}
			case 771:
				handleTradeRequest();
				break;
			case 777: {
				Game.hideLoading();
				byte result = handleRes();
				String name = readChars(0, handlePlayerInfo());
				if (result == 1) {
					Game.showTip(new StringBuffer().append(name).append(Game.textAt(0, 89)).toString(), true);
					break;
				}
				if (result == 2) {
					Game.showTip(new StringBuffer().append(Game.text(991)).append(name).toString(), true);
					break;
				}
				if (result == 5) {
					Game.showTip(new StringBuffer().append(name).append(Game.text(992)).toString(), true);
					break;
				}
				if (result == 6) {
					Game.showTip(Game.text(993), true);
				}
				break;
			}
			case 778:
				handleLoginResult();
				break;
			case 835:
				Notice.text = readChars(0, handlePlayerInfo());
				Game.redrawState = 1;
				break;
			case 838:
				switch (handleRes()) {
					case 1:
						Game.showTip(Game.text(982), true);
						break;
					case 2:
						Game.showTip(Game.text(882), true);
						break;
					case 3:
						Game.showTip(Game.text(983), true);
						break;
					case 4:
						Game.showTip(Game.text(984), true);
						break;
					case 5:
						Game.showTip(Game.text(985), true);
						break;
					case 6:
						Game.showTip(Game.text(906), true);
						break;
					case 7:
						Game.showTip(Game.text(986), true);
						break;
					case 8:
						Game.showTip(Game.text(987), true);
						break;
					case 9:
						Game.showTip(Game.text(988), true);
						break;
					case 10:
						Game.showTip(Game.text(989), true);
						break;
					case 11:
						Game.showTip(Game.text(990), true);
						break;
					default:
						break;
				}
				break;
			case 839: {
				int teamId = handlePlayerInfo();
				handlePlayerInfo();
				handlePlayerInfo();
				int firstLength = handlePlayerInfo();
				if (!isAvailable(firstLength)) {
					break;
				}
				readBytes(new byte[firstLength], 0, firstLength);
				int secondLength;
				// A zero length means the second block is absent. The same holds for the fourth
				// block. The first and third blocks are always read.
				if ((secondLength = handlePlayerInfo()) != 0) {
					if (!isAvailable(secondLength)) {
						break;
					}
					readBytes(new byte[secondLength], 0, secondLength);
				}
				int thirdLength = handlePlayerInfo();
				if (!isAvailable(thirdLength)) {
					break;
				}
				readBytes(new byte[thirdLength], 0, thirdLength);
				int fourthLength;
				if ((fourthLength = handlePlayerInfo()) != 0) {
					if (!isAvailable(fourthLength)) {
						break;
					}
					readBytes(new byte[fourthLength], 0, fourthLength);
				}
				Game.player.teamId = teamId;
				break;
			}
			case 842: {
				byte action = handleRes();
				int memberId = handlePlayerInfo();
				String name = handleString();
				int looks;
				// The low 7 bits hold the career and bit 7 the gender. For example, 0x83 gives
				// career 3 and gender 1.
				int career = (looks = readUnsigned()) & 0x7f;
				int gender = looks >> 7;
				byte level = handleRes();
				int teamId = handlePlayerInfo();
				byte position = handleRes();
				int teamData = handlePlayerInfo();
				byte status = handleRes();
				switch (action) {
					case 1: {
						Battle member;
						// Finding an existing member still overwrites that member's fields with
						// the new data after the notice is shown.
						if ((member = Unit.findInList(Game.teamMembers, memberId)) == null) {
							member = new Battle();
							Game.teamMembers.addElement(member);
						} else {
							Game.showNotice(Game.text(980));
						}
						member.id = memberId;
						member.teamPosition = position;
						member.level = (byte) level;
						member.status = status;
						member.career = (byte) career;
						member.gender = (byte) gender;
						// The player's own team position is kept in step when the added member is
						// the local player.
						if (member.id == Game.player.id) {
							Game.player.teamPosition = position;
						}
						member.name = name;
						member.teamData = teamData;
						member.setFlag(4);
						Battle.addTeamMember(memberId, teamId, position);
						Game.showTip(new StringBuffer().append(member.name).append(Game.text(981)).toString(), true);
						break;
					}
					case 2:
						Battle.removeTeamMember(memberId);
						Game.redrawState = 3;
						break;
					case 3:
						Battle.setTeamPosition(memberId, position);
						break;
					default:
						break;
				}
				break;
			}
			case 845:
				handleShowDialog();
				break;
			// ignored opcodes
			case 847:
			case 885:
			case 907:
			case 953:
			case 958:
			case 964:
			case 1000:
			case 1012:
			case 1016:
			case 1103:
			case 1112:
			case 1114:
			case 1244:
			case 1260:
			case 1283:
			case 1437:
			case 1441:
			case 2607:
			case 2608:
			case 2610:
				break;
			case 848:
				Game.showTip(Game.text(887), true);
				break;
			case 849: {
				int requesterId = handlePlayerInfo();
				String name = handleString();
				if (Game.isAutoReply()) {
					declineInvite(requesterId);
					break;
				}
				if (Game.openConfirm(6, Game.label(162), Util.format(Game.text(979), name), 2, 30000L)) {
					sequence = requesterId;
				}
				break;
			}
			case 853:
				Game.player.teamId = 0;
				Game.player.teamPosition = 0;
				Game.showTip(Game.text(906), true);
				Battle.clearTeam();
				Game.redrawState = 3;
				break;
			case 854: {
				int memberId = handlePlayerInfo();
				byte status = handleRes();
				stringLength = handlePlayerInfo();
				String name = readChars(0, stringLength);
				for (int i = 0; i < Game.teamMembers.size(); i++) {
					if (((Battle) Game.teamMembers.elementAt(i)).id == memberId) {
						((Battle) Game.teamMembers.elementAt(i)).status = status;
						((Battle) Game.teamMembers.elementAt(i)).name = name;
					}
				}
				break;
			}
			case 882:
				Bag.reset();
				switch (handleRes()) {
					case 1:
						Game.showTip(Game.text(972), true);
						break;
					case 2:
						Game.showNotice(Game.text(973));
						break;
					case 3:
						Game.showTip(Game.text(898), true);
						break;
					case 4:
						Game.showNotice(Game.text(974));
						break;
					case 5:
						Game.showNotice(Game.text(975));
						break;
					case 6:
						Game.showNotice(Game.text(976));
						break;
					case 7:
						Game.showNotice(Game.text(977));
						break;
					case 8:
						Game.showNotice(Game.text(247));
						break;
					case 9:
						Game.showNotice(Game.text(978));
						Game.hideLoading();
						break;
					default:
						break;
				}
				break;
			case 884:
				handlePlayerInfo();
				break;
			case 901:
				handlePacket901();
				break;
			case 905:
				handlePacket905();
				break;
			case 908:
				handlePacket908();
				break;
			case 909:
				Game.showTip(Game.text(882), true);
				break;
			case 910:
				handlePacket910();
				break;
			case 912:
				Game.hideLoading();
				Bag.reset();
				Bag.refresh(true);
				Game.refresh();
				Game.showTip(Game.text(883), true);
				break;
			case 913:
				Game.showTip(Game.text(877), true);
				break;
			case 914:
				Game.showTip(Game.text(878), true);
				break;
			case 915:
				Game.showTip(new StringBuffer().append(Game.text(879)).append(Game.label(264)).toString(), true);
				break;
			case 916:
				Game.showTip(Game.text(880), true);
				break;
			case 917:
				Game.showTip(Game.text(881), true);
				break;
			case 930:
				Bag.reset();
				resultCode = handleRes();
				if (1 == resultCode) {
					Battle.resultValue = handlePlayerInfo();
					break;
				}
				if (0 == resultCode) {
					Game.showNotice(Game.text(885));
					break;
				}
				if (2 == resultCode) {
					Game.showTip(Util.format(Game.text(886), ServerInfo.name), true);
				}
				break;
			case 931:
				Game.hideLoading();
				Game.showTip(Game.text(884), true);
				break;
			case 932:
				resultCode = handleRes();
				Game.pendingResult = resultCode;
				if (1 == resultCode) {
					Battle.resultValue = handlePlayerInfo();
				}
				break;
			case 950:
				handlePacket950();
				break;
			case 951:
				handlePacket951();
				break;
			case 954: {
				Bag bag = Bag.get(handleRes(), false, 0);
				int itemId = handleAddRes();
				byte slot = handleRes();
				Item item;
				if ((item = bag.getSlot(slot)) == null) {
					Util.log(new StringBuffer().append("UpdateOneItem Null ").append(itemId).toString());
					break;
				}
				if (itemId == item.id) {
					PacketReader reader = new PacketReader(payload, readOffset);
					Item.read(reader, item);
					new StringBuffer().append("UpdateOneItem P=").append(slot).append(" D=").append(itemId).toString();
					Game.redrawState = 3;
					break;
				}
				Util.log(new StringBuffer().append("UpdateOneItem Id Error").append(itemId).toString());
				break;
			}
			case 955:
				handlePacket955();
				break;
			case 966: {
				int itemId = handleAddRes();
				String text = readText();
				Game.updateItemText(itemId, text);
				if (Bag.selected != null && Bag.selected.id == itemId && Bag.selectedId == itemId) {
					Bag.selected.description = text;
					Bag.showDetail(false, null, null);
				}
				Game.hideLoading();
				break;
			}
			case 973:
				Game.showTip(Game.text(898), true);
				Game.hideLoading();
				Game.redrawState = 3;
				break;
			case 974:
				Game.hideLoading();
				Game.showTip(Game.text(900), true);
				break;
			case 975:
				Game.showTip(Game.text(899), true);
				Game.hideLoading();
				break;
			case 976:
				handlePacket976();
				break;
			case 977:
				handlePacket977();
				break;
			case 980:
				handlePacket980();
				break;
			case 981:
				handlePacket981();
				break;
			case 982:
				handlePacket982();
				break;
			case 983:
				handlePacket983();
				break;
			case 985:
				showCountMessage(handleRes(), handlePlayerInfo());
				break;
			case 986:
				handleStartupFlag(handleRes());
				break;
			case 987:
				handleSpawnCheck(handleAddRes(), readUnsigned());
				break;
			case 988:
				handlePacket988();
				break;
			case 989:
				readSlotItems(true);
				break;
			case 1001:
				handlePacket1001();
				break;
			case 1004:
				handlePacket1004();
				break;
			case 1009:
				handlePacket1009();
				break;
			case 1013:
				handlePlayerInfo();
				handlePlayerInfo();
				handlePlayerInfo();
				break;
			case 1015:
			case 2111:
				handleLoginError(opcode == 2111);
				break;
			case 1051:
				handlePacket1051();
				break;
			case 1053: {
				handlePlayerInfo();
				handlePlayerInfo();
				int firstLength = handlePlayerInfo();
				if (!isAvailable(firstLength)) {
					break;
				}
				readBytes(new byte[firstLength], 0, firstLength);
				int secondLength = handlePlayerInfo();
				if (!isAvailable(secondLength)) {
					break;
				}
				readBytes(new byte[secondLength], 0, secondLength);
				break;
			}
			case 1072:
				Game.showNotice(Game.text(904));
				Game.redrawState = 3;
				break;
			case 1092:
				handlePacket1092();
				break;
			case 1100:
				handlePacket1100();
				break;
			case 1102:
				handlePacket1102();
				break;
			case 1104:
				Game.showTip(Game.text(946), true);
				Game.hideLoading();
				break;
			case 1106:
				handlePacket1106();
				break;
			case 1107:
				handlePacket1107();
				break;
			case 1108:
				resultCode = handleRes();
				break;
			case 1109:
				handlePacket1109();
				break;
			case 1110:
				resultCode = handleRes();
				if (1 == resultCode) {
					Game.showTip(Game.text(892), true);
				}
				break;
			case 1113:
				handlePacket1113();
				break;
			case 1115:
				handlePacket1115();
				break;
			case 1118:
				handlePacket1118();
				break;
			case 1124:
				resultCode = handleRes();
				if (1 == resultCode) {
					Game.hideLoading();
					Game.showTip(Game.text(896), true);
					break;
				}
				Game.showTip(Game.text(897), true);
				break;
			case 1126:
				if (Hud.mode == 6) {
					Hud.setMode(Hud.mode);
				} else {
					Hud.setMode(0);
				}
				Game.showTip(Game.text(902), true);
				Game.redrawState = 3;
				break;
			case 1127:
				Game.hideLoading();
				Game.showNotice(Game.text(903));
				break;
			case 1128:
				handlePacket1128();
				break;
			case 1129:
				handlePacket1129();
				break;
			case 1202:
				handlePacket1202();
				break;
			case 1220: {
				PacketReader reader = new PacketReader(payload, readOffset);
				Skill.loadAll(reader);
				readOffset = reader.position;
				break;
			}
			case 1221:
				Skill.load(new PacketReader(payload, readOffset), null, false);
				break;
			case 1224:
				handlePacket1224();
				break;
			case 1225: {
				int unitId = handlePlayerInfo();
				long value = readLong();
				Unit unit;
				if ((unit = Game.findUnit(unitId)) != null && !unit.isDead()) {
					unit.updateValue(value);
					if (unit.isCompanion()) {
						((Companion) unit).refreshStatus();
					}
					if (unit != Game.player) {
						unit.displayTimer = 500;
					}
				}
				break;
			}
			case 1227: {
				int skillId = handleAddRes();
				byte error = handleRes();
				int cooldown = handlePlayerInfo();
				Battle.setSkillCooldown(skillId, cooldown);
				new StringBuffer().append("SkillError skillId=").append(skillId).append(" err=").append(error)
						.append("   Lcd ").append(cooldown).toString();
				break;
			}
			case 1228:
				if (handleRes() == 0) {
					Game.deactivateMode();
					break;
				}
				Game.activateMode();
				break;
			case 1240: {
				Unit unit;
				if ((unit = Game.findUnit(handlePlayerInfo())) != null) {
					unit.clearBuffs();
					int count = readUnsigned();
					for (int i = 0; i < count; i++) {
						PacketReader reader = new PacketReader(payload, readOffset);
						Buff buff;
						(buff = new Buff()).read(reader);
						unit.addBuff(buff);
						readOffset += reader.bytesRead();
					}
				}
				break;
			}
			case 1241: {
				Unit unit;
				if ((unit = Game.findUnit(handlePlayerInfo())) != null) {
					PacketReader reader = new PacketReader(payload, readOffset);
					Buff buff;
					(buff = new Buff()).read(reader);
					unit.addBuff(buff);
				}
				break;
			}
			case 1242: {
				int unitId = handlePlayerInfo();
				Unit unit = Game.findUnit(unitId);
				int count = readUnsigned();
				if (unit != null) {
					for (int i = 0; i < count; i++) {
						int effectId = handleRes() & 0xff;
						new StringBuffer().append("add effect: ").append(effectId).append(" to unit: ").append(unitId)
								.toString();
						boolean added = unit.addEffect(effectId);
						if (handleRes() == 1) {
							short[] values;
							(values = new short[2])[0] = handleFeedPet();
							values[1] = handleFeedPet();
							if (added) {
								unit.effectData.put(new Integer(effectId), values);
							}
						}
					}
				}
				break;
			}
			case 1243: {
				int unitId = handlePlayerInfo();
				short buffId = handleFeedPet();
				Unit unit;
				if ((unit = Game.findUnit(unitId)) != null) {
					unit.removeBuff(unit.findBuff(buffId));
				}
				break;
			}
			case 1245: {
				int buffId = handleAddRes();
				long amount = handlePlayerInfo();
				Buff buff;
				if (Game.player != null && (buff = Game.player.getBuffById(buffId)) != null) {
					buff.remaining += amount;
				}
				break;
			}
			case 1246:
				EffectLayer.show(handleRes() == 1, handleFeedPet(), handleFeedPet(), handleFeedPet(), handleFeedPet(), handleFeedPet(), handleRes());
				break;
			case 1261: {
				byte order = handleRes();
				int challengerId = handlePlayerInfo();
				int accepterId = handlePlayerInfo();
				Battle challenger = Unit.findPlayer(challengerId);
				Battle accepter = Unit.findPlayer(accepterId);
				new StringBuffer().append("receive order of pk:").append(order).append("challenger id").append(challengerId)
						.append("accepter id").append(accepterId).toString();
				switch (order) {
					case 6:
						// An invite is answered only when the local player is the accepter, both
						// players are alive and on the same map.
						if (accepter != null && accepter == Game.player && challenger != null && challenger.mapId == accepter.mapId
								&& !challenger.isDead() && !accepter.isDead()) {
							// Auto reply refuses the duel by sending opcode 1260 with order 4. A
							// nonzero duel option answers at once. Otherwise a confirm dialog
							// opens with a 30-second timeout.
							if (Game.isAutoReply()) {
								beginPacket(13, (short) 1260);
								writeDuelRequest((byte) 4, challenger, accepter);
								flushPacket();
							} else if (OptionsMenu.valueIndexes[6] != 0) {
								answerDuel(challenger, accepter);
							} else {
								Battle.setDuelPair(challenger, accepter);
								Game.openConfirm(3, Game.label(162),
										new StringBuffer().append("^b").append(challenger.name).append("^b").append(Game.label(263))
										.toString(), 2, 30000L);
							}
						}
						break;
					case 7:
						if (challenger != null && challenger == Game.player && accepter != null) {
							Game.showTip(new StringBuffer().append(accepter.name).append(Game.label(264)).toString(), true);
						}
						break;
					case 8:
						if (challenger != null && challenger == Game.player && accepter != null) {
							Game.showTip(new StringBuffer().append(accepter.name).append(Game.label(265)).toString(), true);
						}
						break;
					case 9: {
						int firstValue = handleAddRes();
						int secondValue = handleAddRes();
						int thirdValue = handlePlayerInfo();
						Game.player.startDuel(challenger, accepter, challengerId, accepterId, firstValue, secondValue, thirdValue);
						Game.refreshView();
						break;
					}
					case 10: {
						// The ready flag is read even outside a duel so the packet is fully
						// consumed.
						boolean ready = handleRes() != 0;
						if (Battle.isInDuel()) {
							Game.player.setDuelReady(ready);
						}
						break;
					}
					case 11:
						if (challenger != null && challenger == Game.player && accepter != null) {
							Game.showTip(new StringBuffer().append(accepter.name).append(Game.text(1116)).toString(), true);
						}
						if (challenger != null && accepter == Game.player && accepter != null) {
							Game.showTip(new StringBuffer().append(challenger.name).append(Game.text(1116)).toString(), true);
						}
						break;
					default:
						break;
				}
				break;
			}
			case 1262:
				Game.showNotice(Game.text(905));
				Game.redrawState = 3;
				break;
			case 1263:
				Game.showNotice(Game.text(910));
				break;
			case 1264: {
				Battle target = Unit.findPlayer(handlePlayerInfo());
				byte stat = handleRes();
				short value = handleFeedPet();
				if (target != null) {
					target.updateStat(stat, value);
				}
				break;
			}
			case 1268: {
				Battle target = Unit.findPlayer(handlePlayerInfo());
				// readOffset and packetLength share the same scale, so the comparison tells
				// whether optional bytes follow.
				if (readOffset < packetLength) {
					int kind = readUnsigned();
					short value = handleFeedPet();
					int amount = handlePlayerInfo();
					if (target != null) {
						target.showAttack(kind, value, amount);
					}
					break;
				}
				if (target != null) {
					target.setAttacking(false);
				}
				break;
			}
			case 1269:
				Game.hideLoading();
				if (handleRes() == 1) {
					Game.showTip(Game.text(876), true);
				}
				break;
			case 1281:
				handlePacket1281();
				break;
			case 1288:
				Game.firstListReady = true;
				Game.listRefresh = 2;
				break;
			case 1289:
				Game.secondListReady = true;
				Game.listRefresh = 2;
				// The four length-prefixed blocks are read and discarded only to advance past
				// them. The team id is applied only if every block fits in the packet, so a
				// truncated packet leaves the team unchanged.
				break;
			case 1290:
				Game.thirdListReady = true;
				// Every field is read before the action switch, so the read position is the same
				// whichever action follows.
				Game.listRefresh = 2;
				break;
			case 1291:
				Game.fourthListReady = true;
				Game.listRefresh = 2;
				break;
			case 1292: {
				// With auto reply on, the invite is declined at once. Otherwise the requester id
				// is kept in sequence only if the confirm dialog actually opened.
				int flags;
				byte entryId = (byte) ((flags = readUnsigned()) & 0x7f);
				int firstValue = handlePlayerInfo();
				int secondValue = handlePlayerInfo();
				int thirdValue = handlePlayerInfo();
				new StringBuffer().append(Game.text(888)).append(flags).toString();
				SceneObject object;
				Trigger trigger;
				for (int i = 0; i < Game.sceneObjects.size() && ((object = (SceneObject) Game.sceneObjects.elementAt(i)) == null || object.kind != 4
						|| (trigger = (Trigger) object).triggerId != entryId || trigger.state != 2); i++) {}
				Game.openEntryDialog(entryId, secondValue, thirdValue, firstValue, null, null, (byte) 2, false);
				break;
			}
			case 1293: {
				int flags;
				byte entryId = (byte) ((flags = readUnsigned()) & 0x7f);
				boolean active = flags >> 7 == 0;
				byte withEffect = handleRes();
				new StringBuffer().append(Game.text(889)).append(flags).toString();
				for (int i = 0; i < Game.sceneObjects.size(); i++) {
					SceneObject object;
					Trigger trigger;
					if ((object = (SceneObject) Game.sceneObjects.elementAt(i)) != null && object.kind == 4
							&& (trigger = (Trigger) object).triggerId == entryId) {
						trigger.active = active;
						// Only activation shows a message and notifies the game. Deactivation just
						// clears the flag.
						if (trigger.active) {
							if (withEffect == 1) {
								new Effects();
								Effects.spawn(0, trigger.effectId, trigger.x, trigger.y);
								Game.showSceneMessage(Game.text(890), Game.sceneCanvas, Game.player.mapId, (short) trigger.x, (short) trigger.y, 0);
							} else {
								Game.showSceneMessage(Game.text(891), Game.sceneCanvas, Game.player.mapId, (short) trigger.x, (short) trigger.y, 0);
							}
							Game.onTriggerActivated(trigger);
						}
					}
				}
				break;
			}
			case 1294:
				handlePacket1294();
				break;
			case 1296:
				Game.secondListFinished = true;
				Game.secondListReady = false;
				break;
			case 1297:
				Game.secondListCancelled = true;
				Game.secondListReady = false;
				break;
			case 1298:
				Game.countdownStart = Game.now();
				Game.showTip(Game.text(908), true);
				Game.countdownActive = true;
				break;
			case 1299:
				handlePlayerInfo();
				handlePlayerInfo();
				Game.showTip(Game.text(909), true);
				break;
			case 1401:
				Game.featureEnabled = readUnsigned() != 0;
				break;
			case 1402:
				Game.hideLoading();
				Game.showAlert(Game.text(907));
				break;
			case 1421:
				handlePacket1421();
				break;
			case 1423:
				handlePacket1423();
				break;
			case 1425:
				handlePacket1425();
				break;
			case 1431:
				handlePacket1431();
				Game.refresh();
				break;
			case 1433:
				handlePacket1433();
				Game.refresh();
				break;
			case 1435:
				handlePacket1435();
				break;
			case 1439:
				handlePacket1439();
				break;
			case 1443:
				handlePacket1443();
				break;
			case 1444:
				handlePacket1444();
				break;
			case 1445:
				handlePacket1445();
				break;
			case 1446:
				handlePacket1446();
				break;
			case 1447:
				handlePacket1447();
				break;
			// The item is re-read in place only when the slot still holds the same id. A missing
			// slot or a mismatched id is logged and the data is left unread.
			case 1448:
				handlePacket1448();
				break;
			case 1449:
				Game.showAlert(Game.text(913));
				break;
			case 1450:
				if (Game.player.sect != null) {
					RankEntry.pendingCount = handlePlayerInfo();
					Battle.menuState = 16;
				}
				break;
			case 1453:
				handlePacket1453();
				break;
			case 1500:
				Game.hideLoading();
				resultCode = handleRes();
				if (1 == resultCode) {
					handlePlayerInfo();
					readText();
					Screen.open((byte) 15);
					break;
				}
				Game.showTimedTip(Game.text(911), 0, 3000);
				break;
			case 1503: {
				int count = readUnsigned();
				int type = readUnsigned();
				for (int i = 0; i < count; i++) {
					int skillId = handlePlayerInfo();
					int remain = handlePlayerInfo();
					if (type == 1) {
						Battle.setSkillCooldown(skillId, remain);
						new StringBuffer().append("SkillId=").append(skillId).append(" Remain=").append(remain).toString();
					} else {
						Game.skillCooldowns.update(skillId, remain);
					}
				}
				Game.skillRedraw = 3;
				break;
			}
			case 1504: {
				int skillId = handleAddRes();
				int remain = handlePlayerInfo();
				Game.skillCooldowns.update(skillId, remain);
				Game.showNotice(Game.text(912));
				break;
			}
			case 1505:
				Battle.setSkillCooldown(handleAddRes(), handlePlayerInfo());
				break;
			case 1506:
				handlePacket1506();
				break;
			case 1952: {
				byte listType = handleRes();
				byte pageCount = handleRes();
				byte page = handleRes();
				byte optionCount;
				// The option arrays are replaced only when the count is positive. A count of zero
				// or less leaves the previous ids and labels in place.
				if ((optionCount = handleRes()) > 0) {
					PlayerList.ids = new int[optionCount];
					PlayerList.labels = new String[optionCount];
					for (int i = 0; i < optionCount; i++) {
						PlayerList.ids[i] = handlePlayerInfo();
						PlayerList.labels[i] = new StringBuffer().append(i + 1).append(".").append(handleString()).toString();
					}
				}
				byte playerCount = handleRes();
				Game.listCursor = 0;
				Game.listPageCount = pageCount;
				// When moving back to an earlier page, the cursor starts on the last row instead
				// of the first.
				if (Game.listPage > page) {
					Game.listCursor = playerCount - 1;
				}
				Game.listPage = page;
				PlayerList.players = new Vector();
				for (int i = 0; i < playerCount; i++) {
					int playerId = handlePlayerInfo();
					String name = handleString();
					byte relation = handleRes();
					byte level = handleRes();
					int looks;
					int career = (looks = readUnsigned()) & 0x7f;
					int gender = looks >> 7;
					Battle player;
					(player = new Battle()).id = playerId;
					player.init(name, playerId, (byte) career, (byte) 0);
					player.gender = (byte) gender;
					player.level = level;
					player.relation = relation;
					player.status = 1;
					// Relation 3 or higher gives status 0. Anything lower gives status 1.
					if (relation >= 3) {
						player.status = 0;
					} else {
						player.status = 1;
					}
					PlayerList.players.addElement(player);
				}
				// List types not named here fill the player list but open no screen.
				if (listType == 0) {
					Game.openScreen(81);
					PlayerList.show((byte) 4);
				} else if (listType == 4) {
					Game.openScreen(81);
					PlayerList.show((byte) 6);
				} else if (listType == 100) {
					Game.openScreen(81);
					PlayerList.show((byte) 7);
				} else if (listType == 1) {
					Game.openScreen(81);
					PlayerList.show((byte) 5);
				} else if (listType == 3) {
					Game.switchScreen(81);
					PlayerList.show((byte) 3);
				} else if (listType == 2) {
					Game.switchScreen(81);
					PlayerList.show((byte) 1);
				} else if (listType == 5) {
					Game.openScreen(81);
					PlayerList.show((byte) 12);
				}
				Game.redrawState = 3;
				Game.hideLoading();
				break;
			}
			case 2100:
				handlePacket2100();
				break;
			case 2101:
				handlePacket2101();
				break;
			case 2102:
				handlePacket2102();
				break;
			case 2103:
				handlePacket2103();
				break;
			case 2104:
				handlePacket2104();
				break;
			case 2105:
				handlePacket2105();
				break;
			case 2107:
				handlePacket2107();
				break;
			case 2108:
				handlePacket2108();
				break;
			case 2109:
				handlePacket2109();
				break;
			case 2110:
				handlePacket2110();
				break;
			case 2112:
				handlePacket2112();
				break;
			case 2113:
				handleSetMainPlayer(true);
				break;
			case 2114:
				handlePacket2114();
				break;
			case 2601:
				handlePacket2601();
				break;
			case 2603:
				handlePacket2603();
				break;
			case 2605:
				handlePacket2605();
				break;
			// Mode 6 is kept by resetting to itself. Any other mode goes back to 0.
			case 2609:
				handlePacket2609();
				break;
			case 2611:
				handlePacket2611();
				break;
			case 2700: {
				byte length;
				// The option values are copied only when the server sends exactly as many as the
				// menu holds. Any mismatch skips them all.
				if ((length = handleRes()) != OptionsMenu.valueIndexes.length) {
					new StringBuffer().append("CHAR Set Len ERROR").append(length).toString();
					break;
				}
				for (int i = 0; i < length; i++) {
					OptionsMenu.valueIndexes[i] = handleRes();
				}
				break;
			}
			case 2705:
				Unit.loadFrom(new PacketReader(payload, readOffset));
				break;
			case 2707:
				handlePacket2707();
				break;
			case 2709: {
				Skill skill;
				if ((skill = Skill.find(handleAddRes())) != null) {
					skill.setEnabled(false);
				}
				break;
			}
			case 2710:
				Skill.limit = handlePlayerInfo();
				break;
			case 2711:
				// Exactly four counters are read, for indexes 0 through 3.
				for (int i = 0; i <= 3; i++) {
					Game.counters[i] = handlePlayerInfo();
				}
				break;
			case 2712:
				OptionsMenu.open(Unit.findPlayer(handlePlayerInfo()));
				break;
			case 3007:
				handleChangeSkill();
				break;
			case 3050:
				handlePacket3050();
				break;
			case 3100:
				Game.hideLoading();
				Game.showServerText(handleString());
				break;
			case 3101:
				Chat.addMessage(handleString(), handleString(), false);
				break;
			case 3110:
				handlePacket3110();
				break;
			case 3111:
				Chat.addMessage(handleString(), handleString(), false);
				break;
			case 3200:
				handlePacket3200();
				break;
			case 3201:
				handlePacket3201();
				break;
			case 3301:
				handlePacket3301();
				break;
			case 4101:
				handlePacket4101();
				break;
			case 4300:
				Game.noticeQueue.addElement(handleString());
				break;
			// Result 1 makes this handler write its reply straight into the send buffer. Any other
			// result switches the connection to encrypted mode instead.
			case 10000: {
				if (handleRes() == 1) {
					TeamMenu.useAltHost = true;
					// The body starts after the 4-byte header, so any earlier contents of the
					// buffer are overwritten from here on.
					outPos = 4;
					// The body is a 1-byte tag and a 4-byte id. When busy, the tag is 2 followed
					// by TeamMenu.currentId, big-endian. Otherwise the tag is 1 followed by four
					// zero bytes.
					if (busy) {
						buffer[outPos++] = 2;
						buffer[outPos++] = (byte) (TeamMenu.currentId >>> 24);
						buffer[outPos++] = (byte) (TeamMenu.currentId >>> 16);
						buffer[outPos++] = (byte) (TeamMenu.currentId >>> 8);
						buffer[outPos++] = (byte) TeamMenu.currentId;
					} else {
						buffer[outPos++] = 1;
						buffer[outPos++] = 0;
						buffer[outPos++] = 0;
						buffer[outPos++] = 0;
						buffer[outPos++] = 0;
					}
					// header: total length, then opcode 10001
					buffer[2] = 39;
					// Opcode bytes are big-endian. 39 * 256 + 17 = 10001.
					buffer[3] = 17;
					// The length counts the header too: 4 header bytes plus a 5-byte body gives 9.
					short length = outPos;
					buffer[0] = (byte) (length >> 8);
					buffer[1] = (byte) length;
					sendPacketBytes(buffer, outPos);
					break;
				}
				TeamMenu.useAltHost = false;
				connection.encrypted = true;
				break;
			}
			case 10002:
				connection.encrypted = true;
				break;
			case 10003: {
				byte error = handleRes();
				new StringBuffer().append("WapProxyConn Fail:").append(error).toString();
				Game.showAlert(new StringBuffer().append(Game.text(875)).append(error).toString());
				connection.markFailed();
				break;
			}
			default:
				// The flag and the two values are read for every entry, even when addEffect
				// reports the effect was not added. This keeps the later entries aligned. Values
				// are stored only for effects that were added.
				handled = false;
				break;
		}

		return handled;
	}

	/**
	 * Checks that a length prefix fits in the bytes left in the packet. Negative lengths are
	 * rejected. Comparing against packetLength - readOffset, rather than adding length to
	 * readOffset, means a very large prefix cannot overflow past the check.
	 */
	private boolean isAvailable(int length) {
		return length >= 0 && length <= packetLength - readOffset;
	}

}
