package com.dalririo.stub;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's back end, which can't be had here: the positions web service
 * (api.positions.example), the push registration service (push.example) and the trackers' hosts.
 * stubs/hosts sends their names to 127.0.0.1, where this server listens on port 80 inside the
 * app's own JVM. Its positions and categories are those of the database file it serves (system
 * property "stub.database", default src/main/assets/db_files/dalririo.sqlite), read once at start.
 * Everything it receives is kept in memory and can be read back by the tests.
 */
public class BackendServer {

	private static final String TAG = "BackendServer";
	private static final boolean DEBUG_MODE = false;

	private static final int PORT = 80;
	/** It listens where the hosts file sends the app's names. */
	private static final String HOST = "api.positions.example";
	private static final String BASE_URL = "http://api.positions.example/dalririo";
	private static final String DEFAULT_DATABASE = "src/main/assets/db_files/dalririo.sqlite";

	private static final String TYPE_XML = "text/xml; charset=UTF-8";
	private static final String TYPE_TEXT = "text/plain; charset=UTF-8";
	private static final String SUCCESS = "1";

	private static BackendServer sInstance;

	private HttpServer mServer;

	/** Bytes of the served database, and the positions and category tags read from it. */
	private byte[] mDatabase;
	private final List<StartPosition> mPositions = new ArrayList<StartPosition>();
	private final List<String> mCategories = new ArrayList<String>();

	/** What was received: request URIs, votes (posId, uid, val), views (posId, count), push tokens. */
	private final List<String> mRequests = new ArrayList<String>();
	private final Map<Integer, Map<String, Integer>> mVotes = new TreeMap<Integer, Map<String, Integer>>();
	private final Map<Integer, Integer> mViews = new TreeMap<Integer, Integer>();
	private final Map<String, String> mPushTokens = new LinkedHashMap<String, String>();

	/** Answers a test asked for: path suffix, status code. */
	private final Map<String, Integer> mStatus = new LinkedHashMap<String, Integer>();
	private long mDatabaseTime = 1;

	/**
	 * A position as the database holds it when the server starts.
	 */
	private static class StartPosition {
		int posId;
		String tag;
		float avgVote;
		int nbVotes;
		int nbViews;
	}

	/**
	 * Status, content type and body of one answer.
	 */
	private static class Answer {
		int code;
		String type;
		byte[] body;

		Answer(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * Starts the server once for this class loader; later calls return the running one.
	 */
	public static synchronized BackendServer start() {
		if (sInstance == null) {
			BackendServer server = new BackendServer();
			String path = new File(System.getProperty("stub.database", DEFAULT_DATABASE)).getAbsolutePath();
			try {
				server.mDatabase = Files.readAllBytes(new File(path).toPath());
				server.readDatabase(path);
				server.mServer = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.mServer.createContext("/", server.new Handler());
			server.mServer.start();
			sInstance = server;
			if (DEBUG_MODE)
				Log.d(TAG, "started on port " + PORT + " with " + path);
		}
		return sInstance;
	}

	public void stop() {
		synchronized (BackendServer.class) {
			mServer.stop(0);
			if (sInstance == this) {
				sInstance = null;
			}
		}
		if (DEBUG_MODE)
			Log.d(TAG, "stopped");
	}

	/**
	 * Reads the positions and the category tags of the served database.
	 */
	private void readDatabase(String path) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT POSID, DEFNAME, AVGVOTE, NBVOTES, NBVIEWS FROM POSITION ORDER BY POSID", null);
		while (c.moveToNext()) {
			StartPosition position = new StartPosition();
			position.posId = c.getInt(0);
			position.tag = c.getString(1);
			position.avgVote = c.getFloat(2);
			position.nbVotes = c.getInt(3);
			position.nbViews = c.getInt(4);
			mPositions.add(position);
		}
		c.close();
		c = db.rawQuery("SELECT DEFNAME FROM CATEGORY ORDER BY _id", null);
		while (c.moveToNext()) {
			mCategories.add(c.getString(0));
		}
		c.close();
		db.close();
	}

	/** Every request received, as host + path + "?" + query (raw, as sent). */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	/** Votes received: posId, then device uid, then the last value it sent. */
	public synchronized Map<Integer, Map<String, Integer>> getVotes() {
		Map<Integer, Map<String, Integer>> votes = new TreeMap<Integer, Map<String, Integer>>();
		for (Map.Entry<Integer, Map<String, Integer>> entry : mVotes.entrySet()) {
			votes.put(entry.getKey(), new TreeMap<String, Integer>(entry.getValue()));
		}
		return votes;
	}

	/** Views received: posId, then the sum of the views sent for it. */
	public synchronized Map<Integer, Integer> getViews() {
		return new TreeMap<Integer, Integer>(mViews);
	}

	/** Registered push tokens: push_token, then app_version. */
	public synchronized Map<String, String> getPushTokens() {
		return new LinkedHashMap<String, String>(mPushTokens);
	}

	/** The time offered for the served database by getUpDataBase.php (default 1). */
	public synchronized void setDatabaseTime(long time) {
		mDatabaseTime = time;
	}

	/** Every path ending with pathSuffix answers code, with an empty body, and does nothing else. */
	public synchronized void setStatus(String pathSuffix, int code) {
		mStatus.put(pathSuffix, code);
	}

	/** Forgets what was received and restores the defaults. */
	public synchronized void reset() {
		mRequests.clear();
		mVotes.clear();
		mViews.clear();
		mPushTokens.clear();
		mStatus.clear();
		mDatabaseTime = 1;
	}

	private class Handler implements HttpHandler {

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host.indexOf(':') != -1) {
				host = host.substring(0, host.indexOf(':'));
			}
			URI uri = exchange.getRequestURI();
			Answer answer = answer(host, uri.getRawPath(), uri.getRawQuery());
			if (DEBUG_MODE)
				Log.d(TAG, host + uri + " -> " + answer.code);

			exchange.getResponseHeaders().set("Content-Type", answer.type);
			exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
			if (answer.body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(answer.body);
				out.close();
			}
			exchange.close();
		}
	}

	private synchronized Answer answer(String host, String path, String query) throws IOException {
		mRequests.add(host + path + (query != null ? "?" + query : ""));

		for (Map.Entry<String, Integer> entry : mStatus.entrySet()) {
			if (path.endsWith(entry.getKey())) {
				return new Answer(entry.getValue(), TYPE_TEXT, new byte[0]);
			}
		}

		Map<String, String> params = parse(query);

		if (path.equals("/dalririo/getAllPositionInfo.php")) {
			return xml(positionsXml(mPositions));
		} else if (path.equals("/dalririo/getPosOfDay.php")) {
			// Day of the epoch (UTC) modulo the number of positions, in POSID order
			int index = (int) (LocalDate.now(ZoneOffset.UTC).toEpochDay() % mPositions.size());
			return xml(positionsXml(mPositions.subList(index, index + 1)));
		} else if (path.equals("/dalririo/getUpDataBase.php")) {
			return xml("<database><time>" + mDatabaseTime + "</time><link>" + BASE_URL
					+ "/dalririo.sqlite</link></database>");
		} else if (path.equals("/dalririo/dalririo.sqlite")) {
			return new Answer(200, "application/octet-stream", mDatabase);
		} else if (path.equals("/dalririo/GetUpPosCat.php")) {
			return xml(imagesXml(params.get("resol")));
		} else if (path.startsWith("/dalririo/images/") && path.endsWith(".png")) {
			return new Answer(200, "image/png", placeholder(path.substring(path.lastIndexOf('/') + 1, path.length() - 4)));
		} else if (path.equals("/dalririo/vote.php")) {
			int posId = Integer.parseInt(params.get("posid"));
			Map<String, Integer> votes = mVotes.get(posId);
			if (votes == null) {
				votes = new TreeMap<String, Integer>();
				mVotes.put(posId, votes);
			}
			votes.put(params.get("uid"), Integer.parseInt(params.get("val")));
			return new Answer(200, TYPE_TEXT, SUCCESS.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/dalririo/setSeen.php")) {
			int posId = Integer.parseInt(params.get("posId"));
			int view = params.containsKey("view") ? Integer.parseInt(params.get("view")) : 1;
			Integer views = mViews.get(posId);
			mViews.put(posId, (views != null ? views : 0) + view);
			return new Answer(200, TYPE_TEXT, SUCCESS.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/register-android.php")) {
			mPushTokens.put(params.get("push_token"), params.get("app_version"));
		} else if (path.equals("/unregister-android.php")) {
			mPushTokens.remove(params.get("push_token"));
		}
		// Push services and the trackers' hits
		return new Answer(200, TYPE_TEXT, new byte[0]);
	}

	/**
	 * The Positions document: starting counts plus the votes (values above 0, last per device) and
	 * views received. avgOverAll is the average over every vote of every position.
	 */
	private String positionsXml(List<StartPosition> positions) {
		float totalSum = 0;
		int totalCount = 0;
		for (StartPosition position : mPositions) {
			totalSum += position.avgVote * position.nbVotes + receivedSum(position.posId);
			totalCount += position.nbVotes + receivedCount(position.posId);
		}
		float overAll = totalCount == 0 ? 0 : totalSum / totalCount;

		StringBuilder sb = new StringBuilder("<Positions>");
		for (StartPosition position : positions) {
			int nbVotes = position.nbVotes + receivedCount(position.posId);
			float avgVote = nbVotes == 0 ? 0
					: (position.avgVote * position.nbVotes + receivedSum(position.posId)) / nbVotes;
			Integer views = mViews.get(position.posId);
			sb.append("<Position>")
					.append("<posId>").append(position.posId).append("</posId>")
					.append("<nbPoller>").append(nbVotes).append("</nbPoller>")
					.append("<avgPoll>").append(avgVote).append("</avgPoll>")
					.append("<avgOverAll>").append(overAll).append("</avgOverAll>")
					.append("<nbVues>").append(position.nbViews + (views != null ? views : 0)).append("</nbVues>")
					.append("</Position>");
		}
		return sb.append("</Positions>").toString();
	}

	private int receivedCount(int posId) {
		int count = 0;
		if (mVotes.containsKey(posId)) {
			for (int val : mVotes.get(posId).values()) {
				if (val > 0)
					count++;
			}
		}
		return count;
	}

	private int receivedSum(int posId) {
		int sum = 0;
		if (mVotes.containsKey(posId)) {
			for (int val : mVotes.get(posId).values()) {
				if (val > 0)
					sum += val;
			}
		}
		return sum;
	}

	/**
	 * One entry per position (posID) and category (catID), named by the tag without its prefix,
	 * all with the same link, under which img<tag>.png, imgmin<tag>.png and imgzoom<tag>.png are
	 * answered.
	 */
	private String imagesXml(String resol) {
		String link = BASE_URL + "/images/" + resol;
		StringBuilder sb = new StringBuilder("<images>");
		for (StartPosition position : mPositions) {
			sb.append("<position><posID>").append(position.tag.replace("pos_", "")).append("</posID>")
					.append("<link>").append(link).append("</link>")
					.append("<version>1</version></position>");
		}
		for (String tag : mCategories) {
			sb.append("<category><catID>").append(tag.replace("cat_", "")).append("</catID>")
					.append("<link>").append(link).append("</link>")
					.append("<version>1</version></category>");
		}
		return sb.append("</images>").toString();
	}

	/**
	 * A solid square PNG: 128 pixels for imgzoom, 32 for imgmin, 64 otherwise, its colour taken
	 * from the tag.
	 */
	private static byte[] placeholder(String name) throws IOException {
		int size = 64;
		String tag = name.substring(3);
		if (name.startsWith("imgzoom")) {
			size = 128;
			tag = name.substring(7);
		} else if (name.startsWith("imgmin")) {
			size = 32;
			tag = name.substring(6);
		}
		int[] pixels = new int[size * size];
		Arrays.fill(pixels, Color.HSBtoRGB(((tag.hashCode() * 89) & 0xff) / 256f, 0.5f, 0.9f));
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, size, size, pixels, 0, size);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Answer xml(String document) {
		return new Answer(200, TYPE_XML,
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + document).getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq != -1) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
