package app.ui2;

import android.view.View;

/**
 * Every kind, including values outside 0 to 11 that reach default, runs the same action, so kind
 * does not change behaviour. A null action throws only when clicked, not at construction.
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                final Runnable action = this.action;
                action.run();
                break;
            }
            case 1: {
                final Runnable action2 = this.action;
                action2.run();
                break;
            }
            case 2: {
                final Runnable action3 = this.action;
                action3.run();
                break;
            }
            case 3: {
                final Runnable action4 = this.action;
                action4.run();
                break;
            }
            case 4: {
                final Runnable action5 = this.action;
                action5.run();
                break;
            }
            case 5: {
                final Runnable action6 = this.action;
                action6.run();
                break;
            }
            case 6: {
                final Runnable action7 = this.action;
                action7.run();
                break;
            }
            case 7: {
                final Runnable action8 = this.action;
                action8.run();
                break;
            }
            case 8: {
                final Runnable action9 = this.action;
                action9.run();
                break;
            }
            case 9: {
                final Runnable action10 = this.action;
                action10.run();
                break;
            }
            case 10: {
                final Runnable action11 = this.action;
                action11.run();
                break;
            }
            case 11: {
                final Runnable action12 = this.action;
                action12.run();
                break;
            }
            default: {
                final Runnable action13 = this.action;
                action13.run();
            }
        }
    }
}
