package com.valrovan.damingecg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valrovan.damingecg.global.Constant;

import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

/** Starts the app server's stand-in where Constant points, and waits for the app's worker threads. */
public class TestServers {

    public static AppServer startAppServer() throws Exception {
        AppServer server = new AppServer();
        server.start(Constant.REQUEST_PORT);
        return server;
    }

    /** Runs the main looper until cond holds (10 s at most), letting background threads reply. */
    public static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
