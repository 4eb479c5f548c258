package com.alrino.shimmymobile;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Sends the device's identifier, the user's name and email, and the device's model and name to the
 * activation server, and hands its JSON reply to onPostExecute, or null without a usable reply.
 */
public class ActivateAsyncTask extends AsyncTask<String, Void, JSONObject> {

	private static final String[]	FIELDS = { "identifier", "userName", "email", "model", "name" };

	private final String			activationUrl;

	public ActivateAsyncTask(ShimmyMobileActivity activity, String email) {
		activationUrl = activity.getString(R.string.activation_url);
	}

	@Override
	protected JSONObject doInBackground(String... values) {
		Uri.Builder form = new Uri.Builder();
		for (int i = 0; i < FIELDS.length; i++) {
			form.appendQueryParameter(FIELDS[i], values[i]);
		}
		try {
			URLConnection connection = new URL(activationUrl).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
			try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
				return new JSONObject(reply.useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			return null;
		}
	}

}
