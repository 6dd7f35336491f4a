/*
 * Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no package
 * registry serves: only the members the game calls. On a phone the real API is built in.
 */
package javax.wireless.messaging;

public interface Message {
}
