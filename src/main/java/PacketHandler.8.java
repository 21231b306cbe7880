import java.util.Vector;

/**
 * Builds outgoing packets (an id plus a declared length, then the fields in order, then a flush)
 * and parses some incoming replies by advancing readOffset through payload. Field order inside
 * each send method is the wire layout, so reordering writes changes what the other side reads.
 */
public final class PacketHandler {

    public static int sequence       = 0;
    private static int bitOffset;
    public static Vector pendingPackets = new Vector();
    public long        startTime     = Game.currentTime();
    private byte[] payload       = null;
    private int readOffset    = 0;
    private int packetLength    = 0;
    private int stringLength    = 0;
    public static boolean attackPending;
    private static int pendingCount;
    public SocketClient       connection;

    public final void sendAck() {
        beginPacketWithId(4, (short) 0x324);
        flushBuffer();
    }

    public final void sendNack() {
        beginPacketWithId(4, (short) 0x32f);
        flushBuffer();
    }

    public final void sendByteOp(int id, byte value) {
        beginPacketWithId(9, (short) 0x329);
        writeInt(id);
        writeByte(value);
        flushBuffer();
    }

    public final void sendRemove(int id) {
        beginPacketWithId(8, (short) 0x32d);
        writeInt(id);
        flushBuffer();
    }

    public final void sendSelect(int id) {
        beginPacketWithId(8, (short) 0x302);
        writeInt(id);
        flushBuffer();
    }

    public final void sendIntByteOp(int id, int value) {
        beginPacketWithId(9, (short) 0x304);
        writeInt(id);
        writeByte((byte) value);
        flushBuffer();
    }

    public final void sendToggle(int id) {
        beginPacketWithId(8, (short) 0x305);
        writeInt(id);
        flushBuffer();
    }

    public final void sendUpdate(int id) {
        beginPacketWithId(8, (short) 0x307);
        writeInt(id);
        flushBuffer();
    }

    public final void sendVisible(int id) {
        beginPacketWithId(8, (short) 0x308);
        writeInt(id);
        flushBuffer();
    }

    public final void sendStringPair(int id, String str1, String str2) {
        // A null in either string sends nothing at all, rather than an empty field.
        if (str1 == null || str2 == null) {
            return;
        }
        final String str3 = str1;
        final byte[]  utf8Data = TextUtil.encode(str1, "UTF-8");
        final String    str4  = str2;
        final byte[] utf8Extra  = TextUtil.encode(str2, "UTF-8");
        // Three length-prefixed parts: the id (4), then 4 + bytes for each string. Two 3-byte
        // ASCII strings give 4 + 7 + 7 = 18, and the length passed adds 4 more, for 22.
        int len = 4 + (4 + utf8Data.length) + (4 + utf8Extra.length);
        beginPacketWithId(4 + len, (short) 0x33e);
        writeInt(id);
        writeInt(utf8Data.length);
        writeBytes(utf8Data);
        writeInt(utf8Extra.length);
        writeBytes(utf8Extra);
        flushBuffer();
    }

    public final void sendWait(int id) {
        beginPacketWithId(8, (short) 0x33f);
        writeInt(id);
        flushBuffer();
    }

    public final void sendEnable(int id, int value) {
        beginPacketWithId(9, (short) 0x352);
        writeInt(id);
        writeByte((byte) value);
        flushBuffer();
    }

    public final void sendPause() {
        beginPacketWithId(4, (short) 0x340);
        flushBuffer();
    }

    public final void sendNamedString(int id, String name) {
        final String str3 = name;
        final byte[]  utf8Data = TextUtil.encode(name, "UTF-8");
        // The id and the byte-count prefix come before the UTF-8 bytes. The count is in bytes, not
        // characters, so multi-byte text is prefixed correctly.
        beginPacketWithId(8 + utf8Data.length + 4, (short) 0x342);
        writeInt(id);
        writeInt(utf8Data.length);
        writeBytes(utf8Data);
        flushBuffer();
    }

    public final void sendTripleOp(int id, int value, int flag) {
        beginPacketWithId(4 + 4 + 4 + 1, (short) 0x341);
        writeInt(id);
        writeInt(value);
        writeByte((byte) flag);
        flushBuffer();
    }

    public final void sendExit(int id) {
        beginPacketWithId(8, (short) 0x41d);
        writeInt(id);
        flushBuffer();
    }

    public final void sendTripleValue(int id, int value, int extra) {
        beginPacketWithId(4 + 12, (short) 0x41e);
        writeInt(id);
        writeInt(value);
        writeInt(extra);
        flushBuffer();
    }

    public final void sendQuit() {
        beginPacketWithId(4, (short) 0x354);
        flushBuffer();
    }

    public final void sendBoundsA() {
        beginPacketWithId(4, (short) 0x376);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendBoundsB() {
        beginPacketWithId(4, (short) 0x377);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendByteFlags(int id, byte lvl, byte cat) {
        // Layout is a flag byte (1 when a local player exists, else 0), an int id, a two-byte id,
        // cat, lvl, then the caller type. cat is written before lvl even though the parameters are
        // declared the other way round.
        beginPacketWithId(4 + 4 + 1 + 3 + 1, (short) 0x370);
        if (Game.localPlayer != null) {
            writeByte((byte) 1);
            writeInt(Game.localPlayer.id);
        } else {
            writeByte((byte) 0);
            writeInt(ItemGrid.selectedId);
        }
        // id is narrowed to short before writeInt2, so values above 32767 wrap.
        writeInt2((short) id);
        writeByte(cat);
        writeByte(lvl);
        writeByte((byte) ItemGrid.callerType);
        flushBuffer();
    }

    public final void sendByteFlagsAlt(int id, byte lvl, byte cat) {
        beginPacketWithId(8, (short) 0x373);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        writeInt2(id);
        writeByte(cat);
        writeByte(lvl);
        flushBuffer();
    }

    public final void sendSwitchScene(int id, int param1, boolean skip, boolean flags) {
        ItemGrid selected = null;
        // Assignment inside the condition is evaluated only when skip is false and the list is
        // non-empty. selected therefore stays null on every path that sends the packet. elementAt
        // throws if param1 is outside the list, rather than returning null.
        if ((skip || ItemGrid.entryList.size() <= 0
                || (selected = (ItemGrid) ItemGrid.entryList.elementAt(param1)) == null)) {
            if (ItemGrid.callerType == 0) {
                sendStartup();
            }
            // selectedId is set before the packet begins, then overwritten in either branch below.
            // The int written afterwards is the local player id when a player exists, otherwise
            // id.
            ItemGrid.selectedId = id;
            beginPacketWithId(0, (short) 0x3b8);
            if (Game.localPlayer != null) {
                byte flagByte = 1;
                writeByte(flagByte);
                ItemGrid.selectedId = Game.localPlayer.id;
            } else {
                ItemGrid.selectedId = id;
                writeByte((byte) 0);
            }
            writeInt(ItemGrid.selectedId);
            // Bit 0 carries skip and bit 1 carries flags, so both true gives 3.
            writeByte((byte) ((skip ? 1 : 0) | (flags ? 2 : 0)));
            writeInt(param1);
            flushBuffer();
            Game.setState(3);
            return;
        }
        // No packet is sent on this path. The grid at index param1 becomes active locally, and
        // currentGrid is only replaced when one is already set.
        ItemGrid.pageIndex = param1;
        Game.activeGrid = selected;
        if (Game.currentGrid != null) {
            (Game.currentGrid = Game.activeGrid).refreshCursor();
        }
    }

    public final void sendSwitchSceneSimple(int id, int param1, boolean skip) {
        // The id, param1 and skip arguments are ignored. This always takes the sending path with
        // page 0 and flags false.
        sendSwitchScene(id, 0, true, false);
    }

    public final void sendBoolOp(int id, boolean hasPayload) {
        beginPacketWithId(9, (short) 0x20e);
        writeInt(id);
        if (hasPayload) {
            byte flagTrue = 1;
            writeByte(flagTrue);
        } else {
            writeByte((byte) 0);
        }
        flushBuffer();
    }

    public final void sendByteArg(int id, byte value) {
        beginPacketWithId(9, (short) 0x3c0);
        writeInt2(id);
        writeByte(value);
        flushBuffer();
    }

    public final void sendByteArgAlt(int id, byte value) {
        beginPacketWithId(9, (short) 0x3c5);
        writeInt2(id);
        writeByte(value);
        flushBuffer();
    }

    public final void sendTwoByteArgs(int id, byte value1, byte value2) {
        beginPacketWithId(8, (short) 0x3bc);
        writeInt2(id);
        writeByte(value1);
        writeByte(value2);
        flushBuffer();
    }

    public final void sendObjectA(Actor2 obj, boolean skip, byte flags) {
        beginPacketWithId(0, (short) 0x3d8);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        // With skip set, only the flag byte follows the player id. Otherwise flags and the
        // object's id and count are appended. obj may be null only when skip is true.
        if (skip) {
            byte flagByte = 1;
            writeByte(flagByte);
        } else {
            writeByte((byte) 0);
            writeByte(flags);
            writeInt2(obj.objectId);
            writeInt2(obj.objectCount);
        }
        flushBuffer();
    }

    public final void sendObjectB(Actor2 obj, boolean skip, byte flags) {
        beginPacketWithId(0, (short) 0x3c2);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        if (skip) {
            byte flagByte = 1;
            writeByte(flagByte);
        } else {
            writeByte((byte) 0);
            writeByte(flags);
            writeInt2(obj.objectId);
            writeInt2(obj.objectCount);
        }
        flushBuffer();
    }

    public final void sendPairA(int id, int value) {
        beginPacketWithId(12, (short) 0x384);
        writeInt(id);
        writeInt(value);
        flushBuffer();
    }

    public final void sendTripleC(int id, int value1, int value2) {
        beginPacketWithId(4 + 12, (short) 0x386);
        writeInt(id);
        writeInt(value1);
        writeInt(value2);
        flushBuffer();
    }

    public final void sendYield(int id) {
        beginPacketWithId(8, (short) 0x38a);
        writeInt(id);
        flushBuffer();
    }

    public final void sendZoom(int id) {
        beginPacketWithId(8, (short) 0x38f);
        writeInt(id);
        flushBuffer();
    }

    public final void sendWithBlock(int id, ItemGrid grid) {
        // The size result is discarded, and the packet body after the id is produced by saveGoods
        // between begin and flush.
        grid.getSize();
        beginPacketWithId(0, (short) 0x388);
        writeInt(id);
        Game.saveGrid.saveGoods();
        flushBuffer();
    }

    public final void sendStartup() {
        beginPacketWithId(4, (short) 0x3a4);
        flushBuffer();
    }

    public final void sendAlpha(int id) {
        beginPacketWithId(8, (short) 0x3d2);
        writeInt(id);
        flushBuffer();
    }

    public final void sendByteRange(byte value1, int value2, int value3) {
        beginPacketWithId(0, (short) 0x7a0);
        writeByte(value1);
        writeByte((byte) value2);
        writeByte((byte) value3);
        flushBuffer();
    }

    public final void sendByteRangeB(byte value1, int value2, int value3) {
        beginPacketWithId(0, (short) 0x34c);
        writeByte(value1);
        writeInt(value2);
        writeByte((byte) 6);
        flushBuffer();
    }

    public final void sendBeta(int id) {
        beginPacketWithId(8, (short) 0x34e);
        writeInt(id);
        flushBuffer();
    }

    public final void sendBounds() {
        beginPacketWithId(4, (short) 0x3c7);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendMixedA(byte value1, int value2, byte value3, int value4) {
        beginPacketWithId(4 + 8, (short) 0x3c8);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        writeByte(value1);
        writeInt2(value2);
        writeByte(value3);
        writeInt(value4);
        flushBuffer();
    }

    public final void sendMixedB(byte value1, int value2) {
        beginPacketWithId(9, (short) 0x3c9);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        writeByte(value1);
        writeInt(value2);
        flushBuffer();
    }

    public final void sendScriptCall(byte windowId, String str, byte scriptId, byte value, int curPage, byte param1,
            byte param2, byte param3, byte param4, byte param5, int eventType) {
        // Event types 0x74, 0x75 and 0x76 override value with 1, 2 and 3. Any other event keeps
        // the value passed in, and the result is also stored in Settings.kind.
        if (eventType == 0x74) {
            value = 1;
        } else if (eventType == 0x75) {
            value = 2;
        } else if (eventType == 0x76) {
            value = 3;
        }

        Settings.kind = value;
        // The page goes out one-based, so curPage 0 is sent as 1.
        int pageNo = curPage + 1;

        // The declared length counts str.length() characters. writeString may encode a different
        // number of bytes, so the figure is only exact when each character takes one byte.
        beginPacketWithId(str.length() + 1 + 1 + 1 + 2 + 1 + 4, (short) 0xb54);
        writeByte((byte) 0x08);
        writeByte(windowId);
        writeString(str);

        writeByte(scriptId);
        writeByte(value);
        writeShort((short) pageNo);
        // The count byte says 4, and exactly four parameter bytes follow (param2 to param5).
        // param1 is not sent.
        writeByte((byte) 4); // 其实这里为4个参数

        writeByte(param2);
        writeByte(param3);
        writeByte(param4);
        writeByte(param5);
        flushBuffer();

    }

    public final void sendQuad(byte param1, int param2, int param3, int param4) {
        beginPacketWithId(4 + 2 + 4 + 4, (short) 0xb55);
        writeByte(param1);
        writeByte((byte) param2);
        writeInt(param3);
        writeInt(param4);
        flushBuffer();
    }

    public final void sendGamma(int param1, int param2) {
    	beginPacketWithId(0, (short) 0xb5a);
    	writeInt(param1);
        writeInt(param2);
        flushBuffer();
    }

    public final void sendDelta(int param1, int param2) {
        beginPacketWithId(4, (short) 0xb59);
        writeInt(param1);
        writeInt(param2);
        flushBuffer();
    }

    public final void sendEpsilon(int param1) {
        beginPacketWithId(4, (short) 0xb56);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendZeta(int param1) {
        beginPacketWithId(4, (short) 0xb5d);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendDeltaByte(int param1, byte param2) {
        // The value goes out one-based and narrowed to a short. param2 is not written.
        param1++;
        beginPacketWithId(0, (short) 0xb5b);
        writeByte((byte) 0x0a);
        writeShort((short) param1);
        writeByte((byte) 0x04);
        flushBuffer();
    }

    public final void sendEpsilonByte(int param1, byte param2) {
        param1++;
        beginPacketWithId(0, (short) 0xb5c);
        writeByte((byte) 0x0b);
        writeShort((short) param1);
        writeByte((byte) 0x04);
        flushBuffer();
    }

    public final void sendTripleD(int param1, int param2, int param3) {
        beginPacketWithId(4 + 4 + 4 + 4, (short) 0x3f0);
        writeInt(param1);
        writeInt(param2);
        writeInt(param3);
        writeInt(1);
        flushBuffer();
    }

    public final void sendMatrix(int[][] dims) {
        // Size is computed from the first row's length and assumes every row has that length. An
        // empty outer array throws on dims[0].
        beginPacketWithId(2 + 2 + dims.length * 4 * dims[0].length, (short) 0x4c7);
        for (int i = 0; i < dims.length; i++) {
            for (int j = 0; j < dims[i].length; j++) {
                writeInt(dims[i][j]);
            }
        }
        flushBuffer();
    }

    public final void sendPairI(int id, int value) {
        beginPacketWithId(12, (short) 0x4f2);
        writeInt(id);
        writeInt(value);
        flushBuffer();
    }

    public final void sendPairJ(int id, int value) {
        beginPacketWithId(12, (short) 0x4f6);
        writeInt(id);
        writeInt(0);
        flushBuffer();
    }

    public final void sendKPairUnused(int id) {
        beginPacketWithId(8, (short) 0x4f7);
        writeInt(id);
        flushBuffer();
    }

    public final void sendNoop1265() {
        beginPacketWithId(0, (short) 0x4f1);
        flushBuffer();
    }

    public final void sendEpsilonNoop(int param1) {
        // Clears the cached goods before the request and refreshes game state after it has been
        // flushed.
        ItemGrid.lastGoods = null;
        beginPacketWithId(0, (short) 0x899);
        writeInt(param1);
        byte flag = 0;
        writeByte(flag);
        flushBuffer();
        Game.refreshAfterReset();
    }

    public final void sendValue2410(int id) {
        beginPacketWithId(10, (short) 0x9ce);
        writeInt(id);
        writeShort((short) Game.selectedSlot);
        flushBuffer();
    }

    public final void sendValue2511(short amount) {
        beginPacketWithId(10, (short) 0x9cf);
        writeInt(Game.gold);
        writeShort(amount);
        flushBuffer();
    }

    public final void sendIntArray(int id, int[] data) {
        beginPacketWithId(0, (short) 0x899);
        writeInt(id);
        // The element count is sent as one byte, so arrays longer than 127 wrap to a negative or
        // wrong count.
        writeByte((byte) data.length);
        for (int i = 0; i < data.length; i++) {
            writeInt(data[i]);
        }
        flushBuffer();
    }

    public final void sendMenuKey(int menuKey) {
        // Sends two ints, the current Game.menuKey followed by the new key, under the current menu
        // id.
        int[] data = new int[]{Game.menuKey,menuKey};
        sendIntArray(Game.menuId, data);
    }

    public final void sendLoadNormal(int param1) {
        sendLoadFlag(param1, true, (byte) 0x01);
    }

    public final void sendLoadFlag(int param1, boolean param2, byte param3) {
        // param2 picks between two packet ids carrying the same body. The body after the first
        // byte is written by saveStrongGoods.
        if (param2) {
            beginPacketWithId(0, (short) 0x431);
        } else {
            beginPacketWithId(0, (short) 0x42e);
        }
        writeByte((byte) param1);
        Game.shopGrid.saveStrongGoods(param3);
        flushBuffer();
    }

    public final void sendEChi(int param1, int param2, int param3) {
        beginPacketWithId(0, (short) 0x432);
        writeByte((byte) param3);
        writeInt(param1);
        writeByte((byte) param2);
        flushBuffer();
    }

    public final void sendNoop1076() {
        beginPacketWithId(0, (short) 0x434);
        writeInt(0);
        flushBuffer();
    }

    public final void sendByteInt(byte param1, int param2) {
        beginPacketWithId(0, (short) 0x435);
        writeByte(param1);
        writeInt(param2);
        flushBuffer();
    }

    public final void sendSixArgs(int param1, int param2, int param3, int param4, byte param5, int param6) {
        beginPacketWithId(0, (short) 0x436);
        writeShort((short) param1);
        writeByte((byte) param2);
        writeByte((byte) param4);
        writeByte((byte) param3);
        writeByte(param5);
        writeInt(param6);
        flushBuffer();
    }

    public final void sendFiveArgs(int param1, int param2, int param3, byte param4, int param5) {
        beginPacketWithId(0, (short) 0x437);
        writeByte((byte) param1);
        writeByte((byte) param3);
        writeByte((byte) param2);
        writeByte(param4);
        writeInt(param5);
        flushBuffer();
    }

    public final void sendByteIntPair(int param1, byte param2, int param3) {
        beginPacketWithId(0, (short) 0x433);
        writeByte((byte) param3);
        writeInt(param1);
        writeByte(param2);
        flushBuffer();
    }

    public final void sendSingleByte(byte param1) {
        beginPacketWithId(0, (short) 0xbc2);
        writeByte(param1);
        flushBuffer();
    }

    public final void sendShortOp(int param1, int param2, byte param3, short param4) {
        sendFullOp(param1, param2, param3, param4, true, false, 0, 0, 0);
    }

    public final void sendIntShortUnused(int param1) {
        // Sends once per confirmation. The flag is cleared before sending, so repeated calls send
        // nothing until it is set again.
        if (ItemGrid.confirmed) {
            ItemGrid.confirmed = false;
            sendFullOp(param1, 0, (byte) 0, (short) 0, false, false, 0, 0, 0);
        }
    }

    public final void sendFullOp(int param1, int param2, byte param3, short param4, boolean param5, boolean param6,
            int param7, int param8, int param9) {
        beginPacketWithId(0, (short) 0x438);
        writeByte((byte) param1);
        writeInt(param2);
        writeByte(param3);
        writeByte((byte) param4);
        writeByte((byte) (param5 ? 1 : 0));
        // Optional fields nest. When param5 is true the packet ends after its flag. When param5 is
        // false a second flag follows, and param9, param7 and param8 come only when param6 is
        // true, in that order.
        if (!param5) {
            writeByte((byte) (param6 ? 1 : 0));
            if (param6) {
                writeByte((byte) param9);
                writeByte((byte) param7);
                writeByte((byte) param8);
            }
        }
        flushBuffer();
    }

    public final void sendNoop2287() {
        beginPacketWithId(0, (short) 0x8ef);
        flushBuffer();
    }

    public final void sendNoop1087() {
        beginPacketWithId(0, (short) 0x43f);
        flushBuffer();
    }

    public final void sendKPair(int param1, int param2) {
        beginPacketWithId(0, (short) 0x440);
        writeByte((byte) param1);
        writeByte((byte) param2);
        flushBuffer();
    }

    public final void sendNoop2350() {
        beginPacketWithId(0, (short) 0x92e);
        flushBuffer();
    }

    public final void sendNoop2351() {
        beginPacketWithId(0, (short) 0x92f);
        if (Game.localPlayer != null) {
            writeInt(Game.localPlayer.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendChallenge(BaseScreen screen) {
    	
    	int screenId = 0;
    	
    	if(screen!=null){
    		screenId = screen.id;
    	}
    	
        // pendingCount keeps the last screen id sent, or 0 for no screen. Asking again for the
        // same id does nothing, so a repeated call only sends after a different screen was
        // requested in between. The id is stored before the visibility test, so a screen that
        // fails the test is still not retried.
        if(pendingCount == screenId){
        	return;
        }
        pendingCount = screenId;

    	// A null screen always sends, and its id is 0.
    	if(screen == null
                || screen.isVisible() 
                || screen.isBusy() 
                || screen.isIdle()){
        	
            beginPacketWithId(8, (short) 0x843);
            writeInt(screenId);
            flushBuffer();
    	}
    }

    public final void sendValue1280(int param1) {
        beginPacketWithId(8, (short) 0x500);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendValue1282(int param1) {
        beginPacketWithId(8, (short) 0x502);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendValue1285(int param1) {
        beginPacketWithId(0, (short) 0x505);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendBlockA() {
        beginPacketWithId(4, (short) 0x506);
        flushBuffer();
    }

    public final void sendBlockB() {
        beginPacketWithId(4, (short) 0x507);
        flushBuffer();
    }

    public final void sendBlockC() {
        beginPacketWithId(4, (short) 0x50f);
        flushBuffer();
    }

    public final void sendQuint(int sceneId, int levelId, int maxScore, int param1, int param2) {
        beginPacketWithId(0, (short) 0x9c8);
        writeInt(sceneId);
        writeInt(levelId);
        writeInt(maxScore);
        writeInt(param1);
        writeInt(param2);
        flushBuffer();
    }

    public final void sendLPair(int param1, int param2) {
        // Type 5 appends the selected rank row as a short. Every other type sends just the two
        // ints.
        if (param1 == 5) {
            beginPacketWithId(0, (short) 0x9c9);
            writeInt(param1);
            writeInt(param2);
            writeShort(RankEntry.selected);
            flushBuffer();
        } else {
            beginPacketWithId(0, (short) 0x9c9);
            writeInt(param1);
            writeInt(param2);
            flushBuffer();
        }
    }

    public final void sendNoop2709(int param1) {
        beginPacketWithId(0, (short) 0xa95);
        writeShort((short) param1);
        flushBuffer();
    }

    public final void sendNoop2708() {
        beginPacketWithId(0, (short) 0xa94);
        flushBuffer();
    }

    public final void sendLongCursor(int param1, short param2) {
        beginPacketWithId(10, (short) 0x58e);
        writeInt(param1);
        writeShort((short) -1);
        flushBuffer();
    }

    public final void sendShortIntByte(short param1, int param2, byte param3) {
        beginPacketWithId(11, (short) 0x592);
        writeShort(param1);
        writeInt(param2);
        writeByte(param3);
        flushBuffer();
    }

    public final void sendShortIntByteAlt(short param1, int param2, byte param3) {
        beginPacketWithId(11, (short) 0x594);
        writeShort(param1);
        writeInt(param2);
        writeByte(param3);
        flushBuffer();
    }

    public final void sendStringInt(int param1, String param2) {
        byte[] buf = TextUtil.encode(param2, "UTF-8");
        int len = buf.length;
        // The length prefix is the encoded byte count of param2, not its character count.
        beginPacketWithId(len + 12, (short) 0x5a2);
        writeInt(param1);
        writeInt(len);
        writeBytes(buf);
        flushBuffer();
    }

    public final void sendByteIntByte(byte param1, int param2, byte param3) {
        beginPacketWithId(0, (short) 0x5ac);
        writeByte(param1);
        writeInt(param2);
        writeByte(param3);
        flushBuffer();
    }

    public final void sendMixedFive(int param1, byte param2, short param3, int param4, byte param5) {
        beginPacketWithId(0, (short) 0x5ae);
        writeInt(param1);
        writeByte(param2);
        writeShort(param3);
        writeInt(param4);
        writeByte(param5);
        flushBuffer();
    }

    private void readScripts() {
        byte code = readByte();
        if (code == 1) {
            // count comes from a signed byte, so values above 127 become negative and the loop
            // adds no rows, after the list has already been cleared.
            int count = readByte();
            RankEntry.entries.removeAllElements();
            RankEntry.highlight = -1;
            for (int i = 0; i < count; i++) {
                RankEntry entry = new RankEntry();
                entry.itemId = readShortValue();
                // The first value read is kept as the raw category byte because its top bit still
                // has to be tested below. The second value read becomes the score.
                int score = readVarInt8();
                entry.score = readVarInt8();
                entry.category = score;
                // bit 7 marks the highlighted entry
                if ((score >> 7 & 1) > 0) {
                    RankEntry.highlight = i;
                    entry.category = score - 128;
                }
                entry.level = readByte();
                entry.name = readFixedString(0, readByte());
                entry.setItem(entry.itemId, 0);
                entry.clearState(0);
                RankEntry.entries.addElement(entry);
            }
            Game.openScreen(48);
            Game.showList(RankEntry.entries.size(), 5);
            RankEntry.firstVisible = 0;
            RankEntry.selected = 0;
        }
    }

    private void readSceneData() {
        int count;
        byte code = readByte();
        if (code == 1) {
            boolean skip = readByte() == 1;
            if (Game.dialogGrid == null) {
                // The grid is created once and then cleared on later replies, so items from an
                // earlier reply never remain.
                Game.dialogGrid = new ItemGrid(3, 12, 2);
            } else {
                Game.dialogGrid.clearAll();
            }
            short sceneId = readShortValue();
            count = readByte();
            for (int i = 0; i < count; i++) {
                // Actor2.read consumes a variable number of bytes from its own reader, so
                // readOffset has to be advanced by bytesRead after each item. Otherwise the next
                // item, and everything after the loop, would be parsed from the wrong position.
                DataReader reader = new DataReader(payload, readOffset);
                Actor2 actor = Actor2.read(reader);
                readOffset += reader.bytesRead();
                Game.dialogGrid.addGoods(actor, actor.objectCount);
            }
            // This reader is not followed by a readOffset update, so RankEntry.load must consume
            // the rest of the payload. Any field added after it would be read at a stale offset.
            DataReader reader = new DataReader(payload, readOffset);
            RankEntry.load(reader);
            Game.resetLayout();
            Game.clearMessages();
            if (skip) {
                Game.openScreen(48);
            }
            Game.setMode(7, true);
            RankEntry.selected = sceneId;
            Game.stage = 3;
        }
        Game.finishUpdate();
    }

    private void readMapData2() {
        byte code = readByte();
        if (code == 1) {
            if (Game.dialogGrid == null) {
                Game.dialogGrid = new ItemGrid(3, 12, 2);
            } else {
                Game.dialogGrid.clearAll();
            }
            short sceneId = readShortValue();
            RankEntry.title = readFixedString(0, readByte());
            RankEntry.total = readByte();
            int count = readByte();
            for (int i = 0; i < count; i++) {
                DataReader reader = new DataReader(payload, readOffset);
                Actor2 actor = Actor2.read(reader);
                readOffset += reader.bytesRead();
                Game.dialogGrid.addGoods(actor, actor.objectCount);
            }
            Game.resetLayout();
            Game.clearMessages();
            Game.openScreen(48);
            Game.setMode(8, true);
            RankEntry.selected = sceneId;
            ItemGrid.refreshSoldList();
            Game.stage = 3;
        }
        Game.finishUpdate();
    }

    private void readSoundData() {
        byte code = readByte();
        if (code == 1) {
            // Fields must be read in this exact order: scene, highlight row, length-prefixed
            // title, then four bytes. battle is used without a null check here, unlike the stop
            // handler.
            Game.showMessageBox(Game.getText(1099), true);
            short sceneId = readShortValue();
            RankEntry.highlight = readByte();
            String title = readFixedString(0, readByte());
            byte value = readByte();
            byte value2 = readByte();
            byte value3 = readByte();
            byte value4 = readByte();
            Game.battle.applyUpdate(sceneId, title, value, value2, value3, value4);
        }
        Game.finishUpdate();
    }

    private void readSoundStop() {
        byte code = readByte();
        // finishUpdate runs whatever the result code, so the screen is released even when the
        // reply reports failure.
        if (code == 1) {
            Game.showMessageBox(Game.getText(1100), true);
            if (Game.battle != null) {
                Game.battle.endTurn();
            }
            RankEntry.highlight = -1;
        }
        Game.finishUpdate();
    }

    private void readEntityData() {
        byte code = readByte();
        if (code == 1) {
            int battleId = readInt();
            short sceneId = readShortValue();
            String title = readFixedString(0, readByte());
            byte value = readByte();
            byte value2 = readByte();
            byte value3 = readByte();
            byte value4 = readByte();
            // Updates for an unknown battle id are read fully and then dropped, so the offset
            // stays consistent.
            Battle battle = BaseScreen.findBattle(battleId);
            if (battle != null) {
                battle.applyUpdate(sceneId, title, value, value2, value3, value4);
            }
        }
    }

    private void readEntityStop() {
        byte code = readByte();
        if (code == 1) {
            int battleId = readInt();
            Battle battle = BaseScreen.findBattle(battleId);
            if (battle != null) {
                battle.endTurn();
            }
        }
    }

    private void readSlotData() {
        byte code = readByte();
        if (code == 1) {
            short slotIndex = readShortValue();
            byte value = readByte();
            RankEntry entry = null;
            // Only an upper bound is checked. A negative short index from the reply would make
            // elementAt throw.
            if (slotIndex < RankEntry.entries.size()) {
                entry = (RankEntry) RankEntry.entries.elementAt(slotIndex);
            }
            if (entry != null) {
                entry.level = value;
            }
            // The message shows even when no entry matched the slot index.
            Game.showMessageBox(TextUtil.format(Game.getText(1101), value), true);
        }
    }
}
