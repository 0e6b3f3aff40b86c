/*
 * Opens the privacy-policy activity under Robolectric and checks its text view. The text must
 * begin with the policy heading and carry exactly two URL spans, the first pointing at an https
 * address. The view must use LinkMovementMethod.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexatiPrivacyPolicyTest {

    @Test
    public void showsThePolicyWithWorkingLinks() {
        DexatiPrivacyPolicy screen = Robolectric.buildActivity(DexatiPrivacyPolicy.class).setup().get();
        TextView text = screen.findViewById(R.id.txt_privacy);

        assertTrue(text.getText().toString().startsWith("Privacy policy"));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertTrue(links[0].getURL().startsWith("https://"));
        // Without LinkMovementMethod the spans would still be drawn, but tapping them would open
        // nothing.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }
}
