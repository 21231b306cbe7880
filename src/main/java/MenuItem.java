/**
 * One table row: its id, one text per column and an optional description label.
 */
final class MenuItem {
	int id;
	String[] columns;
	String label;
}
