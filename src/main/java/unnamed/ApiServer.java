/*
 * Serves a small HTTP control API on the JDK's built-in server. Every request goes through handle,
 * which serves the control page files without a token, then checks the token and picks an endpoint
 * by the trimmed path and the method. Endpoints read the engine (ApiControl) and the Settings
 * singleton for live numbers, or the stored texts of a run that has a result, and answer through
 * sendText, which sets the length and closes the body. The runs map and the next run number are
 * shared by the request threads and guarded by this ApiServer's own monitor. At most 20 runs are
 * kept, and POST /run allows only one unfinished run at a time. open must come first; stopServer
 * and stopLatch end the API.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The local web API of the program. Every endpoint but the control page ({@code /ui}) needs the token, as
 * {@code Authorization: Bearer <token>} or {@code X-API-Token}. {@code GET /} lists the endpoints: the live
 * numbers ({@code GET /status}), {@code GET /metrics} (JSON, or the Prometheus text format), {@code GET
 * /report} (html, csv, junit or json), a new rate ({@code PUT /rate}), {@code POST /stop}, in service mode
 * {@code POST /run}, {@code GET /runs} and {@code POST /scenarios} (a scenario file, by name, so a run can
 * take it), {@code GET /scenarios}, {@code GET /system} (the computer and the program's own CPU and memory
 * use), {@code GET /diag} (the diagnostics bundle) and {@code POST /shutdown} (the program ends).
 * <p>The JSON answers each end with a newline.</p>
 */
final class ApiServer {

	/** The option names a POST /run body may use, mapped to their command option and a note. */
	private static final Map<String, String[]> runOptions = new LinkedHashMap<>();
	static {
		// Each row is the name, the command option without its dash, and a note. A note that
		// starts with "flag" marks an option that takes no value, and POST /run relies on this.
		// The LinkedHashMap keeps this order for the GET / listing and for the error text that
		// names all the options.
		Object[][] options = {
			{"scenario",       "fs",    "the scenario file (in the program folder or its scenarios folder)"},
			{"values",         "fv",    "the values file (in the program folder or its values folder)"},
			{"valuesOnce",     "fvo",   "flag: each row of the values file once"},
			{"remote",         "rip",   "remote IP address or name: the run makes calls"},
			{"remotePort",     "rp",    "remote SIP port"},
			{"localIp",        "lip",   "local IP address"},
			{"localPort",      "lp",    "local SIP port"},
			{"mediaPort",      "lrtp",  "local RTP port"},
			{"transport",      "t",     "UDP, TCP, WS, WSS or TLS"},
			{"ipVersion",      "ip",    "v4 or v6"},
			{"fromUser",       "uf",    "From user name"},
			{"toUser",         "ut",    "To user name"},
			{"authUser",       "au",    "authentication user name"},
			{"password",       "ap",    "authentication password"},
			{"totalCalls",     "tc",    "total calls (0: no end)"},
			{"cps",            "cps",   "calls per second"},
			{"maxConcurrent",  "mc",    "maximum concurrent calls"},
			{"timeout",        "to",    "seconds the run may take"},
			{"gate",           "gate",  "CI gate, e.g. asr>=99,p95<=300"},
			{"remoteRtpIp",    "rtp_ip",   "remote RTP IP address"},
			{"remoteRtpPort",  "rtp_port", "remote RTP port"},
			{"wsPath",         "rpath", "remote path for WS and WSS"},
			{"noCallIdCheck",  "noCID", "flag: do not check the Call-ID"},
			{"checkClientCert","cTLS",  "flag: check the certificate of a client"},
			{"noServerNameCheck","noSNC","flag: do not check the server name"},
			{"logSip",         "log",   "flag: log the SIP messages"},
			{"logScenario",    "logScen","flag: write the scenario results file"},
			{"processVideo",   "pv",    "flag: decode the received video"},
			{"noChecks",       "noChecks", "flag: do not check the SIP and SDP of the messages"},
			{"dscpSip",        "dscpSip",  "DSCP of the SIP packets: a name (CS3, EF...) or 0 to 63"},
			{"dscpRtp",        "dscpRtp",  "DSCP of the RTP packets: a name (EF, AF41...) or 0 to 63"},
			{"rtpThreads",     "rtpThreads", "threads that read RTP (default half the cores)"},
			{"sipThreads",     "sipThreads", "threads that handle SIP (default a quarter of the cores)"},
			{"t1",             "t1",       "RFC 3261 T1 in ms for messages with ;retrans (default 500)"},
			{"t2",             "t2",       "RFC 3261 T2 in ms (default 4000)"},
		};
		// For example, the row {"remote", "rip", note} becomes the key remote with the value
		// {"rip", note}.
		for (Object[] option : options) runOptions.put((String) option[0], new String[] {(String) option[1], (String) option[2]});
	}

	/** The names of {@link #runOptions} that take whole numbers. */
	private static final Set<String> wholeNumberNames = new HashSet<>(Arrays.asList(
		"remotePort", "localPort", "mediaPort", "remoteRtpPort", "totalCalls", "maxConcurrent", "timeout"));

	/** The fields of {@code PUT /rate} in a JSON body. */
	private static final Pattern ratePattern = Pattern.compile(
		"\"?(cps|callsPerSecond|maxConcurrent|maxConcurrentCalls)\"?\\s*[:=]\\s*\"?(-?[0-9]+(?:\\.[0-9]+)?)\"?");

	/** The engine being controlled. */
	private final ApiControl engine;

	/** The bearer token, as bytes. */
	private final byte[] tokenBytes;

	/** True in service mode (started without {@code -fs}): the runs are made by {@code POST /run}. */
	private final boolean service;

	/** When the API was made. */
	private final long startedAt = System.currentTimeMillis();

	/**
	 * Both are set by open, and stopServer needs them set. The executor gives the server two
	 * threads, so at most two requests are served at once.
	 */
	private HttpServer server;
	private ExecutorService executor;

	/** The runs by number, oldest first. */
	private final LinkedHashMap<Integer, TestRun> runs = new LinkedHashMap<>();
	/**
	 * Read and raised under the monitor of this ApiServer, except in open, which runs before the
	 * server starts.
	 */
	private int nextRunId = 1;

	/** Counted down when the API should end. */
	final CountDownLatch stopLatch = new CountDownLatch(1);

	/** The scenario file name the upload endpoint takes: no folders, no odd names. */
	private static final Pattern scenarioNamePattern = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._ -]{0,99}");

	/** The control page and its files, served without the token. */
	private static final Map<String, String> pageRoutes = new LinkedHashMap<>();
	static {
		// Both /ui and /ui/ give the page, because these paths are matched before the trailing
		// slash is trimmed for the other endpoints.
		pageRoutes.put("/ui", "ui.html");
		pageRoutes.put("/ui/", "ui.html");
		pageRoutes.put("/ui.js", "ui.js");
		pageRoutes.put("/ui.css", "ui.css");
	}

	/** The page files from the resources, loaded once. */
	private static final Map<String, byte[]> pageBytes = new ConcurrentHashMap<>();

	/**
	 * The token must not be null, since getBytes is called on it. It is kept as UTF-8 bytes, so
	 * each request compares bytes with bytes.
	 */
	private ApiServer(ApiControl engine, String token, boolean service) {
		this.engine = engine;
		this.tokenBytes = token.getBytes(StandardCharsets.UTF_8);
		this.service = service;
	}

	/** A new random token of 24 characters. */
	static String randomToken() {
		// Draws 24 characters from a 57-character set that leaves out I, O, l, 0 and 1. Each pick
		// is a SecureRandom.nextInt over the whole set, so every character is equally likely.
		SecureRandom random = new SecureRandom();
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder token = new StringBuilder(24);
		for (int i = 0; i < 24; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return token.toString();
	}

	/**
	 * Opens the API. Without {@code serviceMode} the program makes its one run ({@code -fs}), which is listed at once;
	 * in service mode the API waits for {@code POST /run}.
	 */
	static ApiServer open(ApiControl engine, String host, int port, String token, boolean serviceMode) {
		// The backlog of 16 bounds the connections waiting to be accepted. A bind failure, such as
		// a port in use or an unknown host name, is logged and printed, and the caller gets null
		// instead of an exception.
		ApiServer api = new ApiServer(engine, token, serviceMode);
		try {
			api.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 16);
		} catch (Exception e) {
			SipLogger.logSevere("The API could not be opened on " + host + ":" + port + ": " + e);
			System.out.println("The API could not be opened on " + host + ":" + port + ": " + e.getMessage());
			return null;
		}
		// Without service mode, the one run started by the command line is listed at once as run 1
		// with state running. This gives /status, /metrics and /stop a run before anything else
		// happens.
		if (!serviceMode) {
			TestRun startingRun = new TestRun(api.nextRunId++, Settings.getInstance().scenarioPath, new LinkedHashMap<String, String>());
			startingRun.status = "running";
			api.runs.put(startingRun.id, startingRun);
		}
		// Daemon threads do not keep the JVM alive when the rest of the program ends.
		api.executor = Executors.newFixedThreadPool(2, runnable -> {
			Thread thread = new Thread(runnable, "API");
			thread.setDaemon(true);
			return thread;
		});
		api.server.setExecutor(api.executor);
		// One context takes every path. handle does its own routing, so unknown paths get a JSON
		// 404 rather than the server's own answer.
		api.server.createContext("/", api::handle);
		api.server.start();
		// With port 0 the system picks a free port, and getAddress gives the real one for the log.
		SipLogger.logInfo("The API is open on http://" + host + ":" + api.server.getAddress().getPort() + "/"
			+ (serviceMode ? " (service: it waits for POST /run)" : ""));
		return api;
	}

	/** The port the API listens on (the real one when the port was 0). */
	int getPort2() {
		// Valid only on an ApiServer returned by open, since server is set there.
		return server.getAddress().getPort();
	}

	/** The last run, or null when no run was made yet. */
	synchronized TestRun getLastRun() {
		// Walks the LinkedHashMap to its end, which is the newest entry. With 20 runs at most,
		// this walk stays short.
		TestRun last = null;
		for (TestRun run : runs.values()) last = run;
		return last;
	}

	/** One run of the list, or null. */
	private synchronized TestRun getRun(int runId) {
		// Runs older than the kept 20 have been removed, so their numbers give null.
		return runs.get(runId);
	}

	/** Marks the last run finished, or failed when it has no result, if it is not done yet. */
	final void finishCurrentRun() {
		// A run already done is left as it is. A run that ended without a result is marked failed
		// and gets its end time.
		TestRun run = getLastRun();
		if (run == null || run.isDone()) return;
		run.status = run.result != null ? "finished" : "failed";
		run.endTime = System.currentTimeMillis();
	}

	/** Stops the listener and the threads of the API. */
	final void stopServer() {
		// stop(0) closes the listener without waiting for exchanges in progress, and shutdownNow
		// then interrupts the API threads.
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Serves one request: the route, the token and the answer per endpoint. The exchange is closed at the end.
	 */
	private void handle(HttpExchange http) {
		try {
			String pageFile;
			// The page routes are checked before the token, so a browser can load the page without
			// one. The exact raw path is compared.
			if ((pageFile = pageRoutes.get(http.getRequestURI().getPath())) != null) {
				String method = http.getRequestMethod().toUpperCase(Locale.ROOT);
				// HEAD is passed to requireMethod as GET so that it is let through. Any other
				// method gets 405 with Allow GET.
				requireMethod(http, method.equals("HEAD") ? "GET" : method, "GET", () -> {
					boolean head = method.equals("HEAD");
					// A resource is read once and cached. Two requests at the same moment may both
					// read it and store the same bytes. A missing resource is not cached, so each
					// later request looks again.
					byte[] page = pageBytes.get(pageFile);
					if (page == null) {
						try (InputStream in = ApiServer.class.getResourceAsStream("/web/" + pageFile)) {
							if (in == null) {
								sendJson(http, 404, errorBody("the control page is not in this build (web/" + pageFile + ")"));
								return;
							}
							page = in.readAllBytes();
						}
						pageBytes.put(pageFile, page);
					}
					String type = pageFile.endsWith(".js") ? "text/javascript; charset=utf-8"
						: pageFile.endsWith(".css") ? "text/css; charset=utf-8" : "text/html; charset=utf-8";
					http.getResponseHeaders().set("Content-Type", type);
					http.getResponseHeaders().set("Cache-Control", "no-store");
					http.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
					http.getResponseHeaders().set("Referrer-Policy", "no-referrer");
					http.getResponseHeaders().set("X-Frame-Options", "DENY");
					http.getResponseHeaders().set("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'");
					// For HEAD the length is set in the header by hand, and -1 tells the server
					// there is no body. For GET the real length is passed and the bytes are
					// written.
					if (head) {
						http.getResponseHeaders().set("Content-Length", String.valueOf(page.length));
						http.sendResponseHeaders(200, -1);
					} else {
						http.sendResponseHeaders(200, page.length);
						try (OutputStream out = http.getResponseBody()) { out.write(page); }
					}
				});
				return;
			}

			// An Authorization Bearer header wins over X-API-Token when both are given. The scheme
			// name is compared without regard to case, and the token after it is trimmed.
			String token = http.getRequestHeaders().getFirst("X-API-Token");
			String auth = http.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) token = auth.substring(7).trim();
			// MessageDigest.isEqual compares the arrays in time that does not depend on where they
			// first differ. A request with no token at all is never authorized.
			boolean authorized = token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), tokenBytes);
			if (!authorized) {
				http.getResponseHeaders().set("WWW-Authenticate", "Bearer");
				sendJson(http, 401, errorBody("a valid token is needed: Authorization: Bearer <token> (the -apiToken of the program)"));
				return;
			}

			String path = http.getRequestURI().getPath();
			// A trailing slash is trimmed, except on the root, so /status/ works as /status.
			// /runs/ becomes /runs and lists the runs instead of reaching the run-number branch.
			if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
			String method = http.getRequestMethod().toUpperCase(Locale.ROOT);
			// The raw query is decoded once here and shared by every endpoint below.
			Map<String, String> params = parseQuery(http.getRequestURI().getRawQuery());

			// A run number is 1 to 9 digits, which always fits in an int. Anything else, such as
			// /runs/abc or /runs/5/x, gives 404.
			if (path.startsWith("/runs/")) {
				String runId = path.substring(6);
				requireMethod(http, method, "GET", () -> {
					TestRun found = runId.matches("[0-9]{1,9}") ? getRun(Integer.parseInt(runId)) : null;
					if (found == null) {
						sendJson(http, 404, errorBody("no run " + runId + "; GET /runs lists the runs that are kept (the last 20)"));
					} else {
						sendJson(http, 200, toJson(runDetails(found, true)));
					}
				});
				return;
			}

			switch (path) {

				case "/":
					requireMethod(http, method, "GET", () -> {
						Map<String, Object> endpoints = new LinkedHashMap<>();
						endpoints.put("GET /status", "the run now, or the last run: running, the calls, the rate, the result");
						endpoints.put("GET /metrics", "the numbers as JSON; ?format=prometheus for Prometheus; &run=N for an earlier run");
						endpoints.put("GET /report", "the report: ?format=html, csv, junit or json; &run=N for an earlier run");
						endpoints.put("PUT /rate", "a new rate from now on: {\"cps\": 20} and/or {\"maxConcurrent\": 50} (or ?cps=20)");
						endpoints.put("POST /stop", "ends the run like Ctrl-C" + (service ? "" : "; after the end it closes the API"));
						// The run options and the upload endpoint are listed only in service mode,
						// the only mode in which they are taken.
						if (service) {
							Map<String, Object> options = new LinkedHashMap<>();
							// Lists each run name with its note, not with its command option.
							for (Map.Entry<String, String[]> option : runOptions.entrySet()) options.put(option.getKey(), option.getValue()[1]);
							endpoints.put("POST /run", "starts a run, one at a time: a JSON object with scenario and the names below");
							endpoints.put("run names", options);
							endpoints.put("GET /runs", "the runs, the newest last; GET /runs/N one of them");
							endpoints.put("POST /scenarios", "?name=X.txt with a scenario file as the body: kept as scenarios/uploads/X.txt for POST /run");
						}
						endpoints.put("GET /scenarios", "the scenario files a run can take: the scenarios folder of the program");
						endpoints.put("GET /system", "the computer: OS, CPU, cores, memory, Java, the CPU load of the computer and of the program now, and the log level");
						endpoints.put("GET /diag", "the diagnostics bundle (zip: settings, scenario, logs, reports, call flows; passwords masked)");
						endpoints.put("GET /ui", "a control page for a web browser");
						endpoints.put("POST /shutdown", "ends the program; a run that is going on ends first");
						sendJson(http, 200, toJson(endpoints));
					});
					break;

				case "/status":
					requireMethod(http, method, "GET", () -> sendJson(http, 200, toJson(status())));
					break;

				case "/metrics":
					requireMethod(http, method, "GET", () -> {
						// The format is checked before the run is looked up, so a bad format gives
						// 400 even when there is no run.
						String format = params.get("format");
						if (format != null && !format.equalsIgnoreCase("json") && !format.equalsIgnoreCase("prometheus")) {
							sendJson(http, 400, errorBody("format " + format + " is not known; it is json or prometheus"));
							return;
						}
						TestRun run = findRun(http, params);
						if (run == null) return;
						boolean prometheus = format != null && format.equalsIgnoreCase("prometheus");
						String body;
						TestResult done = run.result;
						// A run with a result answers with texts it stored: the result's actual
						// for Prometheus and its description for JSON. A run without one is
						// summarised from the engine's session counters as they are now.
						if (done != null) {
							body = prometheus ? done.actual : done.description;
						} else {
							CallDatabase totals = engine.getSession();
							CallStatsSnapshot summary = ReportWriter.summarize(totals);
							int started = totals.startedCount.get(), active = totals.activeCount.get();
							body = prometheus ? prometheusText(run.id, true, started, active, summary)
								: ReportWriter.jsonText(run.label, started, active, summary);
						}
						// text/plain with version=0.0.4 is the content type of the Prometheus text
						// format.
						sendText(http, 200, prometheus ? "text/plain; version=0.0.4; charset=utf-8" : "application/json", body);
					});
					break;

				case "/report":
					requireMethod(http, method, "GET", () -> {
						String format = params.get("format");
						// No format means html, and xml is taken as junit. The choice is
						// lowercased, so HTML or CSV work too.
						String choice = format == null ? "html" : format.toLowerCase(Locale.ROOT);
						if (choice.equals("xml")) choice = "junit";
						if (!choice.equals("html") && !choice.equals("csv") && !choice.equals("junit") && !choice.equals("json")) {
							sendJson(http, 400, errorBody("format " + format + " is not known; it is html, csv, junit or json"));
							return;
						}
						TestRun run = findRun(http, params);
						if (run == null) return;
						String body;
						String contentType;
						TestResult done = run.result;
						if (done != null) {
							// The stored texts for each format are sourceFile for html, stackTrace
							// for csv, expected for junit and description for json.
							String stored = choice.equals("html") ? done.sourceFile: choice.equals("csv") ? done.stackTrace : choice.equals("junit") ? done.expected : done.description;
							body = stored;
							contentType = choice.equals("html") ? "text/html; charset=utf-8"
								: choice.equals("csv") ? "text/csv; charset=utf-8"
								: choice.equals("junit") ? "application/xml; charset=utf-8" : "application/json";
						} else {
							CallDatabase totals = engine.getSession();
							CallStatsSnapshot summary = ReportWriter.summarize(totals);
							int started = totals.startedCount.get(), active = totals.activeCount.get();
							body = choice.equals("html") ? ReportWriter.htmlText(run.label, started, active, summary)
								: choice.equals("csv") ? ReportWriter.csvText(run.label, started, active, summary)
								: choice.equals("junit") ? ReportWriter.junitXml(run.label, started, active, summary)
								: ReportWriter.jsonText(run.label, started, active, summary);
							contentType = choice.equals("html") ? "text/html; charset=utf-8"
								: choice.equals("csv") ? "text/csv; charset=utf-8"
								: choice.equals("junit") ? "application/xml; charset=utf-8" : "application/json";
						}
						sendText(http, 200, contentType, body);
					});
					break;

				case "/rate":
					requireMethod(http, method, "PUT", () -> {
						TestRun run = getLastRun();
						// The rate only changes a run that is not done and has no result. No run
						// at all, or a run that has ended, gives 409.
						if (run == null || run.isDone() || run.result != null) {
							sendJson(http, 409, errorBody(run == null ? "no run yet" : "the run has ended"));
							return;
						}
						Settings settings = Settings.getInstance();
						// Only a run that makes calls (client mode) has a rate to change.
						if (!settings.clientMode) {
							sendJson(http, 409, errorBody("this run answers calls (it has no remote address, -rip), it does not make them: there is no rate to change"));
							return;
						}
						// PUT /rate?cps=20 and PUT /rate with a JSON body {"cps": 20, "maxConcurrent": 50}: every field is optional, at least one must be there.
						Map<String, String> rateParams = new LinkedHashMap<>(params);
						// readBody keeps at most 8 KB. ratePattern takes both JSON fields and
						// name=value text, with or without quotes, so a body {"cps": 12.5} gives
						// cps 12.5. Body fields are put after the query ones, so the body wins
						// when both give the same name.
						Matcher jsonField = ratePattern.matcher(readBody(http));
						while (jsonField.find()) rateParams.put(jsonField.group(1), jsonField.group(2));
						// The short names win over the long ones: cps over callsPerSecond, and
						// maxConcurrent over maxConcurrentCalls.
						String cpsText = rateParams.containsKey("cps") ? rateParams.get("cps") : rateParams.get("callsPerSecond");
						String maxText = rateParams.containsKey("maxConcurrent") ? rateParams.get("maxConcurrent") : rateParams.get("maxConcurrentCalls");
						if (cpsText == null && maxText == null) {
							sendJson(http, 400, errorBody("give cps and/or maxConcurrent, for example {\"cps\": 20} or ?cps=20"));
							return;
						}
						Double newCps = null;
						Integer newMax = null;
						try {
							// newCps is assigned inside the test, so the later comparisons use it.
							// A query value of NaN gets past both comparisons and is caught by
							// isNaN, and Infinity is over 100000. Text that is no number throws
							// NumberFormatException, which is answered with 400 below.
							if (cpsText != null && ((newCps = Double.valueOf(cpsText)) < 0 || newCps > 100000 || newCps.isNaN())) {
								sendJson(http, 400, errorBody("cps must be 0 to 100000 (0 makes no new calls until the rate is set again)"));
								return;
							}
							// Integer.valueOf throws on a decimal such as 12.5, so maxConcurrent
							// must be whole.
							if (maxText != null && (newMax = Integer.valueOf(maxText)) < 0) {
								sendJson(http, 400, errorBody("maxConcurrent must be 0 (no limit) or more"));
								return;
							}
						} catch (NumberFormatException e) {
							sendJson(http, 400, errorBody("cps and maxConcurrent are numbers: " + e.getMessage()));
							return;
						}
						// A null generator means the run is starting, and a generator that is no
						// longer running has made all its calls. Both cases are refused only when
						// a cps was given.
						CallGenerator generator = engine.getSummary();
						if (newCps != null) {
							if (generator == null || !generator.isRunning()) {
								sendJson(http, 409, errorBody(generator == null ? "the run is starting: set the rate in a moment" : "the calls are all made: a new rate would change nothing"));
								return;
							}
							double requested = newCps;
							// The new rate is handed over as pendingRate, through EditionInfo.capCallsPerSecond,
							// under the generator's rateLock. The settings keep the requested
							// value as well, for /status and later reads.
							synchronized (generator.rateLock) { generator.pendingRate = EditionInfo.capCallsPerSecond(Math.max(0, requested)); }
							settings.callsPerSecond = newCps.floatValue();
						}
						// maxConcurrent goes into the settings even when no cps was given. /status
						// shows it through EditionInfo.limitConcurrentCalls.
						if (newMax != null) settings.maxConcurrent = newMax;
						SipLogger.logInfo("API: the rate is now " + (newCps != null ? newCps + " calls/sec" : "unchanged")
							+ ", max concurrent " + settings.maxConcurrent);
						sendJson(http, 200, toJson(status()));
					});
					break;

				case "/stop":
					requireMethod(http, method, "POST", () -> {
						TestRun run = getLastRun();
						// With no run going on, service mode answers 409. The single-run mode
						// answers 200 and counts down stopLatch, which closes the API.
						if (run == null || run.isDone() || run.result != null) {
							if (service) sendJson(http, 409, errorBody("no run is going on"));
							else {
								sendText(http, 200, "application/json", "{\"stopping\": false, \"state\": \"finished\", \"message\": \"the run has ended; the API closes\"}\n");
								stopLatch.countDown();
							}
							return;
						}
						SipLogger.logInfo("API: POST /stop, run " + run.id + " ends");
						// The 202 answer is written and its body closed before engine.stop() is
						// called, so the client has it however long the stop takes.
						sendText(http, 202, "application/json", "{\"stopping\": true, \"run\": " + run.id
							+ ", \"message\": \"the run ends like Ctrl-C; GET /status shows the result\"}\n");
						engine.stop();
					});
					break;

				case "/run":
					requireMethod(http, method, "POST", () -> {
						// New runs are taken only in service mode.
						if (!service) {
							sendJson(http, 409, errorBody("this program was started with -fs: it makes that one run. Start it with -api and without -fs to take runs"));
							return;
						}
						Map<String, String> fields;
						try {
							fields = parseFlatJson(readBody(http));
						} catch (IllegalArgumentException e) {
							sendJson(http, 400, errorBody("the body must be a JSON object such as {\"scenario\": \"Reg_client.txt\", \"remote\": \"10.0.0.9\"}: " + e.getMessage()));
							return;
						}
						List<String> arguments = new ArrayList<>();
						// Fields become command arguments in the order they came. The first
						// unknown or bad field stops the request with 400, and nothing is started.
						for (Map.Entry<String, String> option : fields.entrySet()) {
							// Nine digits keep a whole number below 2^31, so it fits in an int. A
							// value such as 100.0 arrives here as 100, because parseFlatJson drops
							// a zero fraction.
							String[] known = runOptions.get(option.getKey());
							if (known == null) {
								sendJson(http, 400, errorBody("'" + option.getKey() + "' is not a name of a run; they are "
									+ String.join(", ", runOptions.keySet())));
								return;
							}
							// Whole numbers of at most 9 digits; cps with at most 6 digits before the point.
							if (wholeNumberNames.contains(option.getKey()) && !option.getValue().matches("[0-9]{1,9}")
								|| option.getKey().equals("cps") && !option.getValue().matches("[0-9]{1,6}(\\.[0-9]+)?")) {
								sendJson(http, 400, errorBody(option.getKey() + " is " + (option.getKey().equals("cps") ? "a number" : "a whole number")
									+ " of 0 or more, not " + option.getValue()));
								return;
							}
							if (known[1].startsWith("flag")) {
								if (option.getValue().equals("true")) arguments.add("-" + known[0]);
								else if (!option.getValue().equals("false")) {
									sendJson(http, 400, errorBody(option.getKey() + " is true or false"));
									return;
								}
							} else {
								arguments.add("-" + known[0]);
								arguments.add(option.getValue());
							}
						}
						// Checked after all fields, so an unknown field is reported before a
						// missing scenario.
						if (!fields.containsKey("scenario")) {
							sendJson(http, 400, errorBody("a run needs a scenario: {\"scenario\": \"Reg_client.txt\"}"));
							return;
						}
						// One run at a time.
						TestRun newRun;
						// The check, the listing and the start all happen under one lock. Two POST
						// /run requests at once therefore cannot both start a run.
						synchronized (this) {
							TestRun current = getLastRun();
							if (current != null && !current.isDone()) {
								sendJson(http, 409, errorBody("run " + current.id + " is going on: one run at a time (POST /stop ends it)"));
								return;
							}
							// The run is listed before runCommand, so it is already the last run
							// while the engine starts. Its label is then replaced by what
							// runCommand returns.
							newRun = new TestRun(nextRunId, fields.get("scenario"), fields);
							runs.put(newRun.id, newRun);
							try {
								newRun.label = engine.runCommand(arguments.toArray(new String[0]));
							} catch (IllegalArgumentException | IllegalStateException e) {
								// A refused start is taken out of the list, and nextRunId is not
								// raised, so the next run gets the same number.
								// IllegalArgumentException means a bad request (400), and
								// IllegalStateException a conflict (409).
								runs.remove(newRun.id);
								sendJson(http, e instanceof IllegalArgumentException ? 400 : 409, errorBody(e.getMessage()));
								return;
							}
							// Only the 20 newest runs are kept. The oldest is the first key of the
							// LinkedHashMap, so with 21 runs listed the first one goes.
							nextRunId++;
							while (runs.size() > 20) runs.remove(runs.keySet().iterator().next());
						}
						sendText(http, 202, "application/json", "{\"run\": " + newRun.id + ", \"state\": \"starting\", \"scenario\": "
							+ ReportWriter.jsonString(newRun.label) + ", \"status\": \"/runs/" + newRun.id + "\"}\n");
					});
					break;

				case "/runs":
					requireMethod(http, method, "GET", () -> sendJson(http, 200, listRuns()));
					break;

				case "/system":
					requireMethod(http, method, "GET", () -> sendJson(http, 200, toJson(systemInfo())));
					break;

				case "/scenarios":
					// POST uploads a file. Every other method goes to the listing below, which
					// takes GET and answers 405 with Allow GET, POST.
					if (method.equals("POST")) {
						if (!service) {
							sendJson(http, 409, errorBody("this program was started with -fs: it makes that one run and takes no other scenario"));
							break;
						}
						String name = params.get("name");
						// scenarioNamePattern needs a letter or digit first and allows 1 to 100
						// characters of letters, digits, dot, underscore, dash and space. So no
						// slash, backslash or leading dot reaches the file name. The name must
						// also end in .txt, in any case.
						if (name == null || !scenarioNamePattern.matcher(name).matches() || !name.toLowerCase(Locale.ROOT).endsWith(".txt")) {
							sendJson(http, 400, errorBody("?name= is the file name of the scenario, such as Reg_client.txt: letters, digits, . _ - and space, ending in .txt"));
							break;
						}
						// The body is read 8 KB at a time. Once the total would pass 1 MiB
						// (1048576 bytes), the answer is 413 and the rest of the body is not read.
						ByteArrayOutputStream kept = new ByteArrayOutputStream();
						try (InputStream body = http.getRequestBody()) {
							byte[] part = new byte[8192];
							for (int read; (read = body.read(part)) > 0; ) {
								if (kept.size() + read > 1024 * 1024) {
									sendJson(http, 413, errorBody("a scenario file is at most 1024 KB"));
									return;
								}
								kept.write(part, 0, read);
							}
						}
						byte[] content = kept.toByteArray();
						// An empty body, or one with any zero byte, is refused. The loop stops at
						// the first zero byte it finds.
						String rejected = content.length == 0 ? "the file is empty" : null;
						for (int i = 0; rejected == null && i < content.length; i++) if (content[i] == 0) rejected = "this is not a text file, so not a scenario";
						if (rejected != null) {
							sendJson(http, 400, errorBody(rejected));
							break;
						}
						// Files go to scenarios/uploads under the working folder, which is made
						// when it is missing. getCanonicalFile resolves links and dots in that
						// path.
						File uploads = new File(new File(System.getProperty("user.dir"), "scenarios"), "uploads").getCanonicalFile();
						if (!uploads.isDirectory() && !uploads.mkdirs()) {
							sendJson(http, 500, errorBody("the folder " + uploads + " cannot be made"));
							break;
						}
						Path target = new File(uploads, name).toPath();
						// The content is first written under a hidden name with a nanoTime suffix,
						// then moved over the target. The target is only replaced once the whole
						// content is written. deleteIfExists removes the temporary file when the
						// write or the move fails; after a move there is nothing to delete.
						Path temporary = new File(uploads, "." + name + "." + Long.toHexString(System.nanoTime()) + ".upload").toPath();
						try {
							Files.write(temporary, content);
							Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
						} finally {
							Files.deleteIfExists(temporary);
						}
						// The answer gives the path relative to the working folder, the form a
						// POST /run scenario field takes, with status 201.
						String usablePath = "scenarios/uploads/" + name;
						SipLogger.logInfo("API: POST /scenarios, " + content.length + " bytes kept as " + target);
						sendText(http, 201, "application/json", "{\"path\": " + ReportWriter.jsonString(usablePath)
							+ ", \"bytes\": " + content.length + "}\n");
						break;
					}
					requireMethodAllowing(http, method, "GET", "GET, POST", () -> sendJson(http, 200, listScenarios()));
					break;

				case "/shutdown":
					requireMethod(http, method, "POST", () -> {
						SipLogger.logInfo("API: POST /shutdown, the program ends");
						sendText(http, 202, "application/json", "{\"shuttingDown\": true, \"message\": \"a run that is going on ends first, with its reports\"}\n");
						// In service mode only engine.reset() is called, and stopLatch is not
						// counted down. Otherwise the run is stopped and the latch ends the API.
						if (service) {
							engine.reset();
						} else {
							engine.stop();
							stopLatch.countDown();
						}
					});
					break;

				case "/diag": {
					requireMethod(http, method, "GET", () -> {
						// A fresh DiagnosticsOptions that carries only the engine's session counters is the
						// input of the bundle.
						DiagnosticsOptions collected = new DiagnosticsOptions();
						collected.runCounters = engine.getSession();
						byte[] bundle = DiagnosticsBundle.buildBundle(collected);
						SipLogger.logInfo("API: GET /diag, a diagnostics bundle of " + bundle.length + " bytes");
						http.getResponseHeaders().set("Content-Type", "application/zip");
						http.getResponseHeaders().set("Content-Disposition",
							"attachment; filename=\"" + DiagnosticsBundle.diagnosticsFileName() + "\"");
						http.getResponseHeaders().set("Cache-Control", "no-store");
						// The whole zip is built in memory first, so its length is known when the
						// headers are sent.
						http.sendResponseHeaders(200, bundle.length);
						try (OutputStream out = http.getResponseBody()) { out.write(bundle); }
					});
					break;
				}

				default:
					// Paths are matched exactly after the trim, so /Status gives 404.
					sendJson(http, 404, errorBody("no such endpoint: " + path + "; GET / lists them"));
			}
		} catch (Exception e) {
			// Any exception from an endpoint is logged with its cause and answered with 500. When
			// the headers were already sent, this second answer fails and is dropped.
			SipLogger.logErrorWithCause("API request " + http.getRequestMethod() + " " + http.getRequestURI() + " failed", e);
			try {
				sendJson(http, 500, errorBody("the request failed: " + e));
			} catch (Exception sendError) {
				// The connection is broken already: nothing to answer.
			}
		} finally {
			// Closing in finally releases the exchange on every path, including the early returns
			// above.
			http.close();
		}
	}

	/** Runs the action when the method is {@code expected} and refuses the rest with {@code 405}. */
	private static void requireMethod(HttpExchange http, String method, String expected, IoTask action) throws IOException {
		requireMethodAllowing(http, method, expected, expected, action);
	}

	/** Like {@link #requireMethod}, with the {@code Allow} list of the {@code 405} answer given apart. */
	private static void requireMethodAllowing(HttpExchange http, String method, String expected, String allowed,
			IoTask action) throws IOException {
		// The caller uppercased the method, so get is taken as GET.
		if (!method.equals(expected)) {
			http.getResponseHeaders().set("Allow", allowed);
			sendJson(http, 405, errorBody(http.getRequestURI().getPath() + " takes " + allowed + ", not " + method));
			return;
		}
		action.run();
	}

	/** The CPU model: {@code /proc/cpuinfo} on Linux, the registry on Windows, the sysctl on macOS; without an answer, null. */
	private static String cpuModel() {
		try {
			File cpuinfo = new File("/proc/cpuinfo");
			if (cpuinfo.isFile()) {
				// The first line that starts with model name and has a colon gives the model,
				// trimmed after the colon.
				for (String line : Files.readAllLines(cpuinfo.toPath(), StandardCharsets.UTF_8)) {
					if (line.startsWith("model name") && line.indexOf(':') > 0) return line.substring(line.indexOf(':') + 1).trim();
				}
			}
			// PROCESSOR_IDENTIFIER being set is how Windows is recognised here.
			String windows = System.getenv("PROCESSOR_IDENTIFIER");
			if (windows != null) {
				Process reg = new ProcessBuilder("reg", "query",
					"HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "/v", "ProcessorNameString")
					.redirectErrorStream(true).start();
				// The output is read to its end before waitFor, so the process cannot stall on a
				// full pipe. Error output is merged into it.
				String output = new String(reg.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				Matcher model = Pattern.compile("ProcessorNameString\\s+REG_SZ\\s+(.+)").matcher(output);
				// The registry value is taken only when reg exits with 0 and the line is found.
				// Otherwise the environment variable is returned.
				if (reg.waitFor() == 0 && model.find()) return model.group(1).trim();
				return windows; // the PROCESSOR_IDENTIFIER is better than nothing
			}
			if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
				// Any exception in these steps leaves the model null.
				Process sysctl = new ProcessBuilder("sysctl", "-n", "machdep.cpu.brand_string")
					.redirectErrorStream(true).start();
				String brand = new String(sysctl.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
				if (sysctl.waitFor() == 0 && !brand.isEmpty()) return brand;
			}
		} catch (IOException | InterruptedException | RuntimeException ignored) {
			// The model is a nicety.
		}
		return null;
	}

	/** What {@code GET /system} reports about the computer. */
	private static Map<String, Object> systemInfo() {
		Map<String, Object> info = new LinkedHashMap<>();
		Runtime runtime = Runtime.getRuntime();
		String troubleshootingName = null;
		// When the local host name cannot be found, host is null.
		try { troubleshootingName = InetAddress.getLocalHost().getHostName(); } catch (IOException ignored) { }
		info.put("host", troubleshootingName);
		info.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
		info.put("arch", System.getProperty("os.arch"));
		info.put("cpu", cpuModel());
		info.put("cores", runtime.availableProcessors());
		OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		// Total and free memory and both CPU loads come from the com.sun bean only when the JVM
		// provides it. Otherwise these keys are left out.
		if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sunBean = (com.sun.management.OperatingSystemMXBean) osBean;
			// Bytes become MB by integer division by 1048576, so 17179869184 bytes gives 16384.
			info.put("memoryMB", sunBean.getTotalMemorySize() / (1024 * 1024));
			info.put("freeMemoryMB", sunBean.getFreeMemorySize() / (1024 * 1024));
			// Loads are fractions rounded to three decimals: 0.123456 becomes 123.456, rounds to
			// 123 and gives 0.123.
			info.put("cpuLoad", Math.round(sunBean.getCpuLoad() * 1000) / 1000.0);
			info.put("processCpuLoad", Math.round(sunBean.getProcessCpuLoad() * 1000) / 1000.0);
		}
		info.put("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
		info.put("maxHeapMB", runtime.maxMemory() / (1024 * 1024));
		// Used heap is the allocated heap minus its free part, not the maximum.
		info.put("usedHeapMB", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024));
		info.put("threads", Thread.activeCount());
		Settings settings = Settings.getInstance();
		info.put("edition", EditionInfo.getEdition());
		info.put("sipAddress", settings.localAddress == null ? null : settings.localAddress.getHostAddress());
		info.put("sipPort", settings.localPort);
		info.put("mediaPort", settings.mediaPort);
		info.put("transport", String.valueOf(settings.transport));
		info.put("logLevel", SipLogger.levelName());
		return info;
	}

	/** What {@code GET /status} reports. */
	private Map<String, Object> status() {
		Settings settings = Settings.getInstance();
		TestRun run = getLastRun();
		TestResult result = run == null ? null : run.result;
		// The live counters only for a run that is going on.
		boolean live = run != null && !run.isDone();
		CallDatabase session = live ? engine.getSession() : null;
		CallGenerator sender = live ? engine.getSummary() : null;
		Map<String, Object> out = new LinkedHashMap<>();
		// In service mode an ended last run shows state idle, while runState still gives its own
		// status.
		out.put("state", run == null ? "idle" : (!live && service ? "idle" : run.status));
		out.put("program", AppInfo.appName + " " + AppInfo.appVersion);
		out.put("service", service);
		out.put("run", run == null ? null : run.id);
		out.put("runState", run == null ? null : run.status);
		out.put("role", live ? (settings.clientMode ? "client" : "server") : null);
		out.put("scenario", run == null ? null : run.label);
		out.put("transport", live ? String.valueOf(settings.transport) : null);
		// Elapsed time runs to endTime once that is set, else to now. With no run it counts from
		// when the API was made. For example, a start at 10000 ms and an end at 25500 ms give
		// 15.5.
		long endedAt = run != null && run.endTime != 0 ? run.endTime : System.currentTimeMillis();
		out.put("elapsedSeconds", (endedAt - (run == null ? startedAt : run.startTime)) / 1000.0);
		// A run with a result reports its number and duration fields as calls started and active.
		// A live run reads the session counters, and 0 is reported while there is no session yet.
		out.put("callsStarted", result != null ? result.number : (session == null ? 0 : session.startedCount.get()));
		out.put("callsActive", result != null ? result.duration : (session == null ? 0 : session.activeCount.get()));
		out.put("totalCalls", live ? Integer.valueOf(settings.totalCalls) : null);
		// The generator's current rate is used when there is a generator, else the rate in the
		// settings.
		out.put("callsPerSecond", live ? Double.valueOf(sender != null ? sender.getRate() : settings.callsPerSecond) : null);
		double measuredRate = sender == null ? -1 : sender.measuredRate();
		// A negative measured rate, or no generator, gives null. Otherwise the rate is rounded to
		// two decimals, so 12.3456 gives 12.35.
		out.put("measuredCallsPerSecond", measuredRate < 0 ? null : Double.valueOf(Math.round(measuredRate * 100) / 100.0));
		out.put("makingCalls", result == null && sender != null && settings.clientMode && sender.isRunning());
		out.put("maxConcurrent", live ? Integer.valueOf(EditionInfo.limitConcurrentCalls(settings.maxConcurrent)) : null);
		out.put("gate", live && settings.callConfig != null ? settings.callConfig.expression : null);
		// A done run without a result reports FAIL and exit code 2.
		out.put("result", run != null && run.isDone() ? (run.result != null ? result.verdict : "FAIL") : null);
		out.put("endedBy", result == null ? null : result.name);
		out.put("exitCode", run != null && run.isDone() ? Integer.valueOf(result != null ? result.exitCode : 2) : null);
		out.put("error", run == null ? null : run.errorMessage);
		if (live) {
			// The tester's own drops and the load of its packet handling.
			Map<String, Object> tester = new LinkedHashMap<>();
			tester.put("sipDrops", UdpDropMonitor.getRecognizedDrops());
			tester.put("rtpDrops", UdpDropMonitor.getOtherDrops());
			// Whether the drops could be counted at all.
			tester.put("dropsCounted", UdpDropMonitor.isProcNetReadable());
			CallHost host = Settings.getInstance().handler;
			SipTransport cleansipTransport = host == null ? null : host.getReceiverSlot();
			PacketReceiver cleanqueue = cleansipTransport == null ? null : cleansipTransport.listener;
			tester.put("sipQueue", cleanqueue == null ? null : cleanqueue.getQueuedCount());
			tester.put("sipQueueLongest", cleanqueue == null ? null : cleanqueue.getMaxQueueLength());
			tester.put("sipThreads", cleanqueue == null ? null : cleanqueue.queues.length);
			// Loads per reader are given only when the receiver slot is a SocketManager.
			if (cleansipTransport instanceof SocketManager) {
				// The load of each RTP reader from one snapshot.
				Map<String, Object> readers = new LinkedHashMap<>();
				double hottest = 0;
				List<double[]> snapshot = new ArrayList<>();
				// Each reader is sampled once into the snapshot before any map is built. Its
				// readerId, key count and three load values are kept together in one double array.
				for (RtpReaderThread cleanreader : ((SocketManager) cleansipTransport).rtpReaders) {
					double[] load = cleanreader.sampleStats();
					snapshot.add(new double[] {
						cleanreader.readerId, cleanreader.registeredKeyCount(), load[0], load[1], load[2]
					});
				}
				// Busy percent is rounded to one decimal, so 37.46 gives 37.5. hottest keeps the
				// largest raw busy value of all readers.
				for (double[] load : snapshot) {
					Map<String, Object> one = new LinkedHashMap<>();
					one.put("channels", (int) load[1]);
					one.put("busyPercent", Math.round(load[2] * 10) / 10.0);
					one.put("packetsPerSecond", Math.round(load[3]));
					one.put("packets", (long) load[4]);
					readers.put("RTP-Reader-" + (int) load[0], one);
					hottest = Math.max(hottest, load[2]);
				}
				// The busiest reader, not the mean over all readers.
				tester.put("rtpBusiestPercent", Math.round(hottest * 10) / 10.0);
				tester.put("rtpReaders", readers);
			}
			out.put("tester", tester);
		} else {
			out.put("tester", null);
		}
		return out;
	}

	/** The details of one run for {@code GET /runs} and {@code GET /runs/N}. */
	private static Map<String, Object> runDetails(TestRun run, boolean withParameters) {
		TestResult result = run.result;
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("run", run.id);
		out.put("state", run.status);
		out.put("scenario", run.label);
		// The start time is written in the JVM's default time zone, with no zone suffix.
		out.put("started", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(run.startTime)));
		// seconds stays null until endTime is set.
		out.put("seconds", run.endTime == 0 ? null : Double.valueOf((run.endTime - run.startTime) / 1000.0));
		out.put("callsStarted", result == null ? null : Integer.valueOf(result.number));
		out.put("result", !run.isDone() ? null : (result != null ? result.verdict : "FAIL"));
		out.put("endedBy", result == null ? null : result.name);
		out.put("exitCode", !run.isDone() ? null : Integer.valueOf(result != null ? result.exitCode : 2));
		out.put("error", run.errorMessage);
		if (withParameters) {
			Map<String, String> requested = new LinkedHashMap<>();
			// The password value is masked; every other field is shown as it was sent.
			for (Map.Entry<String, String> option : run.parameters.entrySet()) requested.put(option.getKey(), option.getKey().equals("password") ? "***" : option.getValue());
			out.put("request", requested);
		}
		return out;
	}

	/** {@code GET /runs}: the runs in hand, oldest first, as one JSON object. */
	private String listRuns() {
		List<TestRun> snapshot;
		// The list is copied under the lock and the JSON is built outside it, so building does not
		// hold up POST /run.
		synchronized (this) {
			snapshot = new ArrayList<>(runs.values());
		}
		StringBuilder json = new StringBuilder("{\n  \"runs\": [");
		for (int i = 0; i < snapshot.size(); i++) {
			// Each run's object is trimmed and indented four spaces so it nests inside the array.
			// An empty list gives "runs": [].
			json.append(i == 0 ? "\n    " : ",\n    ")
				.append(toJson(runDetails(snapshot.get(i), false)).trim().replace("\n", "\n    "));
		}
		return json.append(snapshot.isEmpty() ? "]\n}\n" : "\n  ]\n}\n").toString();
	}

	/** {@code GET /scenarios}: the {@code .txt} files a run can take, as one JSON object. */
	private String listScenarios() throws IOException {
		File programFolder = new File(System.getProperty("user.dir")).getCanonicalFile();
		Path scenariosFolder = new File(programFolder, "scenarios").toPath();
		List<Path> files = new ArrayList<>();
		boolean capped = false;
		if (Files.isDirectory(scenariosFolder)) {
			// The walk goes four folder levels below scenarios. Only regular .txt files, in any
			// case, are kept, in sorted path order.
			try (Stream<Path> walk = Files.walk(scenariosFolder, 4)) {
				Iterator<Path> found = walk.filter(path -> Files.isRegularFile(path)
					&& path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt")).sorted().iterator();
				while (found.hasNext()) {
					// At most 2000 files are listed, and more is true only when a 2001st file
					// exists.
					if (files.size() == 2000) {
						capped = true;
						break;
					}
					files.add(found.next());
				}
			}
		}
		StringBuilder json = new StringBuilder("{\n  \"folder\": ").append(ReportWriter.jsonString(scenariosFolder.toString()))
			.append(",\n  \"more\": ").append(capped).append(",\n  \"uploads\": ").append(service)
			.append(",\n  \"scenarios\": [");
		for (int i = 0; i < files.size(); i++) {
			Path file = files.get(i);
			Map<String, Object> one = new LinkedHashMap<>();
			// Paths are made relative to the working folder with forward slashes, such as
			// scenarios/uploads/A.txt.
			one.put("path", programFolder.toPath().relativize(file).toString().replace('\\', '/'));
			one.put("name", file.getFileName().toString());
			one.put("bytes", Files.size(file));
			one.put("modified", Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()).toString());
			json.append(i == 0 ? "\n    " : ",\n    ").append(toJson(one).trim().replace("\n", "\n    "));
		}
		return json.append(files.isEmpty() ? "]\n}\n" : "\n  ]\n}\n").toString();
	}

	/** The run a {@code /metrics} or {@code /report} reader asks for, or answers {@code 409}/{@code 404} and returns null. */
	private TestRun findRun(HttpExchange http, Map<String, String> params) throws IOException {
		String runId = params.get("run");
		// No run parameter means the last run, and no run at all gives 409. A parameter that is
		// not 1 to 9 digits, or a run no longer kept, gives 404.
		TestRun run = runId == null ? getLastRun() : runId.matches("[0-9]{1,9}") ? getRun(Integer.parseInt(runId)) : null;
		if (run == null) {
			sendJson(http, runId == null ? 409 : 404, errorBody(runId == null
				? "no run yet: POST /run starts one" : "no run " + runId + "; GET /runs lists them"));
			return null;
		}
		// A done run without a result has no numbers to show.
		if (run.isDone() && run.result == null) {
			sendJson(http, 409, errorBody("run " + run.id + " could not be started: " + run.errorMessage));
			return null;
		}
		// A run without a result whose engine has no session yet is still starting.
		if (!run.isDone() && run.result == null && engine.getSession() == null) {
			sendJson(http, 409, errorBody("run " + run.id + " is starting: its numbers come in a moment"));
			return null;
		}
		return run;
	}

	/** The run numbers in the Prometheus text format: one {@code name value} line each. */
	static String prometheusText(int runId, boolean live, int started, int active, CallStatsSnapshot summary) {
		StringBuilder out = new StringBuilder(2048);
		// The first line is a comment line of the text format, with the run number and the
		// version.
		out.append("# SIP Inspector run ").append(runId).append(' ').append(AppInfo.appVersion).append('\n');
		out.append("sipinspector_running ").append(live ? 1 : 0).append('\n');
		out.append("sipinspector_run ").append(runId).append('\n');
		for (String[] entry : ReportWriter.propertyList(started, active, summary)) {
			// result becomes a 0/1 value: PASS gives 1, and anything else gives 0.
			if (entry[0].equals("result")) {
				out.append("sipinspector_result_pass ").append(entry[1].equals("PASS") ? 1 : 0).append('\n');
				continue;
			}
			// Only plain decimal values are written, and rtp.portErrorPorts is left out. Every
			// character of a key outside letters, digits and underscore becomes an underscore, so
			// a key a.b-c gives the name suffix a_b_c.
			if (!entry[1].matches("-?[0-9]+(\\.[0-9]+)?") || entry[0].equals("rtp.portErrorPorts")) continue;
			out.append("sipinspector_").append(entry[0].replaceAll("[^A-Za-z0-9_]", "_")).append(' ').append(entry[1]).append('\n');
		}
		return out.toString();
	}

	/** The request body, at most 8 KB. */
	private static String readBody(HttpExchange http) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = http.getRequestBody()) {
			byte[] buffer = new byte[1024];
			// The whole body is read, but only the first 8192 bytes are kept: once 8192 are in,
			// every later write has length 0. A 10000-byte body keeps 8192 bytes.
			for (int read; (read = in.read(buffer)) > 0; ) body.write(buffer, 0, Math.min(read, Math.max(0, 8192 - body.size())));
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Parses {@code {"name": "value", ...}} with string and flat values into a map; null values are left out. */
	private static Map<String, String> parseFlatJson(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		text = text.trim();
		// position is a one-element array so that the helper methods can move the shared index.
		int[] position = {0};
		if (text.isEmpty()) throw new IllegalArgumentException("the body is empty");
		expectChar(text, position, '{');
		skipSpaces(text, position);
		// An object of just {} gives an empty map.
		if (position[0] < text.length() && text.charAt(position[0]) == '}') position[0]++;
		else {
			while (true) {
				skipSpaces(text, position);
				String key = readJsonString(text, position);
				skipSpaces(text, position);
				expectChar(text, position, ':');
				skipSpaces(text, position);
				String value;
				// A quoted value is read as text. Otherwise the value runs to the next comma,
				// brace or white space and must be a number, true, false or null.
				if (position[0] < text.length() && text.charAt(position[0]) == '"') {
					value = readJsonString(text, position);
				} else {
					int start = position[0];
					while (position[0] < text.length() && ",} \t\r\n".indexOf(text.charAt(position[0])) < 0) position[0]++;
					value = text.substring(start, position[0]);
					if (!value.matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?") && !value.equals("true")
						&& !value.equals("false") && !value.equals("null"))
						throw new IllegalArgumentException("the value of " + key + " is not text, a number, true, false or null");
					// A number with only zeros after the point loses them, so 100.0 gives 100 and
					// whole-number fields accept it. 1.5 stays as it is.
					if (value.matches("-?[0-9]+\\.0+")) value = value.substring(0, value.indexOf('.'));
				}
				// A null value, quoted or not, leaves the field out. A repeated key keeps its
				// first position and its last value.
				if (!value.equals("null")) fields.put(key, value);
				skipSpaces(text, position);
				// Without a comma the loop ends and a closing brace must follow. A comma right
				// before } fails in readJsonString, which expects a quote.
				if (position[0] < text.length() && text.charAt(position[0]) == ',') {
					position[0]++;
					continue;
				}
				break;
			}
			expectChar(text, position, '}');
		}
		skipSpaces(text, position);
		// Anything after the closing brace other than white space is refused.
		if (position[0] != text.length()) throw new IllegalArgumentException("text after the object");
		return fields;
	}

	private static void skipSpaces(String text, int[] position) {
		while (position[0] < text.length() && Character.isWhitespace(text.charAt(position[0]))) position[0]++;
	}

	/**
	 * Throws IllegalArgumentException naming the character and the index, and POST /run passes
	 * this text on in its 400 answer. On success it moves one past the character.
	 */
	private static void expectChar(String text, int[] position, char wanted) {
		if (position[0] >= text.length() || text.charAt(position[0]) != wanted)
			throw new IllegalArgumentException("'" + wanted + "' expected at " + position[0]);
		position[0]++;
	}

	/** Reads one JSON text that starts at {@code position}. */
	private static String readJsonString(String text, int[] position) {
		expectChar(text, position, '"');
		StringBuilder out = new StringBuilder();
		while (position[0] < text.length()) {
			char c = text.charAt(position[0]++);
			if (c == '"') return out.toString();
			if (c == '\\' && position[0] < text.length()) {
				char escaped = text.charAt(position[0]++);
				switch (escaped) {
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'u':
						if (position[0] + 4 > text.length()) throw new IllegalArgumentException("a \\u escape is cut short");
						// parseInt of digits that are not hex throws NumberFormatException, which
						// is an IllegalArgumentException, so it reaches the same 400 answer.
						out.append((char) Integer.parseInt(text.substring(position[0], position[0] + 4), 16));
						position[0] += 4;
						break;
					default: out.append(escaped);
				}
			} else {
				out.append(c);
			}
		}
		// Reaching the end without a closing quote is an error, and this includes a lone final
		// backslash.
		throw new IllegalArgumentException("a text is not closed");
	}

	/** Turns a query into a map with the values decoded. */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) return params;
		// Each pair is split at its first =, so a=b=c gives a the value b=c. A name alone gets an
		// empty value, and a repeated name keeps the last value. URLDecoder turns + into a space.
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
				String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
				params.put(name, value);
			} catch (Exception ignored) {
				// A broken parameter is not read.
			}
		}
		return params;
	}

	/** Writes a map as a JSON object; the maps in it become nested objects. */
	private static String toJson(Map<String, Object> values) {
		StringBuilder out = new StringBuilder(512);
		out.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			out.append(first ? "\n  " : ",\n  ").append(ReportWriter.jsonString(entry.getKey())).append(": ");
			Object value = entry.getValue();
			// Numbers and booleans are written bare. Nested maps are written by this method again,
			// trimmed and indented two more spaces. Anything else goes through String.valueOf as a
			// JSON string.
			if (value == null) out.append("null");
			else if (value instanceof Number || value instanceof Boolean) out.append(value);
			else if (value instanceof Map) out.append(toJson((Map<String, Object>) value).trim().replace("\n", "\n  "));
			else out.append(ReportWriter.jsonString(String.valueOf(value)));
			first = false;
		}
		// The object ends with a newline; callers that nest it trim that newline first.
		return out.append("\n}\n").toString();
	}

	/** A JSON object with one {@code error} field. */
	private static String errorBody(String message) {
		// Every error answer of the API is this one-field object.
		return "{\"error\": " + ReportWriter.jsonString(message) + "}\n";
	}

	private static void sendJson(HttpExchange http, int status, String body) throws IOException {
		sendText(http, status, "application/json", body);
	}

	/** Sends the text of one answer. */
	private static void sendText(HttpExchange http, int status, String contentType, String body) throws IOException {
		// The length is the count of UTF-8 bytes, not of characters, so é counts 2. Headers must
		// not have been sent yet for this exchange. Closing the body after the write ends the
		// answer.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		http.getResponseHeaders().set("Content-Type", contentType);
		http.getResponseHeaders().set("Cache-Control", "no-store");
		http.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = http.getResponseBody()) { out.write(bytes); }
	}
}
