/*
 * Turns the command-line arguments into either a one-off command that ends the program (help,
 * machine id, version, registration, diagnostics bundle, key and certificate work) or stored
 * settings for a run. The constructor builds every Option and registers it in one OptionSet,
 * which both parsers and the usage printer read. handleCommandLine parses args against that set
 * and checks the commands in a fixed order, ahead of and behind the license check; the first
 * command found decides the return value. When no command matched, applyOptions writes the values
 * into the shared Settings singleton. checkRunArgs reuses the same set and applyOptions for runs
 * requested later, but admits only the names in runOptionNames.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Holds the option definitions and the arguments; the caller reads failed and serviceMode after
 * handleCommandLine returns to decide how to end or what to start.
 */
public final class CommandLineRunner {

    /**
     * Set true on the error paths of handleCommandLine (a parse error, a bundle write error, a
     * refused license or edition, a bad option value); other returns leave it as it was.
     */
    boolean failed;
    /**
     * The one OptionSet that handleCommandLine and checkRunArgs parse against and that printUsage
     * lists.
     */
    private Options options;
    /**
     * Kept for the parse in handleCommandLine and for createRunConfig, which joins them into the
     * command line of a diagnostics bundle.
     */
    private String[] args;

    /**
     * Every Option field is looked up by its name on the parsed command line, so the methods
     * below test and read options through these fields rather than through string literals.
     */
    private Option logSip;
    private Option logScenario;
    private Option fromUser;

    private Option genKeys;
    private Option genCrt;
    private Option helpOption;
    private Option localIp;
    private Option localPort;
    private Option localRtpPort;
    private Option maxCalls;
    private Option timeout;
    private Option machineIdOption;
    private Option noProgress;
    private Option noVideo;
    private Option playVideo;
    private Option junitReport;
    private Option csvReport;
    private Option htmlReport;
    private Option jsonReport;
    private Option gate;
    private Option apiPort;
    private Option apiHost;
    private Option apiToken;
    private Option apiKeepSeconds;
    private Option diagFile;
    private Option noChecks;
    // the thread counts for the RTP and the SIP handling of the calls
    private Option rtpThreads;
    private Option sipThreads;
    // the RFC 3261 timers (ms)
    private Option sipT1;
    private Option sipT2;
    // the DSCP marks of the packets we send: SIP signalling and the RTP voice
    private Option dscpSip;
    private Option dscpRtp;
    private Option remoteIp;
    private Option remotePort;
    private Option addCrtOption;
    private Option addTcaOption;
    private Option debugLevel;
    private Option remotePath;
    private Option remoteRtpIp;
    private Option remoteRtpPort;
    private Option scenarioFile;
    private Option serialNumber;
    private Option totalCalls;
    private Option valuesFile;
    private Option valuesOnce;
    private Option cps;
    private Option checkTls;
    private Option noSniCheck;
    private Option noCallId;
    private Option authUser;
    private Option authPassword;
    private Option ipVersion;
    private Option toUser;
    private Option transport;
    private Option versionOption;

    /**
     * Defines the command-line arguments followed by the short description.
     */
    public CommandLineRunner(String[] args) {
        this.args = args;
        options = new Options();
        // Options built with true are the ones later read with getValue or getValues; argName is
        // the placeholder printUsage shows between angle brackets.
        localIp = new Option("lip", true, "Local IP address");
        localIp.setArgName("IP address");
        localPort = new Option("lp", true, "Local SIP port. 5060 by default.");
        localPort.setArgName("port");
        remoteIp = new Option("rip", true, "Remote IP address");
        remoteIp.setArgName("IP address");
        remotePort = new Option("rp", true, "Remote SIP port. 5060 by default.");
        remotePort.setArgName("port");
        localRtpPort = new Option("lrtp", true, "Local RTP port. 6000 by default.");
        localRtpPort.setArgName("port");
        fromUser = new Option("uf", true, "From user name");
        fromUser.setArgName("user");
        toUser = new Option("ut", true, "To user name");
        toUser.setArgName("user");
        authUser = new Option("au", true, "Authentication user name");
        authUser.setArgName("username");
        authPassword = new Option("ap", true, "Authentication password");
        authPassword.setArgName("password");
        noCallId = new Option("noCID", false, "Do not check Call-ID");
        serialNumber = new Option("sn", true, "Serial number to register program");
        serialNumber.setArgName("SN");
        ipVersion = new Option("ip", true, "IP protocol version. v4 by default");
        ipVersion.setArgName("(v4|v6)");
        // The value is turned into a transport only in applyOptions, by
        // SipVariableRegistry.transportFromName.
        transport = new Option("t", true, "Transport protocol. UDP by default. protocol = (UDP|TCP|WS|WSS|TLS)");
        transport.setArgName("protocol");
        remoteRtpIp = new Option("rtp_ip", true, "Remote RTP IP address");
        remoteRtpIp.setArgName("IP address");
        remoteRtpPort = new Option("rtp_port", true, "Remote RTP port");
        remoteRtpPort.setArgName("port");

        scenarioFile = new Option("fs", true, "Scenario file");
        scenarioFile.setArgName("path");
        valuesFile = new Option("fv", true, "Values file");
        valuesFile.setArgName("path");
        // A flag only: applyOptions sets eachRowOnce to true when it is present and never back to
        // false.
        valuesOnce = new Option("fvo", false, "Use each row of the values file once: one call per row, the run ends after the last row");

        cps = new Option("cps", true, "Call generation speed in Calls Per Second");
        cps.setArgName("float");
        maxCalls = new Option("mc", true, "Maximum concurrent calls");
        maxCalls.setArgName("integer");
        totalCalls = new Option("tc", true, "Total number of calls generated");
        totalCalls.setArgName("integer");
        checkTls = new Option("cTLS", false, "Check client's certificate.");
        noSniCheck = new Option("noSNC", false, "Do not check that a server certificate from a public CA is issued for the server's name.");

        // genKeys takes two values, read as val[0] and val[1] in handleCommandLine; the argName
        // "a> <len" becomes "<a> <len>" once printUsage wraps it in angle brackets.
        genKeys = new Option("genKeys", true, "Command to create public and private keys. a = (RSA|DSA|DH|EC), len - key length.");
        genKeys.setArgs(2);
        genKeys.setArgName("a> <len");
        // Four values in the order private key, public key, DN, days, matching val[0] to val[3] in
        // handleCommandLine.
        genCrt = new Option("genCrt", true, "Command to create self signed certificate. k1 - private key, k2 -public key, DN - domain, N - days valid");
        genCrt.setArgs(4);
        genCrt.setArgName("k1> <k2> <DN> <N");
        // Two values: the private key path and the certificate path, passed in that order to
        // CertificateImporter.importPrivateKey.
        addCrtOption = new Option("addCrt", true, "Add own certificate if running as server. " + System.lineSeparator() + "pk - private key path, cp - certificate path");
        addCrtOption.setArgs(2);
        addCrtOption.setArgName("pk> <cp");
        addTcaOption = new Option("addTCA", true, "Add trusted CA. cp - certificate path");
        addTcaOption.setArgs(1);
        addTcaOption.setArgName("cp");
        timeout = new Option("to", true, "Maximum time for scenario to complete.");
        timeout.setArgs(1);
        timeout.setArgName("sec");

        debugLevel = new Option("d", true, "Debug level ERROR|WARN|DEBUG|VERBOSE|OFF (INFO and FINE are accepted too)");
        debugLevel.setArgs(1);
        debugLevel.setArgName("level");
        remotePath = new Option("rpath", true, "Remote path for WS and WSS. Default path is \"\"");
        remotePath.setArgs(1);
        remotePath.setArgName("path");


        logSip = new Option("log", false, "Enable SIP message logging");
        logScenario = new Option("logScen", false, "Enable Scenario progress logging");
        versionOption = new Option("v", false, "Print version");
        // Built with the two-argument constructor, as is -h; both are only tested with hasOption
        // and never read for a value.
        machineIdOption = new Option("m", "Obtain Machine-ID");
        helpOption = new Option("h", "print this message");
        noProgress = new Option("np", false, "Do not print scenario progress.");
        // -nv and -pv both write Settings.videoOn; applyOptions checks -nv last, so when both are
        // given video decoding ends up off.
        noVideo = new Option("nv", false, "Do not decode the received video (the default); video is still offered and sent.");
        playVideo = new Option("pv", false, "Decode the received video (off by default: it is then received and dropped).");
        junitReport = new Option("junit", true, "Write a JUnit XML report to this file (for CI pipelines)");
        csvReport = new Option("report", true, "Write a run metrics report (CSV) to this file");
        htmlReport = new Option("html", true, "Write the run report as an HTML page to this file");
        jsonReport = new Option("json", true, "Write the result of the run as JSON to this file");
        // GateSpec.describeMetrics is called once here, so the help text lists the metric names as
        // GateSpec reports them when this object is built.
        gate = new Option("gate", true, "CI gate: limits on the whole run that alone decide the result, e.g. asr>=99,p95<=300,mos>=4.0. Names: " + GateSpec.describeMetrics());
        gate.setArgName("limits");
        // The port is only range-checked and stored in applyOptions; whether the program becomes a
        // service is decided at the end of handleCommandLine.
        apiPort = new Option("api", true, "Open the control API on this port: GET /status, /metrics, /report, PUT /rate, POST /stop. Without -fs the program is a service: it waits for runs (POST /run)");
        apiPort.setArgName("port");
        apiHost = new Option("apiHost", true, "Address the API listens on. Default 127.0.0.1 (this computer only); 0.0.0.0 opens it to the network");
        apiHost.setArgName("address");
        apiToken = new Option("apiToken", true, "Token every API request must give (Authorization: Bearer <token>). Default: a random one, printed at the start");
        apiToken.setArgName("token");
        apiKeepSeconds = new Option("apiKeep", true, "Keep the API open this many seconds after the run ended, so the final result can be read (POST /stop closes it)");
        apiKeepSeconds.setArgName("sec");
        diagFile = new Option("diag", true, "Write a diagnostics bundle (a zip with the settings, the scenario, the logs, the reports and the call flows; passwords masked) to this file when the run ended. Without -fs and -api: write it now and end");
        diagFile.setArgName("file.zip");
        dscpSip = new Option("dscpSip", true, "Mark the SIP packets with this DSCP for priority in the network: a name (CS3, AF31, EF...) or 0 to 63. Default off");
        dscpSip.setArgName("dscp");
        dscpRtp = new Option("dscpRtp", true, "Mark the RTP packets with this DSCP for priority in the network: a name (EF, AF41...) or 0 to 63. Default off");
        dscpRtp.setArgName("dscp");
        sipT1 = new Option("t1", true, "RFC 3261 T1 in ms (default 500): the first wait before a message of an entry with ;retrans is sent again over UDP; it is sent for 64*T1");
        sipT1.setArgName("ms");
        sipT2 = new Option("t2", true, "RFC 3261 T2 in ms (default 4000): the longest wait between two copies of a request other than INVITE or of a final response to an INVITE");
        sipT2.setArgName("ms");
        sipThreads = new Option("sipThreads", true, "Threads that handle the SIP messages of the calls. Default: a quarter of the cores (at most 8); more carry more calls a second");
        sipThreads.setArgName("n");
        rtpThreads = new Option("rtpThreads", true, "Threads that read the RTP of the calls. Default: half the cores (at most 16); more carry more calls with audio");
        rtpThreads.setArgName("n");
        // A flag that only switches Settings.messageChecks off; leaving it out never switches the
        // checks back on.
        noChecks = new Option("noChecks", false, "Do not check the SIP and SDP of the messages (the checks are on, they only warn: a gate problems==0 fails on them)");

        // An option built above but not added here is missing from the OptionSet that the parsers
        // and printUsage use.
        options.addOption(localIp);
        options.addOption(localPort);
        options.addOption(remoteIp);
        options.addOption(remotePort);
        options.addOption(helpOption);
        options.addOption(machineIdOption);

        options.addOption(fromUser);
        options.addOption(toUser);
        options.addOption(authUser);
        options.addOption(authPassword);
        options.addOption(noCallId);
        options.addOption(serialNumber);
        options.addOption(ipVersion);
        options.addOption(transport);

        options.addOption(remoteRtpIp);
        options.addOption(remoteRtpPort);

        options.addOption(scenarioFile);
        options.addOption(valuesFile);
        options.addOption(valuesOnce);

        options.addOption(cps);
        options.addOption(maxCalls);
        options.addOption(totalCalls);
        options.addOption(localRtpPort);

        options.addOption(checkTls);
        options.addOption(noSniCheck);

        options.addOption(genKeys);
        options.addOption(genCrt);

        options.addOption(logSip);
        options.addOption(logScenario);
        options.addOption(versionOption);

        options.addOption(addCrtOption);
        options.addOption(addTcaOption);

        options.addOption(timeout);
        options.addOption(noProgress);
        options.addOption(noVideo);
        options.addOption(playVideo);
        options.addOption(junitReport);
        options.addOption(csvReport);
        options.addOption(htmlReport);
        options.addOption(jsonReport);
        options.addOption(gate);
        options.addOption(apiPort);
        options.addOption(apiHost);
        options.addOption(apiToken);
        options.addOption(apiKeepSeconds);
        options.addOption(diagFile);
        options.addOption(noChecks);
        options.addOption(rtpThreads);
        options.addOption(sipThreads);
        options.addOption(sipT1);
        options.addOption(sipT2);
        options.addOption(dscpSip);
        options.addOption(dscpRtp);

        options.addOption(debugLevel);
        options.addOption(remotePath);
    }

    /**
     * Prints the help to standard output at a width of 100 columns: first the wrapped syntax line,
     * then a two-column table of the options, then a hint for the capture conversion command.
     */
    private static void printUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        String syntax = "SIPInspector starting options";
        // Wraps System.out without autoflush, so nothing appears until the flush at the end of the
        // table.
        PrintWriter writer = new PrintWriter(System.out);
        // The table follows the options' own order (no comparator); the syntax line is wrapped under
        // its second word and each description starts at the same column.
        formatter.setOptionComparator(null);
        formatter.printHelp(writer, 100, syntax, null, options, formatter.getLeftPadding(), formatter.getDescPadding(), null);
        writer.flush();
        // The writer was flushed first, because it wraps System.out and would otherwise print its
        // buffer after these direct lines.
        System.out.println();
        System.out.println("To convert a capture into a scenario: SIPInspector -pcap2scen <capture.pcap> [options]   (-pcap2scen -h lists the options)");
        
    }

    /**
     * Handles the command line: prints the help, runs the setup commands and
     * stores the run options.
     * @return true when the program ends here, false when a run is to start
     */
    public boolean handleCommandLine() {
        // The order of the checks below decides what a combination does: for example, with both -h
        // and -sn only the help is printed, and -m, -v, -sn and -diag all work before a license is
        // required.
        CommandLineParser parser = new DefaultParser();
        CommandLine cl;

        // A parse error prints the parser's message and the usage, then ends the program as
        // failed.
        try {
            cl = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());

            printUsage(options);
            failed = true;

            return true;
        }

        // Values that belong to no option print the usage and end the program; failed stays
        // unchanged.
        if (cl.getArgs().length != 0) {
            printUsage(options);

            return true;
        }

        // The log level is applied before every command below, so those commands already log at
        // the chosen level.
        if (cl.hasOption(debugLevel.getOpt())) {
            SipLogger.setLevel(SipLogger.parseLevel(cl.getOptionValue(debugLevel.getOpt())));
        }

        if (cl.hasOption(helpOption.getOpt())) {
            printUsage(options);

            return true;
        }

        // Printed before the license check at the end of this chain, so the machine id can be read
        // on a computer that is not registered yet.
        if (cl.hasOption(machineIdOption.getOpt())) {
            System.out.println(Literals.literal02 + ": " + Settings.getInstance().machineId);
                return true;
        }
        if (cl.hasOption(versionOption.getOpt())) {
            System.out.println("Version: " + Literals.literal07 + " " + Literals.literal08);
            // A null edition prints "not registered", TRIAL prints the end date worked out from
            // the stored serial number, and any other edition prints its label.
            LicenseEdition edition = EditionInfo.editionOf(Settings.getInstance().machineId, Settings.getInstance().serialNumber);
            System.out.println("Edition: " + (edition == null ? "not registered"
                    : edition == LicenseEdition.TRIAL
                            ? "Trial until the end of " + EditionInfo.parseTrialDate(Settings.getInstance().serialNumber) + " UTC"
                            : edition.label));
            return true;
        }
        
        if (cl.hasOption(serialNumber.getOpt())) {
            // The serial number is stored in Settings before activation is tried; the program ends
            // whether activation succeeds or not, and only the printed message differs.
            Settings.getInstance().serialNumber = cl.getOptionValue(serialNumber.getOpt());
            if (!LicenseActivator.activateLicense(Settings.getInstance().machineId, Settings.getInstance().serialNumber)) {
                System.out.println(Literals.literal01);
            } else {
                System.out.println(Literals.literal09);
            }

            return true;
        }
        // write the diagnostics bundle and end, before the license is checked
        if (cl.hasOption(diagFile.getOpt()) && !cl.hasOption(scenarioFile.getOpt()) && !cl.hasOption(apiPort.getOpt())) {
            try {
                // createRunConfig gets null counters here because no run has taken place; with -fs
                // or -api the path is instead stored by applyOptions and used when the run has
                // ended.
                File bundle = DiagnosticsBundle.writeBundle(
                        new File(cl.getOptionValue(diagFile.getOpt())), createRunConfig(null));
                System.out.println("Diagnostics bundle: " + bundle.getAbsolutePath());
            } catch (IOException e) {
                System.out.println("The diagnostics bundle could not be written: " + e.getMessage());
                failed = true;
            }

            return true;
        }
        // Activation is tried with the machine id and serial number stored in Settings; on failure
        // the message depends on whether a serial number was given at all, and the machine id is
        // printed in both cases.
        if (!LicenseActivator.activateLicense(Settings.getInstance().machineId, Settings.getInstance().serialNumber)) {
            String machineId = Settings.getInstance().machineId;
            String serial = Settings.getInstance().serialNumber;
            System.out.println(Literals.literal03);
            if (!EditionInfo.isFilled(serial)) {
                System.out.println("SIP Inspector needs a serial number for this computer.");
                System.out.println("  Try it free for 5 days:  https://www.calltool.example/trial?mid=" + machineId);
                System.out.println("  Buy a license:           https://www.calltool.example/buy");
                System.out.println("The serial number comes by email. Register it with: "
                        + (System.getProperty("os.name", "").startsWith("Windows") ? "SIPInspDlxCLI.exe" : "./SIPInspDlx")
                        + " -sn <serial number>");
            } else {
                System.out.println(Literals.literal15);
            }
            System.out.println(Literals.literal02 + ": " + machineId);
            System.out.println(Literals.literal01);
            failed = true;
            return true;
        }
        // A null edition passes this check; only an edition whose cli flag is false ends the
        // program here.
        if (EditionInfo.getEdition() != null && !EditionInfo.getEdition().cli) {
            System.out.println("The command line and the API are in the Pro and Unlimited editions; this computer has the "
                    + EditionInfo.getEdition().label + " edition, which runs scenarios from the window. Upgrade at https://www.calltool.example/buy");
            failed = true;
            return true;
        }
        if (cl.hasOption(genKeys.getOpt())) {
            String[] val = cl.getOptionValues(genKeys.getOpt());
            // The progress printer runs as its own thread while the keys are generated; finished
            // is set and the thread joined before the result line, which starts with a backspace.
            ProgressPrinter progress = new ProgressPrinter();
            try {
                progress.start();
                // A key length that is not a number makes parseInt throw, which the catch below
                // reports like any other failure.
                KeyPairDialog.generateKeys(val[0], Integer.parseInt(val[1]));
                progress.finished = true;
                progress.join();
                System.out.println("\b" + Literals.literal09);
            } catch (Exception ex) {
                progress.finished = true;
                System.out.println(Literals.literal01);
                System.out.println(ex.getMessage());
            }

            return true;
        }
        if (cl.hasOption(genCrt.getOpt())) {
            String[] val = cl.getOptionValues(genCrt.getOpt());
            try {
                String dn = val[2];
                String exp = val[3];
                String priv = val[0];
                String pub = val[1];
                // Any exception from the generation is caught and printed after the failure
                // message, and the program ends either way.
                SelfSignedCertDialog.generateCertificate(dn, exp);
                System.out.println(Literals.literal09);
            } catch (Exception ex) {
                System.out.println(Literals.literal01);
                System.out.println(ex.getMessage());
            }
            return true;
        }
        if (cl.hasOption(addCrtOption.getOpt())) {
            String[] val = cl.getOptionValues(addCrtOption.getOpt());
            // The keystore path is relative, so it is resolved against the working directory the
            // program was started from.
            boolean succeed = CertificateImporter.importPrivateKey(val[0], val[1], "./security/SIPInspKeystore.jks");
            System.out.println(succeed ? Literals.literal09 : Literals.literal01);
            return true;
        }
        if (cl.hasOption(addTcaOption.getOpt())) {
            String val = cl.getOptionValue(addTcaOption.getOpt());
            boolean succeed = CertificateImporter.importCertificate(val);
            System.out.println(succeed ? Literals.literal09 : Literals.literal01);
            return true;
        }
        try {
            // resetClient is true here, so client mode comes only from -rip or -rtp_ip on this
            // command line; any exception (an unknown host, a bad number, a range check) prints
            // its message and ends the program as failed.
            applyOptions(cl, true);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            failed = true;

            return true;
        }
        // -api without a scenario file waits for runs requested over the API
        serviceMode = Settings.getInstance().apiPort != 0 && !cl.hasOption(scenarioFile.getOpt());
        // False tells the caller to go on: to start the run, or the service when serviceMode is
        // set.
        return false;
    }

    /**
     * Builds the facts that go into a diagnostics bundle: the command line
     * and the given call counters.
     */
    public DiagnosticsOptions createRunConfig(CallDatabase counters) {
        // counters may be null, as in the diagnostics-only path of handleCommandLine.
        DiagnosticsOptions config = new DiagnosticsOptions();
        // The arguments are joined with single spaces, so the bundle shows the command line as it
        // was given to the constructor.
        config.commandLine = String.join(" ", args);
        config.runCounters = counters;
        return config;
    }


    /**
     * The option names a run request may carry; the report, API, diagnostics, license, key and
     * certificate options are absent, so checkRunArgs rejects them. A new run option needs its
     * Option name added here as well.
     */
    private static final Set<String> runOptionNames = new HashSet<>(Arrays.asList(
            "lip", "lp", "rip", "rp", "lrtp", "uf", "ut", "au", "ap", "noCID", "ip",
            "t", "rtp_ip", "rtp_port", "fs", "fv", "fvo", "cps", "mc", "tc", "cTLS", "noSNC",
            "to", "rpath", "log", "logScen", "pv", "nv", "gate", "noChecks", "dscpSip", "dscpRtp", "rtpThreads",
            "sipThreads", "t1", "t2"));
    /**
     * Set only at the end of handleCommandLine; false on every path that ends the program.
     */
    boolean serviceMode;

    /**
     * Checks and stores the options of a run. Only the options that describe
     * a run are accepted; the licensing and setup commands are not. Returns a
     * message naming the problem, or null when the options were stored.
     */
    public String checkRunArgs(String[] argv) {
        CommandLine cl;
        try {
            // A new parser on the same OptionSet, so the option definitions and their value counts
            // are the ones the command line used.
            cl = new DefaultParser().parse(options, argv);
        } catch (ParseException e) {
            return e.getMessage();
        }
        if (cl.getArgs().length != 0) {
            return "a value without an option: " + String.join(" ", cl.getArgs());
        }
        // Every given option is checked before any is applied, so a request naming a refused
        // option changes no settings.
        Collection given = Arrays.asList(cl.getOptions());
        Option[] givenOptions = (Option[]) given.toArray(new Option[given.size()]);
        for (Option o : givenOptions) {
            if (!runOptionNames.contains(o.getOpt())) {
                return "-" + o.getOpt() + " cannot be given to a run";
            }
        }
        try {
            // resetClient is false, so client mode keeps its value from earlier runs unless -rip
            // or -rtp_ip is given. applyOptions writes step by step: with "-lp 5070 -t2 5" the
            // port is already stored when the -t2 check throws.
            applyOptions(cl, false);
        } catch (Exception e) {
            // Some exceptions carry no message, so their toString is returned instead, keeping the
            // non-null return that marks a failure.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return null;
    }

    // reads an option that counts milliseconds; absent keeps the default
    private static int millisOption(CommandLine cl, Option opt, int fallback) {
        if (!cl.hasOption(opt.getOpt())) {
            return fallback;
        }
        try {
            // The value is trimmed first, so " 250" is accepted.
            int ms = Integer.parseInt(cl.getOptionValue(opt.getOpt()).trim());
            // Only 10 to 60000 inclusive passes; "5", "70000" and "abc" all end at the same
            // exception below.
            if (ms >= 10 && ms <= 60000) {
                return ms;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("-" + opt.getOpt() + ": give milliseconds from 10 to 60000");
    }

    // reads a -dscpSip / -dscpRtp option (a name or 0..63); absent keeps the default
    private static int dscpOption(CommandLine cl, Option opt, int fallback) {
        if (!cl.hasOption(opt.getOpt())) {
            return fallback;
        }
        try {
            // DscpMarker's message is kept but prefixed with the option, for example "-dscpRtp: "
            // followed by the parser's text.
            return DscpMarker.parseDscp(cl.getOptionValue(opt.getOpt()));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("-" + opt.getOpt() + ": " + e.getMessage());
        }
    }

    /**
     * Stores the given options into the settings; an option left out keeps
     * the value it has now. With resetClient the client mode is switched off
     * first, so that only -rip or -rtp_ip switch it on.
     */
    private void applyOptions(CommandLine cl, boolean resetClient) throws UnknownHostException {
        // Only handleCommandLine resets client mode; runs requested through checkRunArgs keep the
        // value left by the previous run.
        if (resetClient) {
            Settings.getInstance().clientMode = false;
        }

        // Each value below is written only when its option is present, so an option left out keeps
        // the value Settings already holds.
        if (cl.hasOption(fromUser.getOpt())) {
            Settings.getInstance().fromUsername = cl.getOptionValue(fromUser.getOpt());
        }
        if (cl.hasOption(toUser.getOpt())) {
            Settings.getInstance().toUsername = cl.getOptionValue(toUser.getOpt());
        }
        if (cl.hasOption(authUser.getOpt())) {
            Settings.getInstance().userName = cl.getOptionValue(authUser.getOpt());
        }
        if (cl.hasOption(authPassword.getOpt())) {
            Settings.getInstance().password = cl.getOptionValue(authPassword.getOpt());
        }

        if (cl.hasOption(localIp.getOpt())) {
            // getByName may look up a host name; an UnknownHostException leaves this method, and
            // the callers report it as the option error.
            Settings.getInstance().localAddress = InetAddress.getByName(cl.getOptionValue(localIp.getOpt()));
        }
        if (cl.hasOption(localPort.getOpt())) {
            Settings.getInstance().localPort = Integer.parseInt(cl.getOptionValue(localPort.getOpt()));
        }
        if (cl.hasOption(localRtpPort.getOpt())) {
            Settings.getInstance().mediaPort = Integer.parseInt(cl.getOptionValue(localRtpPort.getOpt()));
        }
        if (cl.hasOption(remoteIp.getOpt())) {
            // The address is resolved through DnsSrvResolver while remoteHost keeps the text as
            // given; giving a remote address is what turns client mode on.
            Settings.getInstance().remoteAddress = DnsSrvResolver.resolveHost(cl.getOptionValue(remoteIp.getOpt()));
            Settings.getInstance().remoteHost = cl.getOptionValue(remoteIp.getOpt());
            Settings.getInstance().clientMode = true;
        }
        if (cl.hasOption(remotePort.getOpt())) {
            Settings.getInstance().remotePort = Integer.parseInt(cl.getOptionValue(remotePort.getOpt()));
        }

        if (cl.hasOption(scenarioFile.getOpt())) {
            Settings.getInstance().scenarioPath = cl.getOptionValue(scenarioFile.getOpt());
        }
        // write a JUnit XML report to a file
        if (cl.hasOption(junitReport.getOpt())) {
            Settings.getInstance().junitPath = cl.getOptionValue(junitReport.getOpt());
        }
        // write the run metrics as CSV to a file
        if (cl.hasOption(csvReport.getOpt())) {
            Settings.getInstance().reportPath = cl.getOptionValue(csvReport.getOpt());
        }
        // write the run report as an HTML page to a file
        if (cl.hasOption(htmlReport.getOpt())) {
            Settings.getInstance().htmlPath = cl.getOptionValue(htmlReport.getOpt());
        }
        // write the result of the run as JSON to a file
        if (cl.hasOption(jsonReport.getOpt())) {
            Settings.getInstance().jsonPath = cl.getOptionValue(jsonReport.getOpt());
        }
        // limits on the whole run that alone decide the result
        if (cl.hasOption(gate.getOpt())) {
            // The parsed gate replaces any earlier one; a parse error from GateSpec leaves this
            // method before any later option is applied.
            Settings.getInstance().callConfig = GateSpec.parse(cl.getOptionValue(gate.getOpt()));
        }
        // the port of the control API
        if (cl.hasOption(apiPort.getOpt())) {
            // The value is trimmed before parsing; text that is not a number throws
            // NumberFormatException, and 0 or anything above 65535 is refused.
            int port = Integer.parseInt(cl.getOptionValue(apiPort.getOpt()).trim());
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException("-api: the port must be 1 to 65535, not " + port);
            }
            Settings.getInstance().apiPort = port;
        }

        // the address the control API listens on
        if (cl.hasOption(apiHost.getOpt())) {
            Settings.getInstance().apiHost = cl.getOptionValue(apiHost.getOpt()).trim();
        }
        
        // the token the control API demands from every request
        if (cl.hasOption(apiToken.getOpt())) {
            // The length is counted after trimming, so a token of seven characters padded with
            // spaces is still refused.
            String token = cl.getOptionValue(apiToken.getOpt()).trim();
            if (token.length() < 8) {
                throw new IllegalArgumentException("-apiToken: the token must have at least 8 characters");
            }
            Settings.getInstance().apiToken = token;
        }

        // keep the control API open after the run ended
        if (cl.hasOption(apiKeepSeconds.getOpt())) {
            // A negative count is raised to 0, so "-apiKeep -5" keeps nothing open after the run.
            Settings.getInstance().apiKeepSeconds = Math.max(0, Integer.parseInt(cl.getOptionValue(apiKeepSeconds.getOpt()).trim()));
        }

        // write the diagnostics bundle to this file when the run ended
        if (cl.hasOption(diagFile.getOpt())) {
            Settings.getInstance().diagnosticsPath = cl.getOptionValue(diagFile.getOpt());
        }

        // turn off the SIP and SDP checks of the messages
        if (cl.hasOption(noChecks.getOpt())) {
            Settings.getInstance().messageChecks = false;
        }

        // the RFC 3261 timers from the command line
        Settings.getInstance().sipTimerT1Ms = millisOption(cl, sipT1, Settings.getInstance().sipTimerT1Ms);
        Settings.getInstance().sipTimerT2Ms = millisOption(cl, sipT2, Settings.getInstance().sipTimerT2Ms);
        if (Settings.getInstance().sipTimerT2Ms < Settings.getInstance().sipTimerT1Ms) {
            throw new IllegalArgumentException("-t2 (" + Settings.getInstance().sipTimerT2Ms
                    + " ms) must not be shorter than -t1 (" + Settings.getInstance().sipTimerT1Ms + " ms)");
        }

        // the thread counts; a bad value is an error
        if (cl.hasOption(sipThreads.getOpt())) {
            // Text that is not a number becomes 0, so it fails on the same range check and message
            // as an out-of-range count; sipThreads takes 1 to 64.
            int n;
            try {
                n = Integer.parseInt(cl.getOptionValue(sipThreads.getOpt()).trim());
            } catch (NumberFormatException e) {
                n = 0;
            }
            if (n <= 0 || n > 64) {
                throw new IllegalArgumentException("-sipThreads: give a number of threads from 1 to 64");
            }
            Settings.getInstance().sipThreads = n;
        }

        // The same rule as for the SIP threads, but the range is 1 to 256.
        if (cl.hasOption(rtpThreads.getOpt())) {
            int n;
            try {
                n = Integer.parseInt(cl.getOptionValue(rtpThreads.getOpt()).trim());
            } catch (NumberFormatException e) {
                n = 0;
            }
            if (n <= 0 || n > 256) {
                throw new IllegalArgumentException("-rtpThreads: give a number of threads from 1 to 256");
            }
            Settings.getInstance().rtpThreads = n;
        }

        // the packets priority marks from the command line
        Settings.getInstance().sipDscp = dscpOption(cl, dscpSip, Settings.getInstance().sipDscp);
        Settings.getInstance().rtpDscp = dscpOption(cl, dscpRtp, Settings.getInstance().rtpDscp);
        if (cl.hasOption(valuesFile.getOpt())) {
            Settings.getInstance().valuesDirectory = cl.getOptionValue(valuesFile.getOpt());
        }
        // logEnabled becomes true for any value except exactly "v6", so "v4", "V6" and "4" all
        // give true.
        if (cl.hasOption(ipVersion.getOpt())) {
            Settings.getInstance().logEnabled = !cl.getOptionValue(ipVersion.getOpt()).contentEquals("v6");
        }

        // the local address decides the IP version
        if (cl.hasOption(localIp.getOpt())) {
            boolean localIsV4 = Settings.getInstance().localAddress instanceof Inet4Address;
            boolean ipSwitch = cl.hasOption(ipVersion.getOpt());
            if (ipSwitch && Settings.getInstance().logEnabled != localIsV4) {
                throw new IllegalArgumentException("-ip " + cl.getOptionValue(ipVersion.getOpt())
                        + " does not go with the local address " + cl.getOptionValue(localIp.getOpt())
                        + ", which is an IPv" + (localIsV4 ? "4" : "6") + " address");
            }
            Settings.getInstance().logEnabled = localIsV4;
        }

        if (cl.hasOption(transport.getOpt())) {
            Settings.getInstance().transport = SipVariableRegistry.transportFromName(cl.getOptionValue(transport.getOpt()));
        }
        if (cl.hasOption(cps.getOpt())) {
            // The rate is a float, so fractional rates such as 0.5 are accepted.
            Settings.getInstance().callsPerSecond = Float.parseFloat(cl.getOptionValue(cps.getOpt()));
        }
        if (cl.hasOption(maxCalls.getOpt())) {
            Settings.getInstance().maxConcurrent = Integer.parseInt(cl.getOptionValue(maxCalls.getOpt()));
        }
        if (cl.hasOption(totalCalls.getOpt())) {
            Settings.getInstance().totalCalls = Integer.parseInt(cl.getOptionValue(totalCalls.getOpt()));
        }
        // Like -rip, a remote RTP address switches client mode on even without a remote SIP
        // address.
        if (cl.hasOption(remoteRtpIp.getOpt())) {
            Settings.getInstance().remoteRtpAddress = InetAddress.getByName(cl.getOptionValue(remoteRtpIp.getOpt()));
            Settings.getInstance().clientMode = true;
        }
        if (cl.hasOption(remoteRtpPort.getOpt())) {
            Settings.getInstance().remoteRtpPort = Integer.parseInt(cl.getOptionValue(remoteRtpPort.getOpt()));
        }
        // The flag options from here on only ever set their field one way; leaving a flag out does
        // not undo it, so a flag given for one run stays in effect for later runs requested
        // through checkRunArgs.
        if (cl.hasOption(checkTls.getOpt())) {
            Settings.getInstance().mutualTlsRequired = true;
        }
        // -noSNC switches off only the certificate name check
        if (cl.hasOption(noSniCheck.getOpt())) {
            Settings.getInstance().verifyServerName = false;
        }
        if (cl.hasOption(noCallId.getOpt())) {
            Settings.getInstance().checkCallId = false;
        }
        if (cl.hasOption(valuesOnce.getOpt())) {
            Settings.getInstance().eachRowOnce = true;
        }

        if (cl.hasOption(logSip.getOpt())) {
            Settings.getInstance().sipLogging = true;
        }
        if (cl.hasOption(logScenario.getOpt())) {
            Settings.getInstance().scenarioLogging = true;
        }
        // Whole seconds only; a non-number throws NumberFormatException out of this method.
        if (cl.hasOption(timeout.getOpt())) {
            Settings.getInstance().timeoutSeconds = Integer.parseInt(cl.getOptionValue(timeout.getOpt()));
        }
        if (cl.hasOption(noProgress.getOpt())) {
            Settings.getInstance().verbose = true;
        }
        if (cl.hasOption(playVideo.getOpt())) {
            Settings.getInstance().videoOn = true;
        }
        // Checked after -pv, so -nv wins when both are given.
        if (cl.hasOption(noVideo.getOpt())) {
            Settings.getInstance().videoOn = false;
        }
        if (cl.hasOption(remotePath.getOpt())) {
            Settings.getInstance().logFile = cl.getOptionValue(remotePath.getOpt());
        }
    }
}
