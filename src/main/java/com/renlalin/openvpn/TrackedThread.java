/*
 * Wraps a Runnable in a thread. While the Runnable runs, a name made of the given label and its
 * start time in milliseconds is kept in a shared static set, and the set is logged at start and
 * finish.
 */
package com.renlalin.openvpn;

import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TrackedThread extends Thread {

    public final static Set<String> runningThreads =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public TrackedThread(final Runnable r, final String name) {
        super(()-> {
            // Two threads with the same label that start in the same millisecond share one entry,
            // and the first to finish removes it for both. The label is not used as the Thread's
            // own name.
            String threadName = name + "_" + new Date().getTime();
            Log.d("VPNThread", "Thread " + threadName + " started");
            TrackedThread.runningThreads.add(threadName);
            Log.d("VPNThread", "Threads running: " + TrackedThread.runningThreads);
            r.run();
            TrackedThread.runningThreads.remove(threadName);
            Log.d("VPNThread", "Thread " + threadName + " finished");
            Log.d("VPNThread", "Threads running: " + TrackedThread.runningThreads);
        });
    }
}
