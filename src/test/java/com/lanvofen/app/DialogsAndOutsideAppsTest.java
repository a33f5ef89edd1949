/*
 * Checks the alert dialog's answers and the commands that leave the app: links, subscriptions,
 * review, share, mail and clipboard. openAlert sends JsOpenAlert and returns the dialog it opened.
 * nextStarted takes the next activity that the screen started. For the share and mail commands
 * that activity is a chooser, and the real intent is its EXTRA_INTENT.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AlertDialog;

import com.lanvofen.app.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DialogsAndOutsideAppsTest extends AppTest {

    private static AlertDialog openAlert(AppHost host, String... buttons) {
        host.send(command("JsOpenAlert", "cb", "Title", "Message", buttons));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void alertAnswersThePressedButtonOrMinusOneWhenCancelled() {
        AppHost host = AppHost.launch();
        // The first button is the positive one and answers index 0.
        openAlert(host, "OK").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's reply post before it is read.
        host.idle();
        assertEquals("[0]", host.reply("cb").params.toString());

        openAlert(host, "Yes", "No").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals("[1]", host.reply("cb").params.toString());

        // With three buttons, the third is the neutral one and answers 2.
        openAlert(host, "Yes", "No", "Later").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals("[2]", host.reply("cb").params.toString());

        openAlert(host, "Yes", "No").cancel();
        host.idle();
        // Cancelling the dialog without a button answers -1.
        assertEquals("[-1]", host.reply("cb").params.toString());
    }

    @Test
    public void linksSubscriptionsAndReviewOpenTheirPages() {
        AppHost host = AppHost.launch();
        assertEquals("[true]", answer(host, "JsOpenLinkInDeviceWebBrowser", "https://example.org/help"));
        assertEquals("https://example.org/help", nextStarted(host).getDataString());

        assertEquals("[true]", answer(host, "JsManageSubscriptions"));
        // The subscriptions command opens the Play Store account page.
        assertEquals("https://play.google.com/store/account/subscriptions", nextStarted(host).getDataString());

        assertEquals("[true]", answer(host, "JsOpenReview"));
        // The review command opens a market: URI built from the package name.
        assertEquals("market://details?id=com.lanvofen.app", nextStarted(host).getDataString());
    }

    @Test
    public void reviewOpensTheStoreWebPageWithoutAStoreApp() {
        AppHost host = AppHost.launch();
        // With this check on, starting an activity fails unless the intent resolves. Only the web
        // page intent is registered, so the market link fails and the store web page is opened
        // instead.
        shadowOf(host.app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.lanvofen.app"));
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());

        assertEquals("[true]", answer(host, "JsOpenReview"));
        assertEquals(web.getDataString(), nextStarted(host).getDataString());
    }

    @Test
    public void shareAndMailStartChoosersWithTheirTexts() {
        AppHost host = AppHost.launch();
        host.send(command("JsShareMessage", "cb", "Look at this card"));
        // The share command starts a chooser whose EXTRA_INTENT is a send intent with the page's
        // text.
        Intent share = nextStarted(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Look at this card", share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("[true]", answer(host, "JsOpenMail", "help@lanvofen.example", "Question", "Hello"));
        Intent mail = nextStarted(host).getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail is a mailto: intent with the address in an array, the subject and the body.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"help@lanvofen.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Without an address, subject and body, the mail command answers false.
        assertEquals("[false]", answer(host, "JsOpenMail"));
    }

    @Test
    public void clipboardTakesTitleAndTextAndNothingElse() {
        AppHost host = AppHost.launch();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);

        assertEquals("[true]", answer(host, "JsGetClipboard", "Card", "Sun and moon"));
        assertEquals("Card", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("Sun and moon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A title without a text answers false and leaves the earlier clip in place.
        assertEquals("[false]", answer(host, "JsGetClipboard", "Only a title"));
        assertEquals("Sun and moon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static Intent nextStarted(AppHost host) {
        // Each call takes the next started activity from the queue, in the order they were
        // started.
        return shadowOf(host.activity).getNextStartedActivity();
    }
}
