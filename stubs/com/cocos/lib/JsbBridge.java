// Stand-in for the Cocos engine's JsbBridge (the engine is not part of this app): it prints what the app
// sends to the script side, and callFromScript is the entry by which the script side reaches the callback.
package com.cocos.lib;

public class JsbBridge {

    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0, String arg1) {
        System.out.println("JsbBridge.sendToScript(" + arg0 + ", " + arg1 + ")");
    }

    public static void callFromScript(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }
}
