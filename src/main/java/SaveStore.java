/*
 * Saves and loads game settings and state in one record store of twelve fixed records, each tied
 * to particular static fields elsewhere. initStore makes sure the twelve records exist, recreating
 * the store if the count is wrong and then writing records 3, 4 and 5 from current values.
 * transferRecord copies one record in either direction by id: 1 login details, 2 team slot flags,
 * 3 three option arrays, 4 option values, 5 ids and counters, 6 mode settings, 7 a ring of map ids
 * with map data in 8 to 12. Each call opens and closes the store itself.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

class SaveStore {
	/** The session object Game.shutdown drops; nothing else reads it. */
	static Object current;

	static void initStore() {
		try {
			RecordStore store;
			int recordCount;
			// the store always holds 12 records; any other layout is rebuilt with defaults
			if((recordCount = (store = RecordStore.openRecordStore("HTQY10006", true)).getNumRecords()) != 12) {
				// A store with no records is just filled; any other wrong count means deleting and
				// recreating it so record ids start at 1 again.
				if(recordCount != 0) {
					store.closeRecordStore();
					RecordStore.deleteRecordStore("HTQY10006");
					store = RecordStore.openRecordStore("HTQY10006", true);
				}

				for(recordCount = 0; recordCount < 12; ++recordCount) {
					// Empty records make ids 1 to 12 exist; hasRecord treats them as absent until
					// written.
					store.addRecord(new byte[0], 0, 0);
				}

				// These records get defaults from the current static values; the others stay empty
				// until saved.
				transferRecord(true, 3);
				transferRecord(true, 4);
				transferRecord(true, 5);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * False when the record is empty, comes back null, or any exception occurs, such as an unknown
	 * id.
	 */
	private static boolean hasRecord(int recordId) {
		boolean present = true;

		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore("HTQY10006", true)).getRecordSize(recordId) == 0 || store.getRecord(recordId) == null) {
				present = false;
			}

			store.closeRecordStore();
		} catch (Exception e) {
			present = false;
		}

		return present;
	}

	static boolean transferRecord(boolean write, int recordId) {
		// Reading an empty record fails early without touching any field; writes always go ahead.
		if(!write && !hasRecord(recordId)) {
			return false;
		} else {
			boolean success = true;
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore("HTQY10006", true);
				ByteArrayInputStream input;
				DataInputStream data;
				ByteArrayOutputStream output;
				DataOutputStream out;
				switch(recordId) {
				case 1:
					if(write) {
						output = new ByteArrayOutputStream();
						out = new DataOutputStream(output);

						try {
							// The leading 0xFFFF marks this layout so the reader can tell it from
							// the older one.
							out.writeInt(0xFFFF);
							// Each string's bytes pass through Game.xorDecode on save and again on
							// load, behind a one byte length.
							byte[] bytes = Game.xorDecode(LoginScreen.username.getBytes());
							out.writeByte(bytes.length);
							out.write(bytes, 0, bytes.length);
							out.writeBoolean(LoginScreen.rememberMe);
							bytes = Game.xorDecode(LoginScreen.password.getBytes());
							out.writeByte(bytes.length);
							out.write(bytes, 0, bytes.length);
							// Stored as errorCode + 1 but loaded as is, so each save followed by a
							// load raises it by one.
							out.writeInt(LoginScreen.errorCode + 1);
						} catch (IOException e) {
							e.printStackTrace();
						}

						// An IOException above is only printed, and the partly filled buffer is
						// still saved.
						store.setRecord(recordId, output.toByteArray(), 0, output.toByteArray().length);
						output.close();
						out.close();
					} else {
						input = new ByteArrayInputStream(store.getRecord(recordId));
						data = new DataInputStream(input);

						try {
							// records without the marker are in the older plain UTF layout
							if(data.readInt() != 0xFFFF) {
								input.close();
								data.close();
								input = new ByteArrayInputStream(store.getRecord(recordId));
								DataInputStream legacy = new DataInputStream(input);
								LoginScreen.username = legacy.readUTF();
								LoginScreen.rememberMe = legacy.readBoolean();
								LoginScreen.password = legacy.readUTF();
								LoginScreen.errorCode = legacy.readInt();
								break;
							}

							byte length;
							// Lengths are written as a single byte, so names or passwords over 127
							// scrambled bytes read back as a negative length and the read fails
							// into the catch, which reports the failure.
							byte[] bytes = new byte[length = data.readByte()];
							data.read(bytes, 0, length);
							LoginScreen.username = new String(Game.xorDecode(bytes));
							LoginScreen.rememberMe = data.readBoolean();
							bytes = new byte[length = data.readByte()];
							data.read(bytes, 0, length);
							LoginScreen.password = new String(Game.xorDecode(bytes));
							LoginScreen.errorCode = data.readInt();
						} catch (Exception e) {
							success = false;
						}
					}
					break;
				case 2:
					if(write) {
						// Cases 2, 4 and 6 copy a byte array directly; the read fills the existing
						// array and throws, giving false, if the record is longer than it.
						store.setRecord(recordId, TeamMenu.slotEnabled, 0, TeamMenu.slotEnabled.length);
					} else {
						store.getRecord(recordId, TeamMenu.slotEnabled, 0);
					}
					break;
				case 3:
					if(write) {
						output = new ByteArrayOutputStream();
						out = new DataOutputStream(output);
						for(int index = 0; index < 3; ++index) {
							out.write(GameConfig.optionData[index]);
						}

						store.setRecord(recordId, output.toByteArray(), 0, output.toByteArray().length);
						output.close();
						out.close();
					} else {
						input = new ByteArrayInputStream(store.getRecord(recordId));
						// Only a record of exactly 33 bytes is loaded; any other size leaves the
						// option arrays untouched and still returns true.
						if((data = new DataInputStream(input)).available() == 33) {
							for(int index = 0; index < 3; ++index) {
								data.read(GameConfig.optionData[index]);
							}
						}

						input.close();
						data.close();
					}
					break;
				case 4:
					if(write) {
						store.setRecord(recordId, OptionsMenu.optionValues, 0, OptionsMenu.optionValues.length);
					} else {
						store.getRecord(recordId, OptionsMenu.optionValues, 0);
					}
					break;
				case 5:
					if(write) {
						output = new ByteArrayOutputStream();
						out = new DataOutputStream(output);

						try {
							out.writeInt(TeamMenu.currentId);
							out.writeInt(LoginScreen.counters[1]);
							// counters[2] is kept in one byte; on load any nonzero value turns
							// settingEnabled on.
							out.writeByte(LoginScreen.counters[2]);
						} catch (IOException e) {
							e.printStackTrace();
						}

						store.setRecord(recordId, output.toByteArray(), 0, output.toByteArray().length);
						output.close();
						out.close();
					} else {
						input = new ByteArrayInputStream(store.getRecord(recordId));
						TeamMenu.currentId = (data = new DataInputStream(input)).readInt();
						LoginScreen.counters[1] = data.readInt();
						LoginScreen.counters[2] = data.readByte();
						if(LoginScreen.counters[2] == 0) {
							Game.settingEnabled = false;
						} else {
							Game.settingEnabled = true;
						}
					}
					break;
				case 6:
					if(write) {
						store.setRecord(recordId, LoginScreen.modeSetting, 0, LoginScreen.modeSetting.length);
					} else {
						store.getRecord(recordId, LoginScreen.modeSetting, 0);
						// useWap follows the first byte being 1, and useAltHost is set on every
						// successful load of this record.
						Game.useWap = LoginScreen.modeSetting[0] == 1;
						TeamMenu.useAltHost = true;
					}
					break;
				case 7:
					// record 7 keeps a ring of five map ids; the map data for each slot follows in records 8 to 12
					if(write) {
						byte slot = 0;
						int[] slotMapIds = new int[5];

						for(int index = 0; index < 5; ++index) {
							slotMapIds[index] = -1;
						}

						byte[] record;
						// An empty record comes back as null, so the first save starts at slot 0
						// with every id at -1.
						if((record = store.getRecord(recordId)) != null) {
							input = new ByteArrayInputStream(record);
							slot = (data = new DataInputStream(input)).readByte();

							for(int index = 0; index < 5; ++index) {
								slotMapIds[index] = data.readInt();
							}

							data.close();
							data.close();
						}

						// The slot byte holds the next position to overwrite, so the five ids form
						// a ring: after slot 4 writing goes back to 0. An older slot of the same map
						// is emptied, so a read finds the newest data.
						for(int index = 0; index < 5; ++index) {
							if(slotMapIds[index] == Game.mapId) {
								slotMapIds[index] = -1;
							}
						}

						// Example: a slot byte of 4 puts the current map id at index 4, writes 0
						// as the next slot and stores the map data in record 12.
						slotMapIds[slot] = Game.mapId;
						output = new ByteArrayOutputStream();
						out = new DataOutputStream(output);
						out.writeByte((byte)((slot + 1) % 5));

						for(int index = 0; index < 5; ++index) {
							out.writeInt(slotMapIds[index]);
						}

						store.setRecord(recordId, output.toByteArray(), 0, output.toByteArray().length);
						output.close();
						out.close();
						output = new ByteArrayOutputStream();
						out = new DataOutputStream(output);
						out.writeInt(Game.mapCols);
						out.writeInt(Game.mapRows);
						out.writeInt(Game.tileIds.length);
						out.write(Game.tileIds);
						out.writeInt(Game.tileAttrs.length);
						out.write(Game.tileAttrs);
						out.writeInt(Game.tileIndexes.length);
						out.write(Game.tileIndexes);
						out.writeInt(Game.levelData.length);
						out.write(Game.levelData);
						// Map data for slot s goes to record s + 8, so slots 0 to 4 use records 8
						// to 12.
						store.setRecord(slot + 7 + 1, output.toByteArray(), 0, output.toByteArray().length);
						output.close();
						out.close();
					} else {
						input = new ByteArrayInputStream(store.getRecord(recordId));
						data = new DataInputStream(input);
						// slotOffset is index + 1, so adding it to 7 gives the same record s + 8
						// the writer used.
						int slotOffset = -1;
						data.readByte();

						for(int index = 0; index < 5; ++index) {
							if(Game.mapId == data.readInt()) {
								slotOffset = index + 1;
								break;
							}
						}

						input.close();
						data.close();
						// No slot holds the current map id, so the map fields keep their values
						// and false is returned.
						if(slotOffset == -1) {
							success = false;
							break;
						}

						input = new ByteArrayInputStream(store.getRecord(recordId + slotOffset));
						Game.mapCols = (data = new DataInputStream(input)).readInt();
						Game.mapRows = data.readInt();
						// Pixel width and height count 24 pixels per tile.
						Game.mapWidth = Game.mapCols * 24;
						Game.mapHeight = Game.mapRows * 24;
						Game.tileIds = new byte[data.readInt()];
						data.read(Game.tileIds);
						Game.tileAttrs = new byte[data.readInt()];
						data.read(Game.tileAttrs);
						Game.tileIndexes = new byte[data.readInt()];
						data.read(Game.tileIndexes);
						Game.levelData = new byte[data.readInt()];
						data.read(Game.levelData);
						input.close();
						data.close();
					}
					break;
				default:
					break;
				}

				store.closeRecordStore();
			} catch (Exception e) {
				success = false;
				try {
					if(store != null) {
						store.closeRecordStore();
					}
				} catch (Exception closing) {
					;
				}
			}

			return success;
		}
	}
}
