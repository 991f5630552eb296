/**
 * Holds the SMS settings fetched from SmsClient and the per-pack counters that PurchaseMenu
 * updates and persists. paidAmounts and sentCounts are indexed by packIndex, and sendTargets gives
 * each pack's target in price units, so a target of 4 at unit price 2 needs 2 paid messages.
 * fetchConfig must run after PurchaseMenu.packIndex is set, because it sends that pack's target.
 */
public final class SmsConfig {
	public static String sendNum = "";
	public static String sendText = "";
	public static String smsDesc = "";
	public static boolean freeAvailable = false;
	public static String freeCode = "";
	public static String freeDest = "";
	private static int smsCount;

	public static int smsUnitPrice;
	public static byte[] paidAmounts = { 0, 0, 0 };

	public static byte[] sentCounts = { 0, 0, 0 };
	/**
	 * Price-unit totals each pack must reach; PurchaseMenu compares paidAmounts against them.
	 */
	public static final byte[] sendTargets = { 2, 4, 2 };

	public static void fetchConfig() {
		SmsResponse response = SmsClient.requestConfig("154", "001", "00", "000",
				new StringBuffer().append("").append(sendTargets[PurchaseMenu.packIndex])
						.toString());
		freeCode = response.getFreeCode();
		freeDest = response.getFreeDest();
		// Free-message mode needs both a free code and a free destination; if either is null it is
		// off.
		if (freeCode != null && freeDest != null)
			freeAvailable = true;
		else
			freeAvailable = false;
		sendNum = response.getSendNum();
		sendText = response.getSendText();
		smsDesc = response.getSmsDesc();
		smsCount = response.getSmsCount();
		smsUnitPrice = response.getSmsUnitPrice();
		System.out.println(new StringBuffer().append("freeCode:")
				.append(freeCode).append(" freeDest:").append(freeDest)
				.append(" sendNum:").append(sendNum).append(" sendText:")
				.append(sendText).append(" smsDesc:").append(smsDesc)
				.append(" smsCount:").append(smsCount).append(" smsUnitPrice:")
				.append(smsUnitPrice).toString());
	}
}
