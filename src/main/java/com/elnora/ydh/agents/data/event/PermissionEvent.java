package com.elnora.ydh.agents.data.event;

/**
 * Posted on EventBus when a runtime permission is granted; the data is the permission's name.
 */
public class PermissionEvent {

    /**
     * A manifest permission name, e.g. android.permission.CAMERA.
     */
    private final String data;

    public PermissionEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
