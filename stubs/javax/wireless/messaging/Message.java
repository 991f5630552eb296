package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the members that
 * SmsSender calls. The sms: connection (org.microemu.cldc.sms) opens none, so no message is ever sent.
 */
public interface Message
{
}
