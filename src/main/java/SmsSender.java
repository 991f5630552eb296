import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SmsConfig.sendText to SmsConfig.sendNum off the paint thread, then sets PurchaseMenu.state
 * to 3 when the message went out or to 2 when it failed.
 */
public final class SmsSender implements Runnable
{
    public SmsSender()
    {
        // The thread starts in the constructor, so every new SmsSender sends one message.
        new Thread(this).start();
    }

    public void run()
    {
        try
        {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + SmsConfig.sendNum);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(SmsConfig.sendText);
            connection.send(message);
            connection.close();
            // State 3 is set only after send returns. Any Throwable from opening, casting or
            // sending leads to state 2 instead.
            PurchaseMenu.state = 3;
        }
        catch (Throwable failure)
        {
            PurchaseMenu.state = 2;
        }
    }
}
