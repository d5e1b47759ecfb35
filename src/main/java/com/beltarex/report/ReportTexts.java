/*
 * Builds, once at class load, the fixed HTML explanations for each kind of heap finding, and fills
 * the templated ones with a short list of example names. Each text is a paragraph broken by br
 * tags, with cd tags around code, and ends in a link sentence from articleLink. Texts containing
 * one %s are templates. formatItemList fills such a template from a list of strings, while
 * formatBoxedNumbers and formatHumongous fill the two private ones from heap object class names
 * through formatLargestItems. The remaining texts are complete and need no formatting.
 */
package com.beltarex.report;

import com.beltarex.analysis.BoxedNumStats;
import com.beltarex.analysis.HeapObject;
import com.beltarex.analysis.TopClassStats;

import java.util.List;
import java.util.function.ToLongFunction;

/**
 * Holds only static state and helpers; every text is built in the static initializer before any
 * method here can run.
 */
final class ReportTexts {

  /**
   * Built once in the static block below; none of these texts contains a literal percent sign, so
   * String.format on a template changes only its %s, and adding a literal one would require
   * writing it as %%.
   */
  static final String gcRootText;
  static final String garbageText;
  static final String smallObjectText;
  static final String duplicateStringText;
  /**
   * Holds one %s in its first sentence, so it needs String.format, for example through
   * formatItemList, before display; the four duplicate texts below are templates in the same way.
   */
  static final String collectionText;
  /**
   * Private and never final, but assigned only in the static block; it is reached only through
   * formatBoxedNumbers, which fills its %s.
   */
  private static String boxedNumberText;
  static final String duplicateObjectText;
  static final String duplicatePrimitiveArrayText;
  static final String duplicateObjectArrayText;
  static final String duplicateListText;
  static final String offHeapText;
  /**
   * Private like boxedNumberText and filled only by formatHumongous; unlike the other texts it
   * ends in a section reference rather than a bare period.
   */
  private static String humongousText;
  static final String compressedOopsText;

  static {
    // Reassigned for each text; it only carries the link target into articleLink.
    String url;
    StringBuilder sb;
    // Each text gets a fresh builder so that no paragraph carries over into the next field.
    sb = new StringBuilder();
    sb.append(
        "Some GC root(s) retain a large percentage of memory, and/or there are signs of a memory leak.<br>\n"
            + "When one GC root holds most of the objects, it may be by design, or it may signal that<br>\n"
            + "more objects than expected are accumulated in memory. Alternatively, when a single object,<br>\n"
            + "typically a collection or array, references a very large number of other objects, AND they<br>\n"
            + "take up a lot of memory, it may signal a memory leak. However, we cannot say for sure<br>\n"
            + "that you have a real problem here. You need to inspect carefully the object trees in the<br>\n"
            + "report section below and check whether they match your expectations.<br>\n");
    url = "https://dzone.com/articles/finding-java-memory-leaks-from-a-heap-dump";
    // The link sentence follows the final br tag, so it renders on its own line below the
    // paragraph.
    sb.append(articleLink(url, true));
    gcRootText = sb.toString();
    sb = new StringBuilder();
    sb.append(
        "A big part of memory is occupied by objects that are unreachable (garbage), but not yet cleaned up.<br>\n"
            + "If your GC pauses are always short, these objects are most likely not a problem: either they<br>\n"
            + "are very short-lived (such as temporary Strings), or the GC works well, or both.<br>\n"
            + "However, if there are long GC pauses, then some of the garbage objects may be the cause,<br>\n"
            + "especially if their life span is neither short nor really long. You may want to see how<br>\n"
            + "to allocate fewer of such objects.<br>\n"
            + "Alternatively, if the garbage objects take several times more memory than the live ones,<br>\n"
            + "and your GC pauses are short, then your heap may be unnecessarily big. Your app performance<br>\n"
            + "will not get any worse if you reduce the heap size.<br>\n"
            + "See the report section below for concrete findings.<br>\n");
    url = "https://dzone.com/articles/the-most-reliable-way-to-reduce-gc-pauses-is-not-b";
    sb.append(articleLink(url, true));
    garbageText = sb.toString();
    sb = new StringBuilder();
    sb.append(
        "A big percentage of memory is used by per-object, internal JVM data (object headers).<br>\n"
            + "Each object in the heap has a fixed-size header, where the JVM keeps data such as<br>\n"
            + "a pointer to the object's class, lock bits, etc. In HotSpot JVM, the most common header size<br>\n"
            + "is 12 bytes for an ordinary object and 16 bytes for an array. When the heap size is over 32G,<br>\n"
            + "this becomes 16 bytes and 20 bytes respectively. In Android JVM, object headers are smaller.<br>\n"
            + "When there is a very large number of small objects in the heap, the percentage of memory<br>\n"
            + "used by their headers can become quite big. You need to check whether all these objects<br>\n"
            + "are necessary, or whether they can be combined with other objects to reduce their total number.<br>\n");
    url = "https://dzone.com/articles/whats-wrong-with-small-objects-in-java";
    sb.append(articleLink(url, true));
    smallObjectText = sb.toString();
    sb = new StringBuilder();
    sb.append(
        "There are multiple String instances with the same value, like <cd>\"yes\", \"yes\", \"no\", \"no\", \"no\"</cd>.<br>\n"
            + "String duplication often occurs when, for example, an app reads the same common word<br>\n"
            + "such as <cd>\"yes\"</cd> from the DB repeatedly, creating a new String instance every time.<br>\n"
            + "See the report section below for concrete findings and suggestions how to fix.<br>\n");
    url = "https://dzone.com/articles/duplicate-strings-how-to-get-rid-of-them-and-save";
    sb.append(articleLink(url, true));
    duplicateStringText = sb.toString();
    sb = new StringBuilder();
    // The %s sits inside the first sentence, so the inserted names read as such as A and B, each
    // wrapped in cd tags.
    sb.append(
        "There are some collections, such as %s, with high overhead per element.<br>\n"
            + "Each collection needs memory for its implementation objects, which can be many.<br>\n"
            + "When a collection contains no elements (empty), all its memory is wasted completely.<br>\n"
            + "Consider creating such collections lazily. When a collection contains one or two elements,<br>\n"
            + "you may in some situations store these elements in a more economical data structure,<br>\n"
            + "such as an array, or at least make sure that you create the collection with the correct<br>\n"
            + "(small) capacity. Otherwise, the memory used by the collection itself vs its payload is<br>\n"
            + "disproportionally high. See the report section below for concrete findings and suggestions<br>\n"
            + "on how to fix.<br>\n");
    url = "https://dzone.com/articles/preventing-your-java-collections-from-wasting-memo";
    sb.append(articleLink(url, true));
    collectionText = sb.toString();
    sb = new StringBuilder();
    // Also a template: formatLargestItems later inserts up to two class names here, picked by
    // positive wasted bytes.
    sb.append(
        "There are some boxed number objects, such as %s.<br>\n"
            + "Each such object represents one number, but needs extra memory to store some per-object<br>\n"
            + "internal JVM data (object header), and memory padding. Thus, for example a <cd>java.lang.Integer</cd><br>\n"
            + "object has a 4-byte <cd>int</cd> payload, but in the HotSpot JVM its total size is 16 bytes in the most<br>\n"
            + "common case. For other boxed types, waste percentage per object can be even bigger.<br>\n"
            + "<br>\n"
            + "In addition to memory waste, boxed numbers may result in GC time increase. That's because<br>\n"
            + "GC time is proportional to both size and number of objects. Boxed numbers, even if they don't<br>\n"
            + "take a lot of memory, may make a disporoportional impact on the GC due to their number.<br>\n"
            + "<br>\n"
            + "Avoid using more than just a few boxed numbers in your app. See the report section below<br>\n"
            + "for concrete findings.<br>\n");
    url = "https://dzone.com/articles/whats-wrong-with-java-boxed-numbers";
    sb.append(articleLink(url, true));
    boxedNumberText = sb.toString();
    sb = new StringBuilder();
    // Template for duplicate objects; this text and the three duplicate texts after it all link to
    // the same article.
    sb.append(
        "There are some duplicate objects, such as %s.<br>\n"
            + "That is, there are multiple instances of some class(es) with the same contents.<br>\n"
            + "Object duplication often occurs when, for example, an app reads the same frequently used<br>\n"
            + "piece of data from the DB repeatedly, creating a new Java object for it every time.<br>\n"
            + "See the report section below for concrete findings.<br>\n");
    url = "https://dzone.com/articles/duplicate-objects-in-java-not-just-strings";
    sb.append(articleLink(url, true));
    duplicateObjectText = sb.toString();
    sb = new StringBuilder();
    sb.append(
        "There are some duplicate primitive arrays, such as %s.<br>\n"
            + "That is, there are multiple arrays with the same elements in the same order.<br>\n"
            + "Duplication of primitive arrays often occurs when, for example, an app reads<br>\n"
            + "the same frequently used piece of data, such as an image, from the DB repeatedly,<br>\n"
            + "creating a new Java array for it every time. See the report section below for<br>\n"
            + "concrete findings.<br>\n");
    // Same link target as the duplicate-object text.
    url = "https://dzone.com/articles/duplicate-objects-in-java-not-just-strings";
    sb.append(articleLink(url, true));
    duplicatePrimitiveArrayText = sb.toString();
    sb = new StringBuilder();
    sb.append(
        "There are some duplicate arrays of objects, such as %s.<br>\n"
            + "That is, there are multiple arrays with the same elements in the same order.<br>\n"
            + "Duplication of arrays may occur when, for example, an app repeatedly reads<br>\n"
            + "or generates the same data block, such as search results, creating a new Java array<br>\n"
            + "for it every time. See the report section below for concrete findings.<br>\n");
    url = "https://dzone.com/articles/duplicate-objects-in-java-not-just-strings";
    sb.append(articleLink(url, true));
    duplicateObjectArrayText = sb.toString();
    sb = new StringBuilder();
    sb.append(
        "There are some duplicate array-backed lists of objects, such as %s.<br>\n"
            + "That is, there are multiple lists with the same elements in the same order.<br>\n"
            + "Duplication of lists may occur when, for example, an app repeatedly reads<br>\n"
            + "or generates the same data block, such as search results, creating a new list<br>\n"
            + "for it every time. See the report section below for concrete findings.<br>\n");
    url = "https://dzone.com/articles/duplicate-objects-in-java-not-just-strings";
    sb.append(articleLink(url, true));
    duplicateListText = sb.toString();
    sb = new StringBuilder();
    sb.append(
        "A considerable off-heap memory is allocated and retained by <cd>java.nio.DirectByteBuffer</cd><br>\n"
            + "objects in this app. Depending on whether all these buffers are really necessary or not,<br>\n"
            + "and also whether they are live or garbage, this may or may not be a problem. Note that<br>\n"
            + "a garbage (unreachable) <cd>DirectByteBuffer</cd> Java object still retains off-heap memory.<br>\n"
            + "That memory area is released only when the GC gets to this Java object and wipes it out.<br>\n"
            + "Sometimes that takes a lot of time. See the report section below for concrete findings.<br>\n");
    url = "https://dzone.com/articles/troubleshooting-problems-with-native-off-heap-memo";
    sb.append(articleLink(url, true));
    offHeapText = sb.toString();
    sb = new StringBuilder();
    // Template for objects over one megabyte; formatHumongous inserts class names of entries with
    // a positive humongous size.
    sb.append(
        "There are some objects bigger than 1MB, such as %s.<br>\n"
            + "Big objects are generally more expensive for the JVM to handle.<br>\n"
            + "This is especially true for the G1 GC, where any object bigger than half a GC region size<br>\n"
            + "is considered a <i>humongous object</i>. Such objects are allocated directly in the<br>\n"
            + "Old Generation into special \"humongous regions\", that are contiguous sets of ordinary regions.<br>\n"
            + "A humongous allocation often requires extra work from the GC. Collecting humongous objects is<br>\n"
            + "also more expensive than collecting normal objects. Thus if you see any potentially humongous<br>\n"
            + "objects reported for your heap dump, you may want to check your actual GC region size, and<br>\n"
            + "then check your GC log for any records of Humongous object allocations. Normally, G1 region<br>\n"
            + "size is 2MB for heap < 4G, 4MB for heap < 8G, 8MB for heap < 16GB and so on. If there are<br>\n"
            + "many humongous objects, you may need to consider reducing their size, increasing region size,<br>\n"
            + "increasing heap size, or all of the above.<br>\n");
    url = "https://www.oracle.com/technical-resources/articles/java/g1gc.html";
    // No period here, because the sentence goes on with the section name appended next.
    sb.append(articleLink(url, false));
    // Completes the link sentence, so this text ends with the section reference and its own
    // period.
    sb.append(", \"Humongous Objects\" section.");
    humongousText = sb.toString();
    sb = new StringBuilder();
    // Complete text without a placeholder, like the GC-root, garbage, small-object,
    // duplicate-string and off-heap texts.
    sb.append(
        "The heap of the JVM that generated this dump was likely misconfigured, that is, made<br>\n"
            + "unnecessarily large. With heaps smaller than 32GB, the HotSpot JVM implements an optimization<br>\n"
            + "that allows it to use narrow (4-byte) pointers for references between objects on the heap.<br>\n"
            + "However, when you start a JVM with <cd>-Xmx</cd> above 32GB, this optimization no longer works,<br>\n"
            + "and pointers become wide (8-byte). As a result, if a set of objects takes <cd>N</cd> bytes<br>\n"
            + "on the heap smaller than 32GB, an exactly the same set of objects would require <cd>~1.5*N</cd><br>\n"
            + "bytes on the heap bigger than 32GB. In many situations you can/should adjust <cd>-Xmx</cd> to the value<br>\n"
            + "below 32GB, to reduce its memory footprint and GC pauses. See the report section below for<br>\n"
            + "concrete findings.<br>\n");
    url = "https://blog.codecentric.de/en/2014/02/35gb-heap-less-32gb-java-jvm-memory-oddities/";
    sb.append(articleLink(url, true));
    compressedOopsText = sb.toString();
  }

  /**
   * Passes the entries in their given order, so the first two with positive wasted bytes are
   * named; with none the %s becomes empty and the text reads such as followed by a period.
   */
  static String formatBoxedNumbers(BoxedNumStats boxedNumStats) {
    return formatLargestItems(boxedNumberText, boxedNumStats.entries, item -> item.wastedBytes);
  }

  /**
   * Works like formatBoxedNumbers but over the top class entries, selecting by humongous size, so
   * entries without a positive humongous size are skipped.
   */
  static String formatHumongous(TopClassStats humongousClassStats) {
    return formatLargestItems(humongousText, humongousClassStats.topEntries, item -> item.humongousSize);
  }

  // Puts at most two distinct items, kept short, into the template
  static String formatItemList(String template, List<String> itemList) {
    // A null list yields an empty string rather than the template; an empty list instead yields
    // the template with nothing in its %s.
    if (itemList == null) {
      return "";
    }
    // Sized for the length limits below: the tagged first item may reach 40 characters and the
    // combined check uses 50.
    StringBuilder items = new StringBuilder(60);
    // Stays null until a first item is accepted; its value is then used to skip repeats of it.
    String firstItem = null;
    for (String item : itemList) {
      if (firstItem == null) {
        // The first item is always inserted, even if it then proves too long.
        appendCodeTag(items, item);
        // The cd tags add 9 characters, so the first item passes only if it has at most 31; for
        // example java.lang.String gives 25 and is kept.
        if (items.length() <= 40) {
          firstItem = item;
        } else {
          // A first item longer than 31 characters stands alone and no second item is tried.
          break;
        }
      } else {
        // Repeats of the first item are skipped so two different names appear; the list a, a, b
        // gives a and b.
        if (item.equals(firstItem)) {
          continue;
        }
        // The limit counts the bare second item, not its tags or the joining word: after
        // java.lang.String (25) a 17-character item gives 42 and is added, while a 26-character
        // one gives 51 and is left out.
        if (items.length() + item.length() <= 50) {
          items.append(" and ");
          appendCodeTag(items, item);
        }
        // Only the first item differing from the first one is considered; whether it fit or not,
        // the loop ends here.
        break;
      }
    }
    // The template's single %s receives one or two tagged items, or nothing for an empty list.
    return String.format(template, items.toString());
  }

  /**
   * Wraps an item in the cd markup the texts use for code; those 9 extra characters count toward
   * the limits in formatItemList.
   */
  private static void appendCodeTag(StringBuilder builder, String item) {
    builder.append("<cd>").append(item).append("</cd>");
  }

  /**
   * Returns the closing sentence linking to url under the words this article, opened in a new tab;
   * the humongous text passes false because it continues the sentence itself.
   */
  private static String articleLink(String url, boolean addPeriod) {
    StringBuilder s = new StringBuilder();
    s.append("For general discussion of this problem, see ")
        .append(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url, "this article"))
        .append(addPeriod ? "." : "");
    return s.toString();
  }

  // Puts the class names of the first two items with a positive selected value into the template
  private static String formatLargestItems(
      String template, List<HeapObject> items, ToLongFunction<HeapObject> selector) {
    // No length limit or repeat check applies here; items are taken strictly in list order.
    StringBuilder s = new StringBuilder(50);
    int nItems = 0;
    for (HeapObject item : items) {
      // Items whose selected value is zero or negative never count toward the two names.
      if (selector.applyAsLong(item) <= 0) {
        continue;
      }
      nItems++;
      // The first qualifying item is written without a separator.
      if (nItems == 1) {
        appendCodeTag(s, item.classInfo.name);
        continue;
      }
      // The second qualifying item is joined with and and ends the scan, so later items are never
      // read.
      if (nItems == 2) {
        s.append(" and ");
        appendCodeTag(s, item.classInfo.name);
        break;
      }
    }
    // When no item qualifies, the %s receives an empty string.
    return String.format(template, s.toString());
  }
}
