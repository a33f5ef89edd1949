/*
 * Turns ConnectionHelper's connectivity state into a reply for the web layer. internetReachable
 * chooses one of three builders, each appending a single string to the command's JsCommand and
 * returning it for the caller to execute. isInternetReachable gives native callers the raw
 * boolean.
 */
package com.lanvofen.app.api;

import android.net.ConnectivityManager;

import com.lanvofen.app.helper.ConnectionHelper;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.NativeCommand;

/**
 * Native part of the Reachability API
 *
 */
public class ReachabilityAPI {




	/**
	 * Answers "WIFI" for a Wi-Fi connection and "WWAN" for any other reachable type. Otherwise it
	 * answers "OFFLINE".
	 */
	public static JsCommand internetReachable(NativeCommand nativeCommand){

		// The connection type is read only when reachable, so an offline Wi-Fi setting still gives
		// "OFFLINE".
		return ConnectionHelper.getInstance().isReachable() ?
				ConnectionHelper.getInstance().getConnectionType() == ConnectivityManager.TYPE_WIFI ?
						reachableWIFI(nativeCommand) : reachableWAN(nativeCommand)
				: notReachable(nativeCommand);
	}

	/**
	 * Used without a command and sends no reply.
	 */
	public static boolean isInternetReachable(){
		return ConnectionHelper.getInstance().isReachable();
	}


	private static JsCommand reachableWIFI(NativeCommand nativeCommand){

		JsCommand command = nativeCommand.getJsCommand();
		command.getParams().add("WIFI");

		return command;
	}

	
	private static JsCommand reachableWAN(NativeCommand nativeCommand){

		JsCommand command = nativeCommand.getJsCommand();
		command.getParams().add("WWAN");

		return command;

	}

	
	private static JsCommand notReachable(NativeCommand nativeCommand){

		JsCommand command = nativeCommand.getJsCommand();
		command.getParams().add("OFFLINE");

		return command;
	}
}
