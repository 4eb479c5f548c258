/*
 * Shows an activation form and either activates the device through the server or switches the host
 * activity to manual login. The activate button sends the device identifier, the entered name and
 * email, and the build fields through ActivateAsyncTask, then acts on the "status" in the JSON
 * reply. A "pending" status shows the activation-code fragment. Other non-error statuses store the
 * returned token on the activity and in the "extradata" preferences, then reload. The fragment
 * must be hosted by ShimmyMobileActivity, since it casts getActivity() to that type.
 */
package com.alrino.shimmymobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ShimmyMobileActivationFragment extends Fragment implements View.OnClickListener {

	private EditText		userNameEdit;

	private EditText		emailAddressEdit;

	private EditText		streetNameEdit;

	private EditText		houseNumberEdit;

	private EditText		townOrCityEdit;

	private EditText		postcodeEdit;

	public ShimmyMobileActivationFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activation, container, false);
		Button manualLoginButton = rootView.findViewById(R.id.manual_login_button);
		manualLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ShimmyMobileActivity activity = (ShimmyMobileActivity) getActivity();

				// Removes every fragment the support manager holds, each in its own transaction,
				// so that the activity can show the dashboard for manual login.
				for (Fragment frag : activity.getSupportFragmentManager().getFragments()) {
					activity.getSupportFragmentManager().beginTransaction().remove(frag).commit();
				}

				activity.manualLogin = true;
				activity.loadDashboardUrl();
				activity.reload(false);
			}
		});

		Button activate = rootView.findViewById(R.id.activation_button);
		activate.setOnClickListener(this);

		userNameEdit = rootView.findViewById(R.id.entryfullName);
		emailAddressEdit = rootView.findViewById(R.id.entryEmailAddress);

		return rootView;

	}

	@Override
	public void onClick(View view) {
		// Also reached for any click routed here, but only the activation button id triggers a
		// request in the switch below.
		final ShimmyMobileActivity activity = (ShimmyMobileActivity) getActivity();

		// check whether this device already has a token
		if (activity.token != null) {
			Toast.makeText(getActivity(), "Already Activated", Toast.LENGTH_LONG).show();
			return;
		}

		String identifier = Globals.getInstance().getAndroidIdMd5();
		String model = Build.DEVICE;
		String name = Build.MODEL; // returns model name
		final String userName = userNameEdit.getText().toString();
		final String email = emailAddressEdit.getText().toString();

		// The text is not trimmed, so a name or email of only spaces passes this check.
		if (identifier == null || userName.isEmpty() || email.isEmpty()) {
			Toast.makeText(getActivity(), "Please enter all information", Toast.LENGTH_LONG).show();
			return;
		}

		switch (view.getId()) {
			case R.id.activation_button:
				ActivateAsyncTask asyncTask = new ActivateAsyncTask(activity, email) {
					@Override
					public void onPostExecute(JSONObject jsonResult) {
						super.onPostExecute(jsonResult);
						if (jsonResult != null) {
							try {
								// getString throws JSONException when a key is missing, so a reply
								// without "description" ends in the "Failed activation" toast,
								// even on success.
								String status = jsonResult.getString("status");
								String description = jsonResult.getString("description");
								if (status.equals("error")) {
									Toast.makeText(activity.getBaseContext(), description, Toast.LENGTH_LONG).show();
								} else if (status.equals("pending")) {
									try {
										// addToBackStack(null) lets the back button return to this
										// form from the code entry screen.
										activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ShimmyActivationCodeFragment()).addToBackStack(null).commit();
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(activity.getBaseContext(), description, Toast.LENGTH_LONG).show();
									}
								} else 	{
									// After "validation_failure" opens the contact activity, the
									// code still reads "token" and saves it, so a reply without
									// one lands in the JSONException handler.
									if (status.equals("validation_failure")) {
										Intent i = new Intent(activity, ContactA2DominionActivity.class);
										activity.startActivity(i);
									}
									activity.token = jsonResult.getString("token");

									// Get the shared preferences
									SharedPreferences sharedPreferences = activity.getSharedPreferences("extradata", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("token", activity.token);
									editor.putString("email", email);
									// commit() writes the token and email synchronously, so they
									// are stored before reload(true) runs.
									editor.commit();

									activity.reload(true);
								} // close 'else not error'
							} catch (JSONException e) {
								Toast.makeText(activity.getBaseContext(), "Failed activation " + e.getMessage(), Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						} else {
							Toast.makeText(activity.getBaseContext(), "Failed activation", Toast.LENGTH_LONG).show();
						} // close 'if (jsonResult != null)'
					}
				};
				// Parameters go in this order: identifier, user name, email, then Build.DEVICE and
				// Build.MODEL.
				asyncTask.execute(identifier, userName, email, model, name);
			break;
			}
	}

}
