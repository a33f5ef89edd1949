/*
 * Receives JSON command strings over the EventBus, parses each into a NativeCommand and dispatches
 * it by method name to an API object or a static helper. The instance APIs are created once in the
 * constructor and keep their state across commands, for example the single recording slot in
 * RecordAudioApi. Static helpers return a filled JsCommand that the bridge executes itself, while
 * void handlers reply on their own, sometimes later. Any failure, whether a parse error, a missing
 * callback, an unknown name or a handler exception, goes through apiError to a global error
 * callback and, when possible, to the command's own callback.
 */
package com.lanvofen.app.api;

import android.content.Context;
import android.util.Log;

import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.helper.GSONHelper;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MessageEvent;
import com.lanvofen.app.model.NativeCommand;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This class only includes the Native API Methods.
 * We forward the WebView calls to special named Methods.
 * Every Native Method has the "Js" Prefix. The corresponding Js Methods then have the "jsCallback" Prefix
 *
 */
public class NJSBridge {


	/**
	 * Each API object lives as long as the bridge, so state such as an active recording or
	 * download persists between calls.
	 */
	private DownloadAPI downloadAPI;
	private InAppPurchaseAPI inAppPurchaseAPI;
	private AudioAPI audioAPI;
	private RecordAudioApi recordAudioApi;
	public MiscAPI miscAPI;
	private LifeCycleAPI lifeCycleAPI;
	private GoogleAnalyticsAPI googleAnalyticsAPI;
	private TimerAPI timerApi;
	private MediaAPI mediaAPI;

	// error command to send errors to webui
	private NativeCommand apiErrorCommand;

	public NJSBridge(Context context){

		downloadAPI = new DownloadAPI();
		inAppPurchaseAPI = new InAppPurchaseAPI();
		audioAPI = new AudioAPI(context);
		recordAudioApi = new RecordAudioApi();
		miscAPI = new MiscAPI();
		lifeCycleAPI = new LifeCycleAPI();
		googleAnalyticsAPI = new GoogleAnalyticsAPI();
		timerApi = new TimerAPI();
		mediaAPI = new MediaAPI();

		// A command that exists only to carry the global error callback name; every error report
		// is built from its JsCommand.
		apiErrorCommand = NativeCommand.dummyCommandWithCallback("jsCallbackAPIError");

		// always listen to broadcasts via the event bus
		EventBus.getDefault().register(this);

	}


	@Subscribe
	public void onEventMainThread(MessageEvent event) {

		if(event.getType() == EventType.jsCommandReceived) {
			newCommandReceived((String) event.getPayLoad());
		}
	}

	/**
	 * Forwards the payload so a later JsGetInitialDeepLink can return it.
	 */
	public void setInitialDeepLinkPayload(Object[] deepLinkPayload){

		if(lifeCycleAPI == null)
			return;

		lifeCycleAPI.setInitialDeepLinkPayload(deepLinkPayload);
	}

	private void newCommandReceived(String jsonMessage){

		// Malformed JSON makes Gson throw inside the try, and is reported with an unknown method
		// name. An empty message parses to null and goes to the error branch below.
		NativeCommand nativeCommand = null;

		Log.d("LANVOFEN", "command Json " + jsonMessage);

		try{
			nativeCommand =  GSONHelper.getGson().fromJson(jsonMessage, NativeCommand.class);

			// the javascript api has to provide a callback to every javascript api method
			if(nativeCommand != null && nativeCommand.hasJsCallback()){

				// call is dispatched according to the method name
				switch(nativeCommand.getMethodName()){

					// Names must match exactly, case included, so "jsGetOS" goes to the default
					// branch. A null method name makes the string switch throw
					// NullPointerException, which is caught below and reported.
					case "JsGetOS":
						// Static helpers only fill the reply, so the bridge executes it here;
						// instance handlers such as downloadFile reply themselves.
						executeCommand(MiscAPI.getOS(nativeCommand));
						break;

					case "JsGetDeviceLanguage":
						executeCommand(MiscAPI.getDeviceLanguage(nativeCommand));
						break;

					case "JsGetAppLanguage":
						executeCommand(MiscAPI.getAppLanguage(nativeCommand));
						break;

					case "JsStoreStringFile":
						executeCommand(FileAPI.storeStringToFile(nativeCommand));
						break;

					case "JsLoadStringFile":
						executeCommand(FileAPI.loadStringFromFile(nativeCommand));
						break;

					case "JsLoadStringFileFromBundle":
						executeCommand(FileAPI.loadStringFromBundle(nativeCommand));
						break;

					case "JsDownloadFile":
						downloadAPI.downloadFile(nativeCommand);
						break;

					case "JsInAppPurchaseInit":
						inAppPurchaseAPI.iapInit(nativeCommand);
						break;

					case "JsPurchasedProducts":
						inAppPurchaseAPI.iapPurchasedProducts(nativeCommand);
						break;

					case "JsInAppPurchase":
						inAppPurchaseAPI.iapPurchase(nativeCommand);
						break;

					case "JsGetProductsInfo":
						inAppPurchaseAPI.getProductsInfo(nativeCommand);
						break;

					case "JsInternetReachability":
						executeCommand(ReachabilityAPI.internetReachable(nativeCommand));
						break;

					case "JsGetAudioInfo":
						audioAPI.getAudioInfo(nativeCommand);
						break;

					case "JsPlayAudio":
						audioAPI.playAudio(nativeCommand);
						break;

					case "JsPauseAudio":
						audioAPI.pauseAudio(nativeCommand);
						break;

					case "JsResumeAudio":
						audioAPI.resumeAudio(nativeCommand);
						break;

					case "JsStopAudio":
						audioAPI.stopAudio(nativeCommand);
						break;

					case "JsSetAudioVolume":
						audioAPI.setAudioVolume(nativeCommand);
						break;

					// Start and stop share one RecordAudioApi instance, whose recordCommand allows
					// only one recording at a time.
					case "JsStartRecordAudio":
						recordAudioApi.startRecordingAudio(nativeCommand);
						break;

					case "JsStopRecordAudio":
						recordAudioApi.stopCurrentRecording(nativeCommand);
						break;

					case "JsDeleteFile":
						executeCommand(FileAPI.deleteFile(nativeCommand));
						break;

					case "JsQueryMediaLibrarySongs":
						audioAPI.queryMediaLibrarySongs(nativeCommand);
						break;

					case "JsOpenAlert":
						miscAPI.openAlert(nativeCommand);
						break;

					case "JsRegisterForRemoteNotifications":
						FirebaseAPI.requestNotificationPermission(nativeCommand);
						break;

					case "JsOpenLinkInDeviceWebBrowser":
						miscAPI.openLinkInDeviceBrowser(nativeCommand);
						break;

					case "JsPressBackButton":
						miscAPI.pressBackButton(nativeCommand);
						break;


					case "JsCancelDownloadFile":
						downloadAPI.cancelDownload(nativeCommand);
						break;

					case "JsPauseDownloadProgress":
						downloadAPI.pauseDownloadProgress(nativeCommand);
						break;

					case "JsResumeDownloadProgress":
						downloadAPI.resumeDownloadProgress(nativeCommand);
						break;

					case "JsLogGAEvent":
						googleAnalyticsAPI.logGAEvent(nativeCommand);
						break;

					case "JsManageSubscriptions":
						miscAPI.manageSubscription(nativeCommand);
						break;

					case "JsOpenReview":
						miscAPI.openReview(nativeCommand);
						break;

					case "JsSetTrackingSetting":
						googleAnalyticsAPI.setTrackingSetting(nativeCommand);
						break;

					case "JsSetTrackingSettingPlattform":
						googleAnalyticsAPI.setTrackingSettingPlattform(nativeCommand);
						break;

					// Answered inline with "UNAVAILABLE"; no native dialog is shown.
					case "JsRequestTrackingDialog":
						JsCommand command = nativeCommand.getJsCommand();
						command.getParams().add("UNAVAILABLE");
						executeCommand(command);
						break;

					// Answered inline with the boolean from lifeCycleAPI.
					case "JsGetDarkModeStatus":
						JsCommand darkModeCommand = nativeCommand.getJsCommand();
						darkModeCommand.getParams().add(lifeCycleAPI.isDarkModeOn());
						executeCommand(darkModeCommand);
						break;

					case "JsShareMessage":
						miscAPI.shareMessage(nativeCommand);
						break;

					case "JsGetInitialDeepLink":
						lifeCycleAPI.getInitialDeepLink(nativeCommand);
						break;

					// Reloads the web app without sending any callback for this command.
					case "JsRefreshWebApp":
						HypnoApplication.mainActivity.refreshWebApp();
						break;

					case "JsSubcribeToFCMTopic":
						FirebaseAPI.subscribeToTopic(nativeCommand);
						break;

					case "JsUnsubcribeToFCMTopic":
						FirebaseAPI.unsubscribeToTopic(nativeCommand);
						break;

					case "JsStoreBase64Image":
						FileAPI.storeBase64ImageToFile(nativeCommand);
						break;

					case "JsCropImageFromCameraOrGallery":
						mediaAPI.cropImageFromCameraOrGallery(nativeCommand);
						break;

					case "JsGetRemoteNotificationStatus":
						FirebaseAPI.getNotificationStatus(nativeCommand);
						break;

					// copyToClipBoard sets the clipboard from two parameters and replies true or
					// false.
					case "JsGetClipboard":
						miscAPI.copyToClipBoard(nativeCommand);
						break;

					case "JsOpenMail":
						miscAPI.openMail(nativeCommand);
						break;

					case "JsAdMobGetStatus":
						miscAPI.adMobGetStatus(nativeCommand);
						break;

					case "JsAdMobShowRewardAd":
						miscAPI.adMobShowRewardAd(nativeCommand);
						break;

					case "JsHideLoadingScreen":
						miscAPI.hideLoadingScreen(nativeCommand);
						break;

					default:
						// The parsed command is kept, so the global report carries the unknown
						// method name.
						apiError(nativeCommand, "ERR_API_UNKOWN_METHOD_NAME");
				}
			}
			else{
				// Reached when parsing gives null, as for an empty message, or when the command
				// has no callback.
				apiError(nativeCommand, "ERR_API_MISSING_JS_CALLBACK");
			}
		}
		catch(Exception e){
			// getMessage may be null, for example for a NullPointerException, and null is then
			// sent as the message.
			apiError(nativeCommand, e.getMessage());
		}
	}

	/**
	 * The boolean result of miscAPI.sendMail is discarded.
	 */
	public void sendMail(String mailRecipient, String subject, String content, String ccText) {
			miscAPI.sendMail(mailRecipient,subject,content,ccText);
	}


	// Error handling

	private void apiError(NativeCommand nativeCommand, String msg){

		// Without a command, as when Gson throws on "{bad", the global report becomes
		// ["ERR_API_UNKOWN_METHOD_NAME", parser message] and no specific callback is called.
		if(nativeCommand != null)
			callApiError(nativeCommand, null, msg);
		else
			callApiError(null, "ERR_API_UNKOWN_METHOD_NAME", msg);
	}

	/**
	 * The global callback always gets [method name or code, message]. If the command is known and
	 * has a callback, its own callback then gets ["ERR_API_EXCEPTION", message]. For example, a JsOpenAlert with four
	 * buttons sends ["JsOpenAlert", "Maximum 3 buttons on Android"] globally and
	 * ["ERR_API_EXCEPTION", "Maximum 3 buttons on Android"] to its own callback.
	 */
	private void callApiError(NativeCommand failedCommand, String errCode, String errMessage){

		// call on global jsErrorCallback
		JsCommand jsCommand = apiErrorCommand.getJsCommand();

		if(failedCommand != null)
			jsCommand.getParams().add(failedCommand.methodName);
		else
			jsCommand.getParams().add(errCode);

		jsCommand.getParams().add(errMessage);
		executeCommand(jsCommand);

		// call on specific callback
		if(failedCommand != null && failedCommand.hasJsCallback()){

			// Skipped when the command has no callback, so a command rejected for that reason
			// reaches only the global error callback.
			JsCommand jsCommand2 = failedCommand.getJsCommand();
			jsCommand2.getParams().add("ERR_API_EXCEPTION");
			jsCommand2.getParams().add(errMessage);
			executeCommand(jsCommand2);
		}
	}



	/**
	 * Sends replies and error reports to the web layer through the shared ApiExecutor.
	 */
	private void executeCommand(JsCommand jsCommand){

		ApiExecutor.getInstance().executeCommand(jsCommand);
	}

}
