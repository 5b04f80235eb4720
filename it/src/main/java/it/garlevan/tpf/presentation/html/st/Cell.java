/*
 * Holds one table cell as a raw string value, a Contents kind that says how to read it, and
 * styling (Alignment, Typography, Alarm, width). Cells come either from factory methods for typed
 * values or from asHtml, which takes a whole <td> string apart with regexes. toHtmlTD turns a cell
 * back into a <td> element: the alarm sets the class, and alignment and typography set the style.
 * It gets the body from toLocalizedValue, which passes typed values to Contents.localize with a
 * DateTimeLocalizer and returns HTML_TD values unchanged.
 */
package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.presentation.html.DateTimeLocalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The information about a generic table cell, including the various options that can be applied to it
 * Can be parsed from a proper HTML string, for pure HTML compatibility's sake
 */
public class Cell {
	public final Alignment alignment;
	public final Contents contents;
	public final Typography typography;
	public final Alarm alarm;
	
	/**
	 * Stored unformatted; for typed contents it must be a string that the U conversion chosen in
	 * localize can read, for example an int for the DATE_* kinds.
	 */
	public final String value;
	/**
	 * Empty means toHtmlTD emits no width attribute.
	 */
	public final String width;
	
	public Cell(String value, Contents contents, Alignment alignment, Typography typography, Alarm alarm, String width) {
		this.alignment = alignment;
		this.alarm = alarm;
		this.contents = contents;
		this.typography = typography;
		this.value = value;
		this.width = width;
	}
	
	// The HTML cell entire content
	static final Pattern pxTD = Pattern.compile("^\\s*<td(.*?)>(.*)</td>\\s*$", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	
	// We'll attempt at recognising width, align and alarm from original HTML input as best as possible
	static final Pattern pxWidth = Pattern.compile("width:\\s*(\\w+)", Pattern.CASE_INSENSITIVE);
	static final Pattern pxAlignCss = Pattern.compile("text-align:\\s*(\\w+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Skips optional single and then double quotes before the value, so align='right',
	 * align="right" and align=right all capture right.
	 */
	static final Pattern pxAlignAttr = Pattern.compile("align\\s*=\\s*'*\\\"*(\\w+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures only the first word of the class value, so class='stDataRed other' gives stDataRed.
	 */
	static final Pattern pxAlarm = Pattern.compile("class='*(\\w+)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Example: <td class='stDataRed' style='text-align: center'> 7 </td> gives value "7", CENTER,
	 * RED and an empty width; typography is always NORMAL because no pattern reads font styles.
	 */
	public static Cell asHtml(String html) {
		Matcher m = pxTD.matcher(html);
		
		// Anything that isn't a whole "<td...>...</td>" string falls into this branch whole,
		// tags included.
		if (!m.matches()) {
			return new Cell(html, Contents.HTML_TD, Alignment.LEFT, Typography.NORMAL, Alarm.NONE, "");
		} else {
			String tdAttrs = m.group(1);	// attributes within the <td ...> tag
			String tdBody = m.group(2).trim();	// contents of the <td> tag
			
			Alignment align = getAlignmentFromTd(tdAttrs);
			Alarm alarm = getAlarmFromTd(tdAttrs);
			String width = getWidthFromTd(tdAttrs);

			return new Cell(tdBody, Contents.HTML_TD, align, Typography.NORMAL, alarm, width);
		}
	}
	
	private static Alignment getAlignmentFromTd(String tdAttrs) {
		// CSS takes precedence, so " align='left' style='text-align:right'" yields RIGHT.
		String align = getGroup1For(pxAlignCss, tdAttrs);	// First, CSS
		if (align.isEmpty()) {
			align = getGroup1For(pxAlignAttr, tdAttrs);		// Second, attribute
		}
		// getGroup1For has already lowercased the match, so ALIGN=RIGHT matches; any other word,
		// or no match at all, falls back to LEFT.
		switch (align) {
			case "right": return Alignment.RIGHT;
			case "center": return Alignment.CENTER;
			default: return Alignment.LEFT;
		}
	}
	
	private static Alarm getAlarmFromTd(String tdAttrs) {
		String attr = getGroup1For(pxAlarm, tdAttrs);
		// Compared in lower case, which is why the classes stDataRed and stDataYellow written by
		// toHtmlTD appear here as stdatared and stdatayellow.
		switch (attr) {
			case "stdatared": return Alarm.RED;
			case "stdatayellow": return Alarm.YELLOW;
			default: return Alarm.NONE;
		}
	}
	
	private static String getWidthFromTd(String tdAttrs) {
		// Only the CSS "width:" form is recognised, and \w+ stops at the first non-word character,
		// so "width: 120px" gives 120px while "width: 50%" gives 50.
		return getGroup1For(pxWidth, tdAttrs);
	}
	
	private static String getGroup1For(Pattern px, String base) {
		Matcher au = px.matcher(base);
		if (au.find()) {
			// Lowercasing here lets the callers' switch statements compare against lower-case
			// literals.
			return au.group(1).toLowerCase().trim();
		} else {
			// An empty string, never null, signals no match, so callers can switch on the result
			// directly.
			return "";
		}
	}
	
	public static Cell asValue(String svalue, Alignment al, Typography tv, Alarm av) {
		return new Cell(svalue, Contents.TEXT, al, tv, av, "");
	}
	
	public static Cell asPlainTextValue(String value) {
		return new Cell(value, Contents.TEXT, Alignment.LEFT, Typography.NORMAL, Alarm.NONE, "");
	}
	
	public static Cell empty() {
		return Cell.asPlainTextValue("");
	}
	
	public static Cell error() {
		return Cell.asPlainTextValue("-ERROR-");
	}
	
	public static Cell asIntValue(int value) {
		// localize later reads this string back with U.clng and formats it as a number.
		return new Cell(Str.s(value), Contents.NUMBER, Alignment.RIGHT, Typography.NORMAL, Alarm.NONE, "");		
	}
	
	public enum Contents { HTML_TD, TEXT, LOCALIZED_TEXT, NUMBER, FLOAT, PERCENTAGE, DAY_OF_WEEK, MONTH_IN_YEAR, DATE_COMPLETE, DATE_SHORT, DATE_NORMAL, DATE_TIME, DATE_TIME_SHORT, HMS_DURATION;
		
		/**
		 * True only for the five DATE_* kinds; DAY_OF_WEEK, MONTH_IN_YEAR and HMS_DURATION return
		 * false.
		 */
		public boolean containsTimestamp() {
			switch (this) {
				case DATE_COMPLETE:
				case DATE_SHORT:
				case DATE_NORMAL:
				case DATE_TIME:
				case DATE_TIME_SHORT:
					return true;
				default: return false;
			}
		}
		
		public String localize(DateTimeLocalizer dtl, String cellValue) {
			switch (this) {
				case DATE_COMPLETE: return dtl.getDateComplete(U.cint(cellValue));
				case DATE_SHORT: return dtl.getDateCompleteShort(U.cint(cellValue));
				case DATE_NORMAL: return dtl.getDateNormal(U.cint(cellValue));
				case DATE_TIME: return dtl.getDateTime(U.cint(cellValue));
				case DATE_TIME_SHORT: return dtl.getDateTimeShort(U.cint(cellValue));
				case TEXT: return cellValue;
				case LOCALIZED_TEXT: return dtl.getLDecoder().k(cellValue);
				case NUMBER: return dtl.getNumber(U.clng(cellValue));
				case DAY_OF_WEEK: return dtl.getDOW(U.cint(cellValue));
				case MONTH_IN_YEAR: return dtl.getMonth(U.cint(cellValue));
				case HMS_DURATION: return dtl.getHMSduration(U.cint(cellValue));
				case FLOAT: return dtl.getNumber(U.cfloat(cellValue));
				// The stored value is a fraction: "0.25" becomes 25.0 before formatting, and then
				// % is appended.
				case PERCENTAGE: return Str.j(dtl.getNumber(U.cfloat(cellValue) * 100.0f), "%");
				default:
					// HTML_TD has no case and lands here, which is why toLocalizedValue handles
					// HTML_TD itself before calling localize.
					throw new IllegalArgumentException("Cannot localize cell of type "+this+" v:'"+cellValue+"'");
			}
		}
	};
	
	public interface CellTextFormatting {
	}
	
	public enum Alignment implements CellTextFormatting { LEFT, CENTER, RIGHT; };
	public enum Typography implements CellTextFormatting { NORMAL, BOLD, ITALICS, BOLD_ITALICS };
	public enum Alarm implements CellTextFormatting { NONE, YELLOW, RED };
	
	public String toHtmlTD(DateTimeLocalizer dtl) {
		List<String> classes = new ArrayList<>();
		List<String> styles = new ArrayList<>();
		String styleTxt = "";
		String classTxt = "";
		// Width is written as an HTML attribute, while alignment and typography go into the style
		// attribute.
		String widthTxt = width.isEmpty() ? "" : Str.str(" width='", width, "'");
		
		// The alarm switch adds exactly one class, so the class attribute is always present.
		switch (alarm) {
			case RED: classes.add("stDataRed"); break;
			case YELLOW: classes.add("stDataYellow"); break;
			default: classes.add("stData"); break;
		}
		
		switch (alignment) {
			case LEFT: styles.add("text-align: left"); break;
			case CENTER: styles.add("text-align: center"); break;
			case RIGHT: styles.add("text-align: right"); break;
		}
		
		// NORMAL has no case and adds no style.
		switch (typography) {
			case BOLD: styles.add("font-weight: bold"); break;
			case ITALICS: styles.add("font-style: italic"); break;
			case BOLD_ITALICS: styles.add("font-weight: bold; font-style: italic"); break;
		}
		
		String body = this.toLocalizedValue(dtl);
		
		if (!classes.isEmpty()) {
			classTxt = Str.str(" class='", Str.join(classes, " "), "'");
		}
		if (!styles.isEmpty()) {
			styleTxt = Str.str(" style='", Str.join(styles, "; "), "'");
		}
		
		// Example: RIGHT, BOLD, RED with width 80 gives <td class='stDataRed' style='text-align:
		// right; font-weight: bold' width='80'>body</td>.
		return Str.str("<td", classTxt, styleTxt, widthTxt, ">", body, "</td>");
	}
	
	public String toLocalizedValue(DateTimeLocalizer dtl) {
		switch (contents) {
			case HTML_TD: return toRawValue();	// We already know it's HTML, values included
			default: return contents.localize(dtl, value);	// Any other value needs to be localized
		}
	}
	
	public String toRawValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return "Cell{" +
			"alignment=" + alignment +
			", contents=" + contents +
			", typography=" + typography +
			", alarm=" + alarm +
			", value='" + value + '\'' +
			", width='" + width + '\'' +
			'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Cell cell = (Cell) o;
		return alignment == cell.alignment
				&& contents == cell.contents
				&& typography == cell.typography
				&& alarm == cell.alarm
				&& value.equals(cell.value)
				&& width.equals(cell.width);
	}
	
	@Override
	public int hashCode() {
		// Uses the same six fields as equals, so cells that are equal hash alike.
		return Objects.hash(alignment, contents, typography, alarm, value, width);
	}
	
}
