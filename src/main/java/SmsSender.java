import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread
{
    static String portSuffix;
    private String number;
    private String text;
    private boolean expectReply;
    MessageConnection connection;

    SmsSender(String phoneNumber, String messageText, boolean waitForReply)
    {
        this.number = phoneNumber;
        this.text = messageText;
        this.expectReply = waitForReply;
    }

    public final void run()
    {
        try
        {
            String address = new StringBuffer().append("sms://").append(this.number).toString();
            if (this.expectReply)
            {
                // portSuffix is appended only when a reply is expected, so the message is
                // addressed to that port.
                address = new StringBuffer().append(address).append(portSuffix).toString();
            }

            this.connection = (MessageConnection)Connector.open(address);
            StringUtil.log(address);
            TextMessage outgoing = (TextMessage)this.connection.newMessage("text");
            outgoing.setPayloadText(this.text);
            this.connection.send(outgoing);
            StringUtil.log(new StringBuffer().append("Content:").append(this.text).toString());
            this.connection.close();
            // receive blocks this thread until a message arrives on the portSuffix connection, so
            // the thread ends only after the reply comes in or an exception occurs.
            if (this.expectReply)
            {
                this.connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(portSuffix)
                               .toString());
                TextMessage received = (TextMessage)this.connection.receive();
                String replyText = received.getPayloadText();
                StringUtil.log(new StringBuffer().append("Response:").append(replyText).toString());
            }

        }
        catch (Exception e)
        {
            StringUtil.log(new StringBuffer().append("Error:").append(e).toString());
        }
        finally
        {
            // Closes the reply connection, or closes the send connection a second time; errors
            // here are ignored.
            try
            {
                if (this.connection != null)
                {
                    this.connection.close();
                }
            }
            catch (Exception e)
            {
                ;
            }
        }
    }
}
