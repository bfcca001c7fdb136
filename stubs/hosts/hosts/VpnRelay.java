/*
 * Stand-in for the home gateway's end of the VPN relay over the broker (RabbitMQ vhost "vpn",
 * guest on 127.0.0.1:5672): it takes what the phones' VPNTcpServer publishes on vpn.exchange under
 * Selvemex.<sn>.key (headers socketid, clientid, datatype vpndata|vpnclose), opens one TCP
 * connection per socket id to the service the tunnel reaches on the gateway (its own HTTP port on
 * 127.0.0.1), writes the bytes there and publishes what comes back under Selvemex.<clientid>.key
 * with the same headers. A vpnclose closes that connection; the service closing it sends a
 * vpnclose back. The first socket of a phone and the close of its last one are reported as the
 * gateway's RA connect / disConnect events.
 */
package hosts;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VpnRelay {
	public static final String EXCHANGE = "vpn.exchange";

	private final Gateway gateway;
	private final String host;
	private final int port;
	private Connection connection;
	private Channel channel;
	private volatile boolean stopped;
	/** socketid -> the connection to the gateway's service */
	private final Map<String, Socket> sockets = new HashMap<String, Socket>();
	/** socketid -> the phone it belongs to */
	private final Map<String, String> phones = new HashMap<String, String>();

	public VpnRelay(Gateway gateway, String host, int port) {
		this.gateway = gateway;
		this.host = host;
		this.port = port;
	}

	/** listens once the broker answers; tries again each second until then */
	public void start() {
		Thread t = new Thread(() -> {
			while (!stopped) {
				try {
					connect();
					return;
				} catch (Exception e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}, "gateway-vpn-relay");
		t.setDaemon(true);
		t.start();
	}

	private synchronized void connect() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(Broker.HOST);
		factory.setPort(Broker.PORT);
		factory.setVirtualHost("vpn");
		factory.setConnectionTimeout(3000);
		connection = factory.newConnection("gateway vpn relay");
		channel = connection.createChannel();
		channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.DIRECT, false, false, null);
		String queue = channel.queueDeclare().getQueue();
		channel.queueBind(queue, EXCHANGE, "Selvemex." + gateway.sn() + ".key");
		channel.basicConsume(queue, true, new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) {
				Map<String, Object> h = props.getHeaders();
				if (h == null || h.get("socketid") == null || h.get("clientid") == null) {
					return;
				}
				fromPhone(String.valueOf(h.get("clientid")), String.valueOf(h.get("socketid")), String.valueOf(h.get("datatype")), body);
			}
		});
	}

	private void fromPhone(String phone, String socketId, String datatype, byte[] body) {
		try {
			if ("vpnclose".equals(datatype)) {
				close(socketId, false);
				return;
			}
			Socket s;
			boolean first;
			synchronized (this) {
				s = sockets.get(socketId);
				first = !phones.containsValue(phone);
				if (s == null) {
					s = new Socket(host, port);
					sockets.put(socketId, s);
					phones.put(socketId, phone);
					Socket service = s;
					Thread back = new Thread(() -> toPhone(phone, socketId, service), "gateway-vpn-" + socketId);
					back.setDaemon(true);
					back.start();
				} else {
					first = false;
				}
			}
			if (first) {
				gateway.remoteAccess(phone, true);
			}
			if (body != null) {
				s.getOutputStream().write(body);
				s.getOutputStream().flush();
			}
		} catch (Exception e) {
			close(socketId, true);
		}
	}

	/** what the service answers goes back to the phone's socket */
	private void toPhone(String phone, String socketId, Socket service) {
		byte[] buf = new byte[64 * 1024];
		try {
			InputStream in = service.getInputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				send(phone, socketId, "vpndata", Arrays.copyOf(buf, n));
			}
		} catch (Exception e) {
		}
		close(socketId, true);
	}

	private synchronized void send(String phone, String socketId, String datatype, byte[] body) throws Exception {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("socketid", socketId);
		headers.put("clientid", phone);
		headers.put("datatype", datatype);
		channel.basicPublish(EXCHANGE, "Selvemex." + phone + ".key",
				new AMQP.BasicProperties.Builder().deliveryMode(1).headers(headers).build(), body);
	}

	/** ends one relayed connection; tellPhone when the gateway's side ended it */
	private void close(String socketId, boolean tellPhone) {
		String phone;
		boolean last;
		synchronized (this) {
			Socket s = sockets.remove(socketId);
			phone = phones.remove(socketId);
			if (s == null) {
				return;
			}
			try {
				s.close();
			} catch (Exception e) {
			}
			last = !phones.containsValue(phone);
			if (tellPhone) {
				try {
					send(phone, socketId, "vpnclose", null);
				} catch (Exception e) {
				}
			}
		}
		if (last) {
			gateway.remoteAccess(phone, false);
		}
	}

	public synchronized void stop() {
		stopped = true;
		for (Socket s : sockets.values()) {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
		sockets.clear();
		phones.clear();
		try {
			if (connection != null && connection.isOpen()) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}
}
