/*
 * Stand-in of the game's server (the real one can't be had here): a plain HTTP server on 127.0.0.1
 * (JDK's com.sun.net.httpserver) that answers the app's web-service clients from the small data file
 * characters.txt beside it. It picks questions, narrows the candidates, guesses, lists candidates and
 * similar names, learns new characters and counts plays (in memory only), and serves a plain photo per
 * character and captcha images. Run on its own: java standin.gameserver.GameServer [port=8765] [captcha=false]
 */
package standin.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

public class GameServer implements HttpHandler {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final int MAX_STEP = 20;
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	static class Perso {
		int id;
		String name, description;
		int[] answers;
		int played;
		String lastPlayed = "";
	}

	static class Session {
		String id, signature;
		List<Perso> candidates;
		Set<Integer> excluded = new HashSet<Integer>();
		List<int[]> answers = new ArrayList<int[]>(); // {question, answer code}
		int question, step;
		boolean useful;
		Perso proposed, chosen;
		boolean captchaDone;
		String captchaName;
	}

	private final HttpServer server;
	private final boolean captcha;
	private final List<String> questions = new ArrayList<String>();
	private final List<Perso> persos = new ArrayList<Perso>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> captchas = new HashMap<String, String>(); // image name -> code
	private final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	private final Random random = new Random();

	private GameServer(int port, boolean captcha) throws IOException {
		this.captcha = captcha;
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static GameServer start(int port, boolean captcha) {
		try {
			return new GameServer(port, captcha);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The code drawn on a captcha image, for runs that must type it. */
	public synchronized String captcha(String name) {
		return captchas.get(name);
	}

	public List<String> records() {
		synchronized (records) {
			return new ArrayList<String>(records);
		}
	}

	public static void main(String[] args) {
		int port = Integer.getInteger("port", 8765);
		boolean captcha = Boolean.getBoolean("captcha");
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			if (kv.length == 2 && kv[0].equals("port"))
				port = Integer.parseInt(kv[1].trim());
			else if (kv.length == 2 && kv[0].equals("captcha"))
				captcha = Boolean.parseBoolean(kv[1].trim());
		}
		GameServer g = start(port, captcha);
		System.out.println("Game server stand-in on http://127.0.0.1:" + g.port() + "/");
	}

	private void load() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				GameServer.class.getResourceAsStream("characters.txt"), StandardCharsets.UTF_8));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.trim().split("\\|");
				if (f[0].equals("Q") && f.length == 2)
					questions.add(f[1].trim());
				else if (f[0].equals("C") && f.length == 5) {
					Perso p = new Perso();
					p.id = Integer.parseInt(f[1].trim());
					p.name = f[2].trim();
					p.description = f[3].trim();
					p.answers = new int[questions.size()];
					Arrays.fill(p.answers, 2);
					String[] a = f[4].split(",");
					for (int i = 0; i < a.length && i < p.answers.length; i++)
						p.answers[i] = Integer.parseInt(a[i].trim());
					persos.add(p);
				}
			}
		} finally {
			in.close();
		}
	}

	// ---- HTTP ----

	public void handle(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		String type = "text/plain; charset=utf-8";
		byte[] body = null;
		try {
			synchronized (this) {
				if (parts.length == 3 && parts[1].equals("photo")) {
					body = photo(parts[2]);
					type = "image/png";
				} else if (parts.length == 3 && parts[1].equals("captcha")) {
					body = captchas.containsKey(parts[2]) ? captchaImage(captchas.get(parts[2])) : null;
					type = "image/png";
				} else if (parts.length == 3 && parts[1].matches("ws[0-9]|rescue")) {
					String answer = command(parts[2], ex.getRequestURI().getRawQuery());
					body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (IllegalArgumentException e) { // bad number or URL escape
			body = q("KO", "bad request").getBytes(StandardCharsets.UTF_8);
		}
		int status = 200;
		if (body == null) {
			status = 404;
			type = "text/plain; charset=utf-8";
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String command(String cmd, String rawQuery) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		if (cmd.equals("new_session"))
			return newSession();
		if (cmd.equals("record")) {
			records.add(rawQuery == null ? "" : rawQuery);
			return q("OK");
		}
		if (!Arrays.asList("answer", "exclusion", "list", "candidates", "choice", "similar", "new_character",
				"details").contains(cmd))
			return null;
		Session s = sessions.get(p.get("session"));
		if (s == null)
			return q("KO", "unknown session");
		if (!s.signature.equals(p.get("signature")))
			return q("KO", "bad signature");
		if (cmd.equals("answer")) {
			int a = Integer.parseInt(p.get("answer") == null ? "-1" : p.get("answer").trim());
			if (a < 0 || a > 4)
				return q("KO", "bad answer");
			String security = security(s, p.get("captcha"), true);
			if (security != null)
				return security;
			applyAnswer(s, a);
			return state(s);
		} else if (cmd.equals("exclusion")) {
			boolean resuming = s.captchaName != null;
			String security = security(s, p.get("captcha"), false);
			if (security != null)
				return security;
			if (!resuming && s.proposed != null && !s.excluded.contains(s.proposed.id)) {
				s.excluded.add(s.proposed.id);
				s.candidates.remove(s.proposed);
				if (s.candidates.isEmpty())
					s.candidates = notExcluded(s);
				s.question = nextQuestion(s);
			}
			return state(s);
		} else if (cmd.equals("list")) {
			Perso c = s.candidates.isEmpty() ? notExcluded(s).get(0) : s.candidates.get(0);
			s.proposed = c;
			return q("OK", "" + c.id, c.name, c.description, c.id + ".png");
		} else if (cmd.equals("candidates")) {
			List<String> v = new ArrayList<String>();
			v.add("OK");
			for (Perso c : s.candidates.isEmpty() ? persos : s.candidates)
				if (v.size() < 21) {
					v.add("" + c.id);
					v.add(c.name);
				}
			return q(v.toArray(new String[0]));
		} else if (cmd.equals("choice")) {
			Perso c = find(p.get("element"));
			if (c == null)
				return q("KO", "unknown character");
			String previous = c.lastPlayed;
			c.played++;
			c.lastPlayed = now();
			s.chosen = c;
			return q("OK", "" + c.id, c.name, "" + c.played, previous.isEmpty() ? c.lastPlayed : previous);
		} else if (cmd.equals("similar")) {
			String typed = p.get("name") == null ? "" : p.get("name").trim().toLowerCase();
			List<String> v = new ArrayList<String>();
			for (Perso c : persos) {
				String n = c.name.toLowerCase();
				if (n.contains(typed) || typed.contains(n) || distance(n, typed) <= 2) {
					v.add("" + c.id);
					v.add(c.name);
				}
			}
			return v.isEmpty() ? q("retsemblable") : q(v.toArray(new String[0]));
		} else if (cmd.equals("new_character")) {
			String name = p.get("name") == null ? "" : p.get("name").trim();
			if (name.isEmpty())
				return q("KO", "missing name");
			Perso c = new Perso();
			for (Perso o : persos)
				c.id = Math.max(c.id, o.id);
			c.id++;
			c.name = name;
			c.description = p.get("description") == null ? "" : p.get("description").trim();
			c.answers = new int[questions.size()];
			Arrays.fill(c.answers, 2);
			for (int[] a : s.answers)
				c.answers[a[0]] = a[1];
			c.played = 1;
			c.lastPlayed = now();
			persos.add(c);
			s.chosen = c;
			return q("OK", "" + c.id);
		} else { // details
			Perso c = s.chosen != null ? s.chosen : s.proposed;
			List<String> v = new ArrayList<String>();
			for (int[] a : s.answers) {
				v.add(questions.get(a[0]));
				v.add("" + a[1]);
				v.add(c == null ? "2" : "" + c.answers[a[0]]);
			}
			return q(v.toArray(new String[0]));
		}
	}

	// ---- game ----

	private String newSession() {
		Session s = new Session();
		do
			s.id = "" + (100000 + random.nextInt(900000));
		while (sessions.containsKey(s.id));
		s.signature = "" + (100000000 + random.nextInt(900000000));
		s.candidates = new ArrayList<Perso>(persos);
		s.question = nextQuestion(s);
		sessions.put(s.id, s);
		return state(s);
	}

	/** The 7-value OK answer with the session's current question. */
	private String state(Session s) {
		int total = persos.size(), left = s.candidates.size();
		int progression = left <= 1 ? 100 : total <= 1 ? 0 : Math.max(0, 100 - 100 * (left - 1) / (total - 1));
		return q("OK", s.id, s.signature, "" + s.step, questions.get(s.question), "" + progression, canGuess(s));
	}

	private String canGuess(Session s) {
		return s.candidates.size() == 1 || !s.useful || s.step >= MAX_STEP ? "1" : "0";
	}

	/** 1 for yes or probably, -1 for no or probably not, 0 for don't know. */
	private static int side(int code) {
		return code == 0 || code == 3 ? 1 : code == 1 || code == 4 ? -1 : 0;
	}

	private void applyAnswer(Session s, int a) {
		s.answers.add(new int[] { s.question, a });
		if (side(a) != 0) {
			List<Perso> kept = new ArrayList<Perso>();
			for (Perso c : s.candidates)
				if (side(c.answers[s.question]) * side(a) >= 0)
					kept.add(c);
			if (!kept.isEmpty()) // answers that fit nobody leave the candidates as they were
				s.candidates = kept;
		}
		s.step++;
		s.question = nextQuestion(s);
	}

	/** The unasked question that best splits the candidates (sets s.useful); in turn when all were asked. */
	private int nextQuestion(Session s) {
		Set<Integer> asked = new HashSet<Integer>();
		for (int[] a : s.answers)
			asked.add(a[0]);
		int best = -1, bestMax = Integer.MAX_VALUE;
		for (int q = 0; q < questions.size(); q++) {
			if (asked.contains(q))
				continue;
			int yes = 0, no = 0;
			for (Perso c : s.candidates) {
				int side = side(c.answers[q]);
				yes += side >= 0 ? 1 : 0;
				no += side <= 0 ? 1 : 0;
			}
			if (Math.max(yes, no) < bestMax) {
				bestMax = Math.max(yes, no);
				best = q;
			}
		}
		s.useful = bestMax < s.candidates.size();
		return best >= 0 ? best : s.step % questions.size();
	}

	private List<Perso> notExcluded(Session s) {
		List<Perso> list = new ArrayList<Perso>();
		for (Perso c : persos)
			if (!s.excluded.contains(c.id))
				list.add(c);
		if (list.isEmpty()) { // everyone was rejected: start over with everyone
			s.excluded.clear();
			list.addAll(persos);
		}
		return list;
	}

	private Perso find(String id) {
		for (Perso c : persos)
			if (("" + c.id).equals(id == null ? null : id.trim()))
				return c;
		return null;
	}

	/** The SECURITY answer when a captcha is (still) wanted, null to go on. */
	private String security(Session s, String code, boolean answer) {
		if (!captcha)
			return null;
		if (s.captchaName != null) {
			if (code != null && code.trim().equalsIgnoreCase(captchas.get(s.captchaName))) {
				s.captchaName = null;
				s.captchaDone = true;
				return null;
			}
		} else if (s.captchaDone || !answer)
			return null;
		StringBuilder c = new StringBuilder();
		for (int i = 4 + random.nextInt(2); i > 0; i--)
			c.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		String name;
		do
			name = (100000000 + random.nextInt(900000000)) + ".png";
		while (captchas.containsKey(name));
		captchas.put(name, c.toString());
		s.captchaName = name;
		return q("SECURITY", name);
	}

	// ---- helpers ----

	private static String q(String... values) {
		StringBuilder b = new StringBuilder();
		for (String v : values)
			b.append(b.length() == 0 ? "" : ",").append('"').append(v == null ? "" : v.replace('"', '\'')).append('"');
		return b.toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			prev[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++)
				cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1,
						prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	private byte[] photo(String file) throws IOException {
		Perso c = file.endsWith(".png") ? find(file.substring(0, file.length() - 4)) : null;
		if (c == null)
			return null;
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((c.id * 0.618034f) % 1f, 0.55f, 0.9f));
		g.fillRect(0, 0, 120, 120);
		g.dispose();
		return png(img);
	}

	private static byte[] captchaImage(String code) throws IOException {
		BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 60);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
		g.drawString(code, 12, 42);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
