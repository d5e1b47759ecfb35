/*
 * Builds one HTML report page in a single growing buffer. Callers append text, lines, details
 * sections, tables, nested lists and modals in the order they should appear. writePage then
 * inserts the title, style and script block at the front and closes the body. Table methods share
 * the alternateRow and leftAlignLast flags, which beginTable resets, so rows belong between one
 * beginTable and its endTable. Two static counters number sortable tables and list checkboxes, and
 * the embedded scripts find those elements again by the ids built from them.
 */
package com.beltarex.report;

import java.util.List;

public final class HtmlReport {
  /**
   * Holds the whole page. Most methods append to the end, but insert, prependBigFont and writePage
   * write at offset 0, in front of everything already built.
   */
  private final StringBuilder buffer;
  /**
   * Picks the row class: false gives C_02, true gives C_03. addTableRow and addCollapsibleRow
   * toggle it; beginTable and addSpanRow reset it to false.
   */
  private boolean alternateRow;
  /**
   * When true, the last cell of each row gets the TAL class. It stays in force until the next
   * beginTable.
   */
  private boolean leftAlignLast;
  /**
   * Static, so it is shared by all instances and keeps growing across lists and reports; it
   * numbers the "st" checkbox ids in addOrderedList.
   */
  private static int checkboxCounter = 0;
  /**
   * Static counter behind the "Table-N" ids. Only sortable tables use up a number.
   */
  private static int tableCounter = 0;

  public HtmlReport() {
    // Preallocates room for one million characters, so large reports grow the buffer less often.
    buffer = new StringBuilder(1000000);
  }

  public HtmlReport(final int initialLength) {
    buffer = new StringBuilder(initialLength);
  }

  /** Make a deep copy of the original */
  public HtmlReport(HtmlReport original) {
    // Only the text is taken over; alternateRow and leftAlignLast start false in the new instance.
    this.buffer = new StringBuilder(original.buffer);
  }

  private void appendFormatted(String template, Object... args) {
    // The template goes through String.format, so a literal percent sign in it must be written as
    // %%. A bad specifier or a missing argument throws instead of appending.
    buffer.append(String.format(template, args));
  }

  public final void addFormattedLine(String template, Object... args) {
    appendFormatted(template, args);
    buffer.append("<br>\n");
  }

  public final void append(final String element) {
    buffer.append(element);
  }

  /* add text to the report */
  public final void appendLine(final String text) {
    buffer.append(text);
    buffer.append("<br>\n");
  }

  public final void addBreak() {
    buffer.append("<br>\n");
  }

  public final int length() {
    return buffer.length();
  }

  /**
   * start must lie between 0 and length(); otherwise the StringBuilder throws.
   */
  public final void insert(final int start, final String element) {
    buffer.insert(start, element);
  }

  public final void addSpaces(int numSpaces) {
    // Zero or a negative count appends nothing.
    for (int i = 0; i < numSpaces; i++) { append("&nbsp"); }
  }

  /* add a separator to the report */
  public final void addSeparator() {
    addBreak();
    append("<hr>");
    addBreak();
  }

  public final void beginDetails(String summaryStr, boolean open, String id) {
    // The open attribute is written only when open is true. The id lets the page script
    // openSection(id) expand this section and scroll to it.
    appendFormatted("<details %s id=\"%s\">\n<summary>%s</summary><br>\n",
      open? "open" : "", id, summaryStr);
  }

  public final void endDetails() {
    append("</details>\n");
  }

  public final void addSpacedLine(String text) {
    // The output is break, text, break, break, because appendLine adds one more break after the
    // text.
    appendLine("<br>\n" + text + "<br>\n");
  }

  // prepend the big font tag to the start of the report
  public final void prependBigFont() {
    String text = "<font class=\"Bigger\">";
    // Inserted at offset 0, so the font tag wraps everything already in the buffer. writePage
    // later puts the head in front of it, and the caller closes it with endFontTag.
    buffer.insert(0, text + "<br>\n");
  }

  // close the font tag
  public final void endFontTag() {
    append("</font>");
  }

  // make the font bigger from here on
  public final void beginBigFont() {
    append("<font class=\"Bigger\">");
  }

  public final void endBigFont() {
    append("</font>");
  }

  // begin table with given header cells; a '|' in a header cell makes the table sortable
  public final void beginTable(final boolean leftAlignLast, int numRows, String ... headerCells) {
    // Reset so the first data row of every table gets the plain C_02 class.
    this.alternateRow = false;
    this.leftAlignLast = leftAlignLast;

    // numRows is used only here. More than 100 rows puts the table in a 480px-high scrolling div;
    // endTable closes either div.
    if (numRows > 100) { // scrollable container for long tables
      append("<div style=\"height:480px; overflow-y: auto;\">\n");
    } else {
      append("<div>\n");
    }

    // A '|' in any one header cell makes the whole table sortable.
    boolean sortable = false;
    if (headerCells != null) {
      for (String cell : headerCells) {
        if (cell.indexOf('|') != -1) { sortable = true; }
      }
    }

    int tableNum = 0;
    if (sortable) {
      // Post-increment, so the first sortable table gets Table-0. A non-sortable table keeps
      // tableNum 0 and uses no number. Any tableNum of 0 or more tells addTableCells to write
      // header cells.
      tableNum = tableCounter++;
      String tableId = "Table-" + tableNum;
      addFormattedLine("<table border=\"1\" cellpadding=\"4\" id=\"%s\">", tableId);
    } else {
      appendLine("<table border=\"1\" cellpadding=\"4\">");
    }

    // With no header cells, only the div and the opening table tag are written.
    if (headerCells == null || headerCells.length == 0)
      return;
    final String[] decoratedHdr = new String[headerCells.length];
    for (int i = 0; i < headerCells.length; i++) {
      // The '|' stays inside the bold, padded text; addTableCells later replaces it with the
      // arrows.
      decoratedHdr[i] = "<b>&nbsp" + headerCells[i] + "&nbsp</b>";
    }
    // Example: headers "Size|" and "Name" in sortable table 3. The first cell becomes a th with
    // onclick sortTable(3, 0) and up/down arrow entities in place of the bar. The second becomes a
    // plain th.
    addTableCells("<tr class=\"C_01\">", tableNum, decoratedHdr);
  }

  // add a row to the table, arg is the contents of the cells
  public final void addTableRow(String... cells) {
    String rowTag;
    if (alternateRow) {
      rowTag = "<tr class=\"C_03\">";
    } else {
      rowTag = "<tr class=\"C_02\">";
    }
    // -1 marks a data row, so td cells are written and '|' is left as it is.
    addTableCells(rowTag, -1, cells);
    alternateRow = !alternateRow;
  }

  // end the table
  public final void endTable() {
    // Closes the table and then the div that beginTable opened.
    appendLine("</table>");
    append("</div>\n");
  }

  public final void addTable(List<String[]> list, boolean headerPresent) {
    int i = 0;
    // The first element is read whether or not it is a header; its length sets the column count
    // for span rows. An empty list throws IndexOutOfBoundsException here.
    String[] header = list.get(i);
    int numCols = header.length;

    if (headerPresent) {
      // list.size() still counts the header row, so the header counts toward the 100-row scroll
      // threshold.
      beginTable(true, list.size(), header);
      i++;
    } else
      beginTable(true, list.size());

    while (i < list.size()) {
      String[] row = list.get(i);
      // A one-element row becomes a span across numCols, unless it is the only entry in the list.
      // Example: with a three-column first row, {"note"} gives td colspan="3". Span rows also
      // reset the striping.
      if (row.length == 1 && list.size() > 1) {
        addSpanRow(row[0], numCols, true);
      } else {
        addTableRow(row);
      }
      i++;
    }

    endTable();
  }

  // private method that adds table row
  private void addTableCells(String rowTag, int tableNum, String... cells) {
    // tableNum doubles as the header flag: 0 or more means a header row, -1 a data row.
    final boolean isHdr = tableNum >= 0;
    final String cellTag = isHdr ? "<th>" : "<td>";
    final String cellEndTag = isHdr ? "</th>" : "</td>";
    final String lastCellTag = isHdr ? "<th class=\"TAL\">" : "<td class=\"TAL\">";

    appendNewLine(rowTag);
    // Every cell except the last gets a leading nbsp; the last is written after the loop so it can
    // take the left-align class. cells must not be empty, or cells[-1] throws.
    for (int i = 0; i < cells.length - 1; i++) {
      String cell = cells[i];
      int idx;
      // Only the first '|' in a header cell is replaced. That cell's th calls sortTable with the
      // table number and the column index i.
      if (isHdr && ((idx = cell.indexOf('|')) != -1)) {
        cell = cell.substring(0, idx) + "&#8593;&#8595;" + cell.substring(idx + 1);
        appendFormatted("<th onclick=\"sortTable(%d, %d)\">", tableNum, i);
      } else {
        append(cellTag);
      }
      append("&nbsp");
      append(cell);
      append(cellEndTag);
    }
    String last = cells[cells.length - 1];
    // For data rows idx is forced to -1, so a '|' in the text prints as a literal.
    int idx = isHdr ? last.indexOf('|') : -1;
    if (idx != -1) {
      last = last.substring(0, idx) + "&#8593;&#8595;" + last.substring(idx + 1);
      appendFormatted("<th onclick=\"sortTable(%d, %d)\">", tableNum, cells.length - 1);
    } else {
      // leftAlignLast applies to the last header cell as well, writing th with class TAL.
      append(leftAlignLast ? lastCellTag : cellTag);
    }
    append(last);
    append(cellEndTag);
    appendNewLine("</tr>");
  }

  // add a table row with a single long cell that spans all columns
  // defined for the table. Pass number of columns as spanCount
  public final void addSpanRow(String elem, int spanCount, boolean two_tabs) {
    // Span rows use the C_04 color. A span of 1 uses the TSP_1 class instead of a colspan
    // attribute.
    appendNewLine("<tr class=\"C_04\">");
    if (spanCount == 1)
      append("<td class=\"TSP_1\">");
    else
      append(String.format("<td colspan=\"%d\" class=\"TAL\">", spanCount));

    // rc_tab2 is a custom element that the style block indents by 1.5em.
    if (two_tabs)
      append("<rc_tab2>");
    append(elem);
    if (two_tabs)
      append("</rc_tab2>");
    append("</tr>");

    // Reset so the next regular row starts with the plain row color.
    alternateRow = false;
  }

  public final void addTableWithCell(String cell, boolean highlight) {
    // Opens a table with no header. The single cell is also the last cell, so it is left-aligned.
    // highlight gives the row the header color C_01 even though the cell is a td.
    beginTable(true, 1);
    addTableCells(highlight ? "<tr class=\"C_01\">" : "<tr class=\"C_02\">", -1, cell);
    endTable();
  }

  /**
   * Nesting comes from comparing each line's depth with the next line's depth. Example: depths
   * 0,1,1,0 give an li with checkbox st N and an inner ol, then two plain items. The third item
   * closes one ol/li pair, the fourth is plain, and the final ol closes the list. Balanced tags
   * rely on depth starting at 0 and rising by one step at a time. An empty list gives an empty ol.
   */
  public final void addOrderedList(List<ReportLine> lines) {
    appendNewLine("<ol>");
    int lastInd = lines.size() - 1;
    for (int i = 0; i <= lastInd; i++) {
      ReportLine line = lines.get(i);
      String text = line.text;
      if (i < lastInd) {
        int depth = line.depth;
        int nextDepth = lines.get(i + 1).depth;
        if (nextDepth == depth) {
          appendNewLine("<li>" + text + "</li>");
        } else if (nextDepth < depth) {
          // A shallower next line closes one ol and its enclosing li per level of the depth drop.
          appendNewLine("<li>" + text + "</li>");
          for (int j = depth; j > nextDepth; j--) {
            appendNewLine("</ol>");
            appendNewLine("</li>");
          }
        } else {
          appendNewLine("<li>");
          // The label's for attribute points at the hidden checkbox. The CSS shows child items
          // only while the box is checked, so expanded lines start checked. The ol opened here is
          // closed by a later depth drop or by the final line.
          appendNewLine(String.format("<label for=\"st%d\">%s</label>\n" +
                          "<input type=\"checkbox\" id=\"st%d\"%s>\n" +
                          "<ol>\n", checkboxCounter, text, checkboxCounter,
                  line.expanded? " checked" : ""));
          checkboxCounter++;
        }
      } else {
        appendNewLine("<li>" + text + "</li>");
        // Generate closing tags as needed
        int n = line.depth;
        // The last line closes one ol/li pair for each level of its depth, returning to the outer
        // list.
        for (int j = 0; j < n; j++) {
          appendNewLine("</ol>");
          appendNewLine("</li>");
        }
      }
    }
    appendNewLine("</ol>");
  }

  /**
   * Writes a one-cell row showing a path. A single element without compress is shown flat.
   * Otherwise path[0] becomes the details summary and each later element goes on its own, more
   * deeply indented line. An empty path throws at get(0).
   */
  public final void addCollapsibleRow(List<String> path, String extraStr, boolean compress) {
    appendNewLine(alternateRow ? "<tr class=\"C_03\">" : "<tr class=\"C_02\">");
    append("<td class=\"TAL\">");
    if (path.size() <= 1 && !compress) {
      append("&nbsp");
      append("&nbsp");
      append("&nwarr;");
      appendNewLine(path.get(0));
      if (extraStr != null && !extraStr.isEmpty()) {
        appendNewLine(extraStr);
      }
    } else { // Make reference path collapsible
      append(String.format("<details>\n<summary>&nbsp;&nwarr;%s</summary>\n", path.get(0)));
      // tabNum is increased before use, so the first nested element is rc_tab3. Growth stops at
      // rc_tab10.
      int tabNum = 2;
      int i = 1;
      while (i < path.size()) {
        if (tabNum < 10) tabNum++;
        append("<rc_tab" + tabNum + ">");
        buffer.append("&nwarr;");
        String strVal = path.get(i);
        int cnt = 0;
        // Finds alternating pairs: if elements i and i+1 match i+2 and i+3, it advances by two and
        // counts the repeat. It stops four short of the end. Example: [r,A,B,A,B,A,B,x,y,z] stops
        // with i=5 and cnt=2, prints "{ A", then "B } repeated 3 times", and resumes at index 7
        // (x).
        while ((i < path.size() - 4) && strVal.equals(path.get(i + 2)) && path.get(i + 1).equals(path.get(i + 3))) {
          i += 2;
          strVal = path.get(i);
          cnt++;
        }

        // Compress repeating last components
        if (cnt > 0) {
          append("{ ");
          appendLine(path.get(i - 2));
          append("</rc_tab" + tabNum + ">");
          append("<rc_tab" + tabNum + ">");
          append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");
          append(path.get(i - 1));
          appendLine(" } repeated " + (cnt + 1) + " times");
          i += 1;

        } else { // Truncate really long paths
          appendLine(path.get(i));
          // Applies only when index 59 is printed and the path has more than 127 elements.
          // Example: with 200 elements, newI is 140 and the message says 80 skipped. The loop's
          // increment then resumes printing at index 141.
          if (i == 59) {
            int newI = path.size() - 60;
            if (newI > i + 8) {
              int skippedCnt = newI - i - 1;
              append("</rc_tab" + tabNum + ">");
              append("<rc_tab" + tabNum + ">");
              append("&nbsp&nbsp&nbsp&nbsp");
              appendLine("... " + skippedCnt + " elements skipped...");
              i = newI;
            }
          }
        }
        append("</rc_tab" + tabNum + ">");
        i += 1;
      }
      if (extraStr != null && !extraStr.isEmpty()) {
        appendLine(extraStr);
      }
      append("</details>\n");
    }
    append("</td>");
    appendNewLine("</tr>");
    // Toggles the striping, as addTableRow does.
    alternateRow = !alternateRow;
  }

  public final void addModal(String modalId, String content) {
    // The .modal CSS keeps this div hidden until the script's openModal shows it. The close span
    // passes the same id to closeModal. content is inserted as given.
    appendNewLine(String.format(
            "<div id=\"%s\" class=\"modal\">\n" +
                    "  <div class=\"modal-content\">\n" +
                    "    <span class=\"close\" onclick=\"closeModal('%s')\">&times;</span>\n" +
                    "    %s" +
                    "  </div>\n" +
                    "</div>", modalId, modalId, content));
  }

  public final void writePage(String fileName, String appName, ReportHtmlFormatter reportFmt) {
    // A null appName drops the "file" prefix from the title.
    String appPrefix = (appName != null) ? appName + " file " : "";
    String title = "BeltaRex report for " + appPrefix + fileName;
    // The order matters. The style/script block is inserted at 0 first, then the header is
    // inserted at 0 in front of it. The page therefore reads head, title, style, script and body
    // opening, then the accumulated content. The placeholder becomes the formatter's joined list
    // inside the ENCODED_STRINGS array.
    insert(0, HTML_STYLE_SCRIPT_HEAD.replace("****INSERT_ENCODED_STR_LIST_HERE***", reportFmt.joinInternedStrings()));
    insert(0, String.format(HEADER_HTML, title));
    append("</div>\n\n</body>\n</html>");
  }

  public final String getContent() {
    // Returns a String snapshot; later appends do not change it.
    return buffer.toString();
  }

  public final boolean isEmpty() { return buffer.length() == 0; }

  private void appendNewLine(final String line) {
    buffer.append(line);
    buffer.append('\n');
  }

  /**
   * The single %s receives the page title.
   */
  static final private String HEADER_HTML = "<html>\n<head>\n<title>%s</title>\n";

  /**
   * Row color classes C_01 to C_04, TAL, the rc_tab indents and the checkbox-driven list display.
   * sortTable bubble-sorts, starting descending. It compares rows two apart and moves each row
   * together with the row that follows it. Cell text has commas stripped, is parsed as an integer,
   * and is multiplied by 1024 when it contains "Kb". replEncStrs walks the children of element
   * "sd-N". It replaces prefix, type letter, number and suffix markers with ENCODED_STRINGS
   * entries, wrapped in t-c or t-s.
   */
  static final private String HTML_STYLE_SCRIPT_HEAD = """
    <style type="text/css">

    body {
        background-color:#ffffff;
        color:#353833;
        font-family:Arial, Helvetica, sans-serif;
        font-size:76%;
    }
    table {
        border-collapse: collapse;
    }
    td, th {
        border: 0px solid black;
        padding: 4px;
        text-align: right;
        font-size:76%;
    }
    .SecHdr          { font-weight: bold; font-size: 110%; }
    .Bigger          { font-size: 110%; }
    .TSP_1           { colspan="1"; text-align:left; }

    .OvhdColorHigh   { background-color: red; color: white}
    .OvhdColorMed    { background-color: orange; color: white}
    .OvhdColorLow    { background-color: green; color: white}

    .C_01            { background-color: powderblue; } /* Table header color */
    .C_02            { background-color: #FFFFFF; }    /* Table normal row color */
    .C_03            { background-color: #EEEEEF; }    /* Table alternate row color */
    .C_04            { background-color: lightcyan; }  /* Table span color */

    .TAL             { text-align:left }

    i-s              { color: green; font-size: 70%; }

    .modal {
        display: none;
        position: fixed;
        z-index: 1;
        padding-top: 100px;
        left: 0;
        top: 0;
        width: 100%;
        height: 100%;
        overflow: auto;
        background-color: rgb(0,0,0);
        background-color: rgba(0,0,0,0.2);
    }

    .modal-content {
        background-color: #fefefe;
        margin: auto;
        padding: 20px;
        border: 1px solid #888;
        width: 80%;
    }

    .close {
        color: #aaaaaa;
        float: right;
        font-size: 28px;
        font-weight: bold;
    }

    .close:hover,
    .close:focus {
        color: #000;
        text-decoration: none;
        cursor: pointer;
    }

    rc_tab1 { padding-left: 1em; }
    rc_tab2 { padding-left: 1.5em; }
    rc_tab3 { padding-left: 2em; }
    rc_tab4 { padding-left: 2.5em; }
    rc_tab5 { padding-left: 3em; }
    rc_tab6 { padding-left: 3.5em; }
    rc_tab7 { padding-left: 4em; }
    rc_tab8 { padding-left: 4.5em; }
    rc_tab9 { padding-left: 5em; }
    rc_tab10 { padding-left: 5.5em; }
    rc_tab11 { padding-left: 6.0em; }
    rc_tab12 { padding-left: 6.5em; }
    rc_tab13 { padding-left: 7em; }
    rc_tab14 { padding-left: 7.5em; }
    rc_tab15 { padding-left: 8em; }
    rc_tab16 { padding-left: 8.5em; }
    rc_tab17 { padding-left: 9em; }
    rc_tab18 { padding-left: 9.5em; }
    rc_tab19 { padding-left: 10em; }
    rc_tab20 { padding-left: 10.5em; }
    rc_tab21 { padding-left: 11em; }
    rc_tab22 { padding-left: 11.5em; }
    rc_tab23 { padding-left: 12em; }
    rc_tab24 { padding-left: 12.5em; }

    t-s      { color: #008000; }                     /* String literal */
    t-c      { color: #6A5ACD; font-weight: 600; }   /* Class name */
    t-f      { color: steelblue; font-weight: 600; } /* Field name */
    t-m      { color: purple; font-weight: 600; }    /* Method name */
    cd       { font-family: "Courier New", Courier, monospace; font-weight: 600; }  /* Code */

    li {
        position: relative;
        margin-left: -15px;
        list-style: none;
    }

    li input {
        position: absolute;
        left: 0;
        margin-left: 0px;
        opacity: 0;
        z-index: 2;
        cursor: pointer;
        height: 1em;
        width: 1em;
        top: 0;
    }

    li input + ol:before {
        content: "+";
        position: absolute;
        margin-left: -40px;
        margin-top: -14px;
    }

    li input:checked + ol:before {
        content: "-";
        position: absolute;
        margin-left: -40px;
        margin-top: -14px;
    }

    li input + ol > li {
        display: none;
        margin-left: -18px !important;
        padding-left: 1px;
    }

    li label {
        cursor: pointer;
        display: block;
        padding-left: 12px;
    }

    li input:checked + ol > li { display: block; margin: 0 0 0.125em;  /* 2px */}
    li input:checked + ol > li:last-child { margin: 0 0 0.063em; /* 1px */ }

    </style>

    <script>
    function openSection(id) {
      var el = document.getElementById(id);
      el.open = true;
      el.scrollIntoView();
    }

    var curModal;

    function openModal(modalId, event, numModalLines) {
      var modal = document.getElementById(modalId);
      curModal = modal;
      y = event.clientY + 20;
      ySize = numModalLines * 15 + 90;
      if (y + ySize > window.innerHeight) y = window.innerHeight - ySize;
      if (y < 0) y = 0;
      modal.style.paddingTop = y;
      modal.style.display = "block";
    }

    function closeModal(modalId) {
      var modal = document.getElementById(modalId);
      modal.style.display = "none";
    }

    // When the user clicks anywhere outside of the modal, close it
    window.onclick = function(event) {
        if (event.target == curModal) {
           curModal.style.display = "none";
        }
    }

    function sortTable(tableIdNum, col) {
      var table, rows, switching, i, xs, ys, x, y, shouldSwitch, dir, switchcount = 0;
      table = document.getElementById("Table-" + tableIdNum);
      switching = true;
      dir = "desc";
      while (switching) {
        switching = false;
        rows = table.rows;
        for (i = 1; i < (rows.length - 2); i += 2) {
          shouldSwitch = false;
          xs = rows[i].getElementsByTagName("TD")[col].innerText;
          ys = rows[i + 2].getElementsByTagName("TD")[col].innerText;
          x = parseInt(xs.replace(/,/g, ''));
          y = parseInt(ys.replace(/,/g, ''));
          if (xs.indexOf("Kb") != -1) x *= 1024;
          if (ys.indexOf("Kb") != -1) y *= 1024;
          if (dir == "asc") {
            if (x > y) {
              shouldSwitch = true;
              break;
            }
          } else if (dir == "desc") {
            if (x < y) {
              shouldSwitch = true;
              break;
            }
          }
        }
        if (shouldSwitch) {
          rows[i].parentNode.insertBefore(rows[i + 2], rows[i]);
          rows[i+1].parentNode.insertBefore(rows[i + 3], rows[i + 1]);
          switching = true;
          switchcount++;
        } else {
          if (switchcount == 0 && dir == "asc") {
            dir = "desc";
            switching = true;
          }
        }
      }
    }

    var ENCODED_STRINGS = [
    ****INSERT_ENCODED_STR_LIST_HERE***];

    var ENCODED_STR_PREF = "|*/";
    var ENCODED_STR_SUF = "|";
    var ENCODED_CLASS_NAME = 'c';
    var ENCODED_STRING_CONST = 's';

    function replEncStrs(elIdNum) {
      var element = document.getElementById("sd-" + elIdNum);
      replEncodedStringsRecursively(element);
    }

    function replEncodedStringsRecursively(el) {
      var children = el.children;
      for (var i = 0; i < children.length; i++) {
        var child = children[i];
        replaceEncodedStringsInEl(child);
        replEncodedStringsRecursively(child);
      }
    }

    function replaceEncodedStringsInEl(el) {
      var replTxt = "";
      var startIdx = 0;
      var txt = el.innerHTML;
      var prefIdx = txt.indexOf(ENCODED_STR_PREF);
      while (prefIdx != -1) {
        replTxt += txt.substring(startIdx, prefIdx);
        var nextIdx = prefIdx + 3;
        var strType = 0;
        var nextChar = txt.charAt(nextIdx);
        if (nextChar == ENCODED_CLASS_NAME) strType = 1;
        else if (nextChar == ENCODED_STRING_CONST) strType = 2;
        if (strType == 0) {
          startIdx = nextIdx;
          replTxt += txt.substring(prefIdx, nextIdx);
          prefIdx = txt.indexOf(ENCODED_STR_PREF, startIdx);
          continue;
        }
        var numEndIdx = txt.indexOf(ENCODED_STR_SUF, nextIdx + 1);
        if (numEndIdx != -1 && numEndIdx - nextIdx <= 7) {
          var numStr = txt.substring(nextIdx + 1, numEndIdx);
          var num = parseInt(numStr);
          if (!isNaN(num) && num >= 0 && num <= ENCODED_STRINGS.length) {
            var str = ENCODED_STRINGS[num];
            if (strType == 1) replTxt += ("<t-c>" + str + "</t-c>");
            else replTxt += ("<t-s>" + str + "</t-s>");
          } else {
            replTxt += txt.substring(prefIdx, numEndIdx + 1);
          }
          startIdx = numEndIdx + 1;
        } else {
          startIdx = nextIdx;
          replTxt += txt.substring(prefIdx, nextIdx);
        }
        prefIdx = txt.indexOf(ENCODED_STR_PREF, startIdx);
      }

      if (replTxt.length != 0) {
        replTxt += txt.substring(startIdx);
        el.innerHTML = replTxt;
      }
    }
    </script>

    </head>

    <body>

    """;
}
