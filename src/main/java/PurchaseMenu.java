/*
 * Runs the paid-pack purchase screen. paint builds a paged text giving the pack description and
 * the sent and remaining message counts, and handleKeys drives a state machine over it: state 0
 * shows the pages, 1 and 2 show sending and failure, 3 credits one sent message to the pack chosen
 * by packIndex, and 4 shows success. The counters live in SmsConfig. saveState and loadState store
 * them, together with several game settings, in one record of the "SMS" record store. handleKeys
 * relies on pageCount, which only paint computes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PurchaseMenu {
	/**
	 * Selects the pack (0, 1 or 2) that indexes the description tables and every SmsConfig counter
	 * array. On leaving, pack 0 restarts the battle and pack 2 resets the battle state.
	 */
	public static int packIndex;
	public static boolean dismissed = false;
	private static int backColor = 0;
	private static int textColor = 16777215;

	/**
	 * Descriptions shown when SmsConfig.smsUnitPrice is 2, indexed by packIndex.
	 */
	private static String[] unitPrice2Descs = {
			"原地复活,状态全满.只需信息费2元,需发送1条短信,2元/条(不含通信费).客服电话:01000000000.",
			"激活正版,开启后续全部剧情,书写大笑江湖.购买成功后重新开始本游戏无需再付费,只需信息费4元,需发送2条短信,2元/条(不含通信费).客服电话:01000000000.",
			"战斗直接胜利,敌人全灭.只需信息费2元,需发送1条短信,2元/条(不含通信费).客服电话:01000000000." };
	/**
	 * Descriptions shown for any other unit price; these also mention the free first message.
	 */
	private static String[] unitPrice1Descs = {
			"原地复活,状态全满.只需信息费2元,需发送3条短信,1元/条(不含通信费).第一条免费短信是用来接收免费游戏信息.客服电话:01000000000.",
			"激活正版,开启后续全部剧情,书写大笑江湖.购买成功后重新开始本游戏无需再付费,只需信息费4元,需发送5条短信,1元/条(不含通信费).第一条免费短信是用来接收免费游戏信息.客服电话:01000000000.",
			"战斗直接胜利,敌人全灭.只需信息费2元,需发送3条短信,1元/条(不含通信费).第一条免费短信是用来接收免费游戏信息.客服电话:01000000000." };

	/**
	 * 0 shows the pages, 1 sending, 2 send failure, 3 credit one message, 4 purchase success.
	 */
	static int state;
	/**
	 * Set when a pack reaches its send target and cleared whenever the screen is left.
	 */
	static boolean completed;

	private static String[] wrappedLines;
	/**
	 * One-based page number, kept between 1 and pageCount by handleKeys.
	 */
	static int page = 1;
	/**
	 * When true, paint re-wraps the text; state 3 sets it so the new counts are shown.
	 */
	static boolean layoutDirty = true;
	private static int pageCount;

	private static int linesPerPage;

	private static String message;

	/**
	 * saveState and loadState walk the full length, so resizing this array changes the record
	 * layout.
	 */
	public static boolean[] levelFlags = new boolean[21];

	/**
	 * Cuts the text at each '+' character, then wraps every segment to maxWidth. Empty segments,
	 * from "++" or a leading '+', give no lines because wrapLine returns an empty array. Example:
	 * "ab+cd" yields "ab" and "cd" before wrapping.
	 */
	private static String[] splitLines(String text, char separator,
			int maxWidth, Font font) {
		Vector lines = new Vector();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != '+') {
				buffer.append(text.charAt(i));
			}
			// A segment ends at each '+' and at the last character; the '+' itself is never kept.
			if (text.charAt(i) == '+' || i == text.length() - 1) {
				lines.addElement(buffer.toString());
				buffer = new StringBuffer();
			}
		}
		String[] parts = new String[lines.size()];
		for (int i = 0; i < parts.length; i++)
			parts[i] = ((String) lines.elementAt(i));
		lines.removeAllElements();
		for (int i = 0; i < parts.length; i++) {
			String[] wrapped = wrapLine(parts[i], maxWidth, font);
			for (int j = 0; j < wrapped.length; j++)
				lines.addElement(wrapped[j]);
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((String) lines.elementAt(i));
		return result;
	}

	/**
	 * Makes two passes over the same width sums: the first counts lines and the second records
	 * where each line starts. Example: maxWidth 10 and every character 4 wide: "abcd" sums to 4,
	 * 8, then 12, which overflows at index 2, so the pieces are "ab" and "cd".
	 */
	private static String[] wrapLine(String text, int maxWidth, Font font) {
		if ((text == null) || (text.equals("")))
			return new String[0];
		int count = 1;
		int lineWidth = 0;
		int length = text.length();
		for (int i = 0; i < length; i++)
			if ((lineWidth += font.charWidth(text.charAt(i))) > maxWidth) {
				count++;
				lineWidth = font.charWidth(text.charAt(i));
			}
		if (count == 1) {
			String[] single = new String[1];
			single[0] = text;
			return single;
		}
		String[] pieces = new String[count];
		int[] breaks = new int[count];
		int index = 0;
		int width = 0;
		for (int i = 0; i < length; i++) {
			if ((width += font.charWidth(text.charAt(i))) > maxWidth) {
				index++;
				// breaks[0] stays 0, so the first piece starts at the beginning of the text.
				breaks[index] = i;
				width = font.charWidth(text.charAt(i));
			}
		}
		for (int i = 0; i < count - 1; i++) {
			pieces[i] = text.substring(breaks[i], breaks[(i + 1)]);
		}
		pieces[(count - 1)] = text.substring(breaks[(count - 1)]);
		return pieces;
	}

	/**
	 * Draws the text at four one-pixel offsets in outlineColor, then once on top in color, giving
	 * a border.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
			int outlineColor, int color, int align) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, align);
		g.drawString(text, x + 1, y, align);
		g.drawString(text, x, y - 1, align);
		g.drawString(text, x, y + 1, align);
		g.setColor(color);
		g.drawString(text, x, y, align);
	}

	/**
	 * Applies key presses for the current state. States 0 and 2 can leave the screen, state 3 runs
	 * once with no key, and state 4 waits for confirmation.
	 */
	public static void handleKeys() {
		switch (state) {
		case 0:
			// On pages before the last, 16389 moves to the next page and 16390 leaves, matching
			// the labels paint draws there.
			if (page < pageCount) {
				if (Display.isKeyPressed(16389)) {
					if (++page > pageCount)
						page = pageCount;
					return;
				}
				if (Display.isKeyPressed(16390)) {
					completed = false;

					// Pack 0 restarts the battle and switches to scene 11, pack 2 resets the
					// battle state and camera before returning, and any other pack just returns to
					// returnScene.
					if (packIndex == 0) {
						BattleUnit.restartBattle(true);
						Camera.setMode(-2);
						GameScreen.sceneState = 11;
						GameScreen.messageNeedsInit = true;
					} else if (packIndex == 2) {
						GameScreen.battleState = 0;
						Camera.reset();
						GameScreen.sceneState = GameScreen.returnScene;
					} else {
						GameScreen.sceneState = GameScreen.returnScene;
					}

					return;
				}
				break;
			}
			// Reached on the last or only page, where 16389 confirms the purchase.
			if (Display.isKeyPressed(16389)) {
				// Pack 1 is refused while stats[0] of the first unit plus 3 exceeds levelCap.
				if ((packIndex == 1)
						&& (BattleUnit.unitGroups[0][0].stats[0] + 3 > BattleUnit.levelCap))
					break;
				// If the counters already show the exact target paid without free-message mode, no
				// message is sent and the flow goes straight to state 3.
				if ((SmsConfig.sentCounts[packIndex] > 0)
						&& (SmsConfig.paidAmounts[packIndex] > 0)
						&& (!SmsConfig.freeAvailable)
						&& (SmsConfig.paidAmounts[packIndex] == SmsConfig.sendTargets[packIndex]))
					state = 3;
				else {
					// Enters the sending state and creates the SmsSender.
					state = 1;
					new SmsSender();
				}
			}
			if (Display.isKeyPressed(16390)) {
				// On the last page of a multi-page text, 16390 goes back one page. With a single
				// page it leaves the screen.
				if (page > 1) {
					if (page == pageCount) {
						page -= 1;

						return;
					}
					break;
				}
				completed = false;

				if (packIndex == 0) {
					BattleUnit.restartBattle(true);
					Camera.setMode(-2);
					GameScreen.sceneState = 11;
					GameScreen.messageNeedsInit = true;
				} else if (packIndex == 2) {
					GameScreen.battleState = 0;
					Camera.reset();
					GameScreen.sceneState = GameScreen.returnScene;
				} else {
					GameScreen.sceneState = GameScreen.returnScene;
				}

				return;
			}
			break;
		case 1:
			break;
		// After a failure, 16389 retries the send and 16390 leaves exactly as state 0 does.
		case 2:
			if (Display.isKeyPressed(16389)) {
				state = 1;
				new SmsSender();
			}
			if (Display.isKeyPressed(16390)) {
				completed = false;

				if (packIndex == 0) {
					BattleUnit.restartBattle(true);
					Camera.setMode(-2);
					GameScreen.sceneState = 11;
					GameScreen.messageNeedsInit = true;
				} else if (packIndex == 2) {
					GameScreen.battleState = 0;
					Camera.reset();
					GameScreen.sceneState = GameScreen.returnScene;
				} else {
					GameScreen.sceneState = GameScreen.returnScene;
				}

				return;
			}
			break;
		case 3:
			// With the free message on, the first sent message does not count toward the paid amount
			if (SmsConfig.freeAvailable) {
				SmsConfig.sentCounts[packIndex] += 1;
				if (SmsConfig.sentCounts[packIndex] > 1)
					SmsConfig.paidAmounts[packIndex] += SmsConfig.smsUnitPrice;
			} else {
				SmsConfig.sentCounts[packIndex] += 1;
				SmsConfig.paidAmounts[packIndex] += SmsConfig.smsUnitPrice;
			}
			// Example: pack 0 has a target of 2 and a unit price of 1. In free mode the first send
			// leaves the paid amount at 0, the second makes it 1 and the third makes it 2, which
			// completes the pack.
			if (SmsConfig.sendTargets[packIndex] <= SmsConfig.paidAmounts[packIndex]) {
				if (!completed)
					completed = true;

				switch (packIndex) {
				case 0:
					BattleUnit.resetTurns();
					break;
				case 1:
					break;
				default:
				}
				;
				state = 4;

				saveState();
			} else {
				// If the target is not met yet, the screen returns to the pages with updated
				// counts.
				state = 0;

				saveState();
			}
			layoutDirty = true;

			return;
		case 4:
			// Packs 0 and 2 have their counters cleared so they can be bought again, while pack 1
			// keeps its counts. Once cleared, the paid amount is below the target, so this block
			// runs only once.
			if (SmsConfig.paidAmounts[packIndex] >= SmsConfig.sendTargets[packIndex]) {
				switch (packIndex) {
				case 0:
				case 2:
					SmsConfig.paidAmounts[packIndex] = 0;
					SmsConfig.sentCounts[packIndex] = 0;
					break;
				default:
				}
				;
				saveState();
			}
			if (Display.isKeyPressed(16389)) {
				GameScreen.sceneState = GameScreen.returnScene;
			}
			// Saves on every call while in state 4, not only when a reset happened.
			saveState();
			System.out.println(new StringBuffer()
					.append(SmsConfig.paidAmounts[0]).append(",")
					.append(SmsConfig.paidAmounts[1]).append(",")
					.append(SmsConfig.paidAmounts[2]).toString());
		}
	}

	/**
	 * Clears the whole screen to a rounded box, then draws the content for the current state.
	 */
	public static void paint(Graphics g) {
		g.setClip(0, 0, Display.width, Display.height);
		GameScreen.drawRoundBox(g, 0, 0, Display.width, Display.height);
		String text;
		switch (state) {
		case 0:
			// Free-message mode is switched on when more than one message has been sent and
			// something has been paid.
			if ((SmsConfig.paidAmounts[packIndex] > 0)
					&& (SmsConfig.sentCounts[packIndex] > 1))
				SmsConfig.freeAvailable = true;
			if (SmsConfig.freeAvailable) {
				System.out.println(new StringBuffer()
						.append(SmsConfig.paidAmounts[packIndex])
						.append("已发条数")
						.append(SmsConfig.sentCounts[packIndex]).append(",")
						.append((SmsConfig.sentCounts[packIndex] == 0)
								&& (SmsConfig.paidAmounts[packIndex] == 0))
						.toString());
				// With nothing sent yet in free mode, the remaining count adds one for the free
				// message. Example: target 2, paid 0, unit 1 gives 2 / 1 + 1 = 3.
				if ((SmsConfig.sentCounts[packIndex] == 0)
						&& (SmsConfig.paidAmounts[packIndex] == 0)) {
					System.out.println("kkkkkkkkkkkkkkkkkkkkk");
					String desc = "";
					if (SmsConfig.smsUnitPrice == 2)
						desc = unitPrice2Descs[packIndex];
					else
						desc = unitPrice1Descs[packIndex];
					desc = new StringBuffer().append(desc).append("+")
							.append(SmsConfig.smsDesc).toString();
					message = new StringBuffer()
							.append("+您已发送")
							.append(SmsConfig.sentCounts[packIndex])
							.append("条短信，还需发送")
							.append((SmsConfig.sendTargets[packIndex] - SmsConfig.paidAmounts[packIndex])
									/ SmsConfig.smsUnitPrice + 1)
							.append("条短信。").toString();
					text = new StringBuffer().append(desc).append(message)
							.toString();
					text = new StringBuffer()
							.append(text)
							.append("+第一条免费短信是用来接收免费游戏信息。")
							.toString();
				} else {
					System.out.println("aaaaaaaaaaaaaaaaaaaaaaa");
					String desc = "";
					if (SmsConfig.smsUnitPrice == 2)
						desc = unitPrice2Descs[packIndex];
					else
						desc = unitPrice1Descs[packIndex];
					desc = new StringBuffer().append(desc).append("+")
							.append(SmsConfig.smsDesc).toString();
					// Example: target 4, paid 2, unit 2 gives (4 - 2) / 2 = 1 message still to
					// send.
					message = new StringBuffer()
							.append("+您已发送")
							.append(SmsConfig.sentCounts[packIndex])
							.append("条短信，还需发送")
							.append((SmsConfig.sendTargets[packIndex] - SmsConfig.paidAmounts[packIndex])
									/ SmsConfig.smsUnitPrice).append("条短信。")
							.toString();
					text = new StringBuffer().append(desc).append(message)
							.toString();
				}
			} else {
				String desc = "";
				if (SmsConfig.smsUnitPrice == 2)
					desc = unitPrice2Descs[packIndex];
				else
					desc = unitPrice1Descs[packIndex];
				desc = new StringBuffer().append(desc).append("+")
						.append(SmsConfig.smsDesc).toString();
				message = new StringBuffer()
						.append("+您已发送")
						.append(SmsConfig.sentCounts[packIndex])
						.append("条短信，还需发送")
						.append((SmsConfig.sendTargets[packIndex] - SmsConfig.paidAmounts[packIndex])
								/ SmsConfig.smsUnitPrice).append("条短信。")
						.toString();
				text = new StringBuffer().append(desc).append(message)
						.toString();
			}

			// The text is wrapped only when layoutDirty is set, but the page count is recomputed
			// on every paint.
			if (layoutDirty) {
				layoutDirty = false;
				wrappedLines = splitLines(text, '+', Display.width - 10,
						Display.font);
			}

			// One font row plus a 2-pixel margin is kept free for the labels. Example: height 320
			// and font height 16 give (320 - 2 - 16) / 18 = 16 lines per page.
			linesPerPage = (Display.height - 2 - Display.font.getHeight())
					/ (Display.font.getHeight() + 2);
			// Ceiling division: 17 lines at 16 per page make 2 pages.
			if (wrappedLines.length % linesPerPage == 0)
				pageCount = (wrappedLines.length / linesPerPage);
			else
				pageCount = (wrappedLines.length / linesPerPage + 1);

			if (pageCount > 1) {
				for (int i = 0; i < linesPerPage; i++) {
					// Because of the parentheses, rows sit at 5 + i times the font height.
					if ((i + (page - 1) * linesPerPage < wrappedLines.length)
							&& (wrappedLines[(i + (page - 1) * linesPerPage)] != null))

						drawOutlinedText(g,
								wrappedLines[(i + (page - 1) * linesPerPage)],
								5, 3 + (i * Display.font.getHeight() + 2), 0,
								textColor, 20);
				}

				// The labels match handleKeys: the last page offers confirm and previous page,
				// earlier pages offer next page and back.
				if (page == pageCount) {
					drawOutlinedText(g, "确定", 5, Display.height - 3, 0, textColor,
							36);
					drawOutlinedText(g, "上一页", Display.width - 5, Display.height - 3, 0,
							textColor, 40);
				} else {
					drawOutlinedText(g, "下一页", 5, Display.height - 3, 0, textColor,
							36);
					drawOutlinedText(g, "返回", Display.width - 5, Display.height - 3, 0,
							textColor, 40);
				}
			} else {
				// A single page draws every line and offers confirm and cancel.
				for (int i = 0; i < wrappedLines.length; i++) {
					drawOutlinedText(g, wrappedLines[i], 5, 3 + (i
							* Display.font.getHeight() + 2), 0, textColor, 20);
				}

				drawOutlinedText(g, "确定", 5, Display.height - 3, 0, textColor, 36);
				drawOutlinedText(g, "取消", Display.width - 5, Display.height - 3, 0,
						textColor, 40);
			}
			break;
		case 1:
			drawOutlinedText(g, "发送中.....", Display.width / 2, Display.height / 2, 0,
					textColor, 33);

			break;
		case 2:
			drawOutlinedText(g, "发送失败!请重试!", Display.width / 2, Display.height / 2, 0,
					textColor, 33);
			drawOutlinedText(g, "重试", 5, Display.height - 3, 0, textColor, 36);
			drawOutlinedText(g, "返回", Display.width - 5, Display.height - 3, 0,
					textColor, 40);

			break;
		case 3:
		default:
			break;

		case 4:
			drawOutlinedText(g, "购买成功!", Display.width / 2, Display.height / 2, 0,
					textColor, 33);

			drawOutlinedText(g, "确定继续游戏!", Display.width / 2, Display.height / 2
					+ 25, 0, textColor, 33);
			drawOutlinedText(g, "继续", 5, Display.height - 3, 0, textColor, 36);

			// This reminder is drawn without an outline, in its own colour.
			g.setColor(16711680);
			g.drawString("请及时保存游戏!!", Display.width / 2, Display.height / 2 + 80,
					33);
		}
	}

	/**
	 * Writes one record with this layout: expMultiplier byte, difficulty byte, priceDiscount flag,
	 * levelCap byte, 21 level flags, then the sentCounts bytes and the paidAmounts bytes.
	 * loadState reads them back in the same order.
	 */
	protected static void saveState() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("SMS", true);
			ByteArrayOutputStream bytesOut;
			DataOutputStream dataOut = new DataOutputStream(bytesOut = new ByteArrayOutputStream());

			try {
				// write(int) keeps only the low 8 bits, and loadState reads them with read(), so
				// only values from 0 to 255 come back unchanged.
				dataOut.write(GameScreen.expMultiplier);
				dataOut.writeByte(GameScreen.difficulty);
				dataOut.writeBoolean(GameScreen.priceDiscount);

				dataOut.write(BattleUnit.levelCap);
				for (int i = 0; i < levelFlags.length; i++) {
					dataOut.writeBoolean(levelFlags[i]);
				}
				for (int i = 0; i < SmsConfig.sentCounts.length; i++) {
					dataOut.writeByte(SmsConfig.sentCounts[i]);
				}
				for (int i = 0; i < SmsConfig.paidAmounts.length; i++) {
					dataOut.writeByte(SmsConfig.paidAmounts[i]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] bytes = bytesOut.toByteArray();
			// The first record added to a new store gets ID 1, which is why later saves overwrite
			// record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Restores the fields written by saveState. An empty store leaves every in-memory value as it
	 * is.
	 */
	protected static void loadState() {
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("SMS", true))
					.getNumRecords() == 0)
				return;
			try {
				// A read failure is caught just below, so fields read before the failure keep
				// their new values and the rest stay unchanged.
				byte[] bytes = recordStore.getRecord(1);
				ByteArrayInputStream bytesIn;
				DataInputStream dataIn = new DataInputStream(bytesIn = new ByteArrayInputStream(bytes));
				GameScreen.expMultiplier = dataIn.read();
				GameScreen.difficulty = dataIn.readByte();
				GameScreen.priceDiscount = dataIn.readBoolean();
				BattleUnit.levelCap = dataIn.read();
				for (int i = 0; i < levelFlags.length; i++) {
					levelFlags[i] = dataIn.readBoolean();
				}
				for (int i = 0; i < SmsConfig.sentCounts.length; i++) {
					SmsConfig.sentCounts[i] = dataIn.readByte();
				}
				for (int i = 0; i < SmsConfig.paidAmounts.length; i++) {
					SmsConfig.paidAmounts[i] = dataIn.readByte();
				}
			} catch (Exception e) {
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
