/*
 * Wraps a plain SharedPreferences file. Every write goes through SecureEditor.put, which enciphers
 * the name with encryptKey and the value with encryptValue before handing both to the wrapped
 * editor. Every read enciphers the name again, fetches the entry, and in get splits it back into
 * IV and enciphered bytes. Ints, longs and booleans travel as their decimal or "true"/"false" text
 * and are parsed back by the typed getters, so the stored type is not recorded. The constructor
 * must finish before any other call, because it fixes the key that every entry depends on.
 */
package com.torderio.android.core.utility;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * SharedPreferences whose keys and values are stored enciphered (AES) in the app's private
 * preferences file. The AES key is made on the device on first use and kept in the same file.
 * Keys are enciphered the same way each time, so that they can be looked up; each value gets a
 * new random IV. Strings, ints, longs and booleans, the types the SDK keeps, are supported.
 */
public class SecurePreferences implements SharedPreferences {

	private static final String FILE_NAME = "com.torderio.android.secure";
	private static final String KEY_ENTRY = "com.torderio.android.secure.key";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	/**
	 * 16 bytes is the AES block size, which is the IV length that CBC requires.
	 */
	private static final int IV_LENGTH = 16;

	private final SharedPreferences prefs;
	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public SecurePreferences(Context context) {
		prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY_ENTRY, null);
		// A key is made only on the first use on a device. Later instances read the same key, so
		// earlier entries stay readable.
		if (stored == null) {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				// 128 bits gives a 16-byte key.
				generator.init(128);
				stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			// commit writes at once, so the key is saved before any value is enciphered with it.
			// If the key were lost, every stored value would become unreadable.
			prefs.edit().putString(KEY_ENTRY, stored).commit();
		}
		key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}

	private byte[] cipher(int mode, byte[] iv, byte[] input) {
		try {
			// A new Cipher is made per call, because a Cipher holds state between init and doFinal
			// and must not be shared.
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			// A wrong key or a damaged entry fails here on decrypt. The getters then throw
			// IllegalStateException instead of returning the default.
			throw new IllegalStateException(e);
		}
	}

	/** Enciphers a key with a fixed (zero) IV, so the same key always gives the same entry. */
	private String encryptKey(String name) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, new byte[IV_LENGTH], name.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Enciphers a value with a random IV, kept in front of the enciphered bytes. */
	private String encryptValue(String value) {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			byte[] enciphered = cipher(Cipher.ENCRYPT_MODE, iv, value.getBytes("UTF-8"));
			// The layout is 16 IV bytes followed by the enciphered bytes. For example, "42" pads
			// to 16 bytes, making 32 bytes in all and 44 Base64 characters.
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + enciphered.length);
			System.arraycopy(enciphered, 0, out, IV_LENGTH, enciphered.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String get(String name) {
		String entry = prefs.getString(encryptKey(name), null);
		if (entry == null) {
			return null;
		}
		// The first 16 bytes are the IV written by encryptValue, and the rest is the enciphered
		// text.
		byte[] in = Base64.decode(entry, Base64.NO_WRAP);
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH), Arrays.copyOfRange(in, IV_LENGTH, in.length)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getString(String name, String defValue) {
		String value = get(name);
		return value == null ? defValue : value;
	}

	@Override
	public int getInt(String name, int defValue) {
		String value = get(name);
		// The value is parsed from its stored text, so a stored string that is not a number throws
		// NumberFormatException.
		return value == null ? defValue : Integer.parseInt(value);
	}

	@Override
	public long getLong(String name, long defValue) {
		String value = get(name);
		return value == null ? defValue : Long.parseLong(value);
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		String value = get(name);
		// Any stored text other than "true", in any case, reads as false.
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	@Override
	public boolean contains(String name) {
		// Only the enciphered name is checked; the value is not deciphered.
		return prefs.contains(encryptKey(name));
	}

	/**
	 * @return an editor that may be kept and used for many commits; each commit or apply writes
	 *         the changes made since the last one
	 */
	@Override
	public Editor edit() {
		// Each call wraps a new editor of the wrapped file.
		return new SecureEditor(prefs.edit());
	}

	@Override
	public Map<String, ?> getAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getStringSet(String name, Set<String> defValues) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float getFloat(String name, float defValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	private class SecureEditor implements Editor {

		private final Editor editor;

		SecureEditor(Editor editor) {
			this.editor = editor;
		}

		private Editor put(String name, String value) {
			editor.putString(encryptKey(name), encryptValue(value));
			return this;
		}

		@Override
		public Editor putString(String name, String value) {
			// A null value removes the entry, because there is no text to encipher.
			return value == null ? remove(name) : put(name, value);
		}

		@Override
		public Editor putInt(String name, int value) {
			return put(name, String.valueOf(value));
		}

		@Override
		public Editor putLong(String name, long value) {
			return put(name, String.valueOf(value));
		}

		@Override
		public Editor putBoolean(String name, boolean value) {
			return put(name, String.valueOf(value));
		}

		@Override
		public Editor remove(String name) {
			editor.remove(encryptKey(name));
			return this;
		}

		@Override
		public boolean commit() {
			return editor.commit();
		}

		@Override
		public void apply() {
			editor.apply();
		}

		@Override
		public Editor putStringSet(String name, Set<String> values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Editor putFloat(String name, float value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Editor clear() {
			throw new UnsupportedOperationException();
		}
	}
}
