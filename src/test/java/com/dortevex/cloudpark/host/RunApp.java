package com.dortevex.cloudpark.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the stand-in backend and the app under Robolectric (see AppHost): mvn -q test-compile exec:java */
public final class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
