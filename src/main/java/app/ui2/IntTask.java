/*
 * Callback with no arguments that computes and returns an int.
 */
package app.ui2;

public interface IntTask {
    int run();
}
