/*
 * Stand-in for the operator's SMS gateway, which bills each message sent to its numbers. It is
 * what MicroEmulator opens for an "sms://number" address. It prints the number and the text it is
 * handed, and answers unpaid: the send fails. Only test code sets paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static boolean paid = false;
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        return connection;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
        if (!paid) {
            throw new IOException("SMS gateway: unpaid");
        }
    }

    public void close() {
    }
}
