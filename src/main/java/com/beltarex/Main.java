/*
 * Parses the command line into the shared ProblemSink settings and local options, then runs the
 * pipeline in a fixed order. The order is: license acquisition, GC monitoring, reading the dump
 * with at most one wide-pointer retry, analysis, report rendering, optional usage reporting, the
 * runs check, writing the HTML and optional email. Reading, analysis and rendering each run under
 * a console progress monitor that is started before the work and finished after it. Most errors go
 * through fail, which exits the process with status -1, so code after a fail call does not run. A
 * few checks call System.exit(-1) directly.
 */
package com.beltarex;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.collect.HprofMapException;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.hprof.cache.HeapDumpException;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.hprof.cache.HprofReadException;
import com.beltarex.license.ClientIdentity;
import com.beltarex.license.LicenseException;
import com.beltarex.license.LicenseManager;
import com.beltarex.license.LicenseStatus;
import com.beltarex.license.MonitorThread;
import com.beltarex.license.ProblemSink;
import com.beltarex.license.GcMonitor;
import com.beltarex.license.ReportMailer;
import com.beltarex.license.UsageReporter;
import com.beltarex.report.HeapReport;
import com.beltarex.scan.HeapAnalyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * BeltaRex main class. Works mostly with command line parameters.
 */
public class Main {
  /**
   * The suffix is taken from the last dot of the dump path and matched case-sensitively, so
   * "dump.hprof.gz" is rejected but "dump.GZ" is not.
   */
  private static final Set<String> compressedExtensions = new HashSet<>(Arrays.asList(".zip", ".gz", ".tgz", ".rar", ".bz2"));
  /**
   * These options are shared by the reader, the analyzer and the report. The dump-reading fallback
   * in main also rewrites hprofPointerSize here.
   */
  private static final ProblemSink settings = new ProblemSink("2.10", true);

  public static void main(String[] args) {
    System.err.println("BeltaRex version 2.10");
    System.err.println("Copyright (c) 2026 heapreport.example\n");

    // No arguments, or a lone help flag, prints usage and exits with 0. A help flag mixed with
    // other arguments is handled inside the loop instead.
    if (args.length == 0 || args.length == 1 &&
        (args[0].equals("-help") || args[0].equals("--help") || args[0].equals("-h"))) {
      printUsage();
      System.exit(0);
    }

    long start = System.currentTimeMillis();
    File heapDumpFile = null;
    PrintStream output = null;
    int posParam = 0;
    String emailTo = null;
    // testPh is only forwarded to the usage report, and ga turns that report off when -Xdisable_ga
    // is given.
    boolean testPh = false;
    boolean ga = true;
    // Each flag that takes a value consumes the next argument through args[++i], after
    // checkFlagValue has confirmed that such an argument exists.
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("-")) {
        if (arg.startsWith("-J-")) {
          // For "-J-Xmx31g" this yields "-Xmx31g", the form the JVM itself expects.
          String jvmFlag = arg.substring(2);
          fail("The " + arg + " should be passed to the beltarex.sh script,\n" +
              "NOT to the com.beltarex.Main class. This flag wraps the " + jvmFlag + " JVM flag.\n" +
              "If you run on a non-Unix OS and don't use beltarex.sh, please start the JVM\n" +
              "that runs BeltaRex with the " + jvmFlag + " flag.", false, true);
        }
        switch (arg) {
          case "-hprof_pointer_size":
            checkFlagValue(args, i);
            // Only 4 or 8 are accepted here. The dump-reading fallback treats 0 as "not given on
            // the command line" and only then retries.
            settings.hprofPointerSize = parseInt(args[++i]);
            if (settings.hprofPointerSize != 4 && settings.hprofPointerSize != 8) {
              fail("HPROF pointer size can only be set to 4 or 8", true, true);
            }
            break;
          case "-hprof_file_cache_size":
            checkFlagValue(args, i);
            settings.fileCacheSize = parseLong(args[++i]);
            break;
          case "-jvm_flags_file":
            checkFlagValue(args, i);
            settings.jvmFlags = readFlagsFile(args[++i]);
            break;
          case "-min_reported_percent":
            checkFlagValue(args, i);
            settings.thresholdPercent = parseDouble(args[++i]);
            break;
          case "-min_dup_obj_vals_to_print":
            checkFlagValue(args, i);
            settings.listLimit = parseInt(args[++i]);
            break;
          case "-min_trailing_zeroes_percent":
            checkFlagValue(args, i);
            settings.trailingZeroPercent = parseDouble(args[++i]);
            break;
          case "-min_unused_hi_bits_percent":
            checkFlagValue(args, i);
            settings.zeroHighPercent = parseDouble(args[++i]);
            break;
          case "-min_sparse_zeroes_percent":
            checkFlagValue(args, i);
            settings.sparsePercent = parseDouble(args[++i]);
            break;
          case "-disable_file_size_check":
            settings.fileSizeCheck = false;
            break;
          case "-extra_classes":
            checkFlagValue(args, i);
            settings.addExtraClasses(args[++i]);
            break;
          case "-Xdisable_ga":
            ga = false;
            break;
          case "-Xhprof_file_cache_page_size_bits":
            checkFlagValue(args, i);
            settings.pageSizeBits = parseInt(args[++i]);
            break;
          case "-email":
            checkFlagValue(args, i);
            emailTo = args[++i];
            break;
          case "-Xlk":
            checkFlagValue(args, i);
            LicenseManager.storeLicenseKey(args[++i]);
            break;
          case "-Xdebug_max_obj_graph_scan_threads":
            checkFlagValue(args, i);
            settings.partitionCount = parseInt(args[++i]);
            break;
          case "-Xdebug":
            ClientIdentity.setDebug(true);
            break;
          case "-Xtestph":
            testPh = true;
            break;
          case "-help":
          case "--help":
          case "-h":
            // Unlike the early check, this prints usage and keeps parsing, so the run still
            // proceeds.
            printUsage();
            break;
          default:
            fail("Unknown flag: " + arg, true, true);
            break;
        }
      } else {
        // Non-flag arguments are positional: the first is the dump file, the second is the report
        // file, and a third is an error.
        switch (posParam++) {
          case 0:
            String path = args[i];
            int pos = path.lastIndexOf('.');
            if (pos != -1) {
              String suffix = path.substring(pos);
              if (compressedExtensions.contains(suffix)) {
                System.err.println("BeltaRex cannot analyze a compressed heap dump file.");
                System.err.println("Please uncompress it and rerun the tool.");
                System.exit(-1);
              }
            }

            // requireFile exits the process if the path is missing, is not a regular file or is
            // unreadable.
            heapDumpFile = requireFile(args[i]);
            break;
          case 1:
            output = ClientIdentity.openOutput(args[i]);
            break;
          default:
            fail("Unknown argument: " + args[i], true, true);
            break;
        }
      }

    }

    if (heapDumpFile == null) {
      fail("Heap dump file not specified", true, true);
    }
    // Builds the default report name by replacing the extension with .html, but only when the last
    // dot comes after the last separator. So "/tmp/dump.hprof" becomes "/tmp/dump.html", while
    // "/tmp/v1.2/dump" becomes "/tmp/v1.2/dump.html".
    if (output == null) {
      String reportFileName = heapDumpFile.getPath();
      int dot = reportFileName.lastIndexOf('.');
      int dirDel = reportFileName.lastIndexOf(File.separatorChar);
      if (dot != -1 && dot > dirDel) {
        reportFileName = reportFileName.substring(0, dot) + ".html";
      } else {
        reportFileName += ".html";
      }
      output = ClientIdentity.openOutput(reportFileName);
    }

    // With the size check disabled and no explicit cache size, the cache size becomes -1 instead
    // of staying at 0.
    if (!settings.fileSizeCheck && settings.fileCacheSize == 0) {
      settings.fileCacheSize = -1;
    }

    LicenseStatus licenseStatus = LicenseManager.acquireLicense();
    String clientId = LicenseManager.getStoredEmail();
    long fileSize = heapDumpFile.length();

    // Arm a GC monitor that detects abnormal GC activity (with max heap smaller than
    // the actual tool requirement) early on, and tells the user to increase heap size.
    final int gcCheckIntervalMillis = 30000;
    // The listener gets the same 30000 ms value as its throttle, so it prints at most one warning
    // every 30 seconds.
    final int warningWindowSeconds = 200;
    final int gcWindowStartDelaySeconds = 60;
    new GcMonitor(gcCheckIntervalMillis, warningWindowSeconds,
        gcWindowStartDelaySeconds, new GcWarningListener(gcCheckIntervalMillis)).start();

    try {
      HeapSnapshot heapDump = null;
      try {
        heapDump = readHeapDump(heapDumpFile);
      } catch (HprofMapException e) {
        // A map failure with no pointer size given triggers one re-read with 8-byte pointers. A
        // second failure propagates to the outer handlers, and a failure with an explicit size
        // ends the run here.
        if (settings.hprofPointerSize == 0) {
          System.out.println(
              "\nProbably this heap dump has been generated by the JVM that used true 64-bit\n" +
                  "(wide) pointers. Our heuristics assumed that it used 32-bit (narrow) pointers.\n" +
                  "Re-reading the dump assuming wide pointers now.");
          settings.hprofPointerSize = 8;
          heapDump = readHeapDump(heapDumpFile);
        } else {
          fail("Error reading heap dump: " + e.getMessage(), false, true);
        }
      }

      HeapAnalyzer analyzer = new HeapAnalyzer(heapDump, settings);

      System.err.println("Analyzing...");
      MonitorThread analyzeMonitor = new AnalysisMonitor(analyzer, heapDump);
      analyzeMonitor.start();
      // Without a license the run exits here with an empty message, after the analysis monitor has
      // started but before any analysis.
      if (!LicenseManager.licensed)
        fail("", false, true);
      HeapAnalysis analysis = analyzer.analyze();
      analyzeMonitor.finish();

      HeapReport report = new HeapReport(analysis, settings);
      System.err.println("Generating report...");
      MonitorThread generateMonitor = new ReportMonitor(report);
      generateMonitor.start();
      String reportText = report.render();
      generateMonitor.finish();

      // The elapsed time covers argument parsing through report rendering; writing the file and
      // sending email are not included.
      long time = System.currentTimeMillis() - start;
      if (ga) {
        UsageReporter.send("2.10",
            licenseStatus, clientId, fileSize, time,
            analysis.javaVersion(), report.reportCount(), testPh);
      }

      // The runs check comes after rendering and usage reporting but before the report is written.
      // A run stopped here has done the full analysis yet leaves no report file.
      if (!licenseStatus.runsAvailable &&
          (!LicenseManager.licensed || !LicenseManager.isRunAllowed(null))) {
        fail("No available runs", false, false);
      }

      output.println(reportText);
      output.close();

      // The email carries the same rendered text as the file and names the dump by its file name
      // without directories.
      if (emailTo != null) {
        ReportMailer.send(emailTo, heapDumpFile.getName(), reportText, null);
      }
    } catch (HeapDumpException e) {
      fail("Error reading heap dump: " + e.getMessage() + '\n' +
          "The dump may be in a wrong format or corrupt.\n" +
          "Please consult https://heapreport.example/documentation on \n" +
          "how to obtain a correct heap dump.", false, true);
    } catch (HprofReadException | LicenseException e) {
      fail(e.getMessage(), false, true);
    } catch (Throwable e) {
      // A throwable with no stack trace exits with an empty message. Any other throwable prints
      // its full stack trace together with a request to report it.
      if (e.getStackTrace().length == 0) {
        fail("", false, true);
      }
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      fail(sw.toString() + "\n\nThis is an unexpected error. " +
          "Please email info@heapreport.example about it.", false, true);
    }
  }

  /**
   * Exits with usage when the flag at index i is the last argument, so the args[++i] that follows
   * it cannot run past the array.
   */
  private static void checkFlagValue(final String[] args, final int i) {
    if (i == args.length - 1) {
      final String flagName = args[i];
      fail("No value for flag " + flagName + " specified", true, true);
    }
  }

  /**
   * Compares the JVM's maximum heap with the dump file size before reading. At or above the file
   * size nothing is printed; between 3/4 of the size and the full size a warning is printed and
   * reading continues; below 3/4 the run exits unless -disable_file_size_check was given. For
   * example, a 16 GB dump with a 10 GB heap gives 10 < 12, so the last case applies. The dump is
   * then read under a progress monitor and a summary is printed.
   */
  private static HeapSnapshot readHeapDump(File heapFile) throws FileNotFoundException {
    // compare with the on-disk file size
    long maxMemory = Runtime.getRuntime().maxMemory();
    long diskSize = heapFile.length();
    if (maxMemory < diskSize) {
      StringBuilder warningBuilder = new StringBuilder(1000);
      warningBuilder.append(String.format(
          "Warning: heap dump size is %.1f GB and available JVM memory is %.1f GB.\n",
          diskSize / 1.073741824E09, maxMemory / 1.073741824E09));
      if (maxMemory < diskSize * 3 / 4) {
        warningBuilder.append("Available JVM memory is less than 3/4 of the heap dump size.\n");
        if (settings.fileSizeCheck) {
          String warningAddition = String.format(
              "The tool will likely fail with OutOfMemoryError.\n" +
                  "Please run beltarex.sh with increased heap flag: -J-Xmx%dg (or bigger, if possible).\n" +
                  "If your machine doesn't have enough RAM, you can try -disable_file_size_check flag,\n" +
                  "but be ready for an OutOfMemoryError.\n",
              ClientIdentity.toGigabytes(diskSize) + 2);
          warningBuilder.append(warningAddition);
          warningBuilder.append("Exiting now...");
          fail(warningBuilder.toString(), false, true);
        } else {
          System.err.println(warningBuilder);
          System.err.println("Will proceed now, since you have the -disable_file_size_check flag set");
          System.err.println("However, the tool may fail with OutOfMemoryError");
        }
      } else {
        System.err.println(warningBuilder);
        String warningAddition = String.format(
            "The tool may fail with OutOfMemoryError or run too slow.\n" +
                "If your machine has enough RAM, it will be beneficial to stop beltarex now,\n" +
                "and restart it with increased heap flag: -J-Xmx%dg (or bigger, if possible).\n",
            ClientIdentity.toGigabytes(diskSize) + 2);
        System.err.format(warningAddition);
      }
    }

    HeapDumpReader heapReader = new HeapDumpReader(heapFile, settings);
    System.err.println("Reading heap dump...");
    MonitorThread monitor = new HeapReadMonitor(heapReader);
    monitor.start();
    HeapSnapshot heapDump;
    // The finally ends the progress line even when reading throws, so the error message that
    // follows starts on its own line.
    try {
      heapDump = heapReader.read();
    } finally {
      monitor.finish();
    }

    // heap dump summary
    System.err.println(String.format("Total objects: %,d", heapDump.objectCount) + "\nHeap pointer size: " +
        ((heapDump.pointerSize == 4 && heapDump.headerSize == 8) ?
            4 + " bytes in 32-bit mode" :
            ((heapDump.pointerSize == 4 && heapDump.headerSize == 12) ?
                4 + " bytes in 64-bit mode" :
                8 + " bytes in 64-bit mode"))
    );

    return heapDump;
  }

  /**
   * Returns the file only if it exists, is a regular file and is readable. Each failing check
   * prints its own message and exits with -1 without printing usage.
   */
  private static File requireFile(String name) {
    File file = new File(name);
    if (!file.exists()) {
      System.err.println("File " + name + " does not exist");
      System.exit(-1);
    } else if (!file.isFile()) {
      System.err.println("File " + name + " is not a normal file");
      System.exit(-1);
    } else if (!file.canRead()) {
      System.err.println("File " + name + " is not readable");
      System.exit(-1);
    }
    return file;
  }


  /**
   * Joins the file's lines with single spaces into one flags string. Lines "-Xmx8g" and
   * "-XX:+UseG1GC" yield "-Xmx8g -XX:+UseG1GC", and an empty file yields "".
   */
  private static String readFlagsFile(String fileName) {
    File file = requireFile(fileName);
    StringBuilder builder = new StringBuilder();
    try {
      // try with resource
      try (BufferedReader in = new BufferedReader(new FileReader(file));) {
        String line;
        while ((line = in.readLine()) != null) {
          builder.append(line);
          builder.append(' ');
        }
        // Drops the space that was appended after the last line.
        if (builder.length() > 0) {
          builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
      }
    } catch (IOException e) {
      System.err.println("Error reading file " + fileName + " : " + e.getMessage());
      System.exit(-1);
      // Unreachable after System.exit; it is only there so the method compiles.
      return "";
    }
  }

  /**
   * On a malformed value, fail prints usage and exits; the return of 0 after it exists only for
   * the compiler.
   */
  private static double parseDouble(final String number) {
    try {
      return Double.valueOf(number);
    } catch (NumberFormatException e) {
      fail(number + " is not a valid number", true, true);
      return 0;
    }
  }

  /**
   * Integer.valueOf also rejects decimals and out-of-range values such as "4.0" or "99999999999",
   * so those end in fail too.
   */
  private static int parseInt(final String number) {
    try {
      return Integer.valueOf(number);
    } catch (NumberFormatException e) {
      fail(number + " is not a valid number", true, true);
      return 0;
    }
  }

  private static long parseLong(final String number) {
    try {
      return Long.valueOf(number);
    } catch (NumberFormatException e) {
      fail(number + " is not a valid number", true, true);
      return 0;
    }
  }

  /**
   * Prints msg after two blank lines and, when logError is set, passes it to
   * LicenseManager.isRunAllowed. Usage is printed only if printUsage is set, but the method always
   * exits with -1, so callers never continue past it.
   */
  private static void fail(String msg, boolean printUsage, boolean logError) {
    System.err.println("\n\n" + msg);
    if (logError) {
      LicenseManager.isRunAllowed(msg);
    }
    if (printUsage) {
      printUsage();
      System.exit(-1);
    } else {
      System.exit(-1);
    }
  }

  /**
   * Prints to stdout, while most other messages in this class go to stderr.
   */
  private static void printUsage() {
    System.out.println("Usage: beltarex.sh [options] dump_file [report_html_file]\n" +
        "\n" +
        "Options:\n" +
        " -J<JVM flag> : pass the given JVM flag to the beltarex.sh script and eventually\n" +
        "                to the JVM that runs the BeltaRex jar. E.g to increase the heap, use\n" +
        "                beltarex.sh -J-Xmx31g mydump.hprof\n" +
        " -jvm_flags_file <filename> : read JVM flags associated with the given heap dump\n" +
        "                from the specified text file\n" +
        " -min_reported_percent <value> : report problems with overhead higher than\n" +
        "                the specified value, in percent of heap size. The default\n" +
        "                value is 0.1\n" +
        " -extra_classes <class1,class2,...> : additional classes to be included\n" +
        "                in the \"Where memory goes, by class\" report section.\n" +
        " -hprof_pointer_size <value> : explicitly specify the size of pointers in the\n" +
        "                heap dump, in bytes. Valid numbers are 4 and 8\n" +
        " -disable_file_size_check : disable checking BeltaRex's JVM memory size relative\n" +
        "                to the heap dump file size. May cause BeltaRex to fail with OOM.\n" +
        " -hprof_file_cache_size <value> : explicitly specify HPROF file cache size.\n" +
        "                By default, it's chosen automatically.\n" +
        " -min_trailing_zeroes_percent <value> : minimum percentage of trailing zeroes\n" +
        "                in an array to report it as problematic. 25 by default.\n" +
        " -min_sparse_zeroes_percent <value> : minimum percentage of zero elements\n" +
        "                in an array to report it as problematic. 70 by default.\n" +
        " -min_unused_hi_bits_percent <value> : mininum percentage of elements with zero\n" +
        "                high bits in an array to report it as problematic. 70 by default.\n" +
        " -email <addr> : send a copy of analysis report to the specified address\n" +
        "                using /usr/bin/mail utility.\n");
  }
}
