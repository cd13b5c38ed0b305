/*
 * Parses the command line into ConvertOptions, reads the capture, picks the endpoint with the most
 * SIP messages unless -ep names one, and finds that endpoint's dialogs. With -list it only prints
 * tables. Otherwise it picks the dialogs to convert and maps the options onto a CaptureConfig. It
 * then asks SipScenarioBuilder for the scenario text and RTP streams, and writes them only after
 * checking that no file would be replaced without -y. Exit codes: 0 for success, 1 when the input
 * or the output fails, 2 for usage errors, including a -calls value that is ambiguous or matches
 * nothing.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The command line conversion: it turns the SIP dialogs of one endpoint of a capture file into a scenario file and
 * its RTP pcap files.
 */
public final class TraceToScenario {

	/**
	 * The command line of -pcap2scen; the help prints the same text.
	 * 
	 * @return the exit code: 0 ok, 1 error, 2 bad usage
	 */
	public static int run(String[] args, PrintStream out, PrintStream err) {

		ConvertOptions o = new ConvertOptions();
		try { // reading the options: the reading of a value depends on the option itself
			// Parsing starts at index 1, so args[0] is never read as an option or as the capture
			// file.
			for (int i = 1; i < args.length; i++) {
				switch (args[i]) {
					case "-h", "-help", "--help": o.showHelp = true; break;
					case "-noreorder": o.noReorder = true; break;
					case "-noplayout": o.noPlayout = true; break;
					case "-nortp": o.noRtp = true; break;
					case "-list": o.listOnly = true; break;
					case "-y": o.overwrite = true; break;
					// Each of these eight options takes the next argument as its value; for
					// example, a trailing "-ep" with nothing after it is a usage error.
					case "-ep", "-fs", "-type", "-order", "-timing", "-numbers", "-calls", "-pcapdir": {
						String option = args[i];
						if (i + 1 >= args.length) throw new IllegalArgumentException("The option " + option + " needs a value.");
						String value = args[++i];
						switch (option) {
							case "-ep": o.endpointFilter = value; break;
							case "-fs": o.scenarioFile = value; break;
							case "-type":
								// The value is lowercased before the check, so "-type Client" is
								// accepted and stored as "client".
								o.type = value.toLowerCase();
								if (!o.type.equals("client") && !o.type.equals("server") && !o.type.equals("auto"))
									throw new IllegalArgumentException("-type is client, server or auto, not " + value + ".");
								break;
							case "-order":
								o.order = value.toLowerCase();
								if (!o.order.equals("dialog") && !o.order.equals("capture"))
									throw new IllegalArgumentException("-order is dialog or capture, not " + value + ".");
								break;
							case "-timing":
								o.timing = value.toLowerCase();
								// Besides the two keywords, only a positive integer is accepted.
								// "250" passes; "0" and "-5" fail through the thrown
								// NumberFormatException, and "abc" fails in parseInt.
								if (!o.timing.equals("exact") && !o.timing.equals("none")) {
									try {
										if (Integer.parseInt(o.timing) <= 0) throw new NumberFormatException();
									} catch (NumberFormatException ex) {
										throw new IllegalArgumentException("-timing is exact, none or a number of milliseconds (1 or more), not " + value + ".");
									}
								}
								break;
							case "-numbers":
								o.numbers = value.toLowerCase();
								if (!o.numbers.equals("keep") && !o.numbers.equals("keywords"))
									throw new IllegalArgumentException("-numbers is keep or keywords, not " + value + ".");
								break;
							case "-calls": o.calls = value; break;
							// Only -pcapdir can reach this branch, because the outer case lists
							// exactly these eight options.
							default: o.pcapDir = value; break;
						}
						break;
					}
					// Any argument that does not start with '-' is the capture file, and a second
					// one is rejected.
					default: // the capture file
						if (args[i].startsWith("-"))
							throw new IllegalArgumentException("Unknown option " + args[i] + ".");
						if (o.captureFile != null)
							throw new IllegalArgumentException("Only one capture file can be converted (" + o.captureFile + " and " + args[i] + ").");
						o.captureFile = args[i];
						break;
				}
			}
			// -h alone needs no capture file; every other command line must name one.
			if (o.captureFile == null && !o.showHelp)
				throw new IllegalArgumentException("Give the capture file to convert.");
		} catch (IllegalArgumentException ex) {
			err.println(ex.getMessage());
			err.println();
			err.print("Usage: SIPInspDlx -pcap2scen <capture.pcap|pcapng> [options]\n" +
				"Converts a capture of SIP traffic into a scenario of one of its endpoints.\n" +
				"\n" +
				"  -ep <ip|mac>        the endpoint to make the scenario for (default: the one with the most SIP messages)\n" +
				"  -fs < file>          the scenario file to write (default: scenarios/<name of the capture>.txt, or ./<name>.txt without a scenarios folder)\n" +
				"  -type <t>           client, server or auto: what the first selected dialog is (default auto)\n" +
				"  -order <o>          dialog: the messages of a dialog together, for Check Call-ID (default); capture: one sequence in the order of the\n" +
				"                      capture, for -noCID (Don't check Call-ID)\n" +
				"  -timing <t>         exact: keep every wait of the capture (default); none: no waits; <ms>: keep the waits of at least that long\n" +
				"  -calls <ids>        the dialogs to take, Call-IDs (or the beginning of them) separated by commas, or all (default: the calls if there are\n" +
				"                      any, else every dialog that starts in the capture)\n" +
				"  -noreorder          do not accept a NOTIFY before the response to its SUBSCRIBE\n" +
				"  -numbers <n>        keep: the numbers of From and To as in the capture (default); keywords: [fromUsername] and [toUsername], the From and To\n" +
				"                      of the starting window\n" +
				"  -noplayout          do not put a pause after a played RTP pcap, before the next step (the BYE) when the timing keeps none\n" +
				"  -nortp              do not write the RTP of the endpoint to pcap files\n" +
				"  -pcapdir <dir>      the folder for the RTP pcap files (default: pcap)\n" +
				"  -list               only list the endpoints and the dialogs of the endpoint, write nothing\n" +
				"  -y                  replace files that exist (without it the command stops)\n" +
				"  -h                  this help\n");
			return 2;
		}
		if (o.showHelp) {
			out.print("Usage: SIPInspDlx -pcap2scen <capture.pcap|pcapng> [options]\n" +
				"Converts a capture of SIP traffic into a scenario of one of its endpoints.\n" +
				"\n" +
				"  -ep <ip|mac>        the endpoint to make the scenario for (default: the one with the most SIP messages)\n" +
				"  -fs < file>          the scenario file to write (default: scenarios/<name of the capture>.txt, or ./<name>.txt without a scenarios folder)\n" +
				"  -type <t>           client, server or auto: what the first selected dialog is (default auto)\n" +
				"  -order <o>          dialog: the messages of a dialog together, for Check Call-ID (default); capture: one sequence in the order of the\n" +
				"                      capture, for -noCID (Don't check Call-ID)\n" +
				"  -timing <t>         exact: keep every wait of the capture (default); none: no waits; <ms>: keep the waits of at least that long\n" +
				"  -calls <ids>        the dialogs to take, Call-IDs (or the beginning of them) separated by commas, or all (default: the calls if there are\n" +
				"                      any, else every dialog that starts in the capture)\n" +
				"  -noreorder          do not accept a NOTIFY before the response to its SUBSCRIBE\n" +
				"  -numbers <n>        keep: the numbers of From and To as in the capture (default); keywords: [fromUsername] and [toUsername], the From and To\n" +
				"                      of the starting window\n" +
				"  -noplayout          do not put a pause after a played RTP pcap, before the next step (the BYE) when the timing keeps none\n" +
				"  -nortp              do not write the RTP of the endpoint to pcap files\n" +
				"  -pcapdir <dir>      the folder for the RTP pcap files (default: pcap)\n" +
				"  -list               only list the endpoints and the dialogs of the endpoint, write nothing\n" +
				"  -y                  replace files that exist (without it the command stops)\n" +
				"  -h                  this help\n");
			return 0;
		}

		// the capture
		//=========================================================================================
		File file = new File(o.captureFile);
		if (!file.isFile()) {
			err.println("The capture file " + o.captureFile + " does not exist.");
			return 1;
		}
		CaptureResult capture;
		try {
			capture = CaptureParser.read(file);
		} catch (IOException ex) {
			// Some IOExceptions carry no message, so the exception's toString is printed instead
			// of "null".
			err.println("Cannot read " + o.captureFile + ": " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
			return 1;
		}
		// the endpoints with SIP messages: most SIP messages on top
		List<Endpoint> sipEndpoints = new ArrayList<>();
		// Only endpoints that sent or received at least one SIP message are kept.
		for (Endpoint host : capture.endpoints.values())
			if (host.asSourceCount + host.asDestCount > 0) sipEndpoints.add(host);
		// Endpoints are sorted by descending total of sent and received SIP messages. The sort is
		// stable, so ties keep the map's iteration order, and index 0 is the default endpoint.
		sipEndpoints.sort((a, b) -> Integer.compare(b.asSourceCount + b.asDestCount, a.asSourceCount + a.asDestCount));
		// Messages flagged isAck are left out of the SIP count and reported separately as copies
		// sent again.
		long sipMessages = capture.messages.stream().filter(message -> !message.isAck).count();
		long repeatedMessages = capture.messages.size() - sipMessages;
		out.println(file.getName() + ": " + capture.totalFrames + " frames, " + sipMessages + " SIP messages" +
			(repeatedMessages > 0 ? " (and " + repeatedMessages + " copies sent again: ;retrans)" : "") + ", " + capture.flows.size() + " RTP streams");
		for (String note : capture.notes)
			out.println("Note: " + note);
		if (sipEndpoints.isEmpty()) {
			err.println("No SIP messages were found in this file (SIP over TLS or WebSocket cannot be read).");
			return 1;
		}

		// the endpoint to make the scenario for
		//=========================================================================================
		Endpoint endpoint = null;
		// -ep matches the address ignoring case, or one of the labelCounts keys exactly. The first
		// match in the sorted order wins.
		if (o.endpointFilter != null) {
			for (Endpoint host : sipEndpoints)
				if (host.address.equalsIgnoreCase(o.endpointFilter) || host.labelCounts.containsKey(o.endpointFilter)) {
					endpoint = host;
					break;
				}
		} else endpoint = sipEndpoints.get(0);
		// The endpoint table is printed before the null check, so with -list and an unknown -ep it
		// appears on out without a star, and again on err below.
		if (o.listOnly) printEndpoints(out, sipEndpoints, endpoint);
		if (endpoint == null) {
			err.println("The endpoint " + o.endpointFilter + " has no SIP messages in the capture. Endpoints that have:");
			printEndpoints(err, sipEndpoints, null);
			return 1;
		}
		String myAddress = endpoint.address;
		out.println("Endpoint: " + endpointLabel(endpoint) +
			(o.endpointFilter == null ? "  (the one with the most SIP messages; -ep chooses another)" : ""));

		// the dialogs of the endpoint
		//=========================================================================================
		List<CapturedCallFlow> dialogs = SipScenarioBuilder.findDialogs(capture, myAddress);
		if (o.listOnly) {
			// Times are in nanoseconds, measured from the first captured message. For example, a
			// dialog starting 2 500 000 000 ns after it shows as 2.50.
			long start = capture.messages.isEmpty() ? 0 : capture.messages.get(0).receivedTime;
			out.println();
			out.println(String.format("%6s %-6s %-9s %-40s %s", "start", "msgs", "role", "Call-ID", "first message / outcome"));
			for (CapturedCallFlow dialog : dialogs) {
				// A dialog flagged hasBody is marked as started before the capture.
				String note = dialog.hasBody ? "  (started before the capture)" : "";
				out.println(String.format("%6.2f %-6d %-9s %-40s %s  %s%s", (dialog.startTime - start) / 1e9,
					dialog.findMessages(myAddress).size(), dialog.startedBy(myAddress) ? "client" : "server",
					dialog.callId, dialog.firstLine, dialog.summary, note));
			}
			out.println();
			// -list ends here with 0, even when the endpoint has no dialogs.
			return 0;
		}
		if (dialogs.isEmpty()) {
			err.println("There are no SIP dialogs of " + endpointLabel(endpoint) + ".");
			return 1;
		}
		// the selection: the calls that start in the capture if there are any, else every dialog that starts in the capture
		Set<String> chosen = new LinkedHashSet<>();
		if (o.calls == null) {
			// By default, if any dialog is invited and not hasBody, only those dialogs are taken;
			// otherwise every dialog that is not hasBody is taken. For example, for dialogs A
			// (invited) and B (a plain dialog), both not hasBody, only A is chosen.
			boolean anyInvited = false;
			for (CapturedCallFlow dialog : dialogs) anyInvited |= dialog.invited && !dialog.hasBody;
			for (CapturedCallFlow dialog : dialogs)
				if (anyInvited ? dialog.invited && !dialog.hasBody : !dialog.hasBody) chosen.add(dialog.callId);
		} else if (o.calls.equalsIgnoreCase("all")) {
			for (CapturedCallFlow dialog : dialogs) chosen.add(dialog.callId);
		} else {
			// Each comma-separated piece must identify exactly one dialog, and empty pieces such
			// as those in "a,,b" are skipped.
			for (String wanted : o.calls.split(",")) {
				wanted = wanted.trim();
				if (wanted.isEmpty()) continue;
				List<String> found = new ArrayList<>();
				for (CapturedCallFlow dialog : dialogs) {
					// An exact Call-ID match clears any earlier prefix matches and stops the
					// search. So "abc" picks dialog "abc" even when "abcd" exists, while "ab"
					// matches both and is rejected.
					if (dialog.callId.equals(wanted)) {
						found.clear();
						found.add(dialog.callId);
						break;
					}
					if (dialog.callId.startsWith(wanted)) found.add(dialog.callId);
				}
				if (found.size() != 1) {
					err.println(found.isEmpty() ? "No dialog of the endpoint has the Call-ID " + wanted +
						" (-list shows them)." : "The Call-ID " + wanted + " is the beginning of " + found.size() + " dialogs; give more of it.");
					return 2;
				}
				chosen.add(found.get(0));
			}
		}
		// The selection can still be empty, for example when every dialog is hasBody and no
		// invited dialog qualifies by default.
		if (chosen.isEmpty()) {
			err.println("No dialog is selected (-list shows the dialogs, -calls all takes every one).");
			return 1;
		}

		// the files to write
		//=========================================================================================
		String scenarioPath = o.scenarioFile;
		if (scenarioPath == null) {
			// the default: the scenarios folder of the current directory, without it the current directory
			String scenarioName = file.getName().replaceFirst("\\.[^.]*$", "");
			// The scenarios folder is looked up in the current working directory; without it, the
			// file goes to the current directory itself.
			File dir = new File(Paths.get("").toAbsolutePath().normalize().toFile(), "scenarios");
			if (!dir.isDirectory()) dir = new File(".");
			scenarioPath = new File(dir, scenarioName + ".txt").getPath();
		}
		File scenarioFile = new File(scenarioPath);
		// -pcapdir is resolved against the current working directory and defaults to "pcap".
		File pcapDirectory = new File(o.pcapDir);

		// the generation
		//=========================================================================================
		CaptureConfig config = new CaptureConfig();
		config.filter = file.getName();
		// includedHosts receives the chosen Call-IDs.
		config.includedHosts = chosen;
		config.role = o.type.equals("client") ? RoleMode.CLIENT : o.type.equals("server") ? RoleMode.SERVER : RoleMode.AUTO;
		config.captureMode = o.order.equals("capture") ? CaptureMode.CAPTURE : CaptureMode.BY_DIALOG;
		config.enabled = !o.noReorder;
		config.stripEthernet = !o.noRtp;
		config.reassemble = !o.noPlayout;
		config.nameMode = o.numbers.equals("keywords") ? NameMode.KEYWORDS : NameMode.KEEP;
		// A number given to -timing selects THRESHOLD. It was validated while parsing, so this
		// parseInt cannot fail; "-timing 250" gives threshold 250.
		if (o.timing.equals("exact")) config.rotation = RotationPolicy.EXACT;
		else if (o.timing.equals("none")) config.rotation = RotationPolicy.NONE;
		else {
			config.rotation = RotationPolicy.THRESHOLD;
			config.threshold = Integer.parseInt(o.timing);
		}
		// The prefix is the scenario file name without its extension, with every character outside
		// letters, digits, '_', '.' and '-' replaced by '_'. For example, "my call.txt" gives
		// "my_call".
		config.filePrefix = scenarioFile.getName().replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_.-]", "_");
		config.outputDir = TraceToScenarioDialog.relativeDir(pcapDirectory);
		ConverterSettings settings = SipScenarioBuilder.generateScenario(capture, myAddress, config);

		// the warnings of a refused generation
		//=========================================================================================
		if (settings.label.isEmpty()) {
			for (String warning : settings.includes) err.println(warning);
			return 1;
		}

		// do not overwrite without -y: everything that would be written is checked first, so that nothing half of it is written
		//=========================================================================================
		List<File> wouldWrite = new ArrayList<>();
		wouldWrite.add(scenarioFile);
		for (RuleMatch match : settings.excludes) wouldWrite.add(new File(pcapDirectory, match.keyword));
		List<String> existing = new ArrayList<>();
		for (File written : wouldWrite)
			if (written.exists()) existing.add(written.getPath());
		if (!existing.isEmpty() && !o.overwrite) {
			err.println("These files exist; nothing was written (-y replaces them):");
			for (String name : existing) err.println("  " + name);
			return 1;
		}

		// the output
		//=========================================================================================
		try {
			// getAbsoluteFile gives a bare file name such as "x.txt" a parent, so mkdirs can
			// create the folder.
			File parent = scenarioFile.getAbsoluteFile().getParentFile();
			if (parent != null) parent.mkdirs();
			// The scenario text uses CRLF line ends and is written with the platform line
			// separator, in the default charset.
			Files.write(scenarioFile.toPath(), settings.label.replace("\r\n", System.lineSeparator()).getBytes());
			if (!settings.excludes.isEmpty()) {
				// The pcap folder is created only when there is at least one RTP stream to write.
				pcapDirectory.mkdirs();
				for (RuleMatch match : settings.excludes)
					PcapWriter.write(new File(pcapDirectory, match.keyword), match.rule.packets, match.rule.srcPort, match.rule.dstPort);
			}
		} catch (IOException ex) {
			err.println("Could not write the files: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
			return 1;
		}
		// The counts come from settings: maxLength is the number of dialogs, maxDepth the messages
		// to send and minLength the messages to wait for. "dialog" becomes singular when maxLength
		// is 1.
		out.println("Scenario written: " + scenarioFile.getPath() + " (" + settings.maxLength + (settings.maxLength == 1 ? " dialog, " : " dialogs, ") +
			settings.maxDepth + " messages to send, " + settings.minLength + " messages to wait for)");
		for (RuleMatch match : settings.excludes) {
			out.println("RTP pcap written: " + new File(pcapDirectory, match.keyword).getPath() + " (" + match.rule.packets.size() + " packets" +
				(match.caseSensitive ? ", video" : "") + ")");
		}
		// The role is read back from the scenario text: a "// Client:" line means it runs as a
		// client, and suffix is printed as the other side's address.
		out.println("Run it as " + (settings.label.contains("// Client:") ? "a client, with the remote address of the other side (" + settings.suffix + " in the capture)"
			: "a server") + (o.order.equals("capture") ? ", with -noCID" : "") + ".");
		// After a successful generation the warnings go to out with a prefix; when the generation
		// is refused they go to err instead.
		for (String warning : settings.includes) out.println("WARNING: " + warning);
		if (settings.label.contains("[authentication ")) {
			out.println("The scenario answers authentication challenges with the user name of the capture and the password given with -ap (the captured digest response cannot be reused).");
		}
		return 0;
	}

	/**
	 * The address and the other addresses of an endpoint.
	 */
	private static String endpointLabel(Endpoint endpoint) {
		return endpoint.address + (endpoint.labelCounts.isEmpty() ? "" : " (" + String.join(", ", endpoint.labelCounts.keySet()) + ")");
	}

	/**
	 * The endpoints with SIP traffic, one per line, the selected one marked with *.
	 */
	private static void printEndpoints(PrintStream out, List<Endpoint> sipEndpoints, Endpoint selected) {
		out.println();
		// The first column holds '*' for the selected endpoint; with a null selection no row is
		// marked.
		out.println(String.format("%-1s %-19s %-32s %8s %8s %6s", " ", "Endpoint", "Addresses", "SIP sent", "SIP rcvd", "RTP"));
		for (Endpoint endpoint : sipEndpoints)
			out.println(String.format("%-1s %-19s %-32s %8d %8d %6d", endpoint == selected ? "*" : " ", endpoint.address,
				String.join(", ", endpoint.labelCounts.keySet()), endpoint.asSourceCount, endpoint.asDestCount, endpoint.flowCount));
		out.println();
	}
}
