/*
 * Checks the support screen in the free edition: its summary text, the visible buy-license button,
 * and the intent that each of its four buttons starts. Each click is read back from Robolectric's
 * record of started activities. Share and feedback arrive wrapped, with the intent to check under
 * EXTRA_INTENT.
 */
package com.calvaria.android.mediahouselib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowSupportActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void freeEditionShowsItsTextAndEachButtonRaisesItsIntent() throws Exception {
        TestHost.sampleFolder(tmp.getRoot());
        // Puts preferences back to defaults so that no earlier state changes what the screen
        // shows.
        TestHost.resetPrefs();
        TestHost.services();
        ShowSupportActivity support = Robolectric.buildActivity(ShowSupportActivity.class).setup().get();
        // Rate and share are expected to point at this package's store page.
        String pkg = support.getPackageName();

        assertEquals(support.getString(R.string.msg_summary_showsupport),
                ((TextView) support.findViewById(R.id.ss_text)).getText().toString());
        assertEquals(View.VISIBLE, support.findViewById(R.id.btn_buy_license).getVisibility());

        Intent rate = click(support, R.id.btn_rate_it);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + pkg, rate.getDataString());

        Intent share = click(support, R.id.btn_share_it).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + pkg));

        Intent feedback = click(support, R.id.btn_send_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version: "));

        Intent buy = click(support, R.id.btn_buy_license);
        // Buying points at the package named in pro_package_name rather than at this one.
        assertEquals("market://details?id=" + support.getString(R.string.pro_package_name), buy.getDataString());
    }

    /**
     * getNextStartedActivity takes the oldest recorded start off the queue, so each click is
     * paired with its own intent; if the click started nothing, the result is null.
     */
    private static Intent click(ShowSupportActivity support, int button) {
        support.findViewById(button).performClick();
        return shadowOf(support).getNextStartedActivity();
    }
}
