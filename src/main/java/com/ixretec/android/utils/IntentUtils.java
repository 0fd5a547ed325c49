/*
 * Builds two share intents. One is a plain-text send intent bound to a single app package that
 * carries the text and URL. The other is an SMS compose intent whose recipients come from a list
 * and whose body is a string resource filled with the store URL from Config.
 */
package com.ixretec.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixretec.android.R;
import com.ixretec.android.app.Config;

import java.util.List;
import java.util.Locale;

public class IntentUtils {

	public static Intent getWhatsAppIntent(Context context, String text, String url) {
		final Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
		whatsAppIntent.setType("text/plain");
		whatsAppIntent.setPackage("com.whatsapp");
		// The text and URL are joined with a single space, so the receiving app gets them as one
		// string.
		final String shareText = String.format(Locale.US, "%s %s", text, url);
		whatsAppIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return whatsAppIntent;
	}

	public static Intent getSmsIntent(Context context, List<String> destAddresses) {
		final Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.setType("vnd.android-dir/mms-sms");

		final Uri smsUri = Uri.parse("smsto:" + prepareSmsAddresses(destAddresses));
		smsIntent.setData(smsUri);
		smsIntent.putExtra("sms_body", prepareMessageBody(context));
		return smsIntent;
	}

	private static String prepareMessageBody(Context context){
		return context.getString(R.string.share_sms_template, Config.getPlayStoreUrl());
	}

	private static String prepareSmsAddresses(List<String> destAddresses) {
		String dest = "";
		for (String phone : destAddresses) {
			// Each number is followed by a semicolon, so ["111","222"] becomes "111;222;" and an
			// empty list leaves an empty recipient part after "smsto:".
			dest += phone + ";";
		}
		return dest;
	}
}
