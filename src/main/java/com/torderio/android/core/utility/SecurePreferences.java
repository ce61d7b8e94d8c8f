package com.torderio.android.core.utility;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * SharedPreferences whose keys and values are stored enciphered (AES) in the app's private
 * preferences file. The AES key is made on the device on first use and kept in the same file.
 * Keys are enciphered the same way each time, so that they can be looked up; each value gets a
 * new random IV. A value is kept with its type, so getAll gives values of the types put.
 */
public class SecurePreferences implements SharedPreferences {

	private static final String FILE_NAME = "com.torderio.android.secure";
	private static final String KEY_ENTRY = "com.torderio.android.secure.key";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String UTF8 = "UTF-8";
	private static final int IV_LENGTH = 16;

	private static final char TYPE_STRING = 's';
	private static final char TYPE_INT = 'i';
	private static final char TYPE_LONG = 'l';
	private static final char TYPE_FLOAT = 'f';
	private static final char TYPE_BOOLEAN = 'b';
	private static final char TYPE_STRING_SET = 'S';

	private final SharedPreferences prefs;
	private final String encodedKey;
	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();
	private final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners =
			new HashMap<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener>();

	public SecurePreferences(Context context) {
		prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY_ENTRY, null);
		if (stored == null) {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			prefs.edit().putString(KEY_ENTRY, stored).commit();
		}
		encodedKey = stored;
		key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}

	private byte[] cipher(int mode, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes(UTF8);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String string(byte[] b) {
		try {
			return new String(b, UTF8);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Enciphers a key with a fixed (zero) IV, so the same key always gives the same entry. */
	private String encryptKey(String name) {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, new byte[IV_LENGTH], bytes(name)),
				Base64.NO_WRAP);
	}

	private String decryptKey(String entry) {
		return string(cipher(Cipher.DECRYPT_MODE, new byte[IV_LENGTH], Base64.decode(entry, Base64.NO_WRAP)));
	}

	/** Enciphers a value with a random IV, kept in front of the enciphered bytes. */
	private String encryptValue(char type, String value) {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] enciphered = cipher(Cipher.ENCRYPT_MODE, iv, bytes(type + value));
		byte[] out = new byte[IV_LENGTH + enciphered.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(enciphered, 0, out, IV_LENGTH, enciphered.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	private Object decryptValue(String entry) {
		byte[] in = Base64.decode(entry, Base64.NO_WRAP);
		String plain = string(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH),
				Arrays.copyOfRange(in, IV_LENGTH, in.length)));
		String value = plain.substring(1);
		switch (plain.charAt(0)) {
		case TYPE_INT:
			return Integer.valueOf(value);
		case TYPE_LONG:
			return Long.valueOf(value);
		case TYPE_FLOAT:
			return Float.valueOf(value);
		case TYPE_BOOLEAN:
			return Boolean.valueOf(value);
		case TYPE_STRING_SET:
			try {
				JSONArray array = new JSONArray(value);
				Set<String> set = new HashSet<String>();
				for (int i = 0; i < array.length(); i++) {
					set.add(array.getString(i));
				}
				return set;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		default:
			return value;
		}
	}

	private Object get(String name) {
		String entry = prefs.getString(encryptKey(name), null);
		return entry == null ? null : decryptValue(entry);
	}

	@Override
	public Map<String, ?> getAll() {
		Map<String, Object> all = new HashMap<String, Object>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (!KEY_ENTRY.equals(entry.getKey())) {
				all.put(decryptKey(entry.getKey()), decryptValue((String) entry.getValue()));
			}
		}
		return all;
	}

	@Override
	public String getString(String name, String defValue) {
		Object value = get(name);
		return value == null ? defValue : (String) value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getStringSet(String name, Set<String> defValues) {
		Object value = get(name);
		return value == null ? defValues : (Set<String>) value;
	}

	@Override
	public int getInt(String name, int defValue) {
		Object value = get(name);
		return value == null ? defValue : (Integer) value;
	}

	@Override
	public long getLong(String name, long defValue) {
		Object value = get(name);
		return value == null ? defValue : (Long) value;
	}

	@Override
	public float getFloat(String name, float defValue) {
		Object value = get(name);
		return value == null ? defValue : (Float) value;
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		Object value = get(name);
		return value == null ? defValue : (Boolean) value;
	}

	@Override
	public boolean contains(String name) {
		return prefs.contains(encryptKey(name));
	}

	/**
	 * @return an editor that may be kept and used for many commits; each commit or apply writes
	 *         the changes made since the last one
	 */
	@Override
	public Editor edit() {
		return new SecureEditor(prefs.edit());
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		OnSharedPreferenceChangeListener inner = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String entry) {
				if (!KEY_ENTRY.equals(entry)) {
					listener.onSharedPreferenceChanged(SecurePreferences.this,
							entry == null ? null : decryptKey(entry));
				}
			}
		};
		synchronized (listeners) {
			listeners.put(listener, inner);
		}
		prefs.registerOnSharedPreferenceChangeListener(inner);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		OnSharedPreferenceChangeListener inner;
		synchronized (listeners) {
			inner = listeners.remove(listener);
		}
		if (inner != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(inner);
		}
	}

	private class SecureEditor implements Editor {

		private final Editor editor;

		SecureEditor(Editor editor) {
			this.editor = editor;
		}

		private Editor put(String name, char type, String value) {
			editor.putString(encryptKey(name), encryptValue(type, value));
			return this;
		}

		@Override
		public Editor putString(String name, String value) {
			return value == null ? remove(name) : put(name, TYPE_STRING, value);
		}

		@Override
		public Editor putStringSet(String name, Set<String> values) {
			return values == null ? remove(name)
					: put(name, TYPE_STRING_SET, new JSONArray(values).toString());
		}

		@Override
		public Editor putInt(String name, int value) {
			return put(name, TYPE_INT, String.valueOf(value));
		}

		@Override
		public Editor putLong(String name, long value) {
			return put(name, TYPE_LONG, String.valueOf(value));
		}

		@Override
		public Editor putFloat(String name, float value) {
			return put(name, TYPE_FLOAT, String.valueOf(value));
		}

		@Override
		public Editor putBoolean(String name, boolean value) {
			return put(name, TYPE_BOOLEAN, String.valueOf(value));
		}

		@Override
		public Editor remove(String name) {
			editor.remove(encryptKey(name));
			return this;
		}

		/** Clears every value; the AES key entry is written again, so it stays. */
		@Override
		public Editor clear() {
			editor.clear();
			editor.putString(KEY_ENTRY, encodedKey);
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
	}
}
