/*
 * Runs its stored Runnable once per click. Every kind from 0 to 11, and the default branch, makes
 * the same single call, so kind does not change what happens.
 */
package app.ui2;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    /**
     * Stored and readable, but has no effect on the click result.
     */
    public final int kind;
    /**
     * Must be non-null; a null action throws NullPointerException on the first click.
     */
    public final Runnable action;

    public RunnableClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                action.run();
                break;
            }
            case 1: {
                action.run();
                break;
            }
            case 2: {
                action.run();
                break;
            }
            case 3: {
                action.run();
                break;
            }
            case 4: {
                action.run();
                break;
            }
            case 5: {
                action.run();
                break;
            }
            case 6: {
                action.run();
                break;
            }
            case 7: {
                action.run();
                break;
            }
            case 8: {
                action.run();
                break;
            }
            case 9: {
                action.run();
                break;
            }
            case 10: {
                action.run();
                break;
            }
            case 11: {
                action.run();
                break;
            }
            default: {
                action.run();
            }
        }
    }
}
