/*
 * Describes one change to a custom notification view: a property type, the target view id and an
 * untyped payload. Instances come only from the static factories, each of which pairs one
 * PropertyType with its payload type (String for text and URL, Integer for color and image
 * resource, Float for size), and there are no setters.
 */
package com.eldatec.libs.notifications;

public class NotificationProperty {

    private PropertyType type;
    private int viewId;
    private Object data;

    private NotificationProperty(PropertyType type, int viewId, Object data) {
        this.type = type;
        this.viewId = viewId;
        this.data = data;
    }

    public PropertyType getType() {
        return type;
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * Unchecked cast to the caller's type: reading with a type other than the factory's payload
     * type throws ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public static NotificationProperty text(int viewId, String text) {
        return new NotificationProperty(PropertyType.SET_TEXT, viewId, text);
    }

    public static NotificationProperty textColor(int viewId, int color) {
        return new NotificationProperty(PropertyType.SET_TEXT_COLOR, viewId, color);
    }

    public static NotificationProperty textSize(int viewId, float textSizeInSp) {
        return new NotificationProperty(PropertyType.SET_TEXT_SIZE, viewId, textSizeInSp);
    }

    public static NotificationProperty imageViewResource(int viewId, int resourceId) {
        return new NotificationProperty(PropertyType.IMAGE_VIEW_RESOURCE, viewId, resourceId);
    }

    public static NotificationProperty imageViewUrl(int viewId, String url) {
        return new NotificationProperty(PropertyType.IMAGE_VIEW_URL, viewId, url);
    }

}
