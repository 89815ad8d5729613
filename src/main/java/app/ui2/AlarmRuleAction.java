/*
 * Carries out one of four actions on an alarm rule shown in an AlarmPanel, picked by the action
 * number given at construction. Action 0 acknowledges the rule's alarm and refreshes the panel, 1
 * opens the rule editor, and 2 asks for confirmation before removal. Any other number removes the
 * rule from the panel's AlarmController at once.
 */
package app.ui2;

import java.util.LinkedHashMap;

public final class AlarmRuleAction implements Runnable {
    public final int action;
    public final AlarmPanel owner;
    public final ThresholdConfig rule;

    public AlarmRuleAction(AlarmPanel owner, ThresholdConfig rule, int action) {
        this.action = action;
        this.owner = owner;
        this.rule = rule;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                owner.alarmState.acknowledge(rule.title);
                owner.refresh();
            }
            case 1 -> owner.showRuleEditor(rule);
            case 2 -> {
                // Cancelling passes a null listener, so it does nothing; the positive button hands
                // owner and rule to a DialogChoiceListener.
                owner.createDialogBuilder()
                        .setTitle(Strings.localize("Alarmregel entfernen?"))
                        .setMessage("„" + rule.title + Strings.localize("“ wird entfernt. Die Alarmchronik und gespeicherte Messungen bleiben erhalten."))
                        .setNegativeButton(Strings.localize("Abbrechen"), null)
                        .setPositiveButton(Strings.localize("Entfernen"), new DialogChoiceListener(owner, rule, 0))
                        .show();
            }
            default -> {
                AlarmController controller = owner.alarmState;
                String identity = rule.title;
                LinkedHashMap rules = controller.rules;
                // Removal is refused through Failures.throwIllegalState while loadFailed is set.
                if (!controller.loadFailed) {
                    ThresholdConfig removed = (ThresholdConfig) rules.get(identity);
                    if (removed != null) {
                        // Persist the reduced rule set before replacing the in-memory copy.
                        LinkedHashMap remaining = new LinkedHashMap<>(rules);
                        remaining.remove(identity);
                        // If saveRules throws, the lines after it are skipped, so the in-memory
                        // rules and states still hold the rule.
                        controller.saveRules(remaining);
                        // Clearing and refilling keeps the same map object, so anything holding
                        // controller.rules sees the new set.
                        rules.clear();
                        rules.putAll(remaining);
                        // Only an alarm that is still active when its rule goes gets an END event;
                        // an inactive or missing state records nothing.
                        SearchCriteria status = controller.states.remove(identity);
                        if (status != null && status.active) {
                            controller.recordEvent(removed, "END", "Alarm beendet, Regel wurde gelöscht.");
                        }
                        controller.notifyChanged();
                    }
                    // The panel is rebuilt even when no rule had this title.
                    owner.rebuild();
                } else {
                    Failures.throwIllegalState("Gespeicherte Alarmregeln zuerst prüfen.");
                }
            }
        }
    }
}
