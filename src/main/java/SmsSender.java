/*
 * Runs as a Runnable that sends a text message and listens for a reply on the same shared
 * connection bound to port 5510. The connection is opened once, guarded by MAD_GK.smsSentFlag, and
 * the reply handler closes it and clears the flag so the next run reopens it. A reply reading
 * "analogy" records the payment in MAD_GK's static fields.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable, MessageListener {
	static String recipient = "55555";
	static String message = "";

	private static MessageConnection connection;

	/**
	 * recipient and message are static, so each new sender overwrites the values any earlier,
	 * unsent instance would use.
	 */
	public SmsSender(String message, String recipient) {
		SmsSender.recipient = recipient;
		System.out.println(recipient);
		SmsSender.message = message;
	}

	public final void run() {
		try {
			System.out.println("Listening on 5510");

			System.out.println("From : " + recipient
					+ "  mssg:   " + message);

			if (MAD_GK.smsSentFlag == 0) {
				connection = (MessageConnection) Connector
						.open("sms://:5510");
				connection.setMessageListener(this);
				MAD_GK.smsSentFlag = 1;
			}

			TextMessage txtMessage = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);

			txtMessage.setAddress(recipient);

			txtMessage.setPayloadText(message);

			connection.send(txtMessage);

			// Cleared only after a successful send; on failure the text stays for the next run.
			message = "";
			System.out.println("Message Sent");
		} catch (Exception exception) {
			System.out.println("Error in sending message :"
					+ exception);
		}

	}

	public final void notifyIncomingMessage(MessageConnection messageConnection) {
		try {
			TextMessage receiveObject = (TextMessage) messageConnection.receive();
			System.out.println("SMS recieved.." + receiveObject.getPayloadText());

			if (receiveObject.getPayloadText().equals("analogy")) {
				System.out.println("payment recieved");

				MAD_GK.paidAmount = MAD_GK.defaultAmount;
				MAD_GK.stateCode = 18;
				messageConnection.close();

				System.out.println("Connection closed");
			} else {
				System.out.println("transaction declined");
			}

			messageConnection.close();
			MAD_GK.smsSentFlag = 0;
		} catch (Exception e) {
		}
	}

}
