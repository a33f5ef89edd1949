/*
 * Tracks timers by a string ID so that one can be cancelled by that ID or finished from its
 * TimerTask. Static maps link each ID to its Timer and JsCommand, each Timer to its ID and
 * TimerTask, and each TimerTask back to its Timer. The constructor creates all of these maps, so a
 * TimerAPI must exist before the static methods run, and building another one replaces every map
 * with an empty one.
 */
package com.lanvofen.app.api;

import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;

import com.lanvofen.app.model.JsCommand;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimerAPI {

    final Handler handler = new Handler();
    public static Map<String, Timer> timers;
    public static Map<String,Timer> timers_looped;
    public static Map<String, JsCommand> commands;

    public static Map<Timer,String> timerKeys;

    public static Map<TimerTask,Timer> timerTasks;
    public static Map<Timer, TimerTask> taskTimers;



    public TimerAPI(){

            timers = new ArrayMap<>();
            timers_looped = new ArrayMap<>();
            commands = new ArrayMap<>();

            timerKeys = new ArrayMap<>();
            timerTasks = new ArrayMap<>();
            taskTimers = new ArrayMap<>();


    }

    public static void removeTimer(String timerID){


        Timer timer = timers.get(timerID);

        if(timer!=null){
            timer.cancel();
            timers.remove(timerID);
            timers_looped.remove(timerID);
            timerKeys.remove(timer);

            // The task is looked up through taskTimers before that entry is removed on the next
            // line; swapping these two steps would leave the task behind in timerTasks.
            timerTasks.remove(taskTimers.get(timer));
            taskTimers.remove(timer);

            commands.remove(timerID);
        }
    }


    public static void finishTimer(TimerTask timerTask){


        Timer timerToFinish = timerTasks.get(timerTask);
        String timerKey = timerKeys.get(timerToFinish);

        Log.i("LANVOFEN","Timer finished with ID "+timerKey);

        JsCommand command = commands.get(timerKey);

        if(command!=null) {

            // Status params are added only to a command that has no params, so an empty list
            // becomes ["FINISHED", true, timerKey]; a command with its own params runs unchanged.
            if(command.getParams().size() == 0){
                command.getParams().add("FINISHED");
                command.getParams().add(true);
                command.getParams().add(timerKey);
            }
             ApiExecutor.getInstance().executeCommand(command);
        }

        if(timerKey!=null&&timers.containsValue(timerToFinish)){

            removeTimer(timerKey);

        }

    }


    private void executeCommand(JsCommand command){
        ApiExecutor.getInstance().executeCommand(command);
    }


}
