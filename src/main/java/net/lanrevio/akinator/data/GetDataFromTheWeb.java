package net.lanrevio.akinator.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connection state and plain HTTP GET of text and images.
 */
public class GetDataFromTheWeb {

	private static final int TIMEOUT = 10000;

	/**
	 * Characters kept as they are in a URL; any other one is percent-encoded (UTF-8). '%' is kept
	 * so that values already encoded are left alone.
	 */
	private static final String URL_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
			+ "-._~:/?#@!$&'()*+,;=%";

	public static boolean getStateInternetConnection(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			FunctionAkinator.Log("e", "getStateInternetConnection", e);
			return false;
		}
	}

	/**
	 * GET of the url; returns the body as UTF-8 text, or null on any failure.
	 */
	public static String getContentFrom(String url) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			InputStream in = connection.getInputStream();
			try {
				return new String(readAll(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			FunctionAkinator.Log("e", "getContentFrom " + url, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * GET of server+name, decoded and scaled to width x height; null on any failure.
	 */
	public static Bitmap GetImageFromTheWeb(String name, Context ctx, int width,
			int height, String server) {
		HttpURLConnection connection = null;
		try {
			connection = open(server + name);
			InputStream in = connection.getInputStream();
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bmp == null)
				return null;
			return Bitmap.createScaledBitmap(bmp, width, height, true);
		} catch (Exception e) {
			FunctionAkinator.Log("e", "GetImageFromTheWeb " + server + name, e);
			return null;
		} catch (OutOfMemoryError e) {
			FunctionAkinator.Log("e", "GetImageFromTheWeb", e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Opens a GET connection; throws when the server does not answer 200.
	 */
	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(escape(url))
				.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod("GET");
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/**
	 * Percent-encodes (UTF-8) the characters illegal in a URL, such as space [ ] and ".
	 */
	private static String escape(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (URL_CHARS.indexOf(c) != -1) {
				sb.append(c);
			} else {
				int end = i + 1;
				// A surrogate pair is encoded as one character.
				if (Character.isHighSurrogate(c) && end < url.length())
					end++;
				byte[] bytes = url.substring(i, end).getBytes("UTF-8");
				for (byte b : bytes)
					sb.append('%').append(String.format("%02X", b & 0xff));
				i = end - 1;
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
