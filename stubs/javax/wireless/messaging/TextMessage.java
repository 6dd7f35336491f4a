/*
 * Stand-in for the phone's messaging API (JSR 120, javax.wireless.messaging), which no package
 * registry serves: only the members the game and the gateway stand-in call.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
