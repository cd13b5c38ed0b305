/*
 * Drives SIP scenario test runs, either one run from the command line or many runs handed over by
 * an HTTP API. The constructor parses the arguments. run() then either makes one run or enters
 * serviceMode(), which blocks on the commands queue and makes one run per accepted request. Every
 * run goes through runSafely() into runScenario(). That method opens the transport, loads the
 * scenario, starts the packet, call and pause threads, and waits until checkAllCallsDone()
 * interrupts it, a timeout passes, or a stop or signal arrives; it then reports and calls
 * cleanup(). startRunFromApi(), requestStop() and the run share the running, runPending and
 * stoppedByApi flags under this object's lock, so a stop goes to the run that is pending or going
 * on.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class includes the CLI interface of the program
 */
public final class RunController extends Thread implements CallHost {

    /**
     * Parses the command line, later also checks the arguments of API runs with checkRunArgs() and
     * builds the run configuration for the diagnostics bundle.
     */
    private CommandLineRunner cli;
    /**
     * The thread that starts the calls of the scenario
     */
    volatile CallGenerator listener = null;
    /**
     * The thread that handles the received packets
     */
    private PacketReceiver rxHandler = null;

    /**
     * Replaced by a new table at the start of each run and set to null when the API accepts a run;
     * ApiControl reads it, so it can be null between runs.
     */
    volatile CallDatabase callDatabase;
    /** The live monitoring API; null when not requested */
    private ApiServer apiServer;
    /**
     * Opened anew by every runScenario() according to the transport setting, and closed by
     * cleanup() or when the scenario fails to load.
     */
    private SipTransport transport;
    /**
     * Set to null at the start of each run and created only when no stop came before the threads
     * start, which is why cleanup() checks each for null.
     */
    private CallMaintainer receiver = null;
    private PauseScheduler sender = null;
    /**
     * Holds only RtpSender objects added by getTransportFor(); every loop over it casts each
     * element back to RtpSender.
     */
    private Vector calls = new Vector();

    /**
     * Starts each run as Literals.literal10 and becomes Literals.literal09 only in
     * checkAllCallsDone(); without a call configuration, only the latter can give exit code 0.
     */
    private volatile String result;

    /**
     * Creates the main program object and parses the given options; the goal, and thereby the run itself, is decided later
     * @param args the command line arguments
     */
    public RunController(String[] args) {
        cli = new CommandLineRunner(args);
        // Registers this object in the shared settings as the handler before any run starts.
        Settings.getInstance().handler=this;

    }

    /**
     * Set when all calls are done
     */
    private volatile boolean allCallsDone=false;
    /**
     * Set if the run was ended by a signal (e.g. Ctrl-C), not by itself.
     */
    volatile boolean interruptedBySignal=false;
    /**
     * Set if POST /stop asked the run to end
     */
    private volatile boolean stoppedByApi=false;
    /**
     * True while a run is being executed; stoppedByApi is then a request for this run.
     * Checked and set in the same synchronized block, so a stop can get neither lost nor
     * carried over to the next run
     */
    private boolean running;
    /**
     * The exit code of the program
     */
    public volatile int exitCode=0;

    /**
     * Creates and starts the RTP sender for a stream and adds it to the list of senders
     * @param listener the source name of the stream
     * @return the RTP sender for that stream
     */
    @Override
    public final RtpSender getTransportFor(String listener) {
        // A new sender is made on every call, even for a name that already has one, and
        // getTransport() later returns the first match in list order. The sender is started at the
        // highest thread priority before it is listed.
        RtpSender rtpSender=new RtpSender(transport,listener);
        rtpSender.setPriority(MAX_PRIORITY);
        rtpSender.start();
        calls.add(rtpSender);
        return rtpSender;
    }

    /**
     * Reads a scenario file: an entry starts with a line that has "---------" from its second character on
     * @param path the scenario file
     * @return the loaded entries, or null when the file could not be read or has no entries
     */
    private static EntryRegistry loadScenario(String path) {
        // Collects the lines of one entry, each ending in CRLF, and parses the block, closed by
        // closeEntry, when the next marker line or the end of the file arrives. Example: lines 'x',
        // ' ---------A', 'a1', '', ' ---------B' give the entries ' ---------A\r\na1\r\n\r\n' and
        // ' ---------B\r\n\r\n', and 'x' is dropped.
        StringBuilder text=new StringBuilder(4096);
        // The entries are added through the static EntryRegistry.addEntry(), not through this
        // object, which serves as the non-null result of a successful load.
        EntryRegistry registry=new EntryRegistry();
        try (BufferedReader reader=new BufferedReader(new FileReader(path))) {
            boolean inEntry=false;
            String line;
            while ((line=reader.readLine())!=null) {
                // Before the first entry, only lines that contain the marker anywhere get through;
                // everything else, such as a file header, is skipped.
                if (!inEntry && !line.contains("---------"))
                    continue; // skip everything before the first entry
                // The marker must start at index 1, so the first character of the line can be
                // anything.
                if (line.startsWith("---------",1)) {
                    if (inEntry) { // a new entry starts: the collected one is complete
                        EntryRegistry.addEntry(ScenarioEntry.parse(closeEntry(text)));
                        text.setLength(0);
                        text.append(line).append("\r\n");
                        continue;
                    }
                    inEntry=true;
                }
                text.append(line).append("\r\n");
            }
            // The last entry has no marker after it, so it is parsed here.
            if (inEntry) {
                EntryRegistry.addEntry(ScenarioEntry.parse(closeEntry(text)));
            }
            int legacyCount;
            // Counts the messages written with the older retransmission field and warns once with
            // that number, in singular or plural.
            if ((legacyCount=SipMessage.takeRetxDropCount())>0) {
                SipLogger.logWarning("Scenario file "+path+": "+legacyCount+(legacyCount==1?" message has":" messages have")
                        +" ;ReTxCnt of the earlier format, run as ;retrans (RFC 3261 timers with -t1 and -t2, not a fixed number of copies); write ;retrans in the file, or open and save it in the GUI");
            }
            // A file with no marker line ends with null, just like an unreadable one, so
            // runScenario() ends the run with exit code 2.
            if (EntryRegistry.countEntries()==0) {
                System.out.println("Scenario file contains no entries");
                SipLogger.logSevere("Scenario file "+path+" contains no entries");
                return null;
            }
            return registry;
        } catch (Exception ex) {
            // Any exception, including a failure while parsing an entry, counts as a failed load
            // and returns null.
            System.out.println("Troubles loading scenario file");
            SipLogger.logErrorWithCause("Scenario file "+path+" could not be loaded",ex);
            return null;
        }
    }

    /**
     * An entry's text as the editor reads it back: the blank lines before the next marker (Save
     * writes them between entries) are not the entry's, and it is closed by a CRLF and, when it
     * has no body (no line after a blank line), by the blank line that ends its headers
     */
    private static String closeEntry(StringBuilder text) {
        String entry=text.toString().replaceAll("(\\r\\n)+$","");
        return entry+(entry.matches("(?s).*\\r\\n[^\\r\\n]+\\r\\n\\r\\n.*")?"\r\n":"\r\n\r\n");
    }

    /**
     * Stops the run threads and the RTP senders, closes the network socket and
     * clears the call table.
     */
    private void cleanup() {
        // The transport is closed before the threads are told to stop. The threads are only asked
        // to stop and are not joined; only rxHandler is also interrupted, which ends a sleep or
        // wait it may be in.
        if (transport!=null)
            transport.close();
        if (rxHandler!=null) {
            rxHandler.requestStop();
            rxHandler.interrupt();
        }
        if (listener!=null)
            listener.requestStop();
        if (receiver!=null)
            receiver.stopRequested=true;
        if (sender!=null)
            sender.requestStop();
        // The RTP senders are stopped and dropped, then the call table is cleared; callDatabase
        // itself stays set, so the API can still reach it.
        stopCalls();
        if (callDatabase!=null)
            callDatabase.clear();
    }

    /**
     * Stops the RTP senders of all streams
     */
    private void stopCalls() {
        // Every element must be an RtpSender, or the cast throws.
        for (Object obj: calls) {
            RtpSender rtpSender = (RtpSender) obj;
            rtpSender.stopSending();
        }
        calls.clear();
    }

    /**
     * Ends the wait of the run once all calls are started and none is active any more
     * @return true when all calls are done
     */
    @Override
    public final boolean checkAllCallsDone() {
        // Both conditions are needed: if no call is active but some are not yet started, the run
        // goes on.
        if (callDatabase.isLimitReached() && callDatabase.isIdle()) {
            ProgressPrinter.requestRedraw();
            result=Literals.literal09;
            allCallsDone=true;
            // result and allCallsDone are set before the interrupt, so the catch in runScenario()
            // sees the run as done and logs no error.
            interrupt();
            return true;
        }
        return false;
    }

    /**
     * Nothing happens when the last call is started; the run ends through checkAllCallsDone().
     */
    @Override
    public final void onAllCallsStarted() {
    }

    @Override
    public final void markChanged(ScenarioEntry entry) {
        // A changed entry only marks the progress table for a redraw; the counts are read
        // from the entries when the table is drawn.
        ProgressPrinter.requestRedraw();
    }

    @Override
    public final CallDatabase getCallTable() {
        return callDatabase;
    }

    @Override
    public final CallGenerator getCallGenerator() {
        return listener;
    }

    /**
     * Returns the live list of RTP senders, not a copy.
     */
    @Override
    public final Vector getSockets() {
        return calls;
    }

    /**
     * The transport of the current run, which each runScenario() replaces.
     */
    @Override
    public final SipTransport getReceiverSlot() {
        return transport;
    }

    /**
     * Finds the RTP sender for a given stream
     * @param streamArg name of the stream
     * @return the sender that matches that stream or null if not matching found
     */
    @Override
    public final RtpSender getTransport(String streamArg) {

        // A built-in source name must match exactly, ignoring case; any other name matches as a
        // case-insensitive substring, so 'cam' finds 'USB Camera'. The first match in list order
        // wins.
        for (Object obj:calls) {
            RtpSender rtpSender = (RtpSender) obj;
            if (RtpSender.isBuiltinSource(streamArg) ? rtpSender.sourceName.equalsIgnoreCase
                     (streamArg) : rtpSender.sourceName.toLowerCase().contains(streamArg.toLowerCase())) {
                return rtpSender;
            }
        }

        return null;
    }

    @Override
    public final void forgetCallKey(SrtpSession engine) {
        // The session is removed from every sender, because nothing records which senders use it.
        synchronized (calls) {
            for (Object obj:calls) {
                RtpSender rtpSender = (RtpSender) obj;
                rtpSender.removeClient(engine);
            }
        }
    }

    /**
     * Handles the command line, then either serves runs from the API
     * ({@link RunController#serviceMode()}) or executes one run
     * ({@link RunController#runSafely()})
     */
    @Override
    public final void run() {

        // When handling the command line already did the whole job, the program ends here, with
        // exit code 2 only if that handling failed.
        boolean scenarioMode=cli.handleCommandLine();
        if (scenarioMode) {
            if (cli.failed)
                exitCode=2;
            return;
        }
        if (cli.serviceMode) {
            serviceMode();
            return;
        }
        // A single run, whose exit code becomes the program's.
        exitCode=runSafely();
        if (apiServer!=null) {
            // The run's result is published first. The API then stays up for at most
            // apiKeepSeconds, or until the stop latch opens. After a signal this wait is skipped,
            // because the shutdown hook joins this thread for at most 10 seconds.
            apiServer.finishCurrentRun();
            // keep the API open a while after the run for the final result
            int hold=Settings.getInstance().apiKeepSeconds;
            if (hold > 0 && !interruptedBySignal) {
                System.out.println("The API stays open "+hold+" s for the final result"+
                                      " (POST /stop closes it)");
                try {
                    // An interrupt ends the wait early, and the server is stopped anyway.
                    apiServer.stopLatch.await(hold, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                }
            }
            apiServer.stopServer();
        }


    }

    /**
     * The API service mode: waits for the runs that the API hands over and executes
     * them one at a time, until POST /shutdown or a signal ends it
     */
    private void serviceMode() {
        // verbose is set before the defaults are copied, so every run restored from savedSettings
        // also prints no progress table.
        apiMode=true;
        Settings settings=Settings.getInstance();
        settings.verbose=true;
        savedSettings=settings.copy();
        // With no API there is nothing to take runs from, so if it cannot be opened the service
        // ends with exit code 2.
        if (!openApi()) {
            exitCode=2;
            return;
        }
        addShutdownHook2();
        System.out.println("Service: waiting for runs (POST /run); POST /shutdown or Ctrl-C ends it");
        SipLogger.logInfo("Service started: waiting for runs on the API, base settings: "+settings.describe());
        // Each turn waits for one command, makes one run and restores the defaults. After an
        // interrupt, such as the one the shutdown hook causes, the loop checks its flags again.
        while (!interruptedBySignal && !ending) {
            Integer command;
            try {
                command=(Integer) commands.take();
            } catch (InterruptedException ex) {
                continue;
            }
            // The start command is the boxed 1, while ApiControl.reset() offers STOP_SIGNAL, which
            // ends the loop.
            if (command==STOP_SIGNAL) {
                break;
            }
            // failureReason is only set on paths that keep a run from going through (socket,
            // scenario, API, uncaught error). A run that just fails its verdict returns 1 without
            // a reason, and this loop does not mark it failed.
            failureReason=null;
            if (runSafely()!=0 && failureReason!=null) {
                TestRun lastRun=apiServer.getLastRun();
                if (lastRun!=null) {
                    lastRun.errorMessage=failureReason;
                    lastRun.status="failed";
                    lastRun.endTime=System.currentTimeMillis();
                }
            }
            // Restoring the settings and clearing runPending under the lock keeps
            // startRunFromApi() from accepting a new run before the defaults are back.
            synchronized (this) {
                Settings.getInstance().copyFrom(savedSettings); // the next run starts from the defaults again
                runPending=false;
                Thread.interrupted(); // any stray interrupt must not reach the next run
            }
            // Closes the API's record of the run only after the settings are restored.
            apiServer.finishCurrentRun();
        }
        SipLogger.logInfo("Service ended ("+(interruptedBySignal?"a signal":"POST /shutdown")+")");
        System.out.println("Service ended");
        apiServer.stopServer();
        // Ending the service counts as success.
        exitCode=0;
    }

    /**
     * Executes a run never letting the program die with an uncaught error: an error is
     * logged, the sockets and the log are closed and the exit code is 1.
     * @return the program exit code ({@link RunController#runScenario()})
     */
    private int runSafely() {
        // Catches Throwable, not only exceptions, so even an Error thrown inside runScenario()
        // leads to cleanup and exit code 1.
        try {
            return runScenario();
        } catch (Throwable error) {
            SipLogger.logSevere("The run ended with an error", error);
            System.out.println("The run ended with an error: "+error);
            failureReason="the run ended with an error: "+error;
            // A failure while cleaning up is logged and swallowed, so the exit code stays 1.
            try {
                // close the calls, the socket and the log
                cleanup();
                SipTransport.closeLogFile();
            } catch (Throwable closeError) {
                SipLogger.logSevere("The run could not be closed after the error",
                        closeError);
            }
        }
        return 1;
    }

    /**
     * One complete run: open the socket, run the scenario, report the result,
     * close.
     * @return the program exit code (0 - clean, 1 - failed, 2 - the socket, the
     * scenario or the API could not be opened)
     */
    private int runScenario() {
        // Every per-run field is reset first, because in service mode this object makes many runs
        // in turn.
        allCallsDone=false;
        result=Literals.literal10;
        calls.clear();
        listener=null;
        rxHandler=null;
        receiver=null;
        sender=null;
        SipLogger.logInfo("Run settings: "+Settings.getInstance().describe());

// Here we open the network socket
        boolean createdSocket=false;
        // No socket is made without a local address; SipTransport.open gives null then.
        transport=SipTransport.open();
        createdSocket=transport!=null;

        // The reason is kept for the API, which marks the run failed in serviceMode().
        if (!createdSocket) {
            SipLogger.logSevere("Failed to open the SIP socket ("+Settings.getInstance().transport
                    +", local "+Settings.getInstance().localAddress+":"+Settings.getInstance().localPort+")");
            System.out.println("Failed to open socket");
            System.out.println(Literals.literal01);
            failureReason="the SIP socket could not be opened ("+Settings.getInstance().transport
                    +", local "+Settings.getInstance().localAddress+":"+Settings.getInstance().localPort+")";
            return 2; // all bets are off
        }

        // The log file is opened only when sipLogging is set, and is closed on the failed-load path
        // and at the end of the run.
        if(Settings.getInstance().sipLogging)
            SipTransport.openLogFile();
        EntryRegistry incoming=loadScenario(Settings.getInstance().scenarioPath);
        if(incoming==null) { // error in loading the scenario
            SipLogger.logSevere("Failed to load the scenario "+Settings.getInstance().scenarioPath+", the run is not started");
            System.out.println("Failed to open scenario file");
            System.out.println(Literals.literal01);
            // A failed load closes the socket and the log here, since no run threads exist yet.
            transport.close();
            SipTransport.closeLogFile();
            failureReason="the scenario "+Settings.getInstance().scenarioPath+" could not be loaded or has no entries";
            return 2;
        }

// Here we initialize various structures
        callDatabase=new CallDatabase(Settings.getInstance().checkCallId);
        EntryRegistry.resetEntries(); // this is a static structure and must be cleared before we can consider reusing the object
        new FieldValues();
        FieldValues.load(Settings.getInstance().valuesDirectory);
        // Warns once for each [field:...] column that the scenario uses but the values file lacks,
        // listing the file's columns or noting that it names none; the run still goes on.
        for (String column:(List<String>) FieldValues.findMissingColumns()) {
            System.out.println("Warning: the scenario uses [field:"+column+"], but the values file has no column "+column
                    +(FieldValues.getColumns().isEmpty()?" (it names no columns)"
                    :" (its columns: "+String.join(", ",FieldValues.getColumns())+")"));
        }
        // Both the cursor and the read position of the values go back to the start, so each run
        // reads the values from their beginning.
        FieldValues.resetCursor();
        FieldValues.rewind();
        SipVariableRegistry.refreshAll();
// here we create the threads
        ProgressPrinter progress=apiMode?null:new ProgressPrinter(); // the CLI progress indicator UI
        ProgressPrinter.requestRedraw(); // first one
        if (progress!=null) progress.start();
        SipLogger.logInfo("Scenario "+Settings.getInstance().scenarioPath+" loaded, "+EntryRegistry.countEntries()+" entries; starting the threads");

// initialize the various statistics counters
        CallStats.reset();
        CallSession.resetSession();
        EntryRegistry.refreshEntryArray();
        // In API mode the API is already open from serviceMode(). Otherwise it is opened here, and
        // with apiPort 0 openApi() succeeds without opening anything.
        if (!apiMode && !openApi()) { // the API was asked for but could not be opened
            progress.finished=true;
            transport.close();
            SipTransport.closeLogFile();
            failureReason="the API could not be opened";
            return 2; // all bets are off
        }
// a stop that came before this point means the run threads are not started
        boolean stopRequested;
        // running is set and stoppedByApi is read under the same lock that requestStop() takes. A
        // stop before this point skips the threads; a stop after it interrupts the wait below.
        synchronized (this) {
            running=true;
            stopRequested=stoppedByApi;
        }
        if (!stopRequested) {
            // Each thread gets this object as its CallHost; the call generator starts last, after
            // the threads that handle received packets and calls.
            rxHandler=new PacketReceiver(this);
            rxHandler.start();
            receiver=new CallMaintainer(this);
            receiver.start();
            sender=new PauseScheduler(this);
            sender.start();
            listener=new CallGenerator(this);
            listener.start();
            // The API run is shown as running only if it has not already finished.
            if (apiServer!=null) {
                TestRun lastRun=apiServer.getLastRun();
                if (lastRun!=null && !lastRun.isDone())
                    lastRun.status="running";
            }
        }
        // Adds the hook only on the first run of the process.
        addShutdownHook2();
        try {
            // With a timeout of 0 or less, the thread checks allCallsDone once a second; otherwise
            // it sleeps for the whole timeout. Either wait ends early when checkAllCallsDone(),
            // requestStop() or the shutdown hook interrupts this thread. The 1000L keeps the
            // product in long, since 3,000,000 seconds times 1000 would overflow an int.
            if ((!stopRequested) && (!interruptedBySignal)) {
                if (Settings.getInstance().timeoutSeconds<=0) {
                    while (!allCallsDone) { // wait until all calls are done
                        sleep(1000);
                    }
                } else {
                    // sleep until the configured timeout elapses
                    sleep(Settings.getInstance().timeoutSeconds*1000L);
                }
            }
        } catch (InterruptedException ex) {
            // Only an interrupt with none of the known causes is reported as an error.
            if (!allCallsDone && !interruptedBySignal && !stoppedByApi)
                {
                SipLogger.logSevere("The CLI thread was interrupted before the run was done");
                System.out.println("Ouch! Things did not work as planned!");
            }
        }
        synchronized (this) {
            // Once running is false, a later requestStop() no longer interrupts this thread, and
            // clearing the interrupt flag keeps an interrupt that arrived after the wait from
            // breaking progress.join().
            running=false;
            Thread.interrupted(); // any stray interrupt must not reach the next run
        }
        if (progress!=null) {
            // The printer is told to finish and joined, so its last output is done before the
            // final table is printed.
            progress.finished = true;
            try {
                progress.join();
            } catch (InterruptedException ex) {
                System.out.print("Interrupted");
            }
        }
        String endResult=result;

        int unexpected=0;
        StringBuilder descriptions=new StringBuilder(100);
        int numberOfEntries=EntryRegistry.countEntries();
        // Without verbose, the cursor moves up over the progress table so it can be printed again
        // with the final counts; with 4 entries, '\033[4F' moves up 4 lines to the start of the
        // first row.
        if (! Settings.getInstance().verbose) {
            System.out.print(String.format("\033[%dF", numberOfEntries));
            System.out.print("\033[2K");
        }

        for (int ii=0; ii< numberOfEntries; ii++) {
            ScenarioEntry member=EntryRegistry.getEntry(ii);
            // The fixed widths pad and cut every field, so each new row covers the old one
            // completely.
            if (! Settings.getInstance().verbose)
                System.out.printf("|%-35.35s|%10d|%10d|%30.30s|"+System.lineSeparator(),member.getHeaderLine(),
                    member.executionCount.get(),member.attemptCount.get(),member.describeOccurrences());
            // Entries with unexpected messages are logged and their counts summed, and each
            // description is followed by ', '.
            if (member.attemptCount.get()>0) {
                SipLogger.logWarning("Result: scenario entry "+ii+" '"+member.getHeaderLine()+"' had "+member.executionCount.get()
                        +" expected and "+member.attemptCount.get()+" unexpected message(s): "+member.describeOccurrences());
                unexpected+=member.attemptCount.get();
                descriptions.append(member.describeOccurrences()+", ");
            }
        }
        if (unexpected>0) {
            // Reached only when at least one description was added, so there is always a final ',
            // ' to remove.
            descriptions.setLength(descriptions.length() - 2); // chop off the last ", "
            System.out.printf("%s - Unexpected: %s"+System.lineSeparator(),endResult,descriptions.toString());
        } else
            System.out.printf("%s!"+System.lineSeparator(),endResult);

        // The started and still active counts are read once and then used for the verdict, the log
        // and every report.
        int startedCalls=callDatabase.startedCount.get();
        int leftoverCalls=callDatabase.activeCount.get();
        CallStatsSnapshot reportStats=ReportWriter.summarize(callDatabase);
        ValidationResult verdict=ReportWriter.verdict(leftoverCalls,reportStats);
        // the exit code: with a call configuration the verdict alone decides it,
        // without one the message result decides too
        int exitCode;
        // Without a call configuration, all three conditions must hold. A run that ended by
        // timeout keeps Literals.literal10 and exits with 1 even if the verdict passed, and a run
        // with all calls done but 2 unexpected messages also exits with 1.
        if (Settings.getInstance().callConfig!=null) {
            exitCode=verdict.passed?0:1;
        } else {
            exitCode=(result.equals(Literals.literal09) && unexpected==0
                    && verdict.passed)
                ?0:1;
        }
        // If several causes apply, a signal comes first, then an API stop, then all calls done.
        String endReason=interruptedBySignal?"stopped by a signal"
                :(stoppedByApi)?"stopped by the API"
                :(allCallsDone)?"all calls done":"timeout or interrupted";
        SipLogger.logInfo("Run ended: result '"+result+"' ("+endReason+"), "+unexpected
                +" unexpected message(s), calls started "+startedCalls+", still active "+leftoverCalls
                +", "+verdict.describe()+", exit code "+exitCode);
        // print the text report and write the report files
        System.out.println(ReportWriter.textReport(startedCalls,leftoverCalls,reportStats));
        String label=Settings.getInstance().scenarioPath;
        ReportWriter.writeJUnit(Settings.getInstance().junitPath,label,
                startedCalls,leftoverCalls,reportStats);
        ReportWriter.writeCsv(Settings.getInstance().reportPath,label,
                startedCalls,leftoverCalls,reportStats);
        ReportWriter.writeHtml(Settings.getInstance().htmlPath,label,
                startedCalls,leftoverCalls,reportStats);
        ReportWriter.writeJson(Settings.getInstance().jsonPath,label,
                startedCalls,leftoverCalls,reportStats);
        // The entry log is written only when scenarioLogging is set, and it is named after the scenario
        // path.
        if (Settings.getInstance().scenarioLogging)
            EntryRegistry.writeLog(Settings.getInstance().scenarioPath);
        // the diagnostics bundle is written after the log; a failed write does not end the run
        String bundleDir=Settings.getInstance().diagnosticsPath;
        // Written only outside API mode; the bundle includes the run configuration built from the
        // call table.
        if (bundleDir!=null && !apiMode) {
            try {
                File bundle=DiagnosticsBundle.writeBundle(new File(bundleDir),
                        cli.createRunConfig(callDatabase));
                System.out.println("Diagnostics bundle: "+bundle.getAbsolutePath());
            } catch (IOException bundleError) {
                SipLogger.logSevere("Could not write the diagnostics bundle to "
                        +bundleDir+": "+bundleError.getMessage());
                System.out.println("The diagnostics bundle could not be written: "
                        +bundleError.getMessage());
            }
        }

// publish the result of the run to the API
        if (apiServer!=null) {
            // The API run keeps its result together with the report in every format, built in
            // memory, plus Prometheus text for its id, so the API can serve them after the run.
            ApiServer server=apiServer;
            int finalExitCode=exitCode, finalStartedCalls=startedCalls,
                    finalLeftoverCalls=leftoverCalls;
            CallStatsSnapshot finalStats=reportStats;
            TestRun lastRun=server.getLastRun();
            if (lastRun!=null) {
                String runLabel=lastRun.label;
                lastRun.result=new TestResult(finalStartedCalls, finalLeftoverCalls, finalExitCode, endReason,
                        ReportWriter.jsonText(runLabel, finalStartedCalls, finalLeftoverCalls, finalStats),
                        ReportWriter.htmlText(runLabel, finalStartedCalls, finalLeftoverCalls, finalStats),
                        ReportWriter.csvText(runLabel, finalStartedCalls, finalLeftoverCalls, finalStats),
                        ReportWriter.junitXml(runLabel, finalStartedCalls, finalLeftoverCalls, finalStats),
                        ApiServer.prometheusText(lastRun.id, false, finalStartedCalls, finalLeftoverCalls,
                                finalStats));
            }
        }
        cleanup(); // the threads and the sockets end here
        SipTransport.closeLogFile(); // and the log file with them
        return exitCode;
    }

    /**
     * The commands for the API service mode: the API thread offers a start,
     * the serviceMode() loop takes it
     */
    final BlockingQueue commands=new LinkedBlockingQueue<>();
    /**
     * The marker that ends the service mode
     */
    static final Integer STOP_SIGNAL=-1;
    /**
     * Set only by serviceMode(); startRunFromApi() refuses runs while it is false.
     */
    private boolean apiMode; // runs are taken from the API
    /**
     * Copied once in serviceMode(), then restored before each API run, after a rejected request
     * and after each run ends.
     */
    private Settings savedSettings; // the defaults of this process, a run starts from them
    /**
     * Guarded by this object's lock; it stays true from the accepted request until the service
     * loop has restored the defaults.
     */
    private boolean runPending;  // a run was accepted and has not ended yet
    /**
     * Set by ApiControl.reset(); it makes startRunFromApi() refuse and ends the service loop.
     */
    volatile boolean ending; // POST /shutdown asked the service to end
    /**
     * Cleared before each service run and set only by failures that kept the run from going
     * through.
     */
    private volatile String failureReason; // why the last run failed, for the API

    /**
     * The API asks for a run (POST /run): checks the arguments, sets up the settings
     * and hands the start over to the service loop. A second request while a run is
     * going on is an error, not a queue
     * @param args the command arguments after the <code>run</code> word
     * @return the scenario path of the run going to start
     */
    final synchronized String startRunFromApi(String[] args) {
        // The checks run in order: API mode, then no pending run and no ending service, then the
        // license, then the arguments. Each failure throws, and the first three leave the settings
        // untouched.
        if (!apiMode) // a command line with -fs: its one and only run goes there
            {
                throw new IllegalStateException("this program was started with -fs: it makes "
                        + "that one run. Start it with -api and without -fs to take runs");
            }
        if (runPending || ending)
            {
                throw new IllegalStateException(ending?"the service is ending"
                        :"a run is going on: one run at a time (POST /stop ends it)");
            }
        String licProblem=EditionInfo.trialMessage();
        if (licProblem!=null)
            {
                throw new IllegalStateException(licProblem);
            }
        Settings settings=Settings.getInstance();
        settings.copyFrom(savedSettings); // the request sets only what it names; defaults stay
        // A problem reported by checkRunArgs() is thrown inside the try, so the settings are
        // restored before the exception leaves.
        String fileError=cli.checkRunArgs(args);
        try {
            if (fileError!=null)
                {
                    throw new IllegalArgumentException(fileError);
                }
            settings.scenarioPath=resolveFile(settings.scenarioPath,
                    "scenarios"); // a run takes only files from the program folder
            // A values folder is resolved only when the request names one with -fv; otherwise the
            // default stays as it is.
            if (Arrays.asList(args).contains("-fv")) {
                settings.valuesDirectory=resolveFile(settings.valuesDirectory,"values");
            }
        } catch (IllegalArgumentException fileProblem) {
            settings.copyFrom(savedSettings); // a failed start must not contaminate the next
            throw fileProblem;
        }
        settings.verbose=true; // no progress table on stdout for API runs
        // runPending is set and a stop left from the previous run is cleared before the loop is
        // woken, so any requestStop() from now on applies to this run. callDatabase and listener
        // are set to null so the API shows none of the previous run's data.
        runPending=true;
        stoppedByApi=false;
        callDatabase=null;
        listener=null;
        commands.offer(1); // wakes the service loop
        SipLogger.logInfo("API: POST /run accepted, scenario "+settings.scenarioPath);
        return settings.scenarioPath;
    }

    /**
     * A run from the API may only take files in the program folder (the working
     * directory) or its sub folders; a path outside of that folder is rejected.
     * @param name the path as the request gave it
     * @param subDir the sub folder (scenarios or values) to look for the file in
     * @return the canonical path of the file
     */
    private static String resolveFile(String name,String subDir) {
        try {
            // With the program folder /w, 'a.xml' becomes /w/scenarios/a.xml only when /w/a.xml
            // does not exist and that one does. Otherwise /w/a.xml is used even if it is missing,
            // and the existence check below rejects it.
            File cwd=new File(System.getProperty("user.dir")).getCanonicalFile();
            File file=new File(name);
            if (!file.isAbsolute()) { // a file in the program folder comes first,
                if (!new File(cwd,name).exists()     // then one of the same name
                        && new File(new File(cwd,subDir),name).exists()) {   // in the sub folder
                    file=new File(new File(cwd,subDir),name);
                } else {
                    file=new File(cwd,name); // relative to the program folder
                }
            }
            // The canonical form resolves '..' and links before the check, so '../x.xml' or a link
            // out of the folder is rejected. Path.startsWith compares whole name parts, so /w2
            // does not count as inside /w.
            file=file.getCanonicalFile();
            if (!file.toPath().startsWith(cwd.toPath())) {
                throw new IllegalArgumentException(
                        name+" is not in the program folder "+cwd+": a run takes only files "
                                + "from there");
            }
            // The folder check comes first, so a missing file outside the folder is reported as
            // being outside.
            if (!file.exists()) {
                throw new IllegalArgumentException(name+" was not found in "+cwd+" or in its "+subDir+" folder");
            }
            return file.getPath();
        } catch (IOException problem) {
            // An IOException from getCanonicalFile() becomes the IllegalArgumentException that
            // startRunFromApi() catches to restore the settings.
            throw new IllegalArgumentException(name+" cannot be read: "+problem.getMessage());
        }
    }

    /**
     * Opens the API when a port is set.
     * @return false when the API could not be opened
     */
    private boolean openApi() {
        Settings settings=Settings.getInstance();
        // apiPort 0 means no API and counts as success, leaving apiServer null.
        if (settings.apiPort==0) {
            return true;
        }
        // Without a configured token a random one is made, and it is printed with the address only
        // in that case, because the settings do not hold it.
        boolean generatedToken=(settings.apiToken==null);
        String token=generatedToken?ApiServer.randomToken():settings.apiToken;
        apiServer=ApiServer.open(new ApiControl(this),settings.apiHost,settings.apiPort,token,apiMode);
        if (apiServer==null) {
            System.out.println(Literals.literal01);
            return false;
        }
        System.out.println("API: http://"+settings.apiHost+":"+apiServer.getPort2()
                +"/"+(generatedToken?"  token "+token:""));
        System.out.println("Control page: http://"+("0.0.0.0".equals(settings.apiHost)
                ?"<this computer>":settings.apiHost)+":"+apiServer.getPort2()+"/ui");
        return true;
    }

    /**
     * The API asks to stop the run (POST /stop). A run that is going on is
     * interrupted; a run that was accepted but has not started yet keeps the
     * request and does not start its threads.
     */
    final synchronized void requestStop() {
        // If a run is going on, the stop is flagged and this thread is interrupted. If a run is
        // accepted but not started, only the flag is set, and runScenario() reads it before
        // starting the threads. With neither, the call does nothing, so no stop is stored for a
        // later run.
        if (running) {
            stoppedByApi=true;
            interrupt();
        } else if (runPending) { // keep this stop for the run that is coming
            stoppedByApi=true;
        }
    }

    private boolean shutdownHookAdded;

    /**
     * Installs exactly one termination hook
     */
    private void addShutdownHook2() {
        // Service mode calls this on every run, and the flag keeps it to one hook per process.
        if (shutdownHookAdded) {
            return;
        }
        shutdownHookAdded=true;
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this,"CLI-shutdown"));
    }
}
