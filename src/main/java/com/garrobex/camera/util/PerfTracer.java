/*
 * Tracks nested Android systrace sections per thread and refuses calls that would unbalance them.
 * A static map from thread id to a stack of PerfEvent mirrors the sections opened through
 * android.os.Trace on that thread. beginSection pushes and opens a section; endSection and
 * endSectionStrict close and pop only the section on top, because Trace.endSection closes the
 * innermost one. A duplicate begin, an out-of-order end, a strict end of an unopened section or
 * any exception locks the tracker, after which begin and end calls only log and return FatalError.
 * Every entry point is static synchronized, so the map is only touched under the class lock.
 */
package com.garrobex.camera.util;

import android.os.Trace;

import java.util.HashMap;
import java.util.Stack;

public class PerfTracer {

    /**
     * Keyed by thread id so that each thread's sections nest independently; a thread's stack is
     * created on its first begin and kept afterwards.
     */
    private static final HashMap<Long, Stack<PerfEvent>> sectionStacks = new HashMap<>();

    /**
     * Checked before the lock, so while it is false every call returns ProfilingDisabled, even
     * when locked.
     */
    private static boolean enabled = true;
    private static boolean locked = false;

    public static synchronized SectionResult beginSection(final PerfEvent section) {
        // FatalError is the default, so the locked branch returns it without assigning.
        SectionResult result = SectionResult.FatalError;
        if (!enabled) {
            result = SectionResult.ProfilingDisabled;
        } else if (locked) {
            Logger.error("STR", String.format("%s begin section error: SysTraceHelper is " +
                    "locked", section));
        } else {
            final Long id = Thread.currentThread().getId();

            try {
                if (!sectionStacks.containsKey(id)) {
                    sectionStacks.put(id, new Stack<PerfEvent>());
                }

                final Stack<PerfEvent> stack = sectionStacks.get(id);
                // A section may be open only once per thread: beginning X, then Y, then X again
                // returns DuplicateSection and locks instead of pushing.
                if (stack.contains(section)) {
                    result = SectionResult.DuplicateSection;
                    Logger.error("STR", String.format(
                            "Attempt to start an already started section: %s", section));
                    lockTracker();
                } else {
                    stack.push(section);

                    Trace.beginSection(section.toString());
                    Logger.noOpLog("STR", String.format(
                            "Started %s trace section for thread %d", section, id));
                    result = SectionResult.OK;
                }
            } catch (Exception e) {
                Logger.error("STR", String.format("RTE occurred while trying to begin %s" +
                        " section for thread %d: %s", section, id, e.getMessage()));
                lockTracker();
                result = SectionResult.FatalError;
            }
        }
        return result;
    }

    public static synchronized SectionResult endSection(final PerfEvent section) {
        // Non-strict mode: ending a section never started on this thread returns SectionNotStarted
        // without locking.
        return endSectionStrict(section, false);
    }

    /**
     * Ends the most recent trace section of the current thread. In strict mode, ending a
     * section that was not started also locks the tracker.
     *
     * @param section the section to end
     * @param strict whether a section that was not started is treated as a fatal error
     * @return the result of ending the section
     */
    public static synchronized SectionResult endSectionStrict(final PerfEvent section,
            final boolean strict) {
        SectionResult result = SectionResult.FatalError;
        if (!enabled) {
            result = SectionResult.ProfilingDisabled;
        } else if (locked) {
            Logger.error("STR", String.format("%s end section error: SysTraceHelper is " +
                    "locked", section));
        } else {
            final Long id = Thread.currentThread().getId();

            try {
                boolean foundSection = false;
                boolean foundNotRecentSection = false;

                if (sectionStacks.containsKey(id)) {
                    final Stack stack = sectionStacks.get(id);
                    if (stack.size() > 0) {
                        // Identity comparison against the top only. With A then B open, ending A
                        // gives NotRecentSection and locks, while ending B pops it and leaves A
                        // open.
                        if (stack.peek() == section) {
                            foundSection = true;
                        } else {
                            if (stack.contains(section)) {
                                foundNotRecentSection = true;
                            }
                        }
                    }
                }

                if (foundSection) {
                    Trace.endSection();
                    Logger.noOpLog("STR", String.format(
                            "Finished %s trace section for thread %d", section, id));
                    // Popping right after Trace.endSection keeps the stack in step with the
                    // platform's section nesting.
                    sectionStacks.get(id).pop();
                    result = SectionResult.OK;
                } else if (foundNotRecentSection) {
                    result = SectionResult.NotRecentSection;
                    Logger.error("STR", String.format(
                            "%s trace section is not a recent section for thread %d",
                            section, id));
                    lockTracker();
                } else {
                    result = SectionResult.SectionNotStarted;
                    if (strict) {
                        Logger.error("STR", String.format(
                                "%s trace section is not started for thread %d",
                                section, id));
                        lockTracker();
                    }
                }
            } catch (Exception e) {
                result = SectionResult.FatalError;
                Logger.error("STR", String.format(
                        "RTE occurred while trying to end %s section for thread %d: %s",
                        section, id, e));
                lockTracker();
            }
        }
        return result;
    }

    /**
     * A one-way flag: nothing in this class sets locked back to false.
     */
    private static void lockTracker() {
        Logger.error("STR", "Fatal sys trace tracker error. Locking the tracker...");
        locked = true;
    }

    /**
     * Outcome of a begin or end call; only OK means a Trace section was actually opened or closed.
     */
    public enum SectionResult {
        OK,
        FatalError,
        ProfilingDisabled,
        DuplicateSection,
        SectionNotStarted,
        NotRecentSection
    }

}
