package com.lanvofen.app.model;

/**
 * What the app posts on the default EventBus: an EventType with an optional payload.
 */
public class MessageEvent {

    private final EventType type;
    private final Object payLoad;

    public MessageEvent(EventType type) {
        this(type, null);
    }

    public MessageEvent(EventType type, Object payLoad) {
        this.type = type;
        this.payLoad = payLoad;
    }

    public EventType getType() {
        return type;
    }

    public Object getPayLoad() {
        return payLoad;
    }
}
