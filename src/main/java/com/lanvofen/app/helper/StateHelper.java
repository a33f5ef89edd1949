/*
 * Singleton holding one app-wide StateType value, null until setState is first called; setState
 * and getState only write and read it.
 */
package com.lanvofen.app.helper;

import com.lanvofen.app.model.StateType;

public class StateHelper {

    private static StateHelper instance;
    private StateType state = null;

    public static StateHelper getInstance() {
        if (instance == null) {
            instance = new StateHelper();
        }
        return instance;
    }

    private StateHelper() {
    }

    public void setState(StateType _state) {
        state = _state;
    }

    public StateType getState() {
        return state;
    }

}
