// Stand-in (stubs/sms) for the JSR-120 type javax.wireless.messaging.MessageConnection: only the members
// this program uses (close() comes from javax.microedition.io.Connection). Not the real API; MicroEmulator
// 2.0.4 has none. Connector.open("sms://...") gives org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;
}
