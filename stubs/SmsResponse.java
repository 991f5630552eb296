/**
 * Stand-in for the SMS billing client's configuration answer (see SmsClient).
 */
public final class SmsResponse
{
    String freeCode;
    String freeDest;
    String sendNum;
    String sendText;
    String smsDesc;
    int smsCount;
    int smsUnitPrice;

    public String getFreeCode()
    {
        return freeCode;
    }

    public String getFreeDest()
    {
        return freeDest;
    }

    public String getSendNum()
    {
        return sendNum;
    }

    public String getSendText()
    {
        return sendText;
    }

    public String getSmsDesc()
    {
        return smsDesc;
    }

    public int getSmsCount()
    {
        return smsCount;
    }

    public int getSmsUnitPrice()
    {
        return smsUnitPrice;
    }
}
