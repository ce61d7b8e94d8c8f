/*
 * Posts one local file as a multipart/form-data request to the topic's attachments endpoint and
 * returns the response body. The body is written by hand: an opening boundary with the part
 * headers, then the raw file bytes, then the closing boundary. Any non-2xx status or IO failure
 * yields null.
 */
package com.torderio.android.chat.network;

import com.torderio.android.core.utility.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Uploads a chat attachment (an image or a voice record) to its topic.
 */
public class UploadTask {

	private static final String UPLOAD_URL = "https://app.appota.com/chat/%1$s/attachments?access_token=%2$s&type=%3$s";

	/**
	 * Sends the file as the multipart/form-data part "file".
	 *
	 * @param type
	 *            - "image" or "voice"
	 * @return the server's JSON answer, or null when the file is missing or the upload fails
	 */
	public static String uploadAttachment(String filePath, String type, String accessToken, String topicId) {
		File file = new File(filePath);
		if (!file.isFile())
			return null;

		// The boundary must not occur inside the file bytes; appending the current milliseconds to
		// a fixed prefix makes a clash unlikely.
		String boundary = "TordeRio" + System.currentTimeMillis();
		// Guessed from the file name's extension, so photo.jpg gives image/jpeg; an unknown
		// extension falls back to the generic binary type.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		if (contentType == null)
			contentType = "application/octet-stream";

		HttpURLConnection conn = null;
		try {
			// Only the token is URL-encoded; topicId and type go into the URL exactly as given.
			URL url = new URL(String.format(UPLOAD_URL, topicId, URLEncoder.encode(accessToken, "UTF-8"), type));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			OutputStream out = conn.getOutputStream();
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				StorageUtil.copyStream(in, out);
			} finally {
				in.close();
			}
			// The closing delimiter is the boundary followed by --, preceded by the CRLF that ends
			// the file part.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			if (code < 200 || code > 299)
				return null;

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in = conn.getInputStream();
			try {
				StorageUtil.copyStream(in, body);
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
