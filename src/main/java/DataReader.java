/**
 * Reads fields from a byte array starting at an offset. Numbers are little-endian, as in the
 * packets. position is the index of the next byte to read.
 */
public final class DataReader {
    public byte[] data;
    public int position;
    private int start;

    public DataReader(byte[] data) {
        this(data, 0);
    }

    public DataReader(byte[] data, int offset) {
        this.data = data;
        this.position = offset;
        this.start = offset;
    }

    // Number of bytes read since the reader was made.
    public final int bytesRead() {
        return this.position - this.start;
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final int readUnsignedByte() {
        return this.data[this.position++] & 0xff;
    }

    public final short readShort() {
        return (short) this.readUnsignedShort();
    }

    public final int readUnsignedShort() {
        int value = (this.data[this.position] & 0xff) | (this.data[this.position + 1] & 0xff) << 8;
        this.position += 2;
        return value;
    }

    public final int readInt() {
        int value = (this.data[this.position] & 0xff) | (this.data[this.position + 1] & 0xff) << 8
                | (this.data[this.position + 2] & 0xff) << 16 | (this.data[this.position + 3] & 0xff) << 24;
        this.position += 4;
        return value;
    }

    // Low four bytes first.
    public final long readLong() {
        long low = this.readInt() & 0xffffffffL;
        return low | (long) this.readInt() << 32;
    }

    // An int length, then that many UTF-8 bytes.
    public final String readString() {
        return this.readString(0, this.readInt());
    }

    // length UTF-8 bytes; offset is not used.
    public final String readString(int offset, int length) {
        if (length <= 0) {
            return "";
        }
        String text;
        try {
            text = new String(this.data, this.position, length, "UTF-8");
        } catch (Exception e) {
            text = "";
        }
        this.position += length;
        return text;
    }
}
