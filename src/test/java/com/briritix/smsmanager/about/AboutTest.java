/*
 * Builds and starts AboutActivity under Robolectric and checks the version line it shows.
 */
package com.briritix.smsmanager.about;

import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.global.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The about screen shows the manifest's version name 1.0, in Persian digits.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text joins the localized version label, one space and the version in
        // Persian digits, so a change to the label or to the separator breaks the match.
        assertEquals(G.context.getString(R.string.version) + " \u06F1.\u06F0",
                ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
    }
}
