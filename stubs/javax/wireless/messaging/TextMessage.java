package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (see Message).
 */
public interface TextMessage extends Message
{
    void setPayloadText(String text);
}
