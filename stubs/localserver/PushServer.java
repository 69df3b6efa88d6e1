/*
 * Stand-in for the push server, part of the local server program: a loopback TCP socket that
 * speaks the client's own frames (PushMessage, PushMessageCodec). It answers BIND, UNBIND and
 * PING (unless answerPings is off), records every frame and each ACK, and pushes what a test asks.
 */
package localserver;

import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.message.PushMessageItem;
import com.qihoo.pushsdk.stack.PushMessageCodec;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
	private final ServerSocket socket;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	/** Every frame the clients sent, oldest first. */
	public final List<PushMessage> received = new CopyOnWriteArrayList<>();
	/** The ack value of every ACK received. */
	public final List<String> acks = new CopyOnWriteArrayList<>();
	public volatile boolean answerPings = true;

	PushServer() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					clients.add(client);
					Thread serve = new Thread(() -> serve(client));
					serve.setDaemon(true);
					serve.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public int connections() {
		return (int) clients.stream().filter(c -> !c.isClosed()).count();
	}

	private void serve(Socket client) {
		PushMessageCodec codec = new PushMessageCodec();
		byte[] buffer = new byte[65536];
		try (InputStream in = client.getInputStream()) {
			for (int n; (n = in.read(buffer)) != -1;) {
				for (Object each : codec.parse(ByteBuffer.wrap(buffer), n)) {
					answer(client, (PushMessage) each);
				}
			}
		} catch (IOException e) {
			// the client or a test closed the connection
		} finally {
			clients.remove(client);
		}
	}

	private void answer(Socket client, PushMessage message) throws IOException {
		received.add(message);
		String id = message.getEventId();
		switch (message.getType()) {
			case PushMessage.BIND:
				send(client, new PushMessage(PushMessage.BIND_ACK).put("id", id).put("appid", message.getValue("appid")));
				break;
			case PushMessage.UNBIND:
				send(client, new PushMessage(PushMessage.UNBIND_ACK).put("id", id).put("appid", message.getValue("appid")));
				break;
			case PushMessage.PING:
				if (answerPings) {
					send(client, new PushMessage(PushMessage.PONG).put("id", id));
				}
				break;
			case PushMessage.ACK:
				acks.add(message.getValue("ack"));
				break;
			default:
				break;
		}
	}

	private static synchronized void send(Socket client, PushMessage message) throws IOException {
		ByteBuffer frame = message.toByteBuffer();
		client.getOutputStream().write(frame.array(), frame.position(), frame.remaining());
		client.getOutputStream().flush();
	}

	/** Pushes one message with these payloads to every client; returns its ack value. */
	public String push(String... payloads) throws IOException {
		String ack = UUID.randomUUID().toString();
		PushMessage message = new PushMessage(PushMessage.PUSH).put("ack", ack);
		for (String payload : payloads) {
			message.getItems().add(new PushMessageItem(payload.getBytes(StandardCharsets.UTF_8)));
		}
		for (Socket client : clients) {
			send(client, message);
		}
		return ack;
	}

	/** Closes every client connection, as a server that drops them. */
	public void dropConnections() throws IOException {
		for (Socket client : clients) {
			client.close();
		}
	}
}
