package com.melsavio.feedbacklib.util;

public class Async {

    /**
     * Runs the runnable on a new worker thread and returns at once.
     */
    public static void run(Runnable runnable) {
        new Thread(runnable, "feedback-async").start();
    }
}
