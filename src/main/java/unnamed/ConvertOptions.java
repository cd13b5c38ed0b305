/*
 * Holds the parsed command-line values. The initialized fields are the defaults used when an
 * option is absent, and a null field means not given.
 */
package unnamed;

/**
 * The options of the command line conversion TraceToScenario.run().
 */
final class ConvertOptions {

	String captureFile;
	String endpointFilter;
	String scenarioFile;
	String pcapDir = "pcap";
	String type = "auto";
	String order = "dialog";
	String timing = "exact";
	String calls; // null: the calls, else every dialog that starts in the capture
	boolean noReorder;
	boolean noRtp;
	boolean noPlayout;
	String numbers = "keep";
	boolean listOnly;
	boolean overwrite;
	boolean showHelp;
}
