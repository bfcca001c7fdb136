/*
 * Stand-in hosts of the app, started together in one process: the cloud (SDKConfig.eurl and
 * SDKConfig.hwurl, http://127.0.0.1:18080), the home gateway (http://127.0.0.1:18090, which is
 * also its psurl), the gateway's UDP discovery responder (127.0.0.1:18600) and the JD cloud
 * (SDKConfig.jdurl, http://127.0.0.1:18100). The broker they
 * publish to is the real RabbitMQ, started by stubs/hosts/broker.sh. Data files are read from
 * stubs/hosts (or -Dhosts.dir=...).
 *
 * main() keeps them running; typed lines stand for what happens to the devices in the home:
 * "alarm <deviceId>" (a sensor trips), "normal <deviceId>", "offline <deviceId>",
 * "online <deviceId>", "devices" (lists them), "gateway offline", "gateway reboot",
 * "speaker <deviceId> on|off" (the Baidu speaker switches a light by voice),
 * "member joins <phone> <nick>" (another person of the home joins the family on their phone; the
 * first member is the owner), "member removed <phone>" (the owner removes a member), "quit"
 * (see command(); the phone launcher takes the same lines).
 */
package hosts;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Hosts {
	public static final String HOST = "127.0.0.1";
	public static final int CLOUD_PORT = 18080;
	public static final int GATEWAY_PORT = 18090;
	public static final int DISCOVERY_PORT = 18600;
	public static final int JD_PORT = 18100;

	private final Broker broker = new Broker();
	private final Cloud cloud;
	private final Gateway gateway;
	private final HttpServer cloudServer;
	private final HttpServer gatewayServer;
	private final Discovery discovery;
	private final VpnRelay vpnRelay;
	private final JDCloud jd;
	private final HttpServer jdServer;

	public Hosts() throws IOException {
		this(new File(System.getProperty("hosts.dir", "stubs/hosts")));
	}

	public Hosts(File dir) throws IOException {
		Map<String, Object> cloudData = Json.object(read(new File(dir, "cloud.json")));
		Map<String, Object> gatewayData = Json.object(read(new File(dir, "gateway.json")));
		String gatewayUrl = "http://" + HOST + ":" + GATEWAY_PORT;
		cloud = new Cloud("http://" + HOST + ":" + CLOUD_PORT, cloudData, broker);
		gateway = new Gateway(gatewayData, broker);
		gateway.setCloud(cloud);
		cloud.registerGateway(gateway);
		if (System.getProperty("cloud.soft.version") != null) {
			cloud.publishSoft(System.getProperty("cloud.soft.version"));
		}
		cloudServer = new HttpServer("cloud", CLOUD_PORT, cloud);
		gatewayServer = new HttpServer("gateway", GATEWAY_PORT, gateway);
		discovery = new Discovery(DISCOVERY_PORT, HOST, GATEWAY_PORT, gatewayUrl);
		vpnRelay = new VpnRelay(gateway, HOST, GATEWAY_PORT);
		jd = new JDCloud(Json.object(read(new File(dir, "jd.json"))));
		jdServer = new HttpServer("jd", JD_PORT, jd);
	}

	/** starts new hosts on their ports */
	public static Hosts launch() throws IOException {
		Hosts hosts = new Hosts();
		hosts.start();
		return hosts;
	}

	public void start() throws IOException {
		cloudServer.start();
		gatewayServer.start();
		discovery.start();
		vpnRelay.start();
		jdServer.start();
	}

	public void stop() {
		jdServer.stop();
		vpnRelay.stop();
		discovery.stop();
		gatewayServer.stop();
		cloudServer.stop();
		broker.shutdown();
	}

	public Cloud cloud() {
		return cloud;
	}

	public Gateway gateway() {
		return gateway;
	}

	public JDCloud jd() {
		return jd;
	}

	/** one typed line standing for what happens in the home; returns what to print, null if not a hosts line */
	public String command(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			if (w.length == 2 && w[0].equals("alarm")) {
				gateway.sensor(w[1], true);
			} else if (w.length == 2 && w[0].equals("normal")) {
				gateway.sensor(w[1], false);
			} else if (w.length == 2 && (w[0].equals("offline") || w[0].equals("online"))) {
				gateway.setOnline(w[1], w[0].equals("online"));
			} else if (w.length == 1 && w[0].equals("devices")) {
				return gateway.deviceList();
			} else if (w.length == 2 && w[0].equals("gateway") && w[1].equals("offline")) {
				gateway.offline();
			} else if (w.length == 2 && w[0].equals("gateway") && w[1].equals("reboot")) {
				gateway.reboot();
			} else if (w.length == 3 && w[0].equals("speaker") && (w[2].equals("on") || w[2].equals("off"))) {
				gateway.speaker(w[1], w[2].equals("on"));
			} else if (w.length == 4 && w[0].equals("member") && w[1].equals("joins")) {
				cloud.memberJoins(gateway.sn(), w[2], w[3]);
			} else if (w.length == 3 && w[0].equals("member") && w[1].equals("removed")) {
				cloud.memberRemoved(gateway.sn(), w[2]);
			} else {
				return null;
			}
			return "home: " + line.trim() + "\n";
		} catch (IllegalArgumentException e) {
			return e.getMessage() + "\n";
		}
	}

	public static final String USAGE = "alarm|normal|offline|online <deviceId> | devices | gateway offline|reboot"
			+ " | speaker <deviceId> on|off | member joins <phone> <nick> | member removed <phone>";

	private static String read(File file) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		Hosts hosts = launch();
		System.out.println("cloud    http://" + HOST + ":" + CLOUD_PORT);
		System.out.println("gateway  http://" + HOST + ":" + GATEWAY_PORT + "  sn " + hosts.gateway.sn() + "  code "
				+ hosts.gateway.code());
		System.out.println("discovery udp " + HOST + ":" + DISCOVERY_PORT);
		System.out.println("jd cloud http://" + HOST + ":" + JD_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			String reply = hosts.command(line);
			if (reply != null) {
				System.out.print(reply);
			} else if (!line.trim().isEmpty()) {
				System.out.println(USAGE + ", or quit");
			}
		}
		if (line == null) {
			// no console: keep serving until the process is stopped
			Thread.currentThread().join();
		}
		hosts.stop();
		System.exit(0);
	}
}
