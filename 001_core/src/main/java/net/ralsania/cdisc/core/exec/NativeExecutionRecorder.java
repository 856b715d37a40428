package net.ralsania.cdisc.core.exec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Recorder logging, per rule, which backend ({@link Backend}) answered the rule.
 * Inert unless enabled.
 *
 * <p>Single-backend recording via {@code putIfAbsent}: the first backend to
 * answer a rule wins.</p>
 */
public final class NativeExecutionRecorder {

    /** The backend that answered a rule. */
    public enum Backend {
        NATIVE
    }

    /**
     * Volatile so that enable and disable on one thread are seen by record calls on others. The
     * map itself handles concurrent puts.
     */
    private static volatile @Nullable ConcurrentHashMap<String, Backend> active;

    private NativeExecutionRecorder() {
    }

    /** Begin a fresh capture window. */
    public static void enable() {
        // Replaces any earlier window, so entries never collected by disable() are discarded.
        active = new ConcurrentHashMap<>();
    }

    /** End the capture window and return the per-rule backend map. */
    public static Map<String, Backend> disable() {
        ConcurrentHashMap<String, Backend> snapshot = active;
        active = null;
        // Returns an unmodifiable copy, and an empty map if no window was open.
        return snapshot == null ? Map.of() : Map.copyOf(snapshot);
    }

    /** True while a capture window is open. */
    public static boolean isEnabled() {
        return active != null;
    }

    /**
     * Record that {@code backend} answered the rule identified by {@code ruleId}.
     * First backend wins. No-op when recording is disabled or {@code ruleId} is null.
     */
    public static void record(@Nullable String ruleId, Backend backend) {
        // The field is read once, so a concurrent disable between the null check and the put
        // cannot cause a NullPointerException.
        ConcurrentHashMap<String, Backend> current = active;
        if (current == null || ruleId == null) {
            return;
        }
        current.putIfAbsent(ruleId, backend);
    }
}
