/*
 * Keeps a list of timed debug tasks in a lazily created singleton. schedule and scheduleRepeating
 * record each callback with its delay and its absolute due time. A task's cancel removes it from
 * the shared list.
 */
package com.ixreno.device;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class is used for DEBUGGING purposes only.
 */
class Scheduler {

    static Scheduler instance;
    private static long defaultDelay = 10;
    private ArrayList<ScheduledTask> tasks;

    static Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    ScheduledTask schedule(Callback callback, long delay) {
        return scheduleRepeating(callback, delay, false);
    }

    ScheduledTask scheduleRepeating(Callback callback, long delay, boolean repeating) {
        ScheduledTask task = new ScheduledTask();
        task.callback = callback;
        task.delayMs = delay;
        task.repeating = repeating;
        // The due time is the current wall-clock milliseconds plus the delay; for example, a delay
        // of 100 at time T gives T+100.
        task.scheduledTime = new Date().getTime() + delay;

        tasks.add(task);
        return task;
    }

    private Scheduler() {
        tasks = new ArrayList<>();
    }

    interface Callback {
    }

    class ScheduledTask {
        private Callback callback;
        private boolean repeating;
        private long delayMs;
        private long scheduledTime;

        /**
         * Goes through the static instance, which already exists for any task created by schedule.
         */
        void cancel() {
            instance.tasks.remove(this);
        }
    }
}
