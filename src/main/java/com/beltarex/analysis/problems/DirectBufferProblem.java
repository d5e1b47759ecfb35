/*
 * Flags reports whose memory is held only through a Cleaner's referent field, or whose root path
 * does not end at a real GC root, and writes an HTML explanation of it. analyze() filters
 * analysis.primaryEntries and sums the weight of the kept reports. It writes output only when that
 * sum reaches twice minOverhead. In unpaid mode it writes a short summary ending with
 * paidModeAdvice; otherwise it writes the full explanation and advice. Fields such as output,
 * paidMode, minOverhead and analysis are inherited from ReportBase.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.AnalysisResult;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.license.ProblemSink;
import com.beltarex.collect.FieldPath;
import com.beltarex.collect.PathNode;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Unreachable but uncollected DirectByteBuffers */
public final class DirectBufferProblem extends ReportBase {

	/**
	 * Hands ReportBase the category name "DirectByteBuffers" and two headline texts, together with
	 * the size limit and sink.
	 */
	public DirectBufferProblem(HeapAnalysis heap, AnalysisResult analysis, ReportHtmlFormatter formatter,
			long minSize, ProblemSink sink) {
		super(heap, analysis, formatter, minSize, "DirectByteBuffers", sink,
				"Easy-to-fix problem found: unreachable DirectByteBuffers holding off-heap memory",
				"Easy-to-fix problem found: special kind of buffers taking much memory");
	}

	@Override
	protected final void analyze() {
		// Holds the reports to be flagged; a report is added at most once, because the cleaner
		// branch continues before the second test.
		List<Report> list = new ArrayList<>(2);
		Iterator<Report> iterator = analysis.primaryEntries.iterator();
		while (iterator.hasNext()) {
			Report report = iterator.next();
			PathNode root = report.root;
			// The cleaner test runs first, so a report rooted at a Cleaner's referent field is
			// kept even if its root chain ends at a real GC root; the continue stops it from being
			// added a second time.
			if (root instanceof FieldPath) {
				FieldPath path = (FieldPath) root;
				String className = path.classInfo.name;
				if (className.equals("sun.misc.Cleaner") || className.equals("jdk.internal.ref.Cleaner")) {
					if (path.getField().name.equals("referent")) {
						// a DirectByteBuffer reachable only through a cleaner's referent
						// is garbage that has not been cleaned up yet
						list.add(report);
						continue;
					}
				}
			}

			// Every other report is kept only when the root at the end of its path is not a real
			// GC root.
			if (!root.getRoot().isRealRoot()) {
				list.add(report);
			}
		}

		if (list.isEmpty()) {
			return;
		}

		// get() always has a value here because an empty list returned above; the weights are
		// summed as boxed Longs.
		long totalWeight = list.stream().map((t) -> t.weight).reduce((a, b) -> a + b).get();
		// The shift doubles minOverhead, so with a minOverhead of 10 MB the kept reports must
		// weigh at least 20 MB together before anything is written.
		if (totalWeight < minOverhead << 1) {
			return;
		}

		// Nothing is written before both early returns are passed, so totals below the threshold
		// leave no trace in the output.
		addOverheadLine(totalWeight);
		String note = "Total memory used by these buffers is " + formatBytes(totalWeight)+"<br>\n";
		// Without paid mode only the total and a short summary are shown, and the method stops
		// before the detailed explanation.
		if (!paidMode) {
			output.appendLine("We found a problem with buffers using a lot of memory somewhere.");
			output.appendLine("Such objects waste memory, and may also make GC performance worse.");
			output.appendLine(note);
			output.appendLine("Fixing this type of problem usually requires moderate effort.");
			output.appendLine(paidModeAdvice);
			return;
		}

		list.stream().map((t) -> t.size).reduce((a, b) -> a + b).get();
		// The full text reuses the same note with the total and passes the class names through
		// formatter.classRef so they are rendered as class references.
		output.appendLine("We found a potential problem: " +
				formatter.classRef("DirectByteBuffer")+ " objects, that are" +"<br>\n"+
				"unreachable (garbage), still hold native (off-heap) memory." +"<br>\n"
				+ note +"<br>\n"+ "To reduce off-heap memory wasted by these DirectByteBuffers, you may need to" +"<br>\n"+
				"reduce the heap size for your application (specified via the -Xmx JVM flag)" +"<br>\n"+
				"so that GC happens more frequently and the problematic DirectByteBuffer" +"<br>\n"+
				"objects are GCed sooner, or you may try to reduce the number of DirectByteBuffers." +"<br>\n"+
				"<br>\n"+ "In more details:" +"<br>\n"+ "When a " + formatter.classRef("DirectByteBuffer") +
				" object is created, it allocates the requested" +"<br>\n"+
				"amount of off-heap memory and stores the address of that memory block. When the given" +"<br>\n"+
				"DirectByteBuffer is no longer in use by your application and becomes unreachable, it still" +"<br>\n"+
				"holds its off-heap memory block. Only when the GC collects that DirectByteBuffer object," +"<br>\n"+
				"its off-heap memory block is finally released. This may result in a nasty situation when" +"<br>\n"+
				"a Java app that performs GC rarely (typically because it has a big heap), uses (and wastes)" +"<br>\n"+ 
				"a lot of off-heap memory just because there are too many unreachable DirectByteBuffers in its heap." +"<br>\n"+
				"<br>\n"+ "Note that unused and thus effectively unreachable DirectByteBuffers are sometimes" +"<br>\n"+
				"still referenced by special, JDK-internal " + formatter.classRef("sun.misc.Cleaner")+ " or " +
				formatter.classRef("jdk.internal.ref.Cleaner")+ " objects." +"<br>\n"+
				"BeltaRex always checks all other references first, so if a given DirectByteBuffer is pointed" +"<br>\n"+
				"to only by the 'cleaner' mentioned above, it is in effect garbage. It's definitely" +"<br>\n"+
				"not in use anymore, and will be cleaned up next time the GC runs." +"<br>\n"+ "<br>\n"+
				"To address this problem, you may try to reduce your app's heap (the -Xmx JVM flag)." + "<br>\n" +
				"You may also check what code in your app allocates DirectByteBuffers, and see if their" + "<br>\n" +
				"number and/or size can be reduced.");
	}
}
