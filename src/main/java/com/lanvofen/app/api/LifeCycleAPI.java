/*
 * Forwards app lifecycle, dark-mode and deep-link events from the EventBus to fixed JavaScript
 * callbacks, and holds the launch deep link and dark-mode state for JS to read. Plain lifecycle
 * events reuse commands built once per callback name and carry no data. Dark-mode changes and deep
 * links build a new command per event and attach their data.
 */
package com.lanvofen.app.api;

import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MessageEvent;
import com.lanvofen.app.model.NativeCommand;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LifeCycleAPI {

    /**
     * Holds the deep link known at start as [0] and [1]; getInitialDeepLink hands it out once.
     */
    private Object[] initialDeepLinkPayload = null;
    /**
     * Changed only by darkModeOn and darkModeOff events. darkModeChanged reports whatever value is
     * held, so the on/off event has to arrive first for JS to see the new state.
     */
    private boolean darkModeOn = false;

    private NativeCommand appLaunchedCommand = NativeCommand.dummyCommandWithCallback("jsCallbackAppLaunched");
    private NativeCommand appDidEnterBackgroundCommand = NativeCommand.dummyCommandWithCallback("jsCallbackAppDidEnterBackground");
    private NativeCommand appWillEnterForegroundCommand = NativeCommand.dummyCommandWithCallback("jsCallbackAppWillEnterForeground");
    private NativeCommand appDidBecomeActiveCommand = NativeCommand.dummyCommandWithCallback("jsCallbackDidBecomeActive");
    private NativeCommand appWillResignActiveCommand = NativeCommand.dummyCommandWithCallback("jsCallbackAppWillResignActive");
    private NativeCommand appWillTerminateCommand = NativeCommand.dummyCommandWithCallback("jsCallbackAppWillTerminate");
    private NativeCommand appBackButtonPressedCommand = NativeCommand.dummyCommandWithCallback("jsCallbackAppBackButtonPressed");
    /**
     * Stays null until the first darkModeChanged event.
     */
    private NativeCommand darkModeChangedCommand;
    private NativeCommand deepLinkCommand = NativeCommand.dummyCommandWithCallback("jsCallbackDeepLink");

    public LifeCycleAPI() {
        EventBus.getDefault().register(this);
    }

    public void setInitialDeepLinkPayload(Object[] payload)
    {
        initialDeepLinkPayload = payload;
    }

    /**
     * With no stored link the callback runs with no params. The link is cleared after answering,
     * so a second call also gets none, and a stored payload needs at least two entries.
     */
    public void getInitialDeepLink(NativeCommand nativeCommand)
    {
        JsCommand jsCommand = nativeCommand.getJsCommand();
        if(initialDeepLinkPayload != null)
        {
            jsCommand.getParams().add(initialDeepLinkPayload[0]);
            jsCommand.getParams().add(initialDeepLinkPayload[1]);
        }
        ApiExecutor.getInstance().executeCommand(jsCommand);
        initialDeepLinkPayload = null;
    }

    @Subscribe
    public void onEventMainThread(MessageEvent event)
    {
       if(event.getType() == EventType.appLaunched)
       {
           executeCommand(appLaunchedCommand);
       }
       else if(event.getType() ==  EventType.appDidEnterBackground)
       {
           executeCommand(appDidEnterBackgroundCommand);
       }
       else if(event.getType() ==  EventType.appWillEnterForeground)
       {
           executeCommand(appWillEnterForegroundCommand);
       }
       else if(event.getType() == EventType.appDidBecomeActive)
       {
           executeCommand(appDidBecomeActiveCommand);
       }
       else if(event.getType() == EventType.appWillResignActive)
       {
           executeCommand(appWillResignActiveCommand);
       }
       else if(event.getType() == EventType.appWillTerminate)
       {
           executeCommand(appWillTerminateCommand);
       }
       else if(event.getType() == EventType.appBackButtonPressed)
       {
           executeCommand(appBackButtonPressedCommand);
       }
       else if(event.getType() == EventType.darkModeOn)
       {
           darkModeOn = true;
       }
       else if(event.getType() ==  EventType.darkModeOff)
       {
           darkModeOn = false;
       }
       else if(event.getType() == EventType.darkModeChanged)
       {
           darkModeChangedCommand = NativeCommand.dummyCommandWithCallback("jsCallbackDarkModeChanged");
           JsCommand jsCommand = darkModeChangedCommand.getJsCommand();
           jsCommand.getParams().add(darkModeOn);
           ApiExecutor.getInstance().executeCommand(jsCommand);
       }
       else if(event.getType() == EventType.deepLink)
       {
           deepLinkCommand  = NativeCommand.dummyCommandWithCallback("jsCallbackDeepLink");
           JsCommand jsCommand = deepLinkCommand.getJsCommand();
           // A null or non-array payload, or one with fewer than two entries, ends in the catch
           // and JS gets "ERROR". With exactly one entry, that entry is already in the params
           // ahead of "ERROR".
           try
           {
               Object[] payload = (Object[])event.getPayLoad();
               jsCommand.getParams().add(payload[0]);
               jsCommand.getParams().add(payload[1]);
               ApiExecutor.getInstance().executeCommand(jsCommand);
           }
           catch(Exception e)
           {
               jsCommand.getParams().add("ERROR");
               ApiExecutor.getInstance().executeCommand(jsCommand);
           }
       }
    }

    /**
     * Returns the held value, which is false until a darkModeOn event arrives.
     */
    public Boolean isDarkModeOn() {
        return  darkModeOn;
    }

    private void executeCommand(NativeCommand nativeCommand)
    {
        JsCommand jsCommand = nativeCommand.getJsCommand();
        ApiExecutor.getInstance().executeCommand(jsCommand);
    }
}
