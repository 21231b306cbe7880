/**
 * Values handed to a request before it is sent: kind is the value of the last script call, level
 * the level picked before input form 52 opens.
 */
final class Settings {
	static byte kind;
	static int level;
}
