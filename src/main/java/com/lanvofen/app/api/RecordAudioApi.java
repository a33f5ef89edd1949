/*
 * Starts and stops one audio recording at a time through RecordHelper, after a runtime
 * record-audio permission request. recordCommand holds the command that started the active
 * recording and acts as a busy flag: a second start while it is set is refused with
 * ERR_IN_PROGRESS, and stop clears it. Every outcome replies [true] or [false, code], with
 * PERMISSION_DENIED when access is refused.
 */
package com.lanvofen.app.api;

import com.lanvofen.app.helper.PermisionHelper;
import com.lanvofen.app.helper.RecordHelper;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.NativeCommand;

/**
 * Native part of the RecordAudio API
 *
 */
public class RecordAudioApi {

	/**
	 * Null means idle; it is set before recording begins and cleared on start failure or stop.
	 */
	private NativeCommand recordCommand;

	/**
	 * starting a record audio operation
	 *
	 * @param nativeCommand
	 */
	public void startRecordingAudio(final NativeCommand nativeCommand) {

		//request recording permission and call recordAudio after having the permissions
		PermisionHelper.getInstance().requestRecordAudioPermission(new Runnable() {
			@Override
			public void run() {
				recordingPermissionGranted(nativeCommand);
			}
		}, new Runnable() {

			@Override
			public void run() {
				recordingPermissionFailed(nativeCommand);
			}
		});
	}

	/**
	 * The requested recording permission has been denied by the user
	 *
	 * @param nativeCommand
	 */
	private void recordingPermissionFailed(NativeCommand nativeCommand) {

		JsCommand command = nativeCommand.getJsCommand();
		command.getParams().add(false);
		command.getParams().add("PERMISSION_DENIED");
		executeCommand(command);
	}

	/**
	 * The requested recording permission has been granted by the user
	 *
	 * @param nativeCommand
	 */
	private void recordingPermissionGranted(final NativeCommand nativeCommand) {

		if (recordCommand == null) {

			// Marked busy before recordAudio runs, then reset through callStartRecordingFailed if
			// recordAudio throws.
			recordCommand = nativeCommand;

			String fileName = (String) nativeCommand.methodParameters[0];
			try {
				RecordHelper.getInstance().recordAudio(fileName);
				callStartRecordingSuccess(nativeCommand);
			} catch (Exception e) {

				e.printStackTrace();
				// The exception's localized message serves as the error code and may be null.
				callStartRecordingFailed(nativeCommand, e.getLocalizedMessage(), true);
			}

		} else {
			// Passes false so the slot owned by the running recording is kept.
			callStartRecordingFailed(nativeCommand, "ERR_IN_PROGRESS", false);
		}
	}

	private void callStartRecordingSuccess(NativeCommand nativeCommand) {

		JsCommand command = nativeCommand.getJsCommand();
		command.getParams().add(true);
		executeCommand(command);
	}

	private void callStartRecordingFailed(NativeCommand nativeCommand, String errCode, boolean resetRecordCommand) {

		JsCommand command = nativeCommand.getJsCommand();

		command.getParams().add(false);
		command.getParams().add(errCode);

		if (resetRecordCommand)
			recordCommand = null;

		executeCommand(command);
	}

	public void stopCurrentRecording(NativeCommand nativeCommand) {

		if (recordCommand != null) {
			RecordHelper.getInstance().stopCurrentRecording();
			// The reply goes to the stop command's own callback, not to the stored start command.
			callStopCurrentRecordingSuccess(nativeCommand);
		} else {
			callStopCurrentRecordingFailed(nativeCommand, "ERR_RECORDING_NOT_RUNNING");
		}
	}

	private void callStopCurrentRecordingSuccess(NativeCommand nativeCommand) {

		JsCommand command = nativeCommand.getJsCommand();
		command.getParams().add(true);
		recordCommand = null;
		executeCommand(command);
	}

	private void callStopCurrentRecordingFailed(NativeCommand nativeCommand, String errorCode) {

		JsCommand command = nativeCommand.getJsCommand();
		command.getParams().add(false);
		command.getParams().add(errorCode);
		recordCommand = null;
		executeCommand(command);
	}

	private void executeCommand(JsCommand jsCommand){

		ApiExecutor.getInstance().executeCommand(jsCommand);
	}
}
