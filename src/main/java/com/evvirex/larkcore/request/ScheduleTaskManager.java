/*
 * Runs a list of Runnables together on a dedicated HandlerThread, repeating while started. Each
 * tick runs every task unless paused, then posts the next tick, so the delay is counted from the
 * end of a tick. startTask and stopTask add or remove the single pending tick. release ends the
 * thread for good.
 */
package com.evvirex.larkcore.request;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleTaskManager {
    public static int SCHEDULE_TIME_SECOND_MS = 1000;
    public Handler handler;
    public HandlerThread workerThread;
    public List<Runnable> tasks;
    public boolean running = false;
    public boolean paused = false;
    public int intervalMs = SCHEDULE_TIME_SECOND_MS;
    // Single instance so pending runs can be removed from the handler.
    private final Runnable runTasksRunnable = this::runTasks;
    public ScheduleTaskManager(int intervalMs) {
        workerThread = new HandlerThread("ScheduleTaskManager");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        // Copied on each change, so a tick iterates a snapshot while tasks are added or cleared.
        tasks = new CopyOnWriteArrayList<>();
        this.intervalMs = intervalMs;
    }

    public void startTask() {
        this.running = true;
        this.paused = false;
        // After release the thread is dead, so starting again sets running but posts nothing.
        if (workerThread.isAlive()) {
            // Removing first keeps exactly one pending tick when startTask is called twice.
            handler.removeCallbacks(runTasksRunnable);
            scheduleNext();
        }
    }

    public void stopTask() {
        this.running = false;
        this.paused = false;
        handler.removeCallbacks(runTasksRunnable);
    }

    public void release() {
        stopTask();
        handler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
    }


    public void addTask(Runnable runnable) {
        tasks.add(runnable);
    }

    /**
     * Pausing skips the tasks but keeps rescheduling, so clearing the pause resumes work on the
     * next tick.
     */
    private void runTasks() {
        if (!this.paused) {
            for (Runnable runnable : tasks) {
                runnable.run();
            }
        }
        scheduleNext();
    }

    /**
     * Example: an interval of 1000 with tasks taking 200 ms gives a tick about every 1200 ms.
     */
    public final void scheduleNext() {
        if (!this.running) {
            return;
        }
        handler.postDelayed(runTasksRunnable, intervalMs);
    }

    public void clearTask() {
        tasks.clear();
    }

    public void setPause(boolean pause) {
        this.paused = pause;
    }
}
