/*
 * Three app states: active, inactive and in the background.
 */
package com.lanvofen.app.model;

public enum StateType {
    stateActive,
    stateInactive,
    stateBackground
}
