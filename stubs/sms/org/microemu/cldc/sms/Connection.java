// Stand-in (stubs/sms) for the phone's SMS service, the "sms" protocol of MicroEmulator 2.0.4: its
// ConnectorImpl turns Connector.open("sms://...") into Class.forName("org.microemu.cldc.sms.Connection"),
// makes one and calls ConnectionImplementation.openConnection(name, mode, timeouts). Nothing is sent
// anywhere. Every message sent is recorded: added to the static Vector `sent` as String[] {address, text}
// and appended as the line "address<TAB>text" (UTF-8) to the file named by the system property sms.log
// (default ./target/sms.log). It is billing and answers unpaid: no message ever comes back (receive()
// throws) and nothing is unlocked.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    public static final Vector sent = new Vector();

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    public Message newMessage(String type)
    {
        SmsText message = new SmsText();
        message.setAddress(url);
        return message;
    }

    public void send(Message msg) throws IOException
    {
        String text = ((TextMessage)msg).getPayloadText();
        synchronized (sent)
        {
            sent.addElement(new String[] { msg.getAddress(), text });
            File file = new File(System.getProperty("sms.log", "./target/sms.log")).getAbsoluteFile();
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file, true);
            try
            {
                out.write((msg.getAddress() + "\t" + text + "\n").getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
    }

    public Message receive() throws IOException
    {
        throw new IOException("sms stand-in: no reply, unpaid");
    }

    public void close()
    {
    }

    static class SmsText implements TextMessage
    {
        private String address;
        private String text;

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String data)
        {
            text = data;
        }
    }
}
