package com.alrino.shimmymobile;

import androidx.fragment.app.Fragment;

/**
 * Shown when activation is pending: tells the user that a code was sent to the email given.
 */
public class ShimmyActivationCodeFragment extends Fragment {

	public ShimmyActivationCodeFragment() {
		super(R.layout.activation_code);
	}

}
