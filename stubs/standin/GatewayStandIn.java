/*
 * Stand-in for the radio gateway, a server that commands radios and is not rebuilt here. It speaks
 * the app's own protocol with the project's packet classes (PacketHeader framing, CompactSerializer
 * bodies) on 127.0.0.1, and keeps a small state of its own (users, zones and channels, radio
 * states) read from stubs/gateway.txt. The licence stays in force: a good login is answered with
 * SUCCESS_TRIAL and the connection ends when the trial time runs out; only tests switch it to
 * SUCCESS. Run on its own: java ... standin.GatewayStandIn [port] [data file].
 */
package standin;

import com.telrerel.cti.TurboViewHelper;

import cti.turboview.data.RadioConstants.FontAlign;
import cti.turboview.data.RadioConstants.FontSize;
import cti.turboview.data.RadioConstants.INDICATOR_ID;
import cti.turboview.data.RadioConstants.PressButtonInfo.PUI_ID;
import cti.turboview.data.RadioConstants.PressButtonInfo.PUI_STATE;
import cti.turboview.data.RadioConstants.Region;
import cti.turboview.data.RadioConstants.XCMP_PWR_LEVEL;
import cti.turboview.packet.AudioStreamBegin;
import cti.turboview.packet.AudioStreamData;
import cti.turboview.packet.AudioStreamEnd;
import cti.turboview.packet.ChannelZoneNameUpdateMsg;
import cti.turboview.packet.ChannelZoneStateMsg;
import cti.turboview.packet.CompletePacket;
import cti.turboview.packet.GatewayNameMsg;
import cti.turboview.packet.GatewayRadioIDMsg;
import cti.turboview.packet.IndicatorsUpdateMsg;
import cti.turboview.packet.LoginReplyMsg;
import cti.turboview.packet.LoginRequest;
import cti.turboview.packet.MonitorStateMsg;
import cti.turboview.packet.PacketHeader;
import cti.turboview.packet.PowerStateMsg;
import cti.turboview.packet.PressButtonMsg;
import cti.turboview.packet.RadioDisplayMsg;
import cti.turboview.packet.RadioFirmwareVersMsg;
import cti.turboview.packet.RadioStateChangeMsg;
import cti.turboview.packet.RequestToSendAudio;
import cti.turboview.packet.RequestToSendAudioReply;
import cti.turboview.packet.RestartRadioMsg;
import cti.turboview.packet.ScanStateMsg;
import cti.turboview.packet.SendTextMsg;
import cti.turboview.packet.UserAvailabilityStruct;
import cti.turboview.packet.UserStatusChangeMsg;
import cti.turboview.packet.enums.AudioStreamType;
import cti.turboview.packet.enums.LoginReply;
import cti.turboview.packet.enums.PacketDataFormat;
import cti.turboview.packet.enums.UserAvailabilityStatus;
import cti.turboview.protocol.data.AudioFormatCompression;
import cti.turboview.protocol.data.AudioID;
import cti.turboview.protocol.data.CHANNEL_TYPE;
import cti.turboview.protocol.data.Channel;
import cti.turboview.protocol.data.FirmwareVersion;
import cti.turboview.protocol.data.PCMAudioFormat;
import cti.turboview.protocol.data.TextHistoryEvent;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.data.UserAccount;
import cti.turboview.protocol.data.Zone;
import cti.turboview.serialization.CompactSerializer;
import cti.turboview.util.ByteList;
import cti.turboview.util.GZIPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import protocol.packet.NullPacket;
import protocol.packet.Packet;

public class GatewayStandIn {
	public static final int DEFAULT_PORT = 48222;
	private static final int PING_MS = 3000;
	private static final long GATEWAY_MAC = 0x00A0B0C0D0E0L;

	private static final class Account {
		final String password;
		final long userId;

		Account(String password, long userId) {
			this.password = password;
			this.userId = userId;
		}
	}

	private static final class RadioUser {
		final User user;
		boolean available;
		final float latitude, longitude;

		RadioUser(User user, boolean available, float latitude, float longitude) {
			this.user = user;
			this.available = available;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	// State from the data file
	private String name = "";
	private int radioId;
	private String firmware = "";
	private int major = 5, minor = 1, build = 3;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<Long, RadioUser> users = new LinkedHashMap<Long, RadioUser>();
	private final List<Zone> zones = new ArrayList<Zone>();
	private char zoneId, channelId;
	private boolean scanning, monitoring, highPower;

	private volatile boolean licensed = false;
	private final ServerSocket server;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final List<Packet> received = new CopyOnWriteArrayList<Packet>();
	private char nextStreamId = 1;

	public GatewayStandIn(int port, Path dataFile) throws IOException {
		TurboViewHelper.getHandle(); // loads the app's packet type ids
		load(dataFile);
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::acceptLoop, "gateway-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/gateway.txt");
		new GatewayStandIn(port, data);
		System.out.println("Gateway stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Packets received from clients, in arrival order. */
	public List<Packet> getReceived() {
		return received;
	}

	/** For tests only: answer good logins with SUCCESS instead of the trial. */
	public void setLicensed(boolean value) {
		licensed = value;
	}

	public synchronized void setVersion(int major, int minor, int build) {
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	/** Sends a packet to every connected client. */
	public void sendToAll(Packet packet) {
		for (Session s : sessions) s.send(packet);
	}

	/** Closes every client connection, as a gateway going away does; the server keeps listening. */
	public void dropConnections() {
		for (Session s : sessions) s.close();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		dropConnections();
	}

	// ---- data file ----

	private void load(Path file) throws IOException {
		Map<Character, List<Channel>> channels = new LinkedHashMap<Character, List<Channel>>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String key = line.substring(0, line.indexOf('='));
			String[] v = line.substring(line.indexOf('=') + 1).split(",");
			switch (key) {
			case "name": name = v[0]; break;
			case "radioId": radioId = Integer.parseInt(v[0]); break;
			case "firmware": firmware = v[0]; break;
			case "version":
				String[] parts = v[0].split("\\.");
				setVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
				break;
			case "account": accounts.put(v[0], new Account(v[1], Long.parseLong(v[2]))); break;
			case "user": {
				User u = new User();
				u.id = Long.parseLong(v[0]);
				u.name = v[1];
				// the gateway's own user is its radio
				u.isMototrboRadio = !v[2].equals("client");
				u.isGroup = v[2].equals("group");
				u.isClient = v[2].equals("client");
				u.isGateway = v[2].equals("gateway");
				users.put(u.id, new RadioUser(u, v[3].equals("available"), Float.parseFloat(v[4]), Float.parseFloat(v[5])));
				break;
			}
			case "zone": {
				Zone z = new Zone();
				z.id = (char) Integer.parseInt(v[0]);
				z.name = v[1];
				zones.add(z);
				channels.put(z.id, new ArrayList<Channel>());
				break;
			}
			case "channel": {
				Channel c = new Channel();
				c.id = (char) Integer.parseInt(v[1]);
				c.name = v[2];
				c.channelType = v[3].equals("digital") ? CHANNEL_TYPE.DIGITAL() : CHANNEL_TYPE.ANALOG();
				channels.get((char) Integer.parseInt(v[0])).add(c);
				break;
			}
			case "current": zoneId = (char) Integer.parseInt(v[0]); channelId = (char) Integer.parseInt(v[1]); break;
			case "scan": scanning = v[0].equals("on"); break;
			case "monitor": monitoring = v[0].equals("on"); break;
			case "txpower": highPower = v[0].equals("high"); break;
			default: throw new IOException("Unknown key in " + file + ": " + key);
			}
		}
		for (Zone z : zones) z.channels = channels.get(z.id).toArray(new Channel[0]);
	}

	// ---- connections ----

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Session s = new Session(server.accept());
				sessions.add(s);
				s.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private final class Session {
		private final Socket socket;
		private final OutputStream out;
		private volatile boolean open = true;
		private volatile long lastSent = System.currentTimeMillis();
		private User user;
		private final Map<AudioID, List<AudioStreamData>> streams = new LinkedHashMap<AudioID, List<AudioStreamData>>();
		private final Map<AudioID, User> streamTargets = new LinkedHashMap<AudioID, User>();
		private final Map<AudioID, List<AudioStreamData>> callbacks = new LinkedHashMap<AudioID, List<AudioStreamData>>();

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void start() {
			daemon(this::readLoop, "gateway-read");
			daemon(this::pingLoop, "gateway-ping");
		}

		private void readLoop() {
			ByteList buffer = new ByteList(ByteOrder.BIG_ENDIAN);
			byte[] chunk = new byte[4096];
			try (InputStream in = socket.getInputStream()) {
				for (int n; open && (n = in.read(chunk)) > 0; ) {
					buffer.addRange(chunk, 0, n);
					while (buffer.size() >= PacketHeader.SIZE) {
						PacketHeader header = PacketHeader.createPacketHeader(buffer);
						if (header.isFlagSet(PacketDataFormat.PING)) {
							buffer.discardBytes(PacketHeader.SIZE);
							sendPing();
							continue;
						}
						if (buffer.size() - PacketHeader.SIZE < header.length) break;
						buffer.discardBytes(PacketHeader.SIZE);
						byte[] body = new byte[header.length];
						buffer.removeRange(body, header.length);
						if (header.isFlagSet(PacketDataFormat.COMPRESSED)) body = GZIPUtil.gzipUncompressData(body);
						Packet p = (Packet) CompactSerializer.UnserializeClass(body, ByteOrder.LITTLE_ENDIAN);
						received.add(p);
						handle(p);
					}
				}
			} catch (Exception e) {
				if (open) System.err.println("Gateway stand-in: " + e);
			}
			close();
		}

		private void pingLoop() {
			while (open) {
				if (System.currentTimeMillis() - lastSent >= PING_MS) sendPing();
				sleep(250);
			}
		}

		void close() {
			open = false;
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		private void sendPing() {
			PacketHeader header = new PacketHeader();
			header.setFlag(PacketDataFormat.PING, true);
			write(new CompletePacket(header, new NullPacket()));
		}

		void send(Packet packet) {
			PacketHeader header = new PacketHeader();
			header.setFlag(PacketDataFormat.COMPACT_SERIALIZED, true);
			write(new CompletePacket(header, packet));
		}

		private synchronized void write(CompletePacket packet) {
			if (!open) return;
			try {
				out.write(packet.getBytes(ByteOrder.LITTLE_ENDIAN));
				out.flush();
				lastSent = System.currentTimeMillis();
			} catch (Exception e) {
				close();
			}
		}

		private void handle(Packet p) {
			if (p instanceof LoginRequest) login((LoginRequest) p);
			else if (user == null) return;
			else if (p instanceof PressButtonMsg) pressButton((PressButtonMsg) p);
			else if (p instanceof ChannelZoneStateMsg) changeChannel(((ChannelZoneStateMsg) p).zoneID, ((ChannelZoneStateMsg) p).channelID);
			else if (p instanceof ScanStateMsg) { scanning = ((ScanStateMsg) p).enabled; send(new ScanStateMsg(scanning)); sendIndicators(); }
			else if (p instanceof MonitorStateMsg) { monitoring = ((MonitorStateMsg) p).enabled; send(new MonitorStateMsg(monitoring)); }
			else if (p instanceof PowerStateMsg) { highPower = ((PowerStateMsg) p).level == 3; send(powerState()); }
			else if (p instanceof RestartRadioMsg) daemon(this::restartRadio, "gateway-restart");
			else if (p instanceof SendTextMsg) text((SendTextMsg) p);
			else if (p instanceof RequestToSendAudio) requestAudio((RequestToSendAudio) p);
			else if (p instanceof AudioStreamBegin) beginStream((AudioStreamBegin) p);
			else if (p instanceof AudioStreamData) keepData((AudioStreamData) p);
			else if (p instanceof AudioStreamEnd) endStream(((AudioStreamEnd) p).aid);
			else if (p instanceof RequestToSendAudioReply) callBack((RequestToSendAudioReply) p);
		}

		private void login(LoginRequest request) {
			Account account = accounts.get(request.user);
			int gwMajor, gwMinor, gwBuild;
			synchronized (GatewayStandIn.this) {
				gwMajor = major;
				gwMinor = minor;
				gwBuild = build;
			}
			LoginReply reply;
			User loggedIn = User.CreateUnknownId();
			if (account == null || !account.password.equals(request.pass)) {
				reply = LoginReply.INVALID_ACCOUNT();
			} else if (request.clientMajorVersion != 5 || request.clientMinorVersion < 0 || request.clientMinorVersion > 1
					|| request.clientMajorVersion != gwMajor || request.clientMinorVersion != gwMinor) {
				reply = LoginReply.INCORRECT_VERSION();
			} else {
				reply = licensed ? LoginReply.SUCCESS() : LoginReply.SUCCESS_TRIAL();
				loggedIn = users.get(account.userId).user;
			}
			UserAccount ua = new UserAccount();
			ua.username = request.user;
			send(new LoginReplyMsg(reply, loggedIn, (byte) 5, ua, gwMajor, gwMinor, gwBuild));
			if (reply.A_value != LoginReply.SUCCESS().A_value && reply.A_value != LoginReply.SUCCESS_TRIAL().A_value) return;
			user = loggedIn;
			if (reply.A_value == LoginReply.SUCCESS_TRIAL().A_value) {
				daemon(() -> { sleep(5 * 60 * 1000L); close(); }, "gateway-trial");
			}
			send(new GatewayNameMsg(name));
			send(new GatewayRadioIDMsg(radioId));
			FirmwareVersion fw = new FirmwareVersion();
			fw.version = firmware;
			send(new RadioFirmwareVersMsg(fw));
			send(new RadioStateChangeMsg(true));
			send(userStatus());
			send(new ChannelZoneNameUpdateMsg(zones.toArray(new Zone[0])));
			send(new ChannelZoneStateMsg(channelId, zoneId));
			send(new ScanStateMsg(scanning));
			send(new MonitorStateMsg(monitoring));
			send(powerState());
			sendDisplay();
			sendIndicators();
		}

		private UserStatusChangeMsg userStatus() {
			List<UserAvailabilityStruct> list = new ArrayList<UserAvailabilityStruct>();
			for (RadioUser r : users.values()) {
				list.add(new UserAvailabilityStruct(r.available ? UserAvailabilityStatus.AVAILABLE() : UserAvailabilityStatus.UNAVAILABLE(),
						System.currentTimeMillis(), r.user, r.latitude, r.longitude));
			}
			return new UserStatusChangeMsg(list.toArray(new UserAvailabilityStruct[0]), true);
		}

		private PowerStateMsg powerState() {
			return new PowerStateMsg(highPower ? XCMP_PWR_LEVEL.HIGH : XCMP_PWR_LEVEL.LOW);
		}

		private void sendDisplay() {
			Zone zone = currentZone();
			Channel channel = currentChannel();
			display(zone == null ? "" : zone.name, channel == null ? "" : channel.name);
		}

		private void display(String top, String bottom) {
			send(new RadioDisplayMsg((byte) Region.PRIMARY, top, false, (byte) FontAlign.LEFT, true, (byte) FontSize.SMALL, System.currentTimeMillis()));
			send(new RadioDisplayMsg((byte) Region.SECONDARY, bottom, false, (byte) FontAlign.LEFT, false, (byte) FontSize.SMALL, System.currentTimeMillis()));
		}

		private void sendIndicators() {
			// red off, green on, yellow blinking while scanning
			send(new IndicatorsUpdateMsg(new char[] { INDICATOR_ID.RED_LED, INDICATOR_ID.GREEN_LED, INDICATOR_ID.YELLOW_LED }, new byte[] { 0, 1, (byte) (scanning ? 3 : 0) }));
		}

		private Zone currentZone() {
			for (Zone z : zones) if (z.id == zoneId) return z;
			return null;
		}

		private Channel currentChannel() {
			Zone z = currentZone();
			if (z != null) for (Channel c : z.channels) if (c.id == channelId) return c;
			return null;
		}

		private void pressButton(PressButtonMsg msg) {
			Zone zone = currentZone();
			if ((msg.id == PUI_ID.CHANNEL_UP || msg.id == PUI_ID.CHANNEL_DOWN) && zone != null && zone.channels.length > 0) {
				int at = 0;
				for (int i = 0; i < zone.channels.length; i++) if (zone.channels[i].id == channelId) at = i;
				int step = msg.id == PUI_ID.CHANNEL_UP ? 1 : -1;
				Channel next = zone.channels[(at + step + zone.channels.length) % zone.channels.length];
				changeChannel(zone.id, next.id);
			} else {
				display("Button " + msg.id, msg.state == PUI_STATE.LONG_PRESS ? "long press" : "short press");
			}
		}

		private void changeChannel(char zone, char channel) {
			zoneId = zone;
			channelId = channel;
			send(new ChannelZoneStateMsg(channelId, zoneId));
			sendDisplay();
		}

		private void restartRadio() {
			send(new RadioStateChangeMsg(false));
			display("", "");
			sleep(500);
			send(new RadioStateChangeMsg(true));
			sendDisplay();
			sendIndicators();
		}

		private void text(SendTextMsg msg) {
			send(textEvent(user, msg.toUser, msg.text));
			RadioUser target = users.get(msg.toUser.id);
			if (target != null && target.available && !target.user.isClient) {
				send(textEvent(target.user, user, "Copy: " + msg.text));
			}
		}

		private TextHistoryEvent textEvent(User from, User to, String text) {
			TextHistoryEvent e = new TextHistoryEvent();
			e.user = from;
			e.toUser = to;
			e.text = text;
			// 100 ns ticks since 0001-01-01
			e.timestamp = (System.currentTimeMillis() + 62135596800000L) * 10000L;
			return e;
		}

		private void requestAudio(RequestToSendAudio request) {
			RadioUser target = users.get(request.user.id);
			boolean granted = target == null || target.available;
			if (granted) streamTargets.put(request.audioID, request.user);
			send(new RequestToSendAudioReply(granted, (char) 11025, request.audioDir, request.user, request.audioID));
		}

		private void beginStream(AudioStreamBegin begin) {
			streams.put(begin.aid, new ArrayList<AudioStreamData>());
		}

		private void keepData(AudioStreamData data) {
			List<AudioStreamData> frames = streams.get(data.aid);
			if (frames != null) frames.add(data);
		}

		/** At a stream's end the user it went to calls the client back with the same frames. */
		private void endStream(AudioID aid) {
			List<AudioStreamData> frames = streams.remove(aid);
			User target = streamTargets.remove(aid);
			if (frames == null || frames.isEmpty()) return;
			User from = target != null && users.containsKey(target.id) ? users.get(target.id).user : target;
			AudioID back = new AudioID();
			back.sourceMAC = GATEWAY_MAC;
			back.sourceStreamID = nextStreamId++;
			back.sourceUserID = from == null ? 0 : from.id;
			callbacks.put(back, frames);
			RequestToSendAudio request = new RequestToSendAudio();
			request.user = from;
			request.audioID = back;
			send(request);
		}

		private void callBack(RequestToSendAudioReply reply) {
			final List<AudioStreamData> frames = callbacks.remove(reply.audioID);
			if (frames == null || !reply.success) return;
			final AudioID aid = reply.audioID;
			daemon(() -> {
				AudioStreamBegin begin = new AudioStreamBegin();
				begin.aid = aid;
				begin.audioFormat = new PCMAudioFormat((char) 11025, (char) 16, AudioFormatCompression.OPENGSM());
				begin.type = AudioStreamType.TX();
				begin.toUser = user;
				begin.fromUser = users.containsKey(aid.sourceUserID) ? users.get(aid.sourceUserID).user : User.CreateUnknownId();
				send(begin);
				char idx = 0;
				for (AudioStreamData f : frames) {
					send(new AudioStreamData(aid, idx++, f.data));
					sleep(20);
				}
				send(new AudioStreamEnd(aid));
			}, "gateway-callback");
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
