package com.eldatec.libs.core;

/**
 * Receives the events fired through EventManager.
 *
 * @return {@code true} when the event was handled.
 */
public interface EventListener {
    boolean onEventReceived(Object event);
}
