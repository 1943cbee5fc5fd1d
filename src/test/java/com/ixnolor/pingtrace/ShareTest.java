package com.ixnolor.pingtrace;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing the shown page. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void sharesTheShownPagesRowsWithSubjectAndDefaultEmail() throws Exception {
        ActivityMain activity = Drive.start();
        assertEquals("No results to share yet", Drive.shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT));

        Drive.run(activity, "127.0.0.1", "1", "56");
        Intent share = Drive.shareIntent(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("127.0.0.1 : Ping", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("\nPing\n"));
        assertTrue(text.contains("\n64 bytes from 127.0.0.1: icmp_seq=1 "));
        assertTrue(text.contains("\n1 packets transmitted, 1 received, 0% packet loss"));
        // With no default email saved, the recipients extra is absent altogether, not an empty
        // array.
        assertNull(share.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Drive.prefs().edit().putString("default_email", "me@example.com").commit();
        Drive.sleepMillis(1000);
        Drive.run(activity, "localhost", "1", "56");
        Drive.pageList(activity, 2);
        share = Drive.shareIntent(activity);
        assertEquals("127.0.0.1 : Ping", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\n64 bytes from 127.0.0.1: icmp_seq=1 "));
        // The email is saved only before the second run, so this is the check that the saved
        // address becomes the single recipient.
        assertArrayEquals(new String[] {"me@example.com"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
