/*
 * Handles the bridge commands that have no dedicated API: clipboard, alerts, OS and language
 * queries, mail, sharing, browser and store links, back navigation, the loading screen and ad
 * status. Each instance handler reads the command's positional methodParameters, does the Android
 * work through ActivityHelper's current activity or HypnoApplication.mainActivity, appends its
 * result to the command's JsCommand and sends it through executeCommand to ApiExecutor. The static
 * query methods only fill and return the JsCommand, so the caller must execute it. openMail and
 * adMobShowRewardAd hand the reply over to mainActivity instead of sending it here.
 */
package com.lanvofen.app.api;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.WebViewActivity;
import com.lanvofen.app.helper.ActivityHelper;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.NativeCommand;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MiscAPI {

	/**
	 * Index reported when the dialog is cancelled without a button; it cannot collide with the
	 * button indexes 0 to 2.
	 */
	private static final int ALERT_DISMISSED = -1;

	/**
	 * Needs exactly two parameters, [label, text]; any other count leaves the clipboard untouched
	 * and replies [false]. For example, ["note", "hi"] sets a plain-text clip labelled "note" and
	 * replies [true].
	 */
	public void copyToClipBoard(NativeCommand nativeCommand){

		JsCommand jsCommand = nativeCommand.getJsCommand();

		if(nativeCommand.methodParameters.length == 2)
		{
			// Non-string parameters throw ClassCastException here, so no reply is sent from this
			// method and the exception goes to the caller.
			String title = (String) nativeCommand.methodParameters[0];
			String text = (String) nativeCommand.methodParameters[1];

			ClipboardManager clipboard = HypnoApplication.hypnoApplication.getClipboardManager();

			ClipData clip = ClipData.newPlainText(title ,text);
			clipboard.setPrimaryClip(clip);

			jsCommand.getParams().add(true);

		}else{

			jsCommand.getParams().add(false);
		}

		executeCommand(jsCommand);
	}

	public void openMail(NativeCommand nativeCommand){
		HypnoApplication.mainActivity.sendEmail(nativeCommand);
	}

	/**
	 * Only fills the reply with "Android"; the caller dispatches it.
	 */
	public static JsCommand getOS(NativeCommand nativeCommand){
		JsCommand jsCommand = nativeCommand.getJsCommand();
		jsCommand.getParams().add("Android");
		return jsCommand;
	}

	/**
	 * Maps the default locale's language to a topic constant by substring match, checking the
	 * Spanish group first. For example, "pt" gives LANG_SPANISH, "de" gives LANG_GERMAN, and an
	 * unmatched "fr" falls back to LANG_ENGLISH.
	 */
	public static String getDeviceLanguageForTopic(){
		String language = Locale.getDefault().getLanguage();

		if(language.contains("pt") || language.contains("ca") || language.contains("es"))
			return "LANG_SPANISH";

		if(language.contains("en"))
			return "LANG_ENGLISH";

		if(language.contains("de"))
			return "LANG_GERMAN";

		return "LANG_ENGLISH";
	}

	/**
	 * Replies with the default locale's ISO language code, with "pt" and "ca" rewritten to "es".
	 * For example, "ca" gives "es" and "fr" stays "fr".
	 */
	public static JsCommand getDeviceLanguage(NativeCommand nativeCommand){
		JsCommand jsCommand = nativeCommand.getJsCommand();
		String language = Locale.getDefault().getLanguage();

		if(language.contains("pt") || language.contains("ca"))
			language = "es";

		jsCommand.getParams().add(language);
		return jsCommand;
	}

	/**
	 * Produces the same value as getDeviceLanguage; both read the device locale.
	 */
	public static JsCommand getAppLanguage(NativeCommand nativeCommand){
		JsCommand jsCommand = nativeCommand.getJsCommand();
		String language = Locale.getDefault().getLanguage();

		if(language.contains("pt") || language.contains("ca"))
			language = "es";

		jsCommand.getParams().add(language);
		return jsCommand;
	}

	/**
	 * Expects [title, message, list of button labels]; with fewer parameters the array access
	 * throws to the caller. The reply is not sent here but later, from a button or cancel
	 * listener.
	 */
	public void openAlert(NativeCommand nativeCommand) throws Exception {

		String title = (String) nativeCommand.methodParameters[0];
		String message = (String) nativeCommand.methodParameters[1];
		ArrayList<String> buttonArray = (ArrayList<String>) nativeCommand.methodParameters[2];

		showAlert(nativeCommand, title, message, buttonArray);
	}

	/**
	 * Replies [true] as soon as the browser intent has been started, without waiting for the user.
	 */
	public void manageSubscription(NativeCommand nativeCommand){
		startBrowserIntent("https://play.google.com/store/account/subscriptions");
		JsCommand jsCommand = nativeCommand.getJsCommand();
		jsCommand.getParams().add(true);
		executeCommand(jsCommand);
	}

	/**
	 * The activity reference is static and may be null, and the reply is [true] in both cases.
	 */
	public void hideLoadingScreen(NativeCommand nativeCommand){
		if(WebViewActivity.WEBVIEW_ACTIVITY != null)
			WebViewActivity.WEBVIEW_ACTIVITY.hideLoadingAndErrorView();

		JsCommand jsCommand = nativeCommand.getJsCommand();
		jsCommand.getParams().add(true);
		executeCommand(jsCommand);
	}

	private void showAlert(final NativeCommand nativeCommand, String title, String message, final ArrayList<String> buttons) throws Exception {

		// Only three button slots exist in buttonTypes, so a fourth label would index past that
		// array.
		if(buttons.size() > 3)
			throw new Exception("Maximum 3 buttons on Android");

		AlertDialog alertDialog = new AlertDialog.Builder(
				ActivityHelper.getInstance().getActivity()).create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// The label at list position 0 becomes the positive button, position 1 the negative and
		// position 2 the neutral.
		int[] buttonTypes = new int[]{
				DialogInterface.BUTTON_POSITIVE,
				DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL
		};


		for(int i = 0; i < buttons.size(); i++)
		{
			final String button = buttons.get(i);
			alertDialog.setButton(buttonTypes[i], button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The index is looked up by label rather than taken from i, so duplicate
					// labels such as ["OK", "OK"] both report 0.
					int index = buttons.indexOf(button);

					sendAlertButtonPressed(nativeCommand, index);
				}
			});
		}

		// Back or outside taps cancel the dialog, and the callback then gets -1 rather than a
		// button index.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				sendAlertButtonPressed(nativeCommand, ALERT_DISMISSED);
			}
		});

		alertDialog.show();
	}
	private void sendAlertButtonPressed(NativeCommand nativeCommand, int buttonIndex){

		JsCommand jsCommand = nativeCommand.getJsCommand();
		jsCommand.getParams().add(buttonIndex);
		executeCommand(jsCommand);
	}

	/**
	 * The message/rfc822 type limits the chooser to mail apps. CC is added only when ccText is
	 * non-null. Returns true once the chooser starts, or shows a toast and returns false when no
	 * app can handle the intent.
	 */
	public boolean sendMail(String mailRecipient, String subject, String content, String ccText) {

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_TEXT   , content);

		emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{mailRecipient});
		if(ccText != null)
			emailIntent.putExtra(Intent.EXTRA_CC  , new String[]{ccText});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		try {
			HypnoApplication.mainActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			return true;

		} catch (ActivityNotFoundException ex) {

			Toast.makeText(HypnoApplication.mainActivity, "There is no email client installed.", Toast.LENGTH_SHORT).show();
			return false;
		}

	}

	private File writeToFile(String data) {
		try {
			File myFile = new File(Environment.getExternalStorageDirectory() + "/test.txt");
			if (!myFile.exists())
			{
				myFile.createNewFile();
			}
			FileWriter writer = new FileWriter(myFile);
			writer.append(data);
			writer.flush();
			writer.close();

			return myFile;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Replies [true] only after startActivity returns; if no app can open the URL,
	 * ActivityNotFoundException goes to the caller and no reply is sent.
	 */
	public void openLinkInDeviceBrowser(NativeCommand nativeCommand) throws Exception {

		String url = (String) nativeCommand.methodParameters[0];

		startBrowserIntent(url);

		JsCommand jsCommand = nativeCommand.getJsCommand();
		jsCommand.getParams().add(true);
		executeCommand(jsCommand);

	}


	/**
	 * The back action is posted to the main looper, so the reply with a null parameter is sent
	 * before the back press actually runs. The current activity must be a WebViewActivity, or the
	 * cast fails inside the posted runnable.
	 */
	public void pressBackButton(NativeCommand nativeCommand) {

		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				((WebViewActivity)ActivityHelper.getInstance().getActivity()).superOnBackPressed();
			}
		});

		JsCommand jsCommand = nativeCommand.getJsCommand();
		jsCommand.getParams().add(null);
		executeCommand(jsCommand);
	}

	/**
	 * Sends the text in methodParameters[0] through a text/plain share chooser; no reply is
	 * executed here.
	 */
	public void shareMessage(NativeCommand nativeCommand) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String message = (String) nativeCommand.methodParameters[0];
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		// The chooser title is "lanvofen".
		ActivityHelper.getInstance().getActivity().startActivity(Intent.createChooser(sendIntent, "lanvofen"));
	}

	/**
	 * Tries the market scheme first and, if no app handles it, falls back to the web page for the
	 * same id. The reply is [true] in both cases.
	 */
	public void openReview(NativeCommand nativeCommand) {

		try {
			//Open the Market:// protocol
			Intent rateIntent = rateIntentForUrl("market://details");
			ActivityHelper.getInstance().getActivity().startActivity(rateIntent);
		} catch (ActivityNotFoundException e) {
			//Market not found so show website
			Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
			ActivityHelper.getInstance().getActivity().startActivity(rateIntent);
		}

		JsCommand jsCommand = nativeCommand.getJsCommand();
		jsCommand.getParams().add(true);
		executeCommand(jsCommand);
	}

	public void adMobShowRewardAd(NativeCommand nativeCommand){
		final JsCommand jsCommand = nativeCommand.getJsCommand();
		// Held final so the UI-thread runnable can capture it together with jsCommand.
		final String adUnitID = (String) nativeCommand.methodParameters[0];

		// The ad is shown on the UI thread. adMobShowRewardAd receives jsCommand and answers the
		// callback itself.
		ActivityHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				HypnoApplication.mainActivity.adMobShowRewardAd(adUnitID, jsCommand);
			}
		});
	}

	/**
	 * Replies "NOT_SET" when the status array is null and "NOT_VALUES" when it is empty. Otherwise
	 * each status entry becomes its own parameter in order, so two entries give [s0, s1].
	 */
	public void adMobGetStatus(NativeCommand nativeCommand){
		JsCommand jsCommand = nativeCommand.getJsCommand();

		if(WebViewActivity.AD_MOB_INITIALIZATION_STATUS == null) {
			jsCommand.getParams().add("NOT_SET");
			executeCommand(jsCommand);
			return;
		}

		if(WebViewActivity.AD_MOB_INITIALIZATION_STATUS.length <= 0){
			jsCommand.getParams().add("NOT_VALUES");
			executeCommand(jsCommand);
			return;
		}

		for(int i = 0; i < WebViewActivity.AD_MOB_INITIALIZATION_STATUS.length; i++){
			jsCommand.getParams().add(WebViewActivity.AD_MOB_INITIALIZATION_STATUS[i]);
		}

		executeCommand(jsCommand);
	}

	private Intent rateIntentForUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, HypnoApplication.PACKAGENAME)));

		// NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
		// open it in a separate task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}

	/**
	 * Sends the filled reply to the web layer through the shared ApiExecutor.
	 */
	private void executeCommand(JsCommand jsCommand){

		ApiExecutor.getInstance().executeCommand(jsCommand);
	}

	/**
	 * Parses the string with Uri.parse and opens it with ACTION_VIEW on the current activity.
	 */
	public void startBrowserIntent(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityHelper.getInstance().getActivity().startActivity(browserIntent);
	}

	public void startBrowserIntent(Uri uri){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		ActivityHelper.getInstance().getActivity().startActivity(browserIntent);
	}
}
