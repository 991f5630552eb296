/**
 * Stand-in for the SMS billing client (a billing service is not rebuilt here). It answers the
 * configuration query from its own arguments: the order is sent as one text to the number set by
 * the "sms.number" property, at 2 a message, with no free message.
 */
public final class SmsClient
{
    public static SmsResponse requestConfig(String game, String channel, String version, String item, String amount)
    {
        SmsResponse response = new SmsResponse();
        response.sendNum = System.getProperty("sms.number") != null ? System.getProperty("sms.number") : "";
        response.sendText = game + channel + version + item + amount;
        response.smsUnitPrice = 2;
        response.smsCount = (Integer.parseInt(amount) + 1) / 2;
        response.smsDesc = "";
        return response;
    }
}
