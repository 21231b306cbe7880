// Stand-in (stubs/sms) for the JSR-120 type javax.wireless.messaging.TextMessage: only the members this
// program uses. Not the real API; MicroEmulator 2.0.4 has none.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    String getPayloadText();

    void setPayloadText(String data);
}
