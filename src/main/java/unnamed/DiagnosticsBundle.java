/*
 * Builds a support ZIP in memory and, through writeBundle, saves it to disk. buildBundle opens one
 * ZipOutputStream over a byte buffer and adds its parts in a fixed order: system info, settings,
 * scenario checks, values file, logs, SIP logs, reports and run report. Each part goes through
 * addTextEntry or addFileEntry, which record the entry name in an included list, while skipped
 * parts go to a missing list. The README is added last so that it can list both. Every entry
 * passes through redact, which reads the Settings singleton for literal secrets and then applies
 * three regular expressions.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects the ZIP file that is sent to support when something goes wrong: the log with its
 * previous one, what SIP Inspector is running on, the settings, the scenario with its values
 * file, the newest SIP logs and reports and the report of the last run.
 * <p>
 * The secrets are replaced with *** in every file of the bundle.
 */
public final class DiagnosticsBundle
{
  /**
   * The file name of a new bundle, with the current time in it.
   */
  public static String diagnosticsFileName()
  {
    // The name uses the default time zone, so names sort by time, and two bundles made in the same
    // second get the same name.
    return "SIPInspector-diag-"+new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())+".zip";
  }

  /**
   * The whole bundle is built before the file is opened, so a failure while collecting leaves an
   * existing file untouched; the file is then created or overwritten, and the same File is
   * returned.
   */
  public static File writeBundle(File file,DiagnosticsOptions options) throws IOException
  {
    byte[] bytes=buildBundle(options);
    // getAbsoluteFile makes a bare name such as "diag.zip" still yield the working folder as its
    // parent instead of null.
    File parent=file.getAbsoluteFile().getParentFile();
    if(parent!=null)
    {
      parent.mkdirs();
    }
    try(FileOutputStream out=new FileOutputStream(file))
    {
      out.write(bytes);
    }
    SipLogger.logInfo("Diagnostics bundle written to "+file.getAbsolutePath()+" ("+bytes.length+" bytes)");
    return file;
  }

  /**
   * Null options become defaults: no values file, no command line and no run counters.
   */
  public static byte[] buildBundle(DiagnosticsOptions options) throws IOException
  {
    if(options==null)
    {
      options=new DiagnosticsOptions();
    }
    // The whole archive stays in memory, since two logs and two SIP logs of up to 8 MB each, plus
    // files of up to 5 MB, can make it tens of MB.
    ByteArrayOutputStream bytes=new ByteArrayOutputStream(1024*1024);
    List<String> included=new ArrayList<>();
    List<String> missing=new ArrayList<>();
    // Closing the stream at the end of this block writes the ZIP central directory, so toByteArray
    // at the end only returns a readable archive because it runs after the close.
    try(ZipOutputStream zip=new ZipOutputStream(bytes))
    {
      Settings settings=Settings.getInstance();
      //What the program runs on and its settings.
      addTextEntry(zip,included,"about.txt",systemInfo(options));
      addTextEntry(zip,included,"settings.txt",settingsText());

      //The loaded scenario.
      String scenario=settings.scenarioPath;
      // The null test must come first, because new File(null) throws NullPointerException.
      if(scenario!=null&&new File(scenario).isFile())
      {
        // Only the file name is kept in the entry path, and keepTail false means a scenario over 5
        // MB is left out and noted in missing.
        addFileEntry(zip,included,missing,"scenario/"+new File(scenario).getName(),new File(scenario),false);
      }
      else
      {
        missing.add("scenario: "+(scenario==null?"none is loaded":scenario+" is not a file"));
      }

      //The findings of Validate Scenario on the loaded scenario.
      if(EntryRegistry.countEntries()>0)
      {
        // Lint runs only when the registry holds entries, so an empty scenario gets no
        // scenario-check.txt at all.
        List<LintIssue> issues=SipMessageChecker.lintAll();
        StringBuilder lint=new StringBuilder("Validate Scenario of the loaded scenario ("+EntryRegistry.countEntries()+" entries): ");
        if(issues.isEmpty())
        {
          lint.append("no findings\n");
        }
        else
        {
          lint.append(issues.size()).append(" finding(s)\n");
          for(LintIssue issue:issues)
          {
            // The issue index counts from 0, so index 0 is shown as entry 1.
            lint.append("  entry ").append(issue.index+1).append(", ").append(issue.key).append(": ").append(issue.message).append('\n');
          }
        }
        addTextEntry(zip,included,"scenario-check.txt",lint.toString());
      }

      //The values file can have passwords, so it goes only when asked for.
      if(options.includeValues)
      {
        // The path held in valuesDirectory must name a regular file, or the reason is recorded for
        // the README.
        String values=settings.valuesDirectory;
        if(values!=null&&new File(values).isFile())
        {
          addFileEntry(zip,included,missing,"values/"+new File(values).getName(),new File(values),false);
        }
        else
        {
          missing.add("values: "+(values==null?"none is loaded":values+" is not a file"));
        }
      }
      else
      {
        missing.add("values file: left out (it can have passwords); the GUI can add it");
      }

      //The log and its previous one.
      String logFile=SipLogger.getLogFilePath();
      // With no log path, no log entries are added and nothing is noted in missing.
      if(logFile!=null)
      {
        // Flushing first puts the buffered records into the file before its bytes are read.
        SipLogger.flush();
        // The ".1" file is the previous log; either file is skipped silently when it doesn't
        // exist.
        for(String name:new String[]{logFile,logFile+".1"})
        {
          File file=new File(name);
          if(file.isFile())
          {
            // keepTail true keeps only the last 8 MB of a longer log.
            addFileEntry(zip,included,missing,"logs/"+file.getName(),file,true);
          }
        }
      }
      //The newest SIP logs.
      for(File file:recentFiles(new File("Logs"),2))
      {
        // The folder is relative to the working folder; a missing folder gives no entries and no
        // note.
        addFileEntry(zip,included,missing,"logs/sip/"+file.getName(),file,true);
      }

      //The newest reports.
      for(File file:recentFiles(new File("Reports"),3))
      {
        // Reports over 5 MB are left out and named in missing, not cut.
        addFileEntry(zip,included,missing,"reports/"+file.getName(),file,false);
      }

      //The report of the run, its SIP/SDP checks and its call flows.
      if(EntryRegistry.countEntries()>0)
      {
        CallDatabase counters=options.runCounters;
        CallStatsSnapshot stats=ReportWriter.summarize(counters);
        // Without counters, both totals are 0 in the JSON and HTML reports.
        int total=counters==null?0:counters.startedCount.get();
        int notFinished=counters==null?0:counters.activeCount.get();

        addTextEntry(zip,included,"run/run.json",ReportWriter.jsonText(scenario,total,notFinished,stats));
        addTextEntry(zip,included,"run/run.html",ReportWriter.htmlText(scenario,total,notFinished,stats));

        // A null summary is reported as "No run."; a non-null one supplies the listed kinds and the
        // count of unlisted problems.
        ValidationSummary summary=stats.checks;
        String checks;
        // Disabled checks are tested first, so the text names -noChecks even when summary is null.
        if(!SipSdpChecker.isEnabled())
        {
          checks="The messages were not checked (-noChecks).\n";
        }
        else if(summary==null)
        {
          checks="No run.\n";
        }
        else
        {
          StringBuilder found=new StringBuilder();
          found.append("SIP/SDP checks: ").append(summary.describe()).append("\n");
          for(SipIssue issue:summary.kinds)
          {
            found.append("\n").append(issue.describe()).append("  (x").append(issue.count)
              .append(", first Call-ID ").append(issue.firstCallId).append(")\n");
            // CRLF line ends become LF so the text has one line-end style; a missing final newline
            // is added so the next kind starts on its own line.
            found.append(issue.firstMessage.replace("\r\n","\n"));
            if(!issue.firstMessage.endsWith("\n"))
            {
              found.append('\n');
            }
          }
          // ruleCount holds problems that are counted but have no listed kind, so they get one
          // summary line.
          if(summary.ruleCount>0)
          {
            found.append('\n').append(summary.ruleCount).append(" more problems of other kinds are counted but not listed\n");
          }
          checks=found.toString();
        }
        addTextEntry(zip,included,"run/checks.txt",checks);

        //The shown call flow, then the calls still active, then the ones that ended last.
        String callflows;
        CallStatsSnapshot stats2=stats;
        StringBuilder flows=new StringBuilder();
        CallFlow shown=stats2.shownCall;
        // Without a shown flow, no active or ended calls are listed either.
        if(shown==null)
        {
          callflows="No call of the run had a message.\n";
        }
        else
        {
          flows.append("=== ").append(CallFlowRegistry.describeCall(shown)).append(" ===\n");
          flows.append(shown.toText(true));
          List<CallFlow> live=new ArrayList<>();
          for(CallFlow flow:stats2.entries)
          {
            // At most 20 other flows are listed, skipping the shown one and flows holding only
            // notes; with 50 such flows, 20 are listed and the header says "20 shown".
            if(flow!=shown&&!flow.hasOnlyNotes()&&live.size()<20)
            {
              live.add(flow);
            }
          }
          if(!live.isEmpty())
          {
            flows.append("\n=== calls still active (").append(live.size()).append(" shown) ===\n");
            for(CallFlow flow:live)
            {
              flows.append('\n').append(flow.toText(false));
            }
          }
          // The copy lets remove drop the shown flow, its first equal occurrence, without touching
          // the registry's collection.
          List<CallFlow> recent=new ArrayList<>(CallFlowRegistry.recentCalls());
          recent.remove(shown);
          if(!recent.isEmpty())
          {
            flows.append("\n=== calls that ended last (newest first) ===\n");
            for(CallFlow flow:recent)
            {
              flows.append('\n').append(flow.toText(false));
            }
          }
          callflows=flows.toString();
        }
        addTextEntry(zip,included,"run/callflows.txt",callflows);
      }
      else
      {
        // Without scenario entries, none of the run files are written.
        missing.add("run: no scenario is loaded, so there is no run to report");
      }

      // The README is written last so the included and missing lists are complete. Its own name is
      // added to included only after its text is built, so it never lists itself.
      StringBuilder readme=new StringBuilder();
      readme.append(AppInfo.appName).append(' ').append(AppInfo.appVersion)
        .append(" diagnostics bundle, made ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date())).append("\n\n");
      readme.append("Send it to support@helpdesk.example with a few words on what you did and what went wrong.\n\n");
      readme.append("The passwords (also the ones written in the scenario), the API token, the serial number and the digest\n");
      readme.append("response of the Authorization headers are replaced with *** in every file. Look through it before you send\n");
      readme.append("it if your scenario or log has other things that are not to leave your network (addresses, user names).\n\n");
      readme.append("In it:\n");
      for(String item:included)
      {
        readme.append("  ").append(item).append('\n');
      }
      if(!missing.isEmpty())
      {
        readme.append("\nNot in it:\n");
        for(String item:missing)
        {
          readme.append("  ").append(item).append('\n');
        }
      }
      // The README also goes through redact like every other text entry.
      addTextEntry(zip,included,"README.txt",readme.toString());
    }
    return bytes.toByteArray();
  }

  private static String systemInfo(DiagnosticsOptions options)
  {
    Settings settings=Settings.getInstance();
    Runtime runtime=Runtime.getRuntime();
    StringBuilder out=new StringBuilder();
    appendLine(out,"program",AppInfo.appName+" "+AppInfo.appVersion);
    appendLine(out,"made",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
    appendLine(out,"mode",settings.guiMode?"GUI":"CLI");
    // Licensed when an edition is active in this process.
    appendLine(out,"licensed",String.valueOf(EditionInfo.getEdition()!=null));
    appendLine(out,"edition",EditionInfo.describeEdition());
    appendLine(out,"machine id",String.valueOf(settings.machineId));
    appendLine(out,"java",System.getProperty("java.version")+" ("+System.getProperty("java.vendor")+", "+System.getProperty("java.vm.name")+")");
    appendLine(out,"java home",System.getProperty("java.home"));
    appendLine(out,"os",System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));
    appendLine(out,"cpus",String.valueOf(runtime.availableProcessors()));
    // Dividing bytes by 1048576 gives whole megabytes rounded down, for example 536870912 bytes
    // gives 512 MB.
    appendLine(out,"memory","max "+runtime.maxMemory()/1048576+" MB, total "+runtime.totalMemory()/1048576+" MB, free "+runtime.freeMemory()/1048576+" MB");
    appendLine(out,"locale",Locale.getDefault()+", charset "+Charset.defaultCharset()+", time zone "+TimeZone.getDefault().getID());
    // The parent of the absolute "." is the working folder path without a trailing ".".
    appendLine(out,"working folder",new File(".").getAbsoluteFile().getParent());
    appendLine(out,"log",SipLogger.getLogFilePath()+" (level "+SipLogger.levelName()+")");
    if(options.commandLine!=null)
    {
      appendLine(out,"command line",redact(options.commandLine));
    }
    // Any failure while reading the interfaces becomes a note in about.txt instead of stopping the
    // bundle.
    try
    {
      List<String> interfaces=new ArrayList<>();
      for(NetworkInterface nic:Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        // Interfaces that are down are skipped, so only live addresses are listed.
        if(!nic.isUp())
        {
          continue;
        }
        List<String> addresses=new ArrayList<>();
        for(InetAddress address:Collections.list(nic.getInetAddresses()))
        {
          addresses.add(address.getHostAddress());
        }
        interfaces.add(nic.getName()+" "+addresses
            +(nic.isLoopback()?" loopback":"")+", mtu "+nic.getMTU());
      }
      // The separator indents continuation lines to the value column, which is 16 padded name
      // characters plus two spaces.
      appendLine(out,"network",interfaces.isEmpty()?"no interface is up":
          String.join("\n                  ",interfaces));
    }
    catch(Exception e)
    {
      appendLine(out,"network","could not be read: "+e);
    }
    return out.toString();
  }

  private static void appendLine(StringBuilder out,String name,String value)
  {
    // Names longer than 16 characters are not cut and push their value right; %n writes the
    // platform line separator.
    out.append(String.format(Locale.ROOT,"%-16s  %s%n",name,value));
  }

  /**
   * Prints every setting. The ones holding a secret show only ***.
   */
  private static String settingsText()
  {
    Settings settings=Settings.getInstance();
    StringBuilder out=new StringBuilder();
    out.append("Run: ").append(redact(settings.describe())).append("\n\n");
    // Reflection covers only the instance fields declared on Settings, sorted without regard to
    // case so the order is the same in every bundle.
    Field[] fields=Settings.class.getDeclaredFields();
    Arrays.sort(fields,(a,b) -> a.getName().compareToIgnoreCase(b.getName()));
    for(Field field:fields)
    {
      if(Modifier.isStatic(field.getModifiers()))
      {
        continue;
      }
      Object value;
      try
      {
        field.setAccessible(true);
        value=field.get(settings);
      }
      catch(Exception e)
      {
        // A field that can't be made accessible or read is left out without a note.
        continue;
      }
      String shown;
      // Null is tested before the secret check, so an unset secret shows as null, not ***.
      if(value==null)
      {
        shown="null";
      }
      else if(isSecret(field.getName()))
      {
        shown="***";
      }
      else if(value instanceof String||value instanceof Number||
          value instanceof Boolean||value instanceof Enum||
          value instanceof Collection||value instanceof InetAddress||
          value instanceof Level||value instanceof GateSpec)
      {
        shown=value instanceof GateSpec?((GateSpec)value).expression:String.valueOf(value);
      }
      else
      {
        //Other types have no sensible text, only their class is shown.
        shown="("+value.getClass().getSimpleName()+")";
      }
      // Names are padded to 30 characters, and every shown value also goes through redact, which
      // catches secrets stored in settings whose names aren't secret.
      out.append(String.format(Locale.ROOT,"%-30s %s%n",field.getName(),redact(shown)));
    }
    return out.toString();
  }

  private static boolean isSecret(String setting)
  {
    String name=setting.toLowerCase(Locale.ROOT);
    // The match is a substring match that ignores case: "apiToken" becomes "apitoken", which
    // contains "token", and "serialNumber" contains "serial".
    return name.contains("password")||name.contains("token")||name.contains("serial")||name.contains("secret");
  }

  /**
   * Returns the newest files of the folder, the newest first.
   */
  private static List<File> recentFiles(File folder,int maxFiles)
  {
    // listFiles returns null for a missing folder, a non-folder or a read error, and that gives an
    // empty list.
    File[] files=folder.listFiles(File::isFile);
    if(files==null)
    {
      return new ArrayList<>();
    }
    Arrays.sort(files,(a,b) -> Long.compare(b.lastModified(),a.lastModified()));
    // Math.min limits the cut to what exists: with 1 file and maxFiles 3, one file is returned.
    // The copy makes the list independent of the array.
    return new ArrayList<>(Arrays.asList(files).subList(0,Math.min(maxFiles,files.length)));
  }

  private static void addTextEntry(ZipOutputStream zip,List<String> included,String name,String text) throws IOException
  {
    // Text is redacted and then encoded as UTF-8; the name is recorded only after the entry is
    // fully written.
    byte[] data=redact(text).getBytes(StandardCharsets.UTF_8);
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
    included.add(name);
  }

  private static void addFileEntry(ZipOutputStream zip,List<String> included,List<String> missing,String name,File file,boolean keepTail) throws IOException
  {
    long size=file.length();
    int maxBytes=keepTail
        //8 MB for logs, of which only the tail is kept when they are longer.
        ?8*1024*1024
        //5 MB for other files, which are left out when they are longer.
        :5*1024*1024;
    byte[] data;
    String note="";
    // A 10485760-byte log seeks to 10485760 - 8388608 = 2097152 and reads the last 8388608 bytes,
    // while a non-log over 5 MB is only named in missing and returns without writing.
    if(size>maxBytes)
    {
      if(!keepTail)
      {
        missing.add(name+": "+size+" bytes, more than "+maxBytes);
        return;
      }
      //Only the newest part of the log is kept.
      data=new byte[maxBytes];
      try(RandomAccessFile source=new RandomAccessFile(file,"r"))
      {
        source.seek(size-maxBytes);
        source.readFully(data);
      }
      // The note says "8 MB" because that is the limit whenever keepTail is true.
      note=" (the last 8 MB of "+size+" bytes)";
    }
    else
    {
      data=Files.readAllBytes(file.toPath());
    }
    //ISO-8859-1 maps every byte to one character, so the bytes come back unchanged.
    byte[] clean=redact(new String(data,StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
    zip.putNextEntry(new ZipEntry(name));
    zip.write(clean);
    zip.closeEntry();
    // The note goes into included, so the README shows which logs were cut.
    included.add(name+note);
  }

  /**
   * Groups 1 and 2 keep the keyword and separator, and the value runs up to whitespace, a quote,
   * ";", ",", "]" or ">", so "password=abc123;" becomes "password=***;". The leading \b means a
   * keyword joined to a preceding letter, as in "mypassword=x", does not match.
   */
  private static final Pattern secretPattern=Pattern.compile("(?i)\\b(password|passwd|pwd|secret|token)(\\s*[=:]\\s*\"?)[^\\s\";,\\]>]+");
  /**
   * Everything between the quotes of a digest response is replaced, so response="abc" becomes
   * response="***".
   */
  private static final Pattern responsePattern=Pattern.compile("(?i)\\b(response\\s*=\\s*\")[^\"]*\"");
  /**
   * Only the first run of non-space characters after "Bearer" is replaced.
   */
  private static final Pattern bearerPattern=Pattern.compile("(?i)\\b(Bearer\\s+)\\S+");

  /**
   * Takes the secrets out of a text before it goes into the bundle: the secret settings,
   * password and token assignments, digest responses and bearer tokens.
   */
  private static String redact(String text)
  {
    // Null passes through unchanged, so callers may pass values that are not set.
    if(text==null)
    {
      return null;
    }
    Settings settings=Settings.getInstance();
    for(String secret:new String[]{settings.password,settings.serialNumber,settings.apiToken})
    {
      // Values shorter than 3 characters are not replaced, so a setting such as "ab" can't turn
      // every "ab" in the text into ***.
      if(secret!=null&&secret.length()>=3)
      {
        text=text.replace(secret,"***");
      }
    }
    // Literal values are replaced first, and the patterns then run over the result in a fixed
    // order.
    text=secretPattern.matcher(text).replaceAll("$1$2***");
    text=responsePattern.matcher(text).replaceAll("$1***\"");
    text=bearerPattern.matcher(text).replaceAll("$1***");
    return text;
  }
}
