/*
 * Stand-in for the phone's SMS network and the billing short code 55555, which are not to be had here.
 * MicroEmulator takes it for the sms: scheme once register() has run. "sms://:PORT" listens on PORT,
 * "sms://NUMBER" sends to NUMBER. The billing answers every message on the sender's port, unpaid
 * ("declined") unless a test's own call to billingPays(true) makes it answer "analogy". Messages to other
 * numbers are kept in sent; deliver() puts a message on a port, as the activation "ok" on 5511.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter {
    static final String BILLING = "55555";
    private static final Map<String, Port> ports = new HashMap<String, Port>();
    private static boolean paid = false;
    /* "NUMBER text" of each message sent to a number other than the billing */
    static final List<String> sent = new ArrayList<String>();

    public static void register() {
        ImplFactory.registerGCF("sms", new SmsNetwork());
    }

    static void billingPays(boolean pays) {
        paid = pays;
    }

    /* a message from the short code arrives on port */
    static void deliver(String port, String text) {
        Port target;
        synchronized (ports) {
            target = ports.get(port);
        }
        if (target == null) {
            System.out.println("SMS network: nobody listens on " + port);
            return;
        }
        Sms sms = new Sms("sms://" + BILLING);
        sms.setPayloadText(text);
        target.arrive(sms);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return new Port(name.substring("sms://".length()));
    }

    static final class Sms implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        Sms(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    /* one connection: a listening port when opened as "sms://:PORT", else one that sends to its number */
    static final class Port implements MessageConnection {
        private final String port;
        private final String address;
        private final LinkedList<Message> inbox = new LinkedList<Message>();
        private MessageListener listener;
        private boolean closed;

        Port(String target) {
            if (target.startsWith(":")) {
                port = target.substring(1);
                address = null;
                synchronized (ports) {
                    ports.put(port, this);
                }
            } else {
                port = null;
                address = target;
            }
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String address) {
            return new Sms(address);
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            String to = message.getAddress().startsWith("sms://") ? message.getAddress().substring(6) : message.getAddress();
            String text = ((TextMessage) message).getPayloadText();
            System.out.println("SMS network: to " + to + ": " + text);
            if (to.equals(BILLING)) {
                if (port != null) {
                    deliver(port, paid ? "analogy" : "declined");
                }
            } else {
                synchronized (sent) {
                    sent.add(to + " " + text);
                }
            }
        }

        synchronized void arrive(Message message) {
            inbox.add(message);
            notifyAll();
            final MessageListener notified = listener;
            if (notified != null) {
                new Thread(new Runnable() {
                    public void run() {
                        notified.notifyIncomingMessage(Port.this);
                    }
                }).start();
            }
        }

        public synchronized Message receive() throws IOException {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new IOException("connection closed");
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            return inbox.removeFirst();
        }

        public synchronized void setMessageListener(MessageListener listener) {
            this.listener = listener;
        }

        public synchronized void close() {
            closed = true;
            notifyAll();
            synchronized (ports) {
                if (port != null && ports.get(port) == this) {
                    ports.remove(port);
                }
            }
        }
    }
}
