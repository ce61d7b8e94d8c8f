/*
 * Checks, under plain Robolectric and without the SDK host, three helpers. Util converts
 * timestamps; JSONUtil.parseMessages turns a messages answer into typed Message objects;
 * SecurePreferences stores values that can be read back but whose keys and values never appear in
 * the preference file.
 */
package com.torderio.android.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	@Test
	public void timestampsRoundTripInUtcAndReadPlainNumbers() {
		// The formatted text ends in Z with three millisecond digits, so the output is UTC
		// whatever the machine's time zone.
		assertEquals("2026-12-16T05:50:36.123Z", Util.parseFullTime(1797400236123L));
		assertEquals(1797400236123L, Util.getFullUnixTime(Util.parseFullTime(1797400236123L)));
		// A value given in seconds is scaled by 1000, so 1797400236 becomes 1797400236000; the
		// 13-digit value is taken as milliseconds unchanged.
		assertEquals(1797400236000L, Util.getFullUnixTime("1797400236"));
		assertEquals(1797400236123L, Util.getFullUnixTime("1797400236123"));
		// Text that is not a number gives 0 rather than throwing, and so does null.
		assertEquals(0, Util.getFullUnixTime("yesterday"));
		assertEquals(0, Util.getFullUnixTime(null));
	}

	@Test
	public void parseMessagesReadsEachTypeAndSkipsOthers() throws Exception {
		String from = "\"timestamp\":\"2026-01-02T03:04:05.000Z\",\"from\":{\"userId\":\"u2\",\"fullname\":\"Bob Le\"}";
		List<Message> list = JSONUtil.parseMessages(new JSONObject("{\"data\":{\"messages\":["
				+ "{\"messageId\":\"m1\",\"type\":\"text\",\"text\":\"Hi\"," + from + "},"
				+ "{\"messageId\":\"m2\",\"type\":\"image\",\"attachmentId\":\"a2\",\"url\":\"U\",\"thumb\":\"T\",\"width\":40,\"height\":30," + from + "},"
				+ "{\"messageId\":\"m3\",\"type\":\"sticky\",\"emojiId\":\"s5\",\"from\":{\"aliasId\":\"a-dave\",\"fullname\":\"Masked Dave\"}},"
				+ "{\"messageId\":\"m4\",\"type\":\"read\",\"read_messageId\":\"m1\"," + from + "},"
				+ "{\"messageId\":\"m5\",\"type\":\"voice\",\"attachmentId\":\"a5\",\"url\":\"V\",\"length\":7," + from + "},"
				+ "{\"messageId\":\"m6\",\"type\":\"add_user\",\"userId\":\"u9\",\"text\":\"Bob added Ivan\"," + from + "},"
				+ "{\"messageId\":\"m7\",\"type\":\"kick_user\",\"userId\":\"u9\",\"textColor\":\"ff0000\"," + from + "}]}}"));

		// Seven entries give six messages, because the read entry m4 is skipped.
		assertEquals(6, list.size());
		TextMessage text = (TextMessage) list.get(0);
		// A text message without a textColor gets 000000, and its status starts at 0.
		assertEquals("m1 text Hi 000000 u2 Bob Le 2026-01-02T03:04:05.000Z 0", text.getMessageId() + " " + text.getType() + " " + text.getText()
				+ " " + text.getTextColor() + " " + text.getFromUserId() + " " + text.getFromUserName() + " " + text.getTimestamp() + " " + text.getStatus());
		assertNull(text.getFromAliasId());
		ImageMessage image = (ImageMessage) list.get(1);
		assertEquals("a2 U T 40x30", image.getAttachmentId() + " " + image.getUrl() + " " + image.getThumb() + " " + image.getWidth() + "x" + image.getHeight());
		StickerMessage sticker = (StickerMessage) list.get(2);
		// A sticker message whose sender has only an aliasId keeps the alias and the name, and
		// leaves the user id and the missing timestamp null.
		assertEquals("m3 sticky s5 a-dave Masked Dave", sticker.getMessageId() + " " + sticker.getType() + " " + sticker.getStickerId() + " "
				+ sticker.getFromAliasId() + " " + sticker.getFromUserName());
		assertNull(sticker.getFromUserId());
		assertNull(sticker.getTimestamp());
		VoiceMessage voice = (VoiceMessage) list.get(3);
		assertEquals("m5 a5 V 7", voice.getMessageId() + " " + voice.getAttachmentId() + " " + voice.getUrl() + " " + voice.getLength());
		TextMessage added = (TextMessage) list.get(4);
		assertEquals("add_user Bob added Ivan", added.getType() + " " + added.getText());
		// add_user and kick_user are parsed as TextMessage, but an absent textColor stays null
		// here instead of defaulting to 000000, and an absent text stays null.
		assertNull(added.getTextColor());
		TextMessage kicked = (TextMessage) list.get(5);
		assertEquals("kick_user ff0000", kicked.getType() + " " + kicked.getTextColor());
		assertNull(kicked.getText());
	}

	@Test
	public void securePreferencesGiveValuesBackAndStoreNoneInPlain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new SecurePreferences(context).edit().putString("token", "tk-plain-secret").putInt("count", 42).putLong("when", 1797400236123L)
				.putBoolean("on", true).commit();

		SecurePreferences again = new SecurePreferences(context);
		// A second SecurePreferences over the same context reads back all four values written by
		// the first.
		assertEquals("tk-plain-secret 42 1797400236123 true", again.getString("token", null) + " " + again.getInt("count", 0) + " "
				+ again.getLong("when", 0) + " " + again.getBoolean("on", false));
		again.edit().remove("count").commit();
		assertFalse(again.contains("count"));
		// After remove, the key is gone and the default given to getInt is returned.
		assertEquals(7, again.getInt("count", 7));

		// The raw preference XML is read from disk.
		String raw = new String(Files.readAllBytes(new File(context.getDataDir(), "shared_prefs/com.torderio.android.secure.xml").toPath()), UTF_8);
		for (String plain : new String[] { "token", "tk-plain-secret", "count", "1797400236123" }) {
			// Neither key names nor values appear in the file in plain form, so both are stored
			// transformed.
			assertFalse(raw, raw.contains(plain));
		}
	}
}
