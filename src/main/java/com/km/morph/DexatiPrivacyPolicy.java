/*
 * Renders a privacy policy HTML string resource as tappable text and shows an ad, when one is
 * ready, as the user leaves by back or the toolbar up arrow.
 */
package com.km.morph;

import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import lib.ads.client.AdManager;

public class DexatiPrivacyPolicy extends AppCompatActivity {
	private TextView privacyText;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.dexati_policy);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		privacyText = (TextView) findViewById(R.id.txt_privacy);
		String privacyHtml = getString(R.string.privacy_html);
		Spanned result;
		// On API 24 and up, each "&middot;" is first swapped for a space and the text is parsed in
		// legacy mode; older releases parse the raw string with the one-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(replaceMiddotEntities(privacyHtml), Html.FROM_HTML_MODE_LEGACY);
			privacyText.setText(result);
		} else {
			result = Html.fromHtml(privacyHtml);
			privacyText.setText(result);
		}
		// Without a link movement method, links in the parsed text would render but not respond to
		// taps.
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Null yields ""; each "&middot;" becomes a space.
	 */
	public static String replaceMiddotEntities(String str) {
		if (str == null) {
			return "";
		}
		return str.replace("&middot;", " ");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Up is routed through onBackPressed so it gets the same ad check.
		if (menuItem.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		if (AdManager.isAdReady(getApplication())) {
			AdManager.showAd();
		}
		super.onBackPressed();
	}
}
