/*
 * Stand-in support: how the stand-in gateway and cloud hand an event to the real RabbitMQ broker
 * (Debian rabbitmq-server on 127.0.0.1:5672, vhost "/", guest/guest), as the gateway's and the
 * cloud's own publishers would: event.exchange, direct, not durable, body
 * {sn,time,type,source,descption,content}; and how the cloud's push service delivers (push()).
 */
package hosts;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Broker {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 5672;
	public static final String EVENT_EXCHANGE = "event.exchange";
	public static final String PUSH_EXCHANGE = "push.exchange";

	private Connection connection;
	private Channel channel;
	/** the console the hosts were started on */
	private final PrintStream console = System.out;
	/** events go out one after another, off the HTTP threads */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "broker-publish");
		t.setDaemon(true);
		return t;
	});

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** publishes one event under the routing key Selvemex.<key>.key */
	public Map<String, Object> publish(String key, String sn, String type, String source, String descption, Map<String, Object> content) {
		Map<String, Object> event = Json.map("sn", sn, "time", now(), "type", type, "source", source,
				"descption", descption, "content", Json.copy(content));
		sender.execute(() -> send(EVENT_EXCHANGE, "Selvemex." + key + ".key", type, event));
		return event;
	}

	/**
	 * The push service the cloud hands a message to: a pass-through message (the event as its
	 * content) for the phones whose push channel is bound to the account, on push.exchange under
	 * "account.<account>" (see the push SDK stand-in, PushServiceFactory).
	 */
	public void push(String account, String title, Map<String, Object> event) {
		Map<String, Object> body = Json.map("type", "message", "messageId", "push-" + System.nanoTime(), "title", title,
				"content", Json.write(event));
		sender.execute(() -> send(PUSH_EXCHANGE, "account." + account, "push", body));
	}

	private synchronized void send(String exchange, String key, String type, Map<String, Object> event) {
		try {
			if (channel == null || !channel.isOpen()) {
				open();
			}
			channel.basicPublish(exchange, key, null, Json.write(event).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			console.println("[broker] " + type + " event for " + key + " not sent: " + e);
			close();
		}
	}

	private void open() throws Exception {
		close();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(HOST);
		factory.setPort(PORT);
		factory.setVirtualHost("/");
		factory.setUsername("guest");
		factory.setPassword("guest");
		factory.setConnectionTimeout(3000);
		connection = factory.newConnection("stand-in hosts");
		channel = connection.createChannel();
		channel.exchangeDeclare(EVENT_EXCHANGE, BuiltinExchangeType.DIRECT, false, false, null);
		channel.exchangeDeclare(PUSH_EXCHANGE, BuiltinExchangeType.DIRECT, false, false, null);
	}

	/** sends what is still queued, then disconnects */
	public void shutdown() {
		sender.shutdown();
		try {
			sender.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		close();
	}

	public synchronized void close() {
		try {
			if (connection != null && connection.isOpen()) {
				connection.close();
			}
		} catch (Exception e) {
		}
		connection = null;
		channel = null;
	}
}
