/*
 * Enumerates six connection states; ordinals follow declaration order.
 */
package app.ui2;

public enum ConnectionState{CONNECTING,CHECKING,READY,STALE,DISCONNECTED,ERROR}
