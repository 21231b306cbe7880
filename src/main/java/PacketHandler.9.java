import java.util.Vector;

public final class PacketHandler {
   public static int state = 0;
   private byte[] sendBuffer;
   private short sendLength = 0;
   public static Vector receivedPackets = new Vector<>();
   public long connectTime = Game.now();
   private byte[] receiveBuffer = null;
   private int receiveOffset = 0;
   private int receiveLength = 0;
   private int packetLength = 0;
   public static boolean waiting;
   private static int readResult;
   public SocketClient connection;
   private boolean connectFlag;

   private void handleOpenDialog() {
      byte result = readByte();
      if (result == 1) {
         readByte();
         int amount = readInt();
         Battle battle = BaseScreen.findBattle(readInt());
         if (battle != null) {
            if (battle == Game.player) {
               Game.showMessage(Game.getText(1102) + amount + "！", true);
            }

            // Clears alert 3 once the amount passes 10, matching the threshold used in
            // handleUpdateSlot.
            if (amount > 10) {
               Game.clearAlert(3);
            }
         }
      }

      Game.hideLoading();
   }

   private void handleUpdateSlot() {
      byte result = readByte();
      if (result == 1) {
         int index = readInt();
         int score = readInt();
         RankEntry entry;
         // The index is range-checked because it comes from the packet; the alert logic below
         // still runs for an out-of-range index.
         if (index < RankEntry.entries.size() && index >= 0 && (entry = (RankEntry)RankEntry.entries.elementAt(index)) != null) {
            entry.score = score;
            RankEntry.stats[3] = score;
         }

         // A score of 10 or less raises alert 3, and low-level players also get a tip popup for
         // five seconds.
         if (score <= 10) {
            Game.setAlert(3);
            if (Game.player.level < 30) {
               Popup.show(65, 16, 180, 1, 5000, Game.getTip(377));
            }
         } else if (score > 10) {
            Game.clearAlert(3);
         }
      }

   }

   private void handleMessageOk() {
      byte result = readByte();
      if (result == 1) {
         Game.showMessage(Game.getText(1103), true);
         refreshList((byte)0, 0, (byte)0);
      }

      Game.hideLoading();
   }

   private void handleSetText() {
      byte result = readByte();
      if (result == 1) {
         short index;
         // Only the highlighted entry's text updates the player's badge; any other index skips
         // reading the text bytes.
         if ((index = readShortValue()) != -1 && index == RankEntry.highlight) {
            byte length = readByte();
            Game.player.badge.text = readFixedString(0, length);
         }

         Game.showMessage(Game.getText(1104), true);
         refreshList((byte)0, 0, (byte)0);
      } else {
         Game.showMessage(Game.getText(1105), true);
      }

   }

   private void handleSetItemText() {
      byte result = readByte();
      if (result == 1) {
         Battle battle = BaseScreen.findBattle(readInt());
         if (battle != null && battle.badge != null) {
            byte length = readByte();
            battle.badge.text = readFixedString(0, length);
         }
      }

   }

   private void handleLoadPageTable() {
      byte result = readByte();
      // These three option fields are read before the result check, so they are consumed and
      // stored even when the result is not 1.
      RankEntry.optionA = (byte)readByte();
      RankEntry.optionB = readInt();
      RankEntry.optionC = (byte)readByte();
      if (result == 1) {
         byte count = readByte();
         RankEntry.entries.removeAllElements();
         RankEntry.highlight = -1;

         // The count is a signed byte, so a value above 127 reads as negative and the loop adds no
         // rows.
         for(int i = 0; i < count; ++i) {
            RankEntry entry;
            (entry = new RankEntry()).itemId = readShortValue();
            int category = readVarInt8();
            entry.score = readVarInt8();
            entry.category = category;
            // the high bit marks the highlighted entry
            if ((category >> 7 & 1) > 0) {
               RankEntry.highlight = i;
               entry.category = category - 128;
            }

            entry.level = readByte();
            entry.name = readFixedString(0, readByte());
            entry.setItem(entry.itemId, 0);
            entry.refresh(0);
            RankEntry.entries.addElement(entry);
         }

         Game.openScreen(48);
         Game.initList(RankEntry.entries.size(), 5);
         RankEntry.firstVisible = 0;
         RankEntry.selected = 0;
      }

   }

   public final void sendListRequest() {
      beginPacketWithId(4, (short)2600);
      flushBuffer();
   }

   public final void sendJoinRequest(int id) {
      beginPacketWithId(8, (short)2602);
      writeInt(id);
      flushBuffer();
   }

   public final void sendApply(int id) {
      beginPacketWithId(8, (short)2604);
      writeInt(id);
      flushBuffer();
   }

   public final void sendQuit(int id) {
      beginPacketWithId(8, (short)2606);
      writeInt(id);
      flushBuffer();
   }

   private void handleLoadList() {
      byte result = readByte();
      if (result == 1) {
         readInt();
         byte count = readByte();
         AccountScreen.entries.removeAllElements();
         AccountScreen entry;
         (entry = new AccountScreen()).label = Game.getText(1106);
         entry.accountId = -1;
         entry.shadowColor = -13032703;
         entry.textColor = -597591;
         AccountScreen.entries.addElement(entry);

         for(int i = 0; i < count; ++i) {
            (entry = new AccountScreen()).accountId = readVarInt16();
            readVarInt16();
            entry.textColor = readInt();
            entry.shadowColor = readInt();
            entry.label = readFixedString(0, readByte());
            AccountScreen.entries.addElement(entry);
         }

         AccountScreen.selected = 0;
         AccountScreen.scrollTop = 0;
         Game.openScreen(70);
         AccountScreen.setState(1);
      }

   }

   private void handleSetTitle() {
      byte result = readByte();
      if (result == 1) {
         AccountScreen.dataList = readFixedString(0, readByte());
         AccountScreen.setState(4);
      }

   }

   private void handleUpdateBinding() {
      // Result 4 carries a pending request id and a string instead of group details.
      if (readByte() != 4) {
         // A group id of -1 means the player has no group and no further group fields follow.
         if (readInt() != -1) {
            Game.player.groupId = readInt();
            Game.player.groupIcon = readInt();
            byte length = readByte();
            Game.player.groupName = readFixedString(0, length);
         } else {
            Game.player.groupName = null;
         }

         AccountScreen.setState(1);
      } else {
         Game.player.groupRequestId = readShortValue();
         readSmallString();
      }

   }

   private void handleRemoveEntry() {
      byte result;
      if ((result = readByte()) != 4) {
         String label = readFixedString(0, readByte());

         for(int i = 0; i < AccountScreen.entries.size(); ++i) {
            AccountScreen entry;
            if ((entry = (AccountScreen)AccountScreen.entries.elementAt(i)).label.equals(label)) {
               AccountScreen.entries.removeElementAt(i);
               // Result 1 removes the entry quietly; other non-4 results also show a notice naming
               // the removed label.
               if (result != 1) {
                  Game.showMessage(Game.getText(1107) + label + "】！", true);
               }
               break;
            }
         }
      } else {
         Game.player.groupRequestId = -1;
      }

   }

   private void handleUpdateEntry() {
      Battle battle;
      if (readByte() != 4) {
         if ((battle = BaseScreen.findBattle(readInt())) != null) {
            if (readInt() != -1) {
               battle.groupId = readInt();
               battle.groupIcon = readInt();
               battle.groupName = readFixedString(0, readByte());
            } else {
               battle.groupName = null;
            }
         }
      } else if ((battle = BaseScreen.findBattle(readInt())) != null) {
         battle.groupRequestId = readShortValue();
      }

   }

   public final void sendTargetedMessage(int code, int channel, String text, byte style) {
      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      // The 14 extra bytes cover the fixed fields written below; the text length is sent as one
      // byte, so text over 255 UTF-8 bytes gets a wrong length prefix.
      beginPacketWithId(length + 14, (short)1204);
      if (Game.chatTarget != null) {
         writeByte((byte)1);
         writeInt(Game.chatTarget.id);
      } else {
         writeByte((byte)0);
         writeInt(ItemGrid.selectedId);
      }

      writeInt2((short)code);
      writeByte((byte)channel);
      writeByte(style);
      writeByte((byte)length);
      writeBytes(data);
      flushBuffer();
   }

   public final void sendChannelMessage(int targetId, int channel, String text) {
      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      // Ten fixed bytes plus the text; as with the other chat packets the length prefix is a
      // single byte.
      beginPacketWithId(length + 10, (short)1200);
      writeInt(targetId);
      writeByte((byte)channel);
      writeByte((byte)length);
      writeBytes(data);
      flushBuffer();
   }

   public final void sendBroadcast(String text) {
      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      beginPacketWithId(length + 5, (short)1203);
      writeByte((byte)length);
      writeBytes(data);
      flushBuffer();
   }

   private void handleBroadcastMessage() {
      Game.broadcastId = readUnsignedInt();
      Game.broadcastType = readByte();
      Game.broadcastTime = readUnsignedInt();
      Game.broadcastSender = readFixedString(0, readByte());
      Game.broadcastText = readFixedString(0, readByte());
      Game.showNotice(23, Game.getText(249), "^b" + Game.broadcastSender + Game.getText(1108) + Game.broadcastType + Game.getText(1109) + Game.broadcastText + "^b", 282, 30000L);
   }

   private void handleLoadTable() {
      String table = readString();
      new StringBuffer("TempDebug Start receive CMG_STR = ").append(table).toString();
      String[] rows;
      // Rows split on semicolons and cells on commas; the column count comes from the first row
      // only, so a longer later row is cut and a shorter one leaves null cells.
      Game.tableRows = (byte)(rows = StringUtil.split(table, ";")).length;
      Game.tableColumns = (byte)StringUtil.split(rows[0], ",").length;
      // Row and column counts are stored as bytes, so more than 127 of either turns negative and
      // table allocation fails.
      Game.tableCells = new String[Game.tableRows][Game.tableColumns];

      for(int row = 0; row < Game.tableRows; ++row) {
         for(int column = 0; column < Game.tableColumns; ++column) {
            if (column < StringUtil.split(rows[row], ",").length) {
               Game.tableCells[row][column] = StringUtil.split(rows[row], ",")[column];
            }
         }
      }

      Game.hideLoading();
   }

   private void handleShowStyleCoin() {
      int uiStyle = readInt();
      new StringBuffer("receive uiStyle = ").append(uiStyle).toString();
      int coin = readInt();
      new StringBuffer("receive CMG_COIN = ").append(coin).toString();
      Game.hideLoading();
   }

   private void handleCheckResult() {
      byte result;
      if ((result = readByte()) == 1) {
         LoginScreen.startConnection(3);
      } else if (result == 0) {
         Game.showError(Game.getText(1112));
      }

      Game.hideLoading();
   }

   private void handleConfirm() {
      byte result = readByte();
      int alertId = readInt();
      byte hasText = readByte();
      String text = null;
      // The text is optional; when absent, the popup is shown with a null text.
      if (hasText == 1) {
         text = readSmallString();
      }

      if (result == 0) {
         Game.setAlert(alertId);
         Popup.show(65, 16, 180, 1, 5000, text);
         // Alert 20 also stamps the current time into slot 3 of the alert times.
         if (alertId == 20) {
            Game.alertTimes[3] = Game.now();
         }
      } else if (result == 1) {
         Game.clearAlert(alertId);
      }

   }

   private void handleLoginInfo() {
      byte result = readByte();
      LoginScreen.userName = readSmallString();
      LoginScreen.password = readSmallString();
      Game.closeDialog();
      if (result == 1) {
         Game.showDialog(26, Game.getText(1113), StringUtil.format(Game.getText(1114), LoginScreen.userName, LoginScreen.password), 0);
      } else {
         Game.showError(Game.getText(1115));
      }

      Game.hideLoading();
   }

   public final void sendTargetRequest() {
      if (Battle.target != null && !Game.player.isDead() && !Game.player.hasStatus(8)) {
         if (Battle.target.isTargetable()) {
            beginPacketWithId(8, (short)643);
            writeInt(Battle.target.id);
            flushBuffer();
         }

      }
   }

   public final void sendTargetAction(byte action, int targetId, int value) {
      beginPacketWithId(13, (short)644);
      // The action and value parameters are not written; the packet always carries action 0 and
      // value 0.
      writeByte((byte)0);
      writeInt(targetId);
      writeInt(0);
      flushBuffer();
   }

   public final void sendTargetSelect(int targetId) {
      beginPacketWithId(8, (short)645);
      writeInt(targetId);
      flushBuffer();
   }

   public final void sendText(String text) {
      if (text == null) {
         // A null text is sent as an empty string with length 0 rather than skipped.
         text = "";
      }

      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      beginPacketWithId(length + 12, (short)2153);
      writeInt(Game.roleId);
      writeInt(length);
      writeBytes(data);
      flushBuffer();
   }

   public final void sendTextList(String[] texts) {
      if (texts != null) {
         // A size of 0 is passed for packets whose body length varies with their content.
         beginPacketWithId(0, (short)2154);
         writeInt(Game.roleId);
         writeByte((byte)texts.length);

         for(int i = 0; i < texts.length; ++i) {
            writeString(texts[i]);
         }

         flushBuffer();
      }
   }

   public final void sendTextFor(int id, String text) {
      if (text != null) {
         byte[] data = StringUtil.getBytes(text, "UTF-8");
         beginPacketWithId(12 + data.length, (short)338);
         writeInt(id);
         writeInt(data.length);
         writeBytes(data);
         flushBuffer();
      }
   }

   public final void sendValues(int first, int second, int third, int fourth) {
      beginPacketWithId(20, (short)1125);
      writeInt(first);
      writeInt(second);
      writeInt(third);
      writeInt(fourth);
      flushBuffer();
   }

   public PacketHandler() {
      sendBuffer = new byte[1024];
      sendLength = 0;
   }

   public final boolean connect(String address, boolean flag) {
      // The flag argument is ignored and true is always passed.
      return openConnection(address, true, (String[])null);
   }

   public final boolean openConnection(String address, boolean connectFlag, String[] options) {
      if (connection != null && connection.isActive()) {
         connection.close();
         connection = null;
      }

      this.connectFlag = connectFlag;
      connection = new SocketClient(address, connectFlag, options);
      // Always returns false; the outcome of the connection is learned later through isActive and
      // state.
      return false;
   }

   public final boolean isConnected() {
      return connection == null ? false : connection.isActive();
   }

   public final void update() {
      // Connection state 2 is given 30 seconds from connectTime before it is closed; a connectTime
      // of 0, as set by disconnect, disables this timeout.
      if (connection != null && connection.state == 2 && connectTime > 0L) {
         long elapsed;
         if ((elapsed = Game.now() - connectTime) > 30000L) {
            connection.close();
         }
      }

      processIncoming();
   }

   public final void disconnect() {
      if (connection != null) {
         connection.close();
         connection.release();
         connection.active = false;
         connection = null;
      }

      connectTime = 0L;
      // The send buffer is dropped here and only the constructor allocates it, so any send after
      // disconnect has no buffer to write into.
      sendBuffer = null;
      LoginScreen.busy = false;
      TeamMenu.open = false;
   }

   private void handleLogin() {
      this.handleLoginResult(false);
   }

   private void handleLoginResult(boolean withOwner) {
      try {
         int creatureId = readInt();
         int param = readInt();
         Creature creature;
         if ((creature = BaseScreen.findCreature(creatureId)) == null) {
            creature = new Creature();
         }

         byte type = readByte();
         byte direction = readByte();
         short spriteId = readShortValue();
         byte status = readByte();
         int mapId = readInt();
         short x = readShortValue();
         short y = readShortValue();
         String name = readFixedString(0, readByte());
         byte subType = readByte();
         short targetX = 0;
         short targetY = 0;
         // Types 11 and 12 carry two extra coordinates and a mount flag; other types send none,
         // and targetX and targetY stay 0.
         if (type == 11 || type == 12) {
            targetX = readShortValue();
            targetY = readShortValue();
            creature.mounted = readByte() == 1;
            if (type == 12) {
               creature.resetState();
               creature.setAction(45);
            }
         }

         creature.alpha = 100;
         creature.owner = null;
         // Fields for the owner block are only read when the creature is on the current map; a
         // creature on another map leaves those bytes unread, so nothing after this packet body
         // may depend on them being consumed.
         if (mapId == Game.mapId) {
            if (withOwner) {
               if (readByte() == 1) {
                  byte faction = readByte();
                  byte look = readByte();
                  creature.owner = new Battle();
                  creature.owner.init("", 0, look, (byte)0);
                  creature.owner.faction = faction;
                  // Only reached when a ownership flag of 1 was read; if this flag is 1 but the
                  // earlier one was 0, owner is still null here and the catch below swallows the
                  // resulting exception, dropping the creature.
                  this.readAttributes(creature.owner, false);
               }

               if (readByte() == 1) {
                  byte length = readByte();
                  creature.owner.groupName = readFixedString(0, length);
                  creature.owner.groupId = readInt();
                  creature.owner.groupIcon = readInt();
               } else {
                  creature.owner.groupName = null;
               }
            }

            creature.spriteId = (short)spriteId;
            int spriteIndex = Game.getSpriteIndex(spriteId);
            creature.sprite = creature.owner == null ? SpriteCache.get(spriteIndex) : creature.owner.sprite;
            creature.setIdentity(name, creatureId, param);
            creature.place(mapId, x, y, direction);
            creature.type = type;
            creature.subType = subType;
            creature.targetX = targetX;
            creature.targetY = targetY;
            creature.state = status;
            // The creature is appended even when findCreature returned an existing one, so a
            // repeat login for the same id can place the same object in the list twice.
            BaseScreen.creatures.addElement(creature);
         }
      } catch (Exception e) {
      }

   }

   private void writePkOrder(byte order, BaseScreen challenger, BaseScreen accepter) {
      writeByte(order);
      if (challenger != null) {
         writeInt(challenger.id);
      } else {
         writeInt(Battle.defaultChallengerId);
      }

      if (accepter != null) {
         writeInt(accepter.id);
      } else {
         writeInt(Battle.defaultAccepterId);
      }

      if (challenger != null && accepter != null) {
         new StringBuffer("send order of pk ").append(order).append("challenger id").append(challenger.userId).append("accepter id").append(accepter.userId).toString();
      }
   }

   final void sendPkChallenge(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithId(13, (short)1260);
      this.writePkOrder((byte)1, challenger, accepter);
      flushBuffer();
   }

   final void sendPkAccept(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithId(13, (short)1260);
      this.writePkOrder((byte)2, challenger, accepter);
      flushBuffer();
   }

   final void sendPkRefuse(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithId(13, (short)1260);
      this.writePkOrder((byte)3, challenger, accepter);
      flushBuffer();
   }

   final void sendPkCancel(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithId(13, (short)1260);
      this.writePkOrder((byte)5, challenger, accepter);
      flushBuffer();
   }

   final void sendLogin() {
      if (Game.player != null) {
         beginPacketWithId(0, (short)400);
         writeInt(Game.serverId);
         writeInt(Game.player.id);
         writeInt(Game.player.mapId);
         writeShort((short)Game.player.tileX);
         writeShort((short)Game.player.tileY);
         writeBytes(Game.sessionData);
         new StringBuffer("LOGIN KEY = ").append(Game.loginKey).toString();
         byte[] data = StringUtil.getBytes(Game.loginKey, "UTF-8");
         writeInt(data.length);
         writeBytes(data);
         flushBuffer();
      }
   }

   private void sendRequestId(int id) {
      beginPacketWithId(0, (short)2253);
      writeInt(id);
      flushBuffer();
   }

   final void sendShortRequest(int value) {
      beginPacketWithId(0, (short)966);
      writeShort((short)value);
      flushBuffer();
   }

   final void sendFlag(byte flag) {
      beginPacketWithId(0, (short)2303);
      writeByte(flag);
      flushBuffer();
   }

   final void sendOptionIndexes() {
      beginPacketWithId(0, (short)2701);
      writeByte((byte)OptionsMenu.valueIndexes.length);
      writeBytes(OptionsMenu.valueIndexes);
      flushBuffer();
   }

   final void sendSkillSlots(int[] skills) {
      beginPacketWithId(0, (short)2707);
      byte count = 0;

      // First pass counts the non-empty slots because the count byte must precede the entries.
      for(int i = 0; i < skills.length; ++i) {
         if (skills[i] != 0) {
            ++count;
         }
      }

      writeByte(count);
      if (count == 0) {
         flushBuffer();
      } else {
         for(int i = 0; i < skills.length; ++i) {
            if (skills[i] != 0) {
               int slot = i + 1;
               Skill skill;
               (skill = Skill.findById(skills[i] & 0xfffffff)).setFlagged(true);
               // Keeps only bit 7 of the existing flags and puts the 1-based slot number in the
               // low bits; slot 0 is never sent, since index 0 becomes slot 1.
               skill.flags &= 0x80;
               skill.flags |= slot;
               writeInt(skills[i] & 0xfffffff);
               writeInt(skill.flags);
            }
         }

         flushBuffer();
      }
   }

   final void sendOptionCodes() {
      beginPacketWithId(0, (short)2702);
      short[] codes = OptionsMenu.buildOptionCodes(GameConfig.settings);
      writeByte((byte)codes.length);

      for(int i = 0; i < codes.length; ++i) {
         this.writeShort(codes[i]);
      }

      flushBuffer();
      OptionsMenu.applyOptions();
   }

   final void sendOptionValues() {
      beginPacketWithId(0, (short)2706);
      writeByte((byte)OptionsMenu.optionValues.length);
      writeBytes(OptionsMenu.optionValues);
      flushBuffer();
   }

   public final void sendStats() {
      String report = Stats.collect();
      beginPacketWithId(0, (short)3051);
      writeInt(Stats.category);
      writeInt(Stats.amount);
      byte[] data;
      // A null byte array writes a 4-byte zero, while a present one writes a 2-byte length, so the
      // two cases differ in width.
      if ((data = StringUtil.getBytes(report, "UTF-8")) == null) {
         writeInt(0);
      } else {
         writeShort((short)data.length);
         writeBytes(data);
      }

      flushBuffer();
   }

   public final void sendToggle(boolean enabled) {
      beginPacketWithId(0, (short)653);
      writeByte(enabled ? (byte)1 : (byte)0);
      flushBuffer();
   }

   private void readAttributes(Battle battle, boolean full) {
      if (battle != null) {
         if (full) {
            // The full form always carries all ten attributes in index order, then a trailing int
            // that is read and discarded to keep the stream aligned.
            for(int i = 0; i < 10; ++i) {
               battle.setAttribute((byte)i, this.readShortValue());
            }

            this.readInt();
         } else {
            // a bit mask tells which of the ten attributes follow
            short mask = this.readShortValue();

            for(int i = 0; i < 10; ++i) {
               // Bit i of the mask selects attribute i; for example a mask of 5 (bits 0 and 2)
               // means exactly two shorts follow, for attributes 0 and 2, in that order.
               if (((1 << i & 0xffff) & mask) != 0) {
                  battle.setAttribute(i, this.readShortValue());
               }
            }
         }

      }
   }
}
