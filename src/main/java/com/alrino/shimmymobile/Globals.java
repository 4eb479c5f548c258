package com.alrino.shimmymobile;

import android.app.Application;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The app's Application, named in the manifest, so the system creates it first. */
public class Globals extends Application {

	private static Globals	instance;

	public static Globals getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** @return the MD5 (hex) of this device's ANDROID_ID, or null where the device has none. */
	public String getAndroidIdMd5() {
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return null;
		}
	}

}
