/*
 * Arms or disarms one recording program through the schedule panel's AutomationController.
 * Disarming calls disarm and refreshes the panel. Arming checks, in order, that the program
 * exists, is not already armed, is not the program currently recording, and that at least one live
 * channel is fresh. It then stores the resolved channels and a new state record and starts the
 * hub's service. If starting the service throws, the state record is removed and the error
 * rethrown. History and refreshes happen only after the service starts.
 */
package app.ui2;

import de.lanlerel.messen.SessionHub;

import java.util.AbstractMap;
import java.util.ArrayList;

public final class RecordingArmer {
    public final ScheduleView panel;
    public final boolean remove;
    public final RecordingAutomation program;

    public RecordingArmer(ScheduleView panel, boolean remove, RecordingAutomation program) {
        this.panel = panel;
        this.remove = remove;
        this.program = program;
    }

    public final void run() {
        AutomationController controller = panel.scheduler;
        String id = program.id;

        if (remove) {
            controller.disarm(id);
            panel.refreshStatuses();
        } else {
            AbstractMap states = controller.programStates;
            SessionHub hub = controller.activity;
            RecordingAutomation found = controller.programs.get(id);

            if (found == null) {
                Failures.throwIllegalState("Aufnahmeprogramm fehlt.");
                return;
            } else if (controller.isArmed(id)) {
                panel.refreshStatuses();
                return;
            } else if (controller.activeProgramId.equals(id) && hub.recorder.isRecording()) {
                Failures.throwIllegalState("Zuerst die laufende Aufnahme manuell beenden.");
                return;
            } else {
                boolean hasLiveChannel = false;

                // Using |= checks every channel without stopping early; a single fresh channel is
                // enough to proceed.
                for (ChannelStatus channel : hub.liveDevices()) {
                    hasLiveChannel |= hub.isFresh(channel);
                }

                if (!hasLiveChannel) {
                    Failures.throwIllegalState("Zuerst mindestens einen Messpunkt mit aktuellen Werten verbinden oder die Demo starten.");
                    return;
                } else {
                    ArrayList channels = hub.resolveRecordingChannels(found.points);
                    // The channel list is stored under the program id before validate runs.
                    controller.channelsByProgram.put(id, channels);
                    long now = System.currentTimeMillis();
                    found.validate();

                    SensorRecord state = new SensorRecord();
                    state.active = true;
                    state.label = "Nicht scharf";
                    state.synced = true;
                    // Long.MIN_VALUE compares lower than any real timestamp. The label is assigned
                    // twice, and the second value is the one kept.
                    state.lastSeenAt = Long.MIN_VALUE;
                    state.label = "Scharf · wartet auf Startbedingung";
                    // Mode 3 counts from intervalMinutes, and every other mode from startMinute.
                    // Example: intervalMinutes 15 gives createdAt = now + 900000 ms. The 60000L
                    // literal makes the product long, so a large minute count does not overflow
                    // int.
                    int offset = (found.mode == 3) ? found.intervalMinutes : found.startMinute;
                    state.createdAt = now + offset * 60000L;
                    states.put(id, state);

                    // Difference sources also record the hub's difference key under the program
                    // id.
                    if (DifferenceConfig.isDifferenceId(found.source)) {
                        controller.lastSessions.put(id, hub.differenceKey(found.source));
                    }

                    try {
                        hub.startService(hub.demoMode);
                        hub.updateService();
                    } catch (RuntimeException error) {
                        // Removing the state keeps the program from showing as armed when the
                        // service failed to start.
                        states.remove(id);
                        throw error;
                    }

                    controller.logHistory(found, "Scharf geschaltet");
                    hub.refreshAll();
                    panel.refreshStatuses();
                }
            }
        }
    }
}
