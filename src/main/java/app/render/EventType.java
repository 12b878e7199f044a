/*
 * Names the event kinds, from touch and back input to connection, profile, gift and lookup events.
 */
package app.render;

public enum EventType {
    EVENT_TOUCH_DOWN,
    EVENT_TOUCH_UP,
    EVENT_TOUCH_CLICK,
    EVENT_BACK,
    EVENT_CONNECTION_ERROR,
    EVENT_SAVE_PROFILE,
    EVENT_DATA_RECEIVED,
    EVENT_SITUATION,
    EVENT_CHANGE_NAME,
    EVENT_ADD_GIFT,
    EVENT_LOAD_BY_UID;
}
