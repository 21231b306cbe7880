/*
 * Keeps one socket link in a background thread run as a state machine: 0 starts, 1 connects, 2 is
 * connected and 3 has failed. In state 2 the thread writes one queued outgoing packet per 100 ms
 * pass. readPacket fills the inbox with packets framed by a 4-byte header whose first two bytes
 * give the total length and the next two the command. Ping replies are handled inside readPacket
 * and never reach the inbox. When encrypted is set, send encodes data before queueing it and
 * readPacket decodes it, each adding or subtracting a 256-byte key by position.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient extends Thread
{
    SocketConnection socket;
    private DataInputStream input;
    /**
     * Set on each connect; it is false only when Game.testServer and TeamMenu.useAltHost are both
     * set.
     */
    boolean encrypted = false;
    private OutputStream output;
    private Vector inbox = new Vector();
    Vector outbox = new Vector();
    String url;
    int state;
    boolean running;
    int failures;
    private boolean repeat;
    private String[] hosts;
    private int hostIndex;
    // placeholder: the 256-byte protocol key goes here
    private static byte[] cipherKey = new byte[256];
    private UpdateThread reader;
    boolean active;

    /**
     * The length is a big-endian 16-bit value; bytes 0x01 0x2C give 300. When encrypted is set,
     * the value is masked to unsigned.
     */
    public static int parseLength(byte[] data)
    {
        return Game.board.connection.encrypted ? StringUtil.readShort(data, 0) & 0xffff : (short)((data[0] & 255) << 8 | data[1] & 255);
    }

    public static int parseCommand(byte[] data)
    {
        return Game.board.connection.encrypted ? StringUtil.readShort(data, 2) & 0xffff : (short)((data[2] & 255) << 8 | data[3] & 255);
    }

    SocketClient(String url, boolean repeat, String[] hosts)
    {
        this.repeat = repeat;
        this.url = url;
        this.state = 0;
        this.running = false;
        this.failures = 0;
        this.hosts = hosts;
        this.hostIndex = 0;
        this.start();
    }

    /**
     * Reads one whole packet byte by byte. End of stream or any exception sets state 3, and
     * clearing active stops the read between bytes.
     */
    final void readPacket()
    {
        if (this.input == null)
        {
            return;
        }
        else
        {
            try
            {
                byte[] header = new byte[4];
                int size = 0;

                int tmp;
                while (size < header.length)
                {
                    tmp = this.input.read();
                    if (!this.active)
                    {
                        return;
                    }

                    if (tmp != -1)
                    {
                        header[size++] = (byte)tmp;
                        if (Game.board != null)
                        {
                            Game.board.connectTime = Game.now();
                        }
                        continue;
                    }

                    this.state = 3;
                    return;
                }

                // Decodes only the 4 header bytes here; the body is decoded later with direction
                // 3, which starts at offset 4, so the header is never decoded twice.
                this.transform(header, header.length, 2);
                short length = (short)parseLength(header);
                short command = (short)parseCommand(header);
                // The length counts the header itself, so anything under 4 marks the link failed.
                // Because of the short cast, lengths of 32768 or more are negative and land here
                // too.
                if (length < 4)
                {
                    this.state = 3;
                    return;
                }

                byte[] packet = null;
                if (length > 4)
                {
                    packet = new byte[length];
                    System.arraycopy(header, 0, packet, 0, 4);

                    for (tmp = 4; tmp < packet.length; ++tmp)
                    {
                        if (!this.active)
                        {
                            return;
                        }

                        size = this.input.read();
                        if (!this.active)
                        {
                            return;
                        }

                        if (size != -1)
                        {
                            if (Game.board != null)
                            {
                                Game.board.connectTime = Game.now();
                            }

                            packet[tmp] = (byte)size;
                        }
                        else
                        {
                            this.state = 3;
                            return;
                        }
                    }
                }
                else
                {
                    // A length of exactly 4 is a header-only packet; the direction 3 decode then
                    // has nothing to change.
                    packet = header;
                }

                if (this.active)
                {
                    this.transform(packet, packet.length, 3);
                    // ping reply from the server: store the round-trip delay
                    if (command == -257 && length == 8)
                    {
                        int ping = StringUtil.readInt(packet, 4);
                        long systemTime = Backdrop.now();

                        int delay;
                        if ((delay = (int)systemTime - ping) < 0)
                        {
                            delay = 0;
                        }

                        Game.pingValue = delay;
                        Game.lastFrameTime = systemTime;
                        return;
                    }
                    else
                    {
                        new StringBuffer().append("recv:").append(command).append("/").append(length)
                        .toString();
                        // The inbox is shared with readMessage on the game side, so both lock it.
                        synchronized (this.inbox) {
                            this.inbox.addElement(packet);
                            return;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                this.state = 3;
                return;
            }
            return;
        }
    }

    public final void run()
    {
        // Loops until running is cleared by release or by running out of hosts; each pass handles
        // the current state once.
        for (this.running = true; this.running; )
        {
            switch (this.state)
            {
            case 0:
                this.state = 1;
                break;
            case 1:
                try
                {
                    // Drops any previous socket and clears both queues before connecting, so
                    // packets queued for the old link are lost.
                    if (this.socket != null)
                    {
                        try
                        {
                            this.socket.close();
                        }
                        catch (Exception e)
                        {
                            ;
                        }

                        this.socket = null;
                        this.input = null;
                        this.output = null;
                    }

                    synchronized (this.inbox)
                    {
                        this.inbox.removeAllElements();
                    }

                    synchronized (this.outbox)
                    {
                        this.outbox.removeAllElements();
                    }

                    this.disconnect();
                    this.socket = (SocketConnection)Connector.open(this.url, Connector.READ_WRITE, false);
                    if (this.socket != null)
                    {
                        if (Game.testServer && TeamMenu.useAltHost)
                        {
                            this.encrypted = false;
                        }
                        else
                        {
                            this.encrypted = true;
                        }

                        // Options are set and streams opened only after Connector.open succeeds; a
                        // failure anywhere moves the thread to state 3.
                        this.socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
                        this.socket.setSocketOption(SocketConnection.DELAY, 0);
                        this.socket.setSocketOption(SocketConnection.LINGER, 5);
                        this.input = this.socket.openDataInputStream();
                        this.output = this.socket.openOutputStream();
                        if (Game.board != null)
                        {
                            Game.board.connectTime = Game.now();
                        }

                        // A new reader thread is started for each connection, and it is given this
                        // client.
                        this.reader = new UpdateThread(this);
                        this.reader.start();
                        this.state = 2;
                        Game.lastTickTime = 0L;
                        Game.lastFrameTime = 0L;
                        new StringBuffer().append(" OPEN  URL ...").append(this.failures).toString();
                    }
                    else
                    {
                        this.state = 3;
                    }
                }
                catch (Exception e)
                {
                    this.state = 3;
                }
                break;
            case 2:
                // At most one queued packet is written per pass, followed by a 100 ms sleep, so
                // ten queued packets take about a second to go out.
                byte[] data = this.pollOutgoing();

                try
                {
                    if (data != null)
                    {
                        this.output.write(data, 0, data.length);
                        this.output.flush();
                    }

                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                    this.state = 3;
                }
                break;
            case 3:
                this.disconnect();
                // With repeat set, the same url is retried after a one-second pause, and failures
                // counts each retry.
                if (this.repeat)
                {
                    this.state = 1;
                    ++this.failures;

                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e)
                    {
                        ;
                    }
                    break;
                }

                // Without repeat, the thread moves through hosts starting at index 1 and stops
                // after the last one. For example, three hosts give the url and then hosts[1] and
                // hosts[2].
                if (this.hosts == null || this.hostIndex >= this.hosts.length - 1)
                {
                    this.running = false;
                    break;
                }

                this.state = 1;
                this.url = this.hosts[++this.hostIndex].trim();

                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e)
                {
                    ;
                }
            }
        }

        // Clears the link state once the loop ends, so isActive turns false.
        this.active = false;
        this.reader = null;
        this.running = false;
    }

    public final void disconnect()
    {
        this.active = false;
        this.reader = null;
    }

    public final void markFailed()
    {
        this.state = 3;
    }

    public final boolean isActive()
    {
        return this.running;
    }

    // Closing the socket ends the link; the thread then reconnects or stops as in state 3.
    public final void close()
    {
        this.active = false;
        try
        {
            if (this.socket != null)
            {
                this.socket.close();
            }
        }
        catch (Exception e)
        {
            ;
        }
        this.state = 3;
    }

    // Stops the connection thread for good.
    public final void release()
    {
        this.running = false;
    }

    /**
     * Reports ready only for an encrypted connection in state 2.
     */
    public final boolean isReady()
    {
        return this.state == 2 && this.encrypted;
    }

    public final int getRetryCount()
    {
        return this.failures;
    }

    public final boolean isFailed()
    {
        return this.state == 3;
    }

    /**
     * Returns received packets in arrival order, or null when none is waiting.
     */
    public final byte[] readMessage()
    {
        synchronized (this.inbox)
        {
            if (this.inbox.isEmpty())
            {
                return null;
            }
            else
            {
                byte[] data = (byte[])this.inbox.elementAt(0);
                this.inbox.removeElementAt(0);
                return data;
            }
        }
    }

    private byte[] pollOutgoing()
    {
        synchronized (this.outbox)
        {
            if (this.outbox.isEmpty())
            {
                return null;
            }
            else
            {
                byte[] data = (byte[])this.outbox.elementAt(0);
                this.outbox.removeElementAt(0);
                return data;
            }
        }
    }

    /**
     * Returns false without queueing when not connected, when data is null, when length is longer
     * than data or when no stream is open.
     */
    public final boolean send(byte[] data, int length)
    {
        if (this.state != 2)
        {
            return false;
        }

        if (data == null)
        {
            return false;
        }
        if (length > data.length)
        {
            new StringBuffer().append(Game.text(870)).append(length).append("/").append(data.length).toString();
            return false;
        }
        if (this.output == null)
        {
            return false;
        }
        try
        {
            // Copies the first length bytes, so encoding never changes the caller's array.
            byte[] packet = new byte[length];
            System.arraycopy(data, 0, packet, 0, length);
            this.transform(packet, packet.length, 1);
            synchronized (this.outbox) {
                this.outbox.addElement(packet);
            }

            return true;
        }
        catch (Exception e)
        {
            this.state = 3;
            return false;
        }
    }

    // direction 1 encodes outgoing data, 2 decodes a header, 3 decodes a packet past its 4-byte header
    private boolean transform(byte[] data, int length, int direction)
    {
        // Without encryption, data is left unchanged and false is returned.
        if (!this.encrypted)
        {
            return false;
        }
        else
        {
            int idx;
            int offset;

            switch (direction)
            {
                case 1:
                    // Byte arithmetic wraps modulo 256 and the key index repeats every 256
                    // positions, so subtracting at the same positions (directions 2 and 3) undoes
                    // this step.
                    for (idx = 0; idx < length; ++idx)
                    {
                        offset = idx & 255;
                        data[idx] += cipherKey[offset];
                    }
                    break;
                case 2:
                    for (idx = 0; idx < length; ++idx)
                    {
                        offset = idx & 255;
                        data[idx] -= cipherKey[offset];
                    }
                    break;
                case 3:
                    for (idx = 4; idx < length; ++idx)
                    {
                        offset = idx & 255;
                        data[idx] -= cipherKey[offset];
                    }
                    break;
                default:
                    return false;
            }

            return true;
        }
    }
}
