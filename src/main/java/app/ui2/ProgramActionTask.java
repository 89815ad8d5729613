/*
 * Runs one of three actions on a recording program for a ScheduleView, chosen by kind. Kind 0 asks
 * to arm or disarm it, 1 opens the edit dialog, and any other value asks to remove it. The
 * positive choice in each confirmation dialog goes to DialogClickListener4 or
 * DialogChoiceListener; this task itself changes nothing.
 */
package app.ui2;

import android.app.AlertDialog;

public final class ProgramActionTask implements Runnable {
    public final int kind;
    public final ScheduleView owner;
    public final RecordingAutomation program;

    public ProgramActionTask(ScheduleView owner, RecordingAutomation program, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.program = program;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AutomationController scheduler = owner.scheduler;
                // The armed state read here decides the title, text and button label. It is also
                // passed to the listener, so the listener acts on the state seen when the dialog
                // opened.
                boolean armed = scheduler.isArmed(program.id);
                String message;
                if (armed) {
                    message = Strings.i("Weitere Starts dieses Programms werden aufgehoben. Eine von diesem Programm laufende Aufnahme wird abgeschlossen und im Archiv behalten.");
                } else {
                    message = owner.describeProgram(program) +
                            Strings.i("\n\nBei bereits erfüllter Startbedingung kann die Aufnahme sofort beginnen. Aufgezeichnet werden ") +
                            (program.points == null ? Strings.i("alle beim Scharfschalten verfügbaren Messpunkte") : program.points.size() + Strings.i(" ausgewählte Messpunkte")) +
                            Strings.i(". Das Programm bleibt nur in dieser laufenden App-Sitzung scharf.");
                }
                // The note about the A minus B pair is added only when arming a program whose mode
                // is 4 and whose source is "difference".
                if (!armed && program.mode == 4 && program.source.equals("difference")) {
                    message = message + Strings.i("\n\nVerwendet wird das jetzt ausgewählte Paar A minus B. Nach einer Änderung des Paars wartet das Programm, bis das ursprüngliche Paar wieder verfügbar ist, oder Sie schalten es erneut scharf.");
                }
                // The full German title is chosen first and then passed to Strings.i as one
                // string.
                owner.createDialogBuilder().setTitle(Strings.i(armed ? "Programm entschärfen?" : "Programm jetzt scharfschalten?"))
                        .setMessage(message).setNegativeButton(Strings.i("Abbrechen"), null)
                        .setPositiveButton(Strings.i(armed ? "Entschärfen" : "Jetzt scharfschalten"), new DialogClickListener4(owner, armed, program, 1))
                        .show();
                return;
            }
            case 1:
                owner.showEditDialog(program);
                return;
            default: {
                AlertDialog.Builder builder = owner.createDialogBuilder()
                        .setTitle(Strings.i("Aufnahmeprogramm entfernen?"))
                        .setMessage("„" + program.name + Strings.i("“ wird entfernt. Vorhandene Messungen und die Ablaufchronik bleiben erhalten."))
                        .setNegativeButton(Strings.i("Abbrechen"), null);
                builder.setPositiveButton(Strings.i("Entfernen"),
                        new DialogChoiceListener(owner, program, 13)).show();
            }
        }
    }
}
