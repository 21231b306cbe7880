import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The text-input form. openForm(code) opens input form code as a MIDP Form over the game canvas;
 * OK keeps the typed texts in values, goes back to the canvas and hands them to the screen
 * that asked (by code, in commandAction); Cancel only goes back. show, showOptions and openScriptInput
 * open the forms the server asks for. Labels are text ids; a field whose label has no known id
 * has an empty label.
 */
class ChatManager implements CommandListener {
	/**
	 * The texts of the last form confirmed, one per field.
	 */
	static String[] values;
	/**
	 * The form that answers a server input request (reply 2152) with request 2153.
	 */
	private static final byte SCRIPT_INPUT = -1;
	private static byte formCode;
	private static TextField[] fields;
	private static ChatManager listener = new ChatManager();

	/**
	 * Opens input form code: 0 user name, 1 password, 2 register, 6 change password, 10 character
	 * name, 18 page-list title and text, 24 to 27 the mail recipient, body and two amounts, 28 and
	 * 52 a single text, 60 to 63 the account tools of the front menu.
	 */
	static void openForm(byte code) {
		String none = "";
		switch (code) {
		case 0:
			open(code, Game.getLocalizedString(0, 5), null, new String[]{Game.getLocalizedString(0, 5)}, new String[]{LoginScreen.username}, new int[]{TextField.ANY});
			return;
		case 1:
			open(code, Game.getLocalizedString(0, 10), null, new String[]{Game.getLocalizedString(0, 10)}, new String[]{null}, new int[]{TextField.PASSWORD});
			return;
		case 2:
			open(code, Game.getLocalizedString(0, 13), null, new String[]{Game.getLocalizedString(0, 5), Game.getLocalizedString(0, 10), Game.getLocalizedString(0, 10), none}, null, new int[]{TextField.ANY, TextField.PASSWORD, TextField.PASSWORD, TextField.ANY});
			return;
		case 6:
			open(code, Game.getLocalizedString(0, 7), null, new String[]{Game.getLocalizedString(0, 5), Game.getLocalizedString(0, 10), Game.getLocalizedString(0, 10)}, null, new int[]{TextField.ANY, TextField.PASSWORD, TextField.PASSWORD});
			return;
		case 10:
			open(code, Game.getLocalizedString(0, 249), null, new String[]{Game.getLocalizedString(0, 249)}, null, new int[]{TextField.ANY});
			return;
		case 18:
			open(code, none, null, new String[]{none, none}, null, new int[]{TextField.ANY, TextField.ANY});
			return;
		case 24:
			open(code, Game.getLocalizedString(1, 338), null, new String[]{Game.getLocalizedString(1, 338)}, new String[]{InventoryScreen.selectedName}, new int[]{TextField.ANY});
			return;
		case 25:
			open(code, Game.getLocalizedString(1, 340), null, new String[]{Game.getLocalizedString(1, 340)}, null, new int[]{TextField.ANY});
			return;
		case 26:
			open(code, Game.getLocalizedString(1, 345), null, new String[]{Game.getLocalizedString(1, 345)}, null, new int[]{TextField.NUMERIC});
			return;
		case 27:
			open(code, Game.getLocalizedString(1, 347), null, new String[]{Game.getLocalizedString(1, 347)}, null, new int[]{TextField.NUMERIC});
			return;
		case 60:
			open(code, Game.getLocalizedString(0, 15), null, new String[]{none, none, none, none}, null, new int[]{TextField.ANY, TextField.ANY, TextField.ANY, TextField.ANY});
			return;
		case 61:
			open(code, Game.getLocalizedString(0, 16), null, new String[]{none, none, none}, null, new int[]{TextField.ANY, TextField.ANY, TextField.ANY});
			return;
		case 62:
			open(code, Game.getLocalizedString(0, 19), null, new String[]{none}, null, new int[]{TextField.ANY});
			return;
		case 63:
			open(code, Game.getLocalizedString(0, 20), null, new String[]{none}, null, new int[]{TextField.ANY});
			return;
		default:
			open(code, none, null, new String[]{none}, null, new int[]{TextField.ANY});
		}
	}

	/**
	 * Form 3, asked for by the login reply: title and text over one field, the PIN.
	 */
	static void show(byte code, String title, String text) {
		open(code, title, text, new String[]{""}, null, new int[]{TextField.ANY});
	}

	/**
	 * A server form (reply 2154): one field per label; OK sends the texts back (request 2154).
	 */
	static void showOptions(byte code, int selected, String title, String text, String[] labels) {
		int[] constraints = new int[labels.length];
		for (int i = 0; i < constraints.length; ++i) {
			constraints[i] = TextField.ANY;
		}

		open(code, title, text, labels, null, constraints);
	}

	/**
	 * A server input request (reply 2152): the sender as title, the text above one field; OK
	 * sends the text back (request 2153).
	 */
	static void openScriptInput(byte type, String sender, String text) {
		open(SCRIPT_INPUT, sender, text, new String[]{""}, null, new int[]{TextField.ANY});
	}

	private static void open(byte code, String title, String text, String[] labels, String[] texts, int[] constraints) {
		formCode = code;
		Form form = new Form(title);
		if (text != null && text.length() > 0) {
			form.append(text);
		}

		fields = new TextField[labels.length];
		for (int i = 0; i < labels.length; ++i) {
			String value = texts != null ? texts[i] : null;
			fields[i] = new TextField(labels[i], value != null && value.length() <= 128 ? value : null, 128, constraints[i]);
			form.append(fields[i]);
		}

		form.addCommand(new Command(Game.getLocalizedString(0, 2), Command.OK, 1));
		form.addCommand(new Command(Game.getLocalizedString(0, 39), Command.CANCEL, 1));
		form.setCommandListener(listener);
		CMidlet.s_display.setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		CMidlet.s_display.setCurrent(CMidlet.s_game);
		if (command.getCommandType() != Command.OK) {
			return;
		}

		values = new String[fields.length];
		for (int i = 0; i < fields.length; ++i) {
			values[i] = fields[i].getString();
		}

		switch (formCode) {
		case SCRIPT_INPUT:
			Game.board.sendText(values[0]);
			break;
		case 0:
			LoginScreen.username = values[0];
			break;
		case 1:
			LoginScreen.password = values[0];
			break;
		case 2:
			// The login screen sends the request from its own frame: state 11 registers, 1
			// changes the password, 12 logs in with the PIN.
			showLogin();
			LoginScreen.setScreen(11);
			break;
		case 3:
			LoginScreen.pin = values[0];
			LoginScreen.setScreen(12);
			break;
		case 6:
			showLogin();
			LoginScreen.setScreen(1);
			break;
		case 10:
			TeamMenu.nameInput = values[0];
			break;
		case 18:
			GameScreen.title = values[0];
			GameScreen.message = values[1];
			GameScreen.setMode(1);
			break;
		case 24:
			InventoryScreen.selectedName = values[0];
			break;
		case 25:
			InventoryScreen.wrappedLines = StringUtil.wrap(values[0], 234, "");
			break;
		case 26:
			InventoryScreen.offerCount = toNumber(values[0]);
			break;
		case 27:
			InventoryScreen.demandCount = toNumber(values[0]);
			break;
		case 51:
			Game.board.sendTextList(values);
			break;
		case 60:
		case 61:
		case 62:
		case 63:
			// The front menu's states 7 to 10 send the account request and return to its list.
			OptionsMenu.screenState = formCode - 53;
			break;
		default:
			break;
		}
	}

	/**
	 * Register and change password are also offered by the front menu, so the login screen is
	 * brought up first when another screen is showing.
	 */
	private static void showLogin() {
		if (Game.currentState() != 9) {
			Game.enterState(9);
		}
	}

	private static int toNumber(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return 0;
		}
	}
}
