package app.ui2;

import de.lanlerel.messen.SessionHub;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Consumer for several callbacks; {@link #kind} selects the action.
 */
public final class ResultConsumer implements Consumer {
    /** Selects which action this consumer performs. */
    public final int kind;
    /** Variant-specific payload: runnable, hub, id or color. */
    public final Object target;

    /** Constructs a consumer for the given variant and payload. */
    public ResultConsumer(Object target,int kind) { this.kind=kind; this.target=target; }

    /** Runs the variant-specific action on the accepted value. */
    @Override public final void accept(Object value) {
        switch(kind) {
            case 2: {
                String id=(String)target; RuleConfig device=(RuleConfig)value;
                device.sensorId=id;
                break;
            }
            case 1: {
                SessionHub host=(SessionHub)target; String note=(String)value;
                // A note is recorded only during a recording, and at any other time it is dropped.
                // A write failure goes to the error handler instead of the caller.
                if(host.recorder.isRecording()) try { host.recorder.addMarker(note); } catch(IOException ex) { host.onRecordingError(ex); }
                break;
            }

            case 0: ((Runnable)target).run(); break;

            default: {
                Integer color=(Integer)target; RuleConfig device=(RuleConfig)value;
                //Farbe immer voll deckend speichern
                device.channelColor=color==null ? null : (color|0xff000000);
                break;
            }
        }
    }
}
