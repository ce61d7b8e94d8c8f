/*
 * Download, parsing and saving through DaoManager all run on the AsyncTask background thread.
 * onPostExecute, on the UI thread, switches the current language only when the save succeeded and
 * the task was made for the default language. Only urls[0] is read.
 */
package com.torderio.android.core.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads a language's strings XML (Android strings form:
 * {@code <resources><string name="key">value</string></resources>}) and stores its texts as that
 * language's strings. A default language becomes the current one once its texts are stored.
 */
public class DownloadXMLTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private String langCode;
	private boolean isDefault;

	public DownloadXMLTask(Context context, String langCode, boolean isDefault) {
		this.context = context;
		this.langCode = langCode;
		this.isDefault = isDefault;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// The task allows 10 s to connect and 10 s per read, and a timeout throws and ends in
			// false.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Map<String, String> strings = parseStrings(in);
			in.close();

			DaoManager.getInstance(context).saveStrings(langCode, strings);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean stored) {
		if (stored && isDefault) {
			TordeRioPreferences.getInstance().init(context).setCurrentLang(langCode);
		}
	}

	private static Map<String, String> parseStrings(InputStream in)
			throws XmlPullParserException, IOException {
		Map<String, String> strings = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect it from the XML declaration.
		parser.setInput(in, null);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
				String key = parser.getAttributeValue(null, "name");
				// nextText reads the element's text and leaves the parser on its end tag. A
				// repeated name keeps the last value, and a string without a name attribute is
				// stored under a null key.
				strings.put(key, parser.nextText());
			}
			event = parser.next();
		}
		return strings;
	}
}
