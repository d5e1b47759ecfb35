package com.beltarex.report;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import com.beltarex.collect.ProblemType;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ObjectStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ReportHtmlFormatter implements MarkupFormatter
{
    /**
     * Built once when the class loads, with the link text in italics.
     */
    public static String buyLink = externalLink( "https://heap-analyzer.example/buy", "our web site", true );
    private final AnalysisConfig config;
    private final ObjectStats sizes;
    /**
     * While false, classRef and stringRef write every value inline and internString records
     * nothing.
     */
    private boolean escaping;
    /**
     * Interned strings in id order: an id is taken from nextStringId at the moment its string is
     * appended, so each string's list index equals its id.
     */
    private final List internedStrings;
    /**
     * Per string, one of three states: absent (Integer.MIN_VALUE), seen once (-1), or its assigned
     * id of zero or more.
     */
    private final Object2IntOpenHashMap stringIndex;
    private int nextStringId;
    /**
     * Source of the sd-N ids in numberedDetails; it grows by one per call and is never reset.
     */
    private int detailsCounter;

    public ReportHtmlFormatter( AnalysisConfig config, ObjectStats sizes )
    {
        this.internedStrings = new ArrayList( 400 );
        this.stringIndex = new Object2IntOpenHashMap( 400 );
        this.nextStringId = 0;
        this.detailsCounter = 0;
        this.config = config;
        this.sizes = sizes;
        // MIN_VALUE marks absent keys because the map's usual default of 0 would be
        // indistinguishable from the first real id, 0.
        stringIndex.defaultReturnValue( Integer.MIN_VALUE );
    }

    @Override
    public final String newline()
    {
        return "<br>\n";
    }

    @Override
    public final String classRef( String className )
    {
        int id = internString( className );
        if ( id >= 0 )
        {
            StringBuilder sb = new StringBuilder( "|*/c" );
            sb.append( id );
            sb.append( "|" );
            return sb.toString();
        }
        StringBuilder sb = new StringBuilder( "<t-c>" );
        sb.append( className );
        sb.append( "</t-c>" );
        return sb.toString();
    }

    @Override
    public final String fieldRef( String fieldName )
    {
        StringBuilder sb = new StringBuilder( "<t-f>" );
        sb.append( fieldName );
        sb.append( "</t-f>" );
        return sb.toString();
    }

    @Override
    public final String methodRef( String name )
    {
        // Only the exact name "<init>" is entity-encoded; any other name is appended unchanged.
        if ( name.equals( "<init>" ) )
        {
            name = "&lt;init&gt;";
        }
        StringBuilder sb = new StringBuilder( "<t-m>" );
        sb.append( name );
        sb.append( "</t-m>" );
        return sb.toString();
    }

    @Override
    public final String stringRef( String value )
    {
        // Strings shorter than four characters, and every string while escaping is off, skip to
        // the inline form at the end.
        if ( escaping && value.length() >= 4 )
        {
            boolean safe = true;
            boolean needsEscape = false;
            for ( int i = 0; i < value.length(); ++i )
            {
                char c = value.charAt( i );
                // A backslash ends the scan at once, and the raw value is written inline without
                // ever being interned.
                if ( c == '\\' )
                {
                    safe = false;
                    break;
                }
                if ( c == '\"' || c == '\n' || c == '\r' )
                {
                    needsEscape = true;
                }
            }
            if ( !safe )
            {
                StringBuilder sb = new StringBuilder( "<t-s>" );
                sb.append( value );
                sb.append( "</t-s>" );
                return sb.toString();
            }
            // The key is what gets interned and later quoted by joinInternedStrings. A double
            // quote gains one preceding backslash, so ab"cd becomes ab\"cd; newline and carriage
            // return become two backslashes followed by n or r.
            String key = value;
            if ( needsEscape )
            {
                StringBuilder escaped = new StringBuilder( value.length() + 10 );
                for ( int j = 0; j < value.length(); ++j )
                {
                    char c = value.charAt( j );
                    if ( c == '\"' )
                    {
                        escaped.append( '\\' );
                        escaped.append( c );
                    }
                    else if ( c == '\n' )
                    {
                        escaped.append( '\\' );
                        escaped.append( '\\' );
                        escaped.append( 'n' );
                    }
                    else if ( c == '\r' )
                    {
                        escaped.append( '\\' );
                        escaped.append( '\\' );
                        escaped.append( 'r' );
                    }
                    else
                    {
                        escaped.append( c );
                    }
                }
                key = escaped.toString();
            }
            // On a first sighting this returns -1, and the raw value, not the escaped key, is
            // written inline below.
            int id = this.internString( key );
            if ( id >= 0 )
            {
                StringBuilder sb = new StringBuilder( "|*/s" );
                sb.append( id );
                sb.append( "|" );
                return sb.toString();
            }
        }
        StringBuilder sb = new StringBuilder( "<t-s>" );
        sb.append( value );
        sb.append( "</t-s>" );
        return sb.toString();
    }

    @Override
    public final String formatBytes( long bytes )
    {
        // Uses this instance's stats, while formatSize below calls the static
        // ObjectStats.formatSize.
        return this.sizes.formatBytes( bytes );
    }

    public final String formatSize( long bytes )
    {
        return ObjectStats.formatSize( bytes );
    }

    @Override
    public final String formatCount( long count )
    {
        return this.sizes.formatCount( count );
    }

    @Override
    public final String downRightArrow()
    {
        return "&searr;";
    }

    public static String upLeftArrow()
    {
        return "&nwarr;";
    }

    @Override
    public final String lessThanEntity()
    {
        return "&lt;";
    }

    @Override
    public final String greaterThanEntity()
    {
        return "&gt;";
    }

    public static String nonBreakingSpace()
    {
        return "&nbsp";
    }

    @Override
    public final String rightColumnTab()
    {
        return "<rc_tab2>";
    }

    public static String tooltipSpan( final String text, final String title )
    {
        // The title goes into the attribute exactly as given; the text is followed by an info
        // glyph inside an i-s tag.
        return String.format( "<span title=\"%s\">", title ) + text + " &nbsp;<i-s>&#x24d8;</i-s></span>";
    }

    @Override
    public final String bigCode( final String text )
    {
        StringBuilder sb = new StringBuilder( "<font class=\"Bigger\"><code>" );
        sb.append( text );
        sb.append( "</code></font>" );
        return sb.toString();
    }

    public static String preBlock( String text )
    {
        StringBuilder sb = new StringBuilder( "<pre style=\"font-size:115%;\"><code>" );
        sb.append( text );
        sb.append( "</code></pre>" );
        return sb.toString();
    }

    @Override
    public final void setEscaping( boolean value )
    {
        this.escaping = value;
    }

    public static String lessThanCode()
    {
        return "&#60;";
    }

    public static String bold( final String text )
    {
        StringBuilder sb = new StringBuilder( "<b>" );
        sb.append( text );
        sb.append( "</b>" );
        return sb.toString();
    }

    public static String highlight( final String text )
    {
        return bold( "<i>" + text + "</i>" );
    }

    public static String bigFont( final String text )
    {
        StringBuilder sb = new StringBuilder( "<font class=\"Bigger\">" );
        sb.append( text );
        sb.append( "</font>" );
        return sb.toString();
    }

    public static String collapsibleList( String summaryText, List rows )
    {
        // With no rows, only the summary text is returned and no details element is built.
        if ( rows == null || rows.isEmpty() )
        {
            return summaryText;
        }
        // The rows are rendered as a table by a separate HtmlReport, and its content becomes the
        // body of the collapsible block.
        HtmlReport inner = new HtmlReport();
        inner.addTable( rows, true );
        String table = inner.getContent();
        return detailsBlock( summaryText, table, false );
    }

    public static String collapsible( String summaryText, String inner )
    {
        return detailsBlock( summaryText, inner, false );
    }

    /**
     * Builds a details block with no id or toggle handler, unlike numberedDetails; the open
     * argument does not change the output.
     */
    private static String detailsBlock( String summaryText, String inner, boolean open )
    {
        String attr = "";
        return String.format( "<details%s>\n<summary>%s</summary>\n%s\n</details>", attr, summaryText, inner );
    }

    public final String collapsibleSection( String summaryText, String inner )
    {
        return this.numberedDetails( summaryText, inner, false );
    }

    public final String numberedDetails( String summaryText, String inner, boolean open )
    {
        // Post-increment, so the first block on an instance is sd-0.
        int n = this.detailsCounter++;
        String attr = open ? " open" : "";
        // The same number goes into the element id and the replEncStrs argument.
        return String.format( "<details%s id=\"sd-%d\" ontoggle=\"replEncStrs(%d)\">\n<summary>%s</summary>\n%s\n</details>", attr, n, n, summaryText, inner );
    }

    public static String stackTraceButton( String modalId, int numLines )
    {
        return String.format( "<button onclick=\"openModal('%s', event, %d);\">Stack trace</button>", modalId, numLines );
    }

    public static String externalLink( final String url, final String linkText, final boolean italic )
    {
        String fmt = italic ? "<a href=\"%s\" target=\"_blank\"><i>%s</i></a>" : "<a href=\"%s\" target=\"_blank\">%s</a>";
        return String.format( fmt, url, linkText );
    }

    public static String sectionHeader( String text, String anchor )
    {
        // Without an anchor, only the styled header is returned.
        String result = new StringBuilder( "<font class=\"SecHdr\">" ).append( text ).append( "</font>\n" ).toString();
        if ( anchor != null )
        {
            StringBuilder sb = new StringBuilder( "http://www.heap-analyzer.example/documentation/" );
            sb.append( anchor );
            // A rc_tab12 marker separates the header from a "What's this?" link whose path ends
            // with the anchor.
            return result + "<rc_tab12>" + externalLink( sb.toString(), "<i>What's this?</i>", true );
        }
        return result;
    }

    public final String overheadLabel( long waste, double minPercent )
    {
        return this.overheadLabelNamed( waste, minPercent, "Overhead" );
    }

    public final String overheadLabelNamed( long waste, double minPercent, String label )
    {
        // pct drives the severity choice, while the visible text shows percentOfUsed.
        double pct = this.sizes.percentOf( waste );
        String text;
        int severity;
        // Waste below the configured threshold is labelled "not significant" at the low level,
        // whatever its percentage.
        if ( waste < this.config.threshold )
        {
            text = "not significant";
            severity = 2;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append( label );
            sb.append( ' ' );
            sb.append( this.sizes.percentOfUsed( waste ) );
            sb.append( "&nbsp ( " );
            sb.append( ObjectStats.formatSize( waste ) );
            sb.append( " )" );
            text = sb.toString();
            if ( pct < minPercent )
            {
                severity = 2;
            }
            else
            {
                // For minPercent 2, highPercent is 8, so a pct of 5 gives level 1 and a pct of 9
                // gives level 0. For minPercent 4, it is min(16, 10) = 10. For minPercent 20, it
                // is 40.
                final double highPercent = ( minPercent <= 10.0 ) ? Math.min(minPercent * 4.0, 10.0) : (minPercent * 2.0);
                severity = ( pct < highPercent ) ? 1 : 0;
            }
        }
        return overheadSpan( text, severity, false );
    }

    public static String overheadSpan( String text, int level, boolean lowlights )
    {
        String color;
        // Level 0 maps to high, 1 to medium, and any other value to the low color class.
        switch ( level )
        {
            case 0:
                color = "<font class=\"OvhdColorHigh\">&nbsp;";
                break;
            case 1:
                color = "<font class=\"OvhdColorMed\">&nbsp;";
                break;
            default:
                color = "<font class=\"OvhdColorLow\">&nbsp;";
                break;
        }
        StringBuilder sb = new StringBuilder();
        sb.append( color );
        sb.append( text );
        sb.append( "&nbsp;</font>" );
        return sb.toString();
    }

    public final String sizeAndShare( long waste )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( ObjectStats.formatSize( waste ) );
        sb.append( ", or " );
        sb.append( this.sizes.percentOfUsed( waste ) );
        sb.append( " of used heap" );
        return sb.toString();
    }

    public final String leakCandidateLabel( final ProblemType problem )
    {
        // Problem types not listed below keep the plain text and an empty tooltip.
        String text = "LEAK CANDIDATE";
        String tooltip = "";
        switch ( problem )
        {
            case HIGH_NUM_OBJS:
                tooltip = "This is a potential memory leak, because one or a few objects hold many more objects, and they take a lot of memory.";
                break;
            case LAMBDA_INNER_CLASS:
                text += " - lambda inner class";
                tooltip = "This is a potential memory leak, because instances of lambda inner class, generated from lambda expressions and expected to be very short-lived, are reachable from a static GC root and hold a considerable amount of memory.";
                break;
            case BUILDER_NESTED_CLASS:
                text += " - nested Builder class";
                tooltip = "This is a potential memory leak, because instances of a nested Builder class, which are expected to be temporary and short-lived, are reachable from a static GC root and hold a considerable amount of memory.";
                break;
            case BIG_OBJS:
                text += " - big objects";
                tooltip = "This is a potential memory leak, because a small number of big objects take a lot of memory";
                break;
            default:
                break;
        }
        StringBuilder sb = new StringBuilder();
        sb.append( " " );
        // A single leading space separates the badge from the text before it.
        sb.append( tooltipSpan( "<font class=\"OvhdColorHigh\">&nbsp;" + text + "&nbsp;</font>", tooltip ) );
        return sb.toString();
    }

    final String joinInternedStrings()
    {
        // The initial capacity allows about 16 characters per string.
        StringBuilder sb = new StringBuilder( this.internedStrings.size() << 4 );
        Iterator it = this.internedStrings.iterator();
        while ( it.hasNext() )
        {
            String s = ( String ) it.next();
            sb.append( '\"' );
            sb.append( s );
            sb.append( "\",\n" );
        }
        // Drop the trailing ",\n" separator
        if ( sb.length() >= 2 )
        {
            // With no interned strings the builder stays empty and an empty string is returned.
            sb.setLength( sb.length() - 2 );
        }
        return sb.toString();
    }

    private int internString( String s )
    {
        // Returning -1 makes callers write the value inline.
        if ( !this.escaping )
        {
            return -1;
        }
        if ( s.length() < 4 )
        {
            return -1;
        }
        int id = this.stringIndex.getInt( s );
        // First sighting: the string is only marked as seen, so a value that occurs once never
        // enters the table.
        if ( id == Integer.MIN_VALUE )
        {
            this.stringIndex.put( s, -1 );
            return -1;
        }
        // Second sighting: the next id is assigned and the string is appended, which keeps list
        // index and id equal.
        if ( id == -1 )
        {
            id = this.nextStringId++;
            this.stringIndex.put( s, id );
            this.internedStrings.add( s );
        }
        return id;
    }
}
