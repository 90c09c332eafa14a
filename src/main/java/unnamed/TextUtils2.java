/*
 * Text helpers for a Java ME UI that convert emoji between supplementary code points, private-use
 * characters and display strings, split and wrap text into lines that fit a pixel width, and draw
 * one-line labels. wrapText pulls one word at a time through truncateAt and splits over-wide words
 * with a binary search that findBreakBefore and adjustBreakForPair keep off cluster boundaries.
 * The drawLabel overloads work out edge widths and which sides to fade, then hand off to
 * drawLabelWithEdges. drawLabelWithEdges renders the label offscreen, tints it by the current
 * colour and alpha, and stores the result in the TextBlock's LabelCache. fillEdgeCache fades the
 * clipped sides through fadeEdges and keeps those edge pixels for later calls. A check of the
 * first character for right-to-left script completes the set.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtils2
{
	/**
	 * Created once when the class loads and shared by every caller, so callers never build these
	 * fonts themselves.
	 */
	public static final Font
		smallPlainFont     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		smallBoldFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL),
		smallItalicFont    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC,Font.SIZE_SMALL),
		plainFont          = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		boldFont           = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_MEDIUM),
		largePlainFont     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
		largeBoldFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_LARGE);

	// pairs of regional indicator letters, looked up to find the combined flag character
	private static String[] RI_DECODE_HACK_MAP = { "",
			"",
			"" };

	/**
	 * Parallel to RI_DECODE_HACK_MAP: when a packed letter pair is found at position pos of map
	 * string ii, normalizeEmoji emits RI_DECODE_HACK_BASE[ii] + pos.
	 */
	private static char[] RI_DECODE_HACK_BASE = {};

	/**
	 * Returns the font's baseline, one pixel higher on the Asha platform; drawLabelWithEdges uses
	 * it to turn a BASELINE anchor into a top offset.
	 */
	public static int getBaseline(final Font reference)
	{
		int result = reference.getBaselinePosition();

		if( PlatformDetector.isAshaPlatform() ) result -= 1;

		return result;
	}

	/**
	 * Same one-pixel Asha adjustment as getBaseline; drawLabelWithEdges sizes its images with
	 * font.getHeight() instead of this.
	 */
	public static int getFontHeight(final Font reference)
	{
		int result = reference.getHeight();

		if( PlatformDetector.isAshaPlatform() ) result -= 1;

		return result;
	}

	public static boolean isStartOfWord(final String s, final int index)
	{
		// A null string or an index past the end gives false; the index must not be negative,
		// since charAt would throw.
		if (s != null && index < s.length() )
		{
			final char c = s.charAt( index );
			if (AppUtils.isEmojiPuaPrimary(c) || AppUtils.isEmojiPua(c))
			{
				return true;
			}
			final int  codePoint = AppUtils.codePointOrEmojiAt( s, index );

			// A lone regional indicator counts as a word start so a flag pair can begin a new
			// word.
			if (AppUtils.isRegionalIndicator( codePoint )) return true;
			int  pos = TextUtils.indexOfChar( "", codePoint );
			if (pos != -1) return true;
		}
		return false;
	}

	/**
	 * Builds a new string in which decoded markers and table hits become private-use characters, a
	 * keycap mark folds into the character before it, and consecutive regional indicators merge
	 * into one flag character; returns null for null input.
	 */
	public static String normalizeEmoji(final String original)
	{
		if( original == null )
		{
			return null;
		}
		final int length = original.length();
		final StringBuffer result = new StringBuffer( length );
		// Starting at -2 means index 0 can never match lastRI == i - 1, so the first character is
		// never taken as the second half of a pair.
		int  lastRI = -2;
		char rIPart = 0;
		int  pos;
		for( int i = 0;  i < length;  ++i )
		{
			int  ch = AppUtils.isPrivateMarkerAt(original, i);
			if (ch > 0)
			{
				ch = AppUtils.decodeEmojiAt( original, i );
			}
			else
			{
				ch = original.charAt( i );
			}
			pos = TextUtils.indexOfChar( "", ch );
			char newCh = (char) ch;
			if( pos != -1 )
			{
				newCh = "".charAt( pos );
			}
			else if( newCh == 0x20E3 )
			{
				// A keycap mark with nothing before it becomes the U+25A1 box instead.
				if( result.length() != 0 )
				{
					newCh = result.charAt( result.length() - 1 );
					// Worked values: '1' gives 57884 + (0 + 10) % 10 = 57884 and '0' gives 57884 +
					// (-1 + 10) % 10 = 57893, so digits 1 to 9 then 0 fill 57884 to 57893;
					// toDisplayString reverses this.
					if     ( '0'   <= newCh  &&  newCh <= '9' ) newCh = (char) ( 57884 + (newCh - '1' + 10) % 10 );
					else if( newCh == '#'                     ) newCh = 57872;

					result.setCharAt( result.length() - 1, newCh );
					// The keycap mark itself is not appended, because the character before it was
					// rewritten in place.
					continue;
				}
				newCh = '\u25A1';
			}
			else if (AppUtils.isEmojiExtension(ch))
			{
				if( result.length() != 0 )
				{
					newCh = result.charAt( result.length() - 1 );
					// An emoji extension that follows a box placeholder or a private-use emoji is
					// dropped.
					if (newCh == '\u25A1' || AppUtils.isEmojiPua(newCh))
					{
						continue;
					}
				}
			}
			else if( AppUtils.isRegionalIndicator(ch))
			{
				newCh = AppUtils.regionalIndicatorToLetter( ch );
				// A second indicator directly after the first one completes a pair; lastRI still
				// points at the first, so a third indicator starts a fresh pair.
				if( lastRI == i - 1 )
				{
					// Packs both letters into one char, e.g. 'A' (0x41) then 'B' (0x42) gives
					// 0x4142, which is then searched for in each map string.
					final int pair = ( rIPart << 8 ) | newCh;
					for( int ii = 0;  ii < RI_DECODE_HACK_MAP.length;  ++ii )
					{
						if(( pos = RI_DECODE_HACK_MAP[ ii ].indexOf( pair )) != -1 )
						{
							newCh = (char) ( RI_DECODE_HACK_BASE[ ii ] + pos );
							result.setCharAt( result.length() - 1, newCh );
						}
					}
					// Whether or not the pair was found, the second indicator adds nothing; on a
					// miss the box placeholder from the first one stays.
					continue;
				}
				else
				{
					// The first indicator of a possible pair is written as a box placeholder and
					// its letter is remembered for the next step.
					rIPart = newCh;
					newCh = '\u25A1';
					lastRI = i;
				}
			}
			result.append( newCh );
		}
		return result.toString();
	}

	/**
	 * Copies the string in unchanged runs, replacing each decoded code point above 0xFFFF with
	 * AppUtils.codePointToString and, when animoji is set, removing emoji extension characters;
	 * returns original itself when nothing was appended to result.
	 */
	public static String encodeSupplementary(final String original, final boolean animoji)
	{
		int  sStart = 0;

		final int  length = original.length();

		final StringBuffer result = new StringBuffer( length );

		for( int i = 0;  i < length;  ++i )
		{
			final int  markerLength = AppUtils.isPrivateMarkerAt(original, i);
			int  ch;
			if (markerLength > 0)
			{
				ch = AppUtils.decodeEmojiAt( original, i );
			}
			else
			{
				ch = original.charAt( i );
			}
			boolean isAnimoji = animoji && AppUtils.isEmojiExtension(ch);

			// ch can exceed 0xFFFF only when it came from decodeEmojiAt, because charAt yields a
			// single UTF-16 unit.
			if (ch > 0xFFFF || isAnimoji)
			{
				result.append( original.substring( sStart, i ));
				// The next unchanged run starts after the whole marker, or after one character
				// when there is no marker.
				sStart = i + Math.max( markerLength, 1 );
				if( !isAnimoji )
				{
					result.append( AppUtils.codePointToString( ch ));
				}
			}
			// Jumps past the rest of a multi-character marker; with no marker this adds zero.
			i += Math.max( markerLength - 1, 0 );
		}
		if( result.length() > 0 )
		{
			return result.toString() + original.substring( sStart );
		}
		return original;
	}

	/**
	 * Replaces each code point above 0xFFFF with AppUtils.emojiToString and assumes it took two
	 * chars; returns original itself when nothing was replaced.
	 */
	public static String decodeSupplementary( final String original )
	{
		int  sStart = 0;

		final int  length = original.length();

		final StringBuffer result = new StringBuffer( length );

		for( int i = 0;  i < length;  ++i )
		{
			final int  ch = AppUtils.codePointAt( original, i );
			if (ch > 0xFFFF)
			{
				result.append( original.substring( sStart, i ));
				sStart = i + 2;
				result.append( AppUtils.emojiToString( ch ));
			}
		}
		if( result.length() > 0 )
		{
			return result.toString() + original.substring( sStart );
		}
		return original;
	}

	public static String toDisplayString(final char ch, final boolean replaceHack)
	{
		// Each flagsBase below equals the first code of its range (58635 is 0xE50B, 60417 is
		// 0xEC01, 60673 is 0xED01), so ch - flagsBase indexes the packed table.
		final boolean startOfFlags  = ( '\uE50B' <= ch ) && ( ch < '\uE515' );
		final boolean middleOfFlags = !startOfFlags && ( '\uEC01' <= ch ) && ( ch < '\uEC67' );
		final boolean endOfFlags    = ( '\uED01' <= ch ) && ( ch < '\uED69' );

		if( !startOfFlags && !middleOfFlags && !endOfFlags )
		{
			if (ch == '\uE210')
			{
				return new StringBuffer().append("").append('\u20E3').toString();
			}

			// Reverses normalizeEmoji's keycap digits: 57884 gives k = 1, so "1" plus the keycap
			// mark, and 57893 gives (9 + 1) % 10 = 0, so "0".
			if (ch >= 57884 && ch < 57894)
			{
				int k = ((ch - 57884 + 1) % 10);
				return new StringBuffer().append((char) (k + 48)).append('\u20E3').toString();
			}

			int num = TextUtils.indexOfChar("", ch, true);

			// Characters with no table entry are shown as they are.
			if( num == -1 )
			{
				return String.valueOf( ch );
			}

			return AppUtils.emojiToString( num );
		}

		// each flag entry packs the two letters of its regional indicator pair
		final String stringForm;
		final int    flagsBase;

		if( startOfFlags )
		{
			stringForm = "";
			flagsBase  = 58635;
		}
		else if( middleOfFlags )
		{
			stringForm = "";
			flagsBase  = 60417;
		}
		else
		{
			stringForm = "";
			flagsBase  = 60673;
		}

		final char nextFlag = stringForm.charAt( ch - flagsBase );

		// Each byte is an uppercase letter, and letter - 'A' + 0x1F1E6 gives its regional
		// indicator, e.g. 0x41 gives 0x1F1E6 and 0x42 gives 0x1F1E7.
		return AppUtils.emojiToString( ((nextFlag >> 8) & 0xff) - 0x41 + 0x1f1e6 ) +
			AppUtils.emojiToString((nextFlag & 0xff) - 0x41 + 0x1f1e6);
	}

	/**
	 * Appends alternating runs of plain text and private-use emoji to wordsVect. With E for an
	 * emoji, "abEEc" yields "ab", "EE" and "c"; a leading emoji run adds no empty text piece
	 * before it, and an empty string adds one "".
	 */
	public static void splitWords(final String original, final Vector wordsVect)
	{
		int  start = 0;
		final StringBuffer buffer = new StringBuffer();
		final int  length = original.length();

		char c;

		for( int i = 0;  i < length;  ++i )
		{
			if (AppUtils.isEmojiPua(c = original.charAt( i )))
			{
				// The text run before an emoji run is flushed only when the emoji run starts at i
				// > 0.
				if ((buffer.length() == 0) && (i > 0))
				{
					wordsVect.addElement( original.substring( start, i ) );
				}

				buffer.append( c );
			}
			else
			if( buffer.length() != 0 )
			{
				wordsVect.addElement( buffer.toString() );
				buffer.setLength( 0 );
				start = i;
			}
		}
		if( buffer.length() == 0 )
		{
			wordsVect.addElement( original.substring( start ));
		}
		else
		{
			wordsVect.addElement( buffer.toString() );
		}
	}

	/**
	 * Removes a leading bullet, or a right-to-left mark followed by a bullet (both characters);
	 * null, empty and unbulleted strings come back unchanged.
	 */
	public static String stripBullet( String s )
	{
		if( s != null  &&  s.length() > 0 )
		{
			if( s.charAt( 0 ) == '•' )
			{
				return s.substring( 1 );
			}
			if( s.charAt( 0 ) == '\u200F'  &&  s.length() > 1  &&  s.charAt( 1 ) == '•' )
			{
				return s.substring( 2 );
			}
		}
		return s;
	}

	/**
	 * Space is tried before newline in truncateAt; each cut shortens the source, so the earliest
	 * break wins either way.
	 */
	private static String lineBreakChars = " \n";

	private static String truncateAtLineBreak( final String source, final boolean isMaxi )
	{
		return truncateAt( source, lineBreakChars, isMaxi );
	}

	/**
	 * Returns the text before the earliest break character, or that break character alone when the
	 * source starts with it, so spaces and newlines come back as one-character words. For example
	 * "ab cd\nx" gives "ab" and " ab" gives " ". With isMaxi set, the result also stops before the
	 * first private-use emoji, or is that emoji alone when it comes first.
	 */
	private static String truncateAt(String source, final String breakChars,
	                                        final boolean isMaxi)
	{
		final int breakCharsLength = breakChars.length();

		for( int i = 0;  i < breakCharsLength;  ++i )
		{
			int  index;

			index = source.indexOf( breakChars.charAt( i ));

			if( index == 0 )
			{
				return source.substring( 0, 1 );
			}
			else
			if( index != -1 )
			{
				source = source.substring( 0, index );
			}
		}

		if( isMaxi )
		{
			final int sourceLength = source.length();

			for( int i = 0;  i < sourceLength;  ++i )
			{
				final char c = source.charAt( i );

				if( AppUtils.isEmojiPua(c))
				{
					if( i == 0 )
					{
						source = source.substring( 0, 1 );
					}
					else
					{
						source = source.substring( 0, i );
					}
					break;
				}
			}
		}
		return source;
	}

	/**
	 * No line limit and maxi mode, so lone emoji are measured at 18 pixels.
	 */
	public static Vector wrapText(final Font font, final String original,
	                              final int width)
	{
		return wrapText( font, original, width, 0, true );
	}


	/**
	 * Greedy word wrap into a Vector of line strings; spaces stay inside lines and count towards
	 * their width. When maxLines is positive, the line at index maxLines - 1 takes all remaining
	 * text unwrapped. A single character wider than width empties the result, and an over-wide
	 * word whose fitting prefix is empty stops the wrap and returns only the lines so far.
	 */
	public static Vector wrapText(final Font font, final String original,
	                              final int width, final int maxLines,
	                              final boolean isMaxi )
	{
		final Vector result = new Vector();

		if( original == null ) return result;

		int  currentLineWidth = 0;
		int  currentLineStart = 0;
		int  currentWordEnd   = 0;
		int  currentWordWidth = 0;

		final int  originalLength = original.length();

		while( currentWordEnd < originalLength )
		{
			if(maxLines > 0 && result.size() >= maxLines - 1) {
				result.addElement( original.substring( currentLineStart ));
				return result;
			}

			String newWord = truncateAtLineBreak( original.substring( currentWordEnd ), isMaxi );

			int     oldWordEnd  = currentWordEnd;

			currentWordEnd   += newWord.length();

			// A newline ends the line without being included, and the next line starts after it.
			if( newWord.equals( "\n" ))
			{
				result.addElement( original.substring( currentLineStart, oldWordEnd ));
				currentLineStart = currentWordEnd;
				currentLineWidth = 0;
				continue;
			}
			else if( newWord.equals( "" ))
			{
				// Guard: an empty word skips one character so the loop still advances.
				currentWordEnd++;
				continue;
			}

			if( newWord.length() == 1  &&  isMaxi  &&  AppUtils.isEmojiPua(newWord.charAt(0) ))
			{
				// A lone emoji in maxi mode counts as a fixed 18 pixels instead of its font width.
				currentWordWidth = 18;
			}
			else
			{
				currentWordWidth = font.stringWidth( newWord );
			}

			if( currentLineWidth + currentWordWidth <= width )
			{
				currentLineWidth += currentWordWidth;
				continue;
			}

			// The current line is flushed before the word that overflowed, unless that word is the
			// first on the line.
			if( currentLineStart != oldWordEnd )
			{
				result.addElement( original.substring( currentLineStart, oldWordEnd ));
				currentLineStart = oldWordEnd;
				currentLineWidth = 0;
			}

			// a space that does not fit is dropped instead of starting the next line
			if( newWord.equals( AppConstants.space ))
			{
				currentLineStart = currentWordEnd;
				continue;
			}

			// The word fits on the fresh line and starts it.
			if( currentWordWidth <= width )
			{
				currentLineWidth += currentWordWidth;
				continue;
			}

			if( newWord.length() == 1 )
			{
				result.removeAllElements();
				return result;
			}

			// the word is wider than a line: find the longest prefix that fits
			int substringLeft  = 0;
			int substringRight = newWord.length();
			int stringWidth = 0;
			String substringLeftString = "";
			int middleIndex = -1;

			// Binary search over prefix lengths; each probe is moved back by findBreakBefore so
			// clusters and surrogate pairs stay whole, and the loop ends when the bounds meet, are
			// adjacent, or a probe fits exactly.
			while(substringRight != substringLeft && substringRight - substringLeft != 1)
			{
				middleIndex = findBreakBefore(newWord, (substringLeft + substringRight) / 2);
				substringLeftString = newWord.substring( 0, middleIndex );
				stringWidth   = font.stringWidth( substringLeftString );
				int newMiddleIndex =  adjustBreakForPair(newWord, middleIndex, font, stringWidth);
				if (newMiddleIndex != middleIndex) {
					middleIndex = newMiddleIndex;
					substringLeftString = newWord.substring( 0, middleIndex );
					stringWidth = font.stringWidth(substringLeftString);
				}
				if( stringWidth > width )
				{
					substringRight = middleIndex;
				}
				else
				if( stringWidth < width  &&  substringLeft != middleIndex )
				{
					substringLeft = middleIndex;
				}
				else
				{
					break;
				}
			}
			// If the last probe is still too wide, step back one char and snap to a break again.
			if( ( stringWidth ) > width )
			{
				middleIndex = middleIndex - 1;
				middleIndex = findBreakBefore(newWord, middleIndex);
				substringLeftString = newWord.substring( 0, middleIndex );
				int newMiddleIndex =  adjustBreakForPair(newWord, middleIndex, font, font.stringWidth(substringLeftString));
				if (newMiddleIndex != middleIndex) {
					middleIndex = newMiddleIndex;
					substringLeftString = newWord.substring( 0, middleIndex );
					font.stringWidth(substringLeftString);
				}
			}
			if (middleIndex == 0) {
				return result;
			}
			result.addElement(substringLeftString);

			// This equals oldWordEnd + middleIndex, e.g. 10 + 4 = 14; the prefix becomes its own
			// line and the rest of the word is read again on the next pass.
			currentWordEnd = oldWordEnd + (newWord.length() - (newWord.length() - middleIndex));
			currentLineStart = currentWordEnd;
		}
		// Whatever is left after the last flush becomes the final line.
		if( currentLineStart < originalLength )
		{
			result.addElement( original.substring( currentLineStart ));
		}
		return result;
	}

	/**
	 * Moves index left until it no longer lands inside a run of combining code points, between the
	 * two halves of a surrogate pair, or inside a multi-character private marker. The result lies
	 * between 0 and start, and 0 means no earlier break exists.
	 */
	private static int findBreakBefore( String source, int start)
	{
		int index = start;
		while (index > 0)
		{
			while (AppUtils.isCombiningCodePoint(AppUtils.codePointOrEmojiAt(source, index)))
			{
				--index;
				if (index == 0)
				{
					return index;
				}
			}
			final char ch = source.charAt( index - 1 );
			final int  codePoint = AppUtils.codePointAt( source, index - 1 );
			// A code point that differs from its first char means index - 1 starts a surrogate
			// pair, so the break moves before it.
			if (codePoint != ch)
			{
				--index;
				return index;
			}
			int  emojiLength = AppUtils.isPrivateMarkerAtIndex(source, index);
			if( emojiLength <= 1 )
			{
				break;
			}
			// A marker longer than one char is stepped over as a whole, and the checks run again.
			index -= emojiLength - 1;
		}
		return index;
	}

	/**
	 * Regional indicators take two chars, so middleIndex - 2 and middleIndex are the indicators on
	 * either side of the break. When both are indicators, the prefix extended through the next one
	 * is measured; if it is no wider than the width argument, the break moves back by two.
	 * wrapText passes the current prefix's width as that argument.
	 */
	private static int adjustBreakForPair(String source, int middleIndex, Font font, int width) {
		if (middleIndex - 2 >= 0) {
			int lastInt = AppUtils.codePointAt(source, middleIndex - 2);
			int optionalExtraInt = AppUtils.codePointAt(source, middleIndex);
			if (AppUtils.isRegionalIndicator(lastInt) && AppUtils.isRegionalIndicator(optionalExtraInt)) {
				String newSubstringLeftString = source.substring( 0, middleIndex + 2 );
				int stringWidth = font.stringWidth(newSubstringLeftString);
				if (stringWidth <= width) {
					middleIndex -= 2;
				}
			}
		}
		return middleIndex;
	}

	/**
	 * Drops the last cluster, as placed by findBreakBefore; when the cut lands on a regional
	 * indicator it cuts once more so the whole flag goes, and the end index is kept at zero or
	 * more.
	 */
	public static String trimLastCluster( final String source )
	{
		int x = findBreakBefore(source, source.length() - 1);
		int codePoint = AppUtils.codePointOrEmojiAt( source, x);
		if (AppUtils.isRegionalIndicator(codePoint)) {
			x -= 1;
			x = findBreakBefore(source, x);
		}
		return source.substring( 0, Math.max(x, 0 ));
	}

	/**
	 * Draws at the label's natural width in the current font, with no fading edges and no x
	 * offset.
	 */
	public static void drawLabel(final Graphics g, final TextBlock label,
	                             final int x, final int y,
	                             final int align )
	{
		if( label == null )
		{
			return;
		}

		drawLabelWithEdges(
			g, label, 0, x, y, label.getWidth( g.getFont() ),
			0, align, false, false
		);
	}

	public static void drawLabel(final Graphics g, final TextBlock label,
	                             final int x, final int y,
	                             final int width, final int align)
	{
		// Edge width is half the width, or a quarter when centred, capped at 28: width 100 gives
		// 28 left-aligned and 25 centred.
		drawLabel( g, label, x, y, width,
		           Math.min( 28, width / 2 / (( align & Graphics.HCENTER ) != 0 ? 2 : 1 )),
		           align );
	}

	private static void drawLabel(final Graphics g, final TextBlock label,
	                             final int x, final int y,
	                             final int width, final int edge,
	                             final int align)
	{
		if( label == null )
		{
			return;
		}
		final boolean textExceedsWidth = ( label.getWidth( g.getFont() ) > width );

		final boolean align_h_center = (( align & Graphics.HCENTER ) != 0);

		// Text wider than the box fades on the side where it is cut: right or centre alignment
		// fades the left side, and left, default 0 or centre fades the right side.
		drawLabelWithEdges(
			g, label, 0, x, y, width, edge, align,
			textExceedsWidth && (( align & Graphics.RIGHT ) != 0  ||  align_h_center ),
			textExceedsWidth && (( align & Graphics.LEFT  ) != 0  ||  (align == 0) ||  align_h_center )
		);
	}

	/**
	 * Draws front's text, bullet stripped, clipped to a box of the given width, through a cached
	 * tinted image. Later calls reuse the cache while the width, xOffset, colour and needed edges
	 * are unchanged.
	 */
	public static void drawLabelWithEdges(final Graphics g, final TextBlock front, final int xOffset,
	                                      final int x, final int y,
	                                      final int width, final int edge,
	                                      final int align,
	                                      final boolean addLeftEdge, final boolean addRightEdge )
	{
		final String labelS = ( front == null  ||  front.text == null ) ? null : stripBullet( front.text );
		if( front == null || labelS == null || width <= 0 )
		{
			return;
		}
		final Font font = g.getFont();

		final int  fontHeight = font.getHeight();

		// Converts the anchor into the box's top-left corner, e.g. RIGHT with width 80 puts the
		// box at x - 80.
		final int  alignXOffset = (( align & Graphics.RIGHT   ) != 0 ) ? -width      :
		                          (( align & Graphics.HCENTER ) != 0 ) ? -width / 2  :
		                        0;
		final int  alignYOffset = (( align & Graphics.BOTTOM   ) != 0 ) ? -fontHeight :
		                          (( align & Graphics.BASELINE ) != 0 ) ? -getBaseline( font ) :
		                        0;
		final int  imageBaseX   = x + alignXOffset;
		final int  imageEndX    = x + width + alignXOffset;
		final int  imageBaseY   = y + alignYOffset;
		final int  imageWidth      = imageEndX - imageBaseX;
		int  imageX        = imageBaseX;
		int  imageVisWidth = imageWidth;

		int alpha = DirectUtils.getDirectGraphics(g).getAlphaComponent();

		// Alpha and colour together form one cache key, so a change in either renders the label
		// again.
		final int SpixelColor = (alpha << 24) | g.getColor();

		final int  Sedge = Math.max( edge, 0 );

		if( addLeftEdge  ) imageX        += Sedge;
		if( addLeftEdge  ) imageVisWidth -= Sedge;
		if( addRightEdge ) imageVisWidth -= Sedge;

		if( imageWidth > 0 )
		{
			if( alpha != 0 )
			{
				Image  img  = (TextBlock.getCache(front) == null)? null : LabelCache.getImage(TextBlock.getCache(front));

				int[] Spixels = (TextBlock.getCache(front) == null)? null : LabelCache.getPixels(TextBlock.getCache(front));

				// only set when the label is rendered again in this call
				Image  renderedImg = null;

				// A mismatch replaces the whole LabelCache, which also drops any stored edge
				// pixels.
				if( ( TextBlock.getCache(front) == null    ) ||
				    ( LabelCache.getWidth(TextBlock.getCache(front)) != width ) ||
				    ( LabelCache.getPosX(TextBlock.getCache(front)) != xOffset  ) ||
				    ( LabelCache.getColor(TextBlock.getCache(front)) != SpixelColor ) ||
				    ( ( LabelCache.getLeftEdge(TextBlock.getCache(front))  == null  ) && addLeftEdge  ) ||
				    ( ( LabelCache.getRightEdge(TextBlock.getCache(front)) == null  ) && addRightEdge ) )
				{
					TextBlock.setCache(front, new LabelCache());
					LabelCache.setWidth(TextBlock.getCache(front), width);
					LabelCache.setVisibleWidth(TextBlock.getCache(front), imageVisWidth);
					LabelCache.setPosX(TextBlock.getCache(front), xOffset);
					LabelCache.setColor(TextBlock.getCache(front), SpixelColor);

					Image  textImg;
					try
					{
						// A fill colour of 0 gives a fully transparent image, so only drawn text
						// pixels get alpha.
						textImg = DirectUtils.createImage( imageWidth, fontHeight, 0 );
					}
					catch( Throwable e )
					{
						AppUtils.logEntry( 8058990702247443143L, new Object[]{ Integer.toString(imageWidth), Integer.toString(fontHeight), e });
						LicenseStore.reportException( false, "", e );
						return;
					}

					Graphics imageG = textImg.getGraphics();
					final int  SoldColor = g.getColor();
					g.setColor( SoldColor );
					imageG.setFont( g.getFont() );
					imageG.translate( -imageBaseX, -imageBaseY );
					imageG.drawString( labelS, x + xOffset, y, align );


					final int[] newPixels = new int[ imageWidth * fontHeight ];

					textImg.getRGB( newPixels, 0, imageWidth, 0, 0,
							imageWidth, fontHeight );
					int origAlpha;
					// Each non-transparent pixel takes the current colour with its alpha scaled:
					// coverage 255 at alpha 128 gives 255 * 128 / 255 = 128.
					for( int p = 0;  p < newPixels.length;  ++p )
					{
						if((origAlpha = newPixels[ p ] >>> 24) != 0 )
						{
							newPixels[ p ] = SoldColor | (origAlpha * alpha / 0xff << 24);
						}
					}
					renderedImg = Image.createRGBImage( newPixels, imageWidth, fontHeight, true );

					// Only one form is cached: an Image elsewhere, and a raw pixel array drawn
					// with drawRGB on Asha.
					if(!PlatformDetector.ashaPlatform)
					{
						img = renderedImg;
						LabelCache.setImage(TextBlock.getCache(front), img);
					}
					else
					{
						Spixels = newPixels;
						LabelCache.setPixels(TextBlock.getCache(front), Spixels);
					}
				}

				if( imageVisWidth > 0  )
				{
					// The cached form is used only while its recorded visible width matches;
					// otherwise the string is drawn directly under a clip.
					if(img != null && LabelCache.getVisibleWidth(TextBlock.getCache(front)) == imageVisWidth)
					{
						g.drawRegion( img, imageX - imageBaseX, 0, imageVisWidth,
									fontHeight, 0, imageX, imageBaseY, 0 );
					}
					else if(Spixels != null && LabelCache.getVisibleWidth(TextBlock.getCache(front)) == imageVisWidth)
					{
						Bounds  origClip = GraphicsClipUtil.clipToRect(
								g, imageX, imageBaseY, imageVisWidth, fontHeight
						);

						g.drawRGB( Spixels, imageX - imageBaseX, imageWidth, imageX,
								imageBaseY, imageVisWidth,
								fontHeight, true );

						GraphicsClipUtil.setClip( g, origClip );
					}
					else
					{
						Bounds  origClip = GraphicsClipUtil.clipToRect(
								g, imageX, imageBaseY, imageVisWidth, fontHeight
						);

						g.drawString( labelS,
								x + xOffset, y, align
						);

						GraphicsClipUtil.setClip( g, origClip );
					}
				}
				if( Sedge == 0  )
				{
					return;
				}

				// renderedImg is null when the cache was reused, so fillEdgeCache then redraws the
				// stored edge pixels.
				if( addLeftEdge )
				{
					fillEdgeCache(
						g, front, renderedImg, imageBaseX, imageBaseY, imageBaseX + Sedge,
						imageBaseX
					);
				}
				if( addRightEdge )
				{
					fillEdgeCache(
						g, front, renderedImg, imageBaseX, imageBaseY, imageEndX - Sedge,
						imageEndX
					);
				}
			}
		}
	}

	/**
	 * x1 < x2 marks the right edge, fading towards x2 and stored as rightEdge; otherwise it is the
	 * left edge. A null img means redraw the stored edge, and a rendered img means cut, fade, draw
	 * and store a new one.
	 */
	private static void fillEdgeCache(final Graphics g, final TextBlock front, final Image img,
	                                  final int x, final int y,
	                                  final int x1, final int x2)
	{
		if( img == null )
		{
			if(front != null && TextBlock.getCache(front) != null )
			{
				final int[] edge = x1 < x2 ? LabelCache.getRightEdge(TextBlock.getCache(front)) : LabelCache.getLeftEdge(TextBlock.getCache(front));
				final int edgeWidth = x1 < x2 ? LabelCache.getRightEdgeWidth(TextBlock.getCache(front)) : LabelCache.getLeftEdgeWidth(TextBlock.getCache(front));
				final int edgeHeight= edge.length / edgeWidth;

				final int x3 = Math.min( x1, x2 );

				if( edge != null )
				{
					g.drawRGB( edge, 0, edgeWidth, x3, y,
							edgeWidth, edgeHeight, true );
				}
				return;
			}
			AppUtils.logEntry( -596754105235756728L, new Object[0] );
			return;
		}

		final int  height = img.getHeight();
		final int  width  = img.getWidth();

		final int  minX     = Math.min( x1, x2 );
		final int  maxX     = Math.max( x1, x2 );
		// Clamps the edge span to the image's columns, measured from its left side x.
		final int  startX1  = Math.min( Math.max( minX - x, 0 ), width       );
		final int  endX2    = Math.min( Math.max( maxX - x, 0 ), width       );
		final int  origWidth= endX2 - startX1;

		if( origWidth == 0 || height == 0 )
		{
			return;
		}

		// fadeEdges changes these pixels in place, so the cache stores the already faded edge.
		final int[] pixels = new int[ origWidth * height ];
		img.getRGB( pixels, 0, origWidth, startX1, 0,
				origWidth, height );

		fadeEdges(
				g, pixels, 0, origWidth, x + startX1, y,
				origWidth, height, x1, x2
		);

		if(front != null && TextBlock.getCache(front) != null )
		{
			if( x1 < x2 )
			{
				LabelCache.setRightEdgeWidth(TextBlock.getCache(front), origWidth);
				LabelCache.setRightEdge(TextBlock.getCache(front), pixels);
			}
			else
			{
				LabelCache.setLeftEdgeWidth(TextBlock.getCache(front), origWidth);
				LabelCache.setLeftEdge(TextBlock.getCache(front), pixels);
			}
		}
	}

	/**
	 * Scales each pixel's alpha by clamp(fade * (x2 - bX), 0, fullWidth) / fullWidth and draws the
	 * block as 8888 ARGB. For a right edge x1 = 72, x2 = 100, a pixel at 86 keeps 14/28, half its
	 * alpha; at 72 it keeps all of it and at 100 none.
	 */
	private static void fadeEdges(final Graphics g,
	                              final int[] pixels, final int offset, final int scanlength,
	                              final int x, final int y,
	                              final int width, final int height, final int x1, final int x2)
	{
		int  minX = Math.min( x1, x2 );
		int  maxX = Math.max( x1, x2 );

		int  fullWidth = maxX - minX;
		int  fade = ( x1 > x2 ) ? -1 : 1;
		int  bX;
		int  fadeAlpha, origAlpha;

		int  maxRange = pixels.length;

		for( int p = 0;  p < maxRange;  ++p )
		{
			// Columns past width on a row are skipped: p jumps to the last index of the row, and
			// the loop's ++p starts the next row.
			if(( bX = ( x + p % scanlength )) >= x + width )
			{
				p += scanlength - ( bX - x ) - 1;
				continue;
			}
			origAlpha = ( pixels[ p ] >>> 0x18 );

			if( fullWidth != 0 && origAlpha != 0 )
			{
				fadeAlpha = origAlpha
						* Math.max( Math.min( fade * ( x2 - bX ), fullWidth ), 0 )
						/ fullWidth;

				pixels[ p ] = ( pixels[ p ] & 0xffffff )
						| ( fadeAlpha << 24 );
			}
		}

		DirectUtils.getDirectGraphics( g ).drawPixels( pixels, true, 0, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB );
	}
	
	/**
	 * Same fade as fadeEdges for 4444 ARGB shorts, whose alpha is the top nibble: 0xF000 at half
	 * strength gives 0x7800, masked to 0x7000. When fullWidth is 0 nothing is faded, but the
	 * pixels are still drawn.
	 */
	public static void fadeEdgesShort(final Graphics g,
                                      final short[] pixels, final int offset, final int scanlength,
                                      final int x, final int y,
                                      final int width, final int height, final int x1, final int x2) 
	{
		int  minX = Math.min( x1, x2 );
		int  maxX = Math.max( x1, x2 );

		int  fullWidth = maxX - minX;
		int  fade = ( x1 > x2 ) ? -1 : 1;
		int  bX;
		int  fadeAlpha, origAlpha;

		int  maxRange = ( fullWidth != 0 ) ? pixels.length : 0;

		for( int p = 0;  p < maxRange;  ++p )
		{
			if(( bX = ( x + p % scanlength )) >= x + width )
			{
				p += scanlength - ( bX - x ) - 1;
				continue;
			}
			origAlpha = ( pixels[ p ] & 0xf000 );

			if( origAlpha != 0 )
			{
				fadeAlpha = origAlpha 
						* Math.max( Math.min( fade * ( x2 - bX ), fullWidth ), 0 )
						/ fullWidth;

				pixels[ p ] = (short) ( ( pixels[ p ] & 0xfff )
						| ( fadeAlpha & 0xf000 ) );
			}
		}

		DirectUtils.getDirectGraphics( g ).drawPixels( pixels, true, 0,
				scanlength, x, y, width, height,
				0, DirectGraphics.TYPE_USHORT_4444_ARGB
		);
	}

	/**
	 * True for chosen parts of the Hebrew and Arabic blocks, all of U+06FA to U+08FF, the
	 * right-to-left mark U+200F, and listed presentation-form ranges. For example U+0627 lies in
	 * 061B to 06D5 and is RTL, but U+0606 falls outside every listed subrange and is not.
	 */
	private static boolean isRtlChar(final char ch)
	{
		if (ch <= '\u08FF')
		{
			if (ch < '\u05BE')
			{
				return false;
			}

			if (ch < '\u06FA'
				&& (ch < '\u05BE' || ch > '\u0605')
				&& (ch < '\u061B' || ch > '\u06D5')
				&& (ch < '\u060B' || ch > '\u060D')
				&& (ch < '\u06E5' || ch > '\u06EF')
				&& ch != '\u0608')
			{
				return false;
			}

			return true;
		}

		if (ch < '\uFB1D')
		{
			if (ch == '\u200F')
			{
				return true;
			}
			return false;
		}

		if (ch > '\uFEFE')
		{
			return false;
		}

		if ((ch >= '\uFB1D' && ch <= '\uFB28')
			|| (ch >= '\uFB2A' && ch <= '\uFD3D')
			|| (ch >= '\uFD40' && ch <= '\uFDCF')
			|| (ch >= '\uFDFE' && ch <= '\uFDFF')
			|| (ch >= '\uFE70' && ch <= '\uFEFE'))
		{
			return true;
		}

		return false;
	}

	/**
	 * Only the first char decides, so a leading right-to-left mark counts; null and empty strings
	 * give false.
	 */
	public static boolean startsWithRtl(final String s)
	{
		boolean startsWithRtl = false;

		if (s != null &&
			s.length() > 0)
		{
			if (isRtlChar(s.charAt(0)))
			{
				startsWithRtl = true;
			}
		}

		return startsWithRtl;
	}
}
