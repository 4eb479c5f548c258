package com.alrino.shimmymobile;

import android.app.Activity;
import android.os.Bundle;

/** Asks users whose details the activation server could not validate to contact A2Dominion. */
public class ContactA2DominionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_a2dominion);
	}

}
