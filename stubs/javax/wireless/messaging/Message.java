package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the members that
 * SmsSender calls. MicroEmulator opens no sms: connection, so no message is ever sent.
 */
public interface Message
{
}
