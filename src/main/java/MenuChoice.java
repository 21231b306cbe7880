/**
 * Holds a labelled menu value, either a single byte or an option list with a position;
 * matchesValue compares a candidate with the stored byte.
 */
final class MenuChoice {
    String label;
    String[] options;
    byte index;
    byte value;

    MenuChoice(String label, byte value, int id) {
        this.label = label;
        this.value = value;
    }

    MenuChoice(String label, String[] options, int id, int index) {
        this.label = label;
        this.options = options;
        this.index = (byte) index;
        this.value = (byte) 1;
    }

    final boolean matchesValue(byte candidate) {
        return candidate == this.value;
    }
}
