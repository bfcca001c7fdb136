/*
 * Stand-in for the home gateway's LAN discovery responder: a UDP socket on 127.0.0.1 that answers
 * the app's {"discover":"0","user":"app"} with the gateway's {"host","port","psurl"}, sent back to
 * the sender's address and port.
 */
package hosts;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Discovery {
	private final int port;
	private final String answer;
	private DatagramSocket socket;

	public Discovery(int port, String gatewayHost, int gatewayPort, String psurl) {
		this.port = port;
		this.answer = Json.write(Json.map("host", gatewayHost, "port", (long) gatewayPort, "psurl", psurl));
	}

	public void start() throws IOException {
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
					Map<String, Object> message;
					try {
						message = Json.object(text);
					} catch (Exception e) {
						continue;
					}
					if ("0".equals(message.get("discover")) && "app".equals(message.get("user"))) {
						byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
						socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "discovery-udp");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		if (socket != null) {
			socket.close();
		}
	}
}
