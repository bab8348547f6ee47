// Stand-in for libwebrtc's EGL wrapper: no GL here, only the context handle renderers share.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
