package com.dravilix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native engine (not here): what reaches its native callbacks is kept
 * in order, with the thread it arrived on, through the recording shadows beside this class.
 */
public final class Engine {
    /** One native callback as the engine received it. */
    public static final class Call {
        public final String name;
        public final Object[] args;
        public final String thread;

        Call(String name, Object[] args, String thread) {
            this.name = name;
            this.args = args;
            this.thread = thread;
        }

        public Object arg(int i) { return args[i]; }

        @Override
        public String toString() { return name + Arrays.deepToString(args) + " on " + thread; }
    }

    private static final List<Call> calls = new ArrayList<>();

    private Engine() {}

    static void record(String name, Object... args) {
        synchronized (calls) {
            calls.add(new Call(name, args, Thread.currentThread().getName()));
            calls.notifyAll();
        }
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** The first call of that name, or null. */
    public static Call find(String name) {
        for (Call call : calls()) {
            if (call.name.equals(name)) return call;
        }
        return null;
    }

    /**
     * Waits up to timeoutMs for a call of that name, running the main looper's due work while it
     * waits (the test thread is the main thread), and takes it out of the record.
     */
    public static Call await(String name, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (Call call : calls) {
                    if (call.name.equals(name)) {
                        calls.remove(call);
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("The engine got no " + name + " in " + timeoutMs + " ms; it got " + calls);
                try {
                    calls.wait(Math.min(left, 20));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
