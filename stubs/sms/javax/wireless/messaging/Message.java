// Stand-in (stubs/sms) for the JSR-120 type javax.wireless.messaging.Message: only the members this
// program and the stand-in connection use. Not the real API; MicroEmulator 2.0.4 has none.
package javax.wireless.messaging;

public interface Message
{
    String getAddress();

    void setAddress(String address);
}
