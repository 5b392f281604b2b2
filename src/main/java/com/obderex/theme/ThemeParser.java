/*
 * Builds a Theme from a theme XML document by walking its DOM. parse finds the single theme
 * element and reads its name, author and version text. It then handles the parent_theme, colors
 * and patterns children, in that order. Colors must come before patterns, because a color tag with
 * an id inside a pattern reads an IRC color already stored in the Theme being built. Each pattern
 * becomes a SpannedString with color, background and bold spans and collapsed whitespace. The
 * Theme under construction is kept in the mTheme field, so one parser instance must not run two
 * parses at the same time.
 */
package com.obderex.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses an XML to create a Theme instance from it.
 */
public class ThemeParser extends DefaultHandler {
	
	/**
	 * Set at the start of parse and cleared before it returns; the helper methods write into it.
	 */
	private Theme mTheme;
	/**
	 * When true, parsing also requires the patterns node, both colors/mirc and colors/obderex,
	 * and exactly 16 IRC colors.
	 */
	private boolean mMustBeComplete;
	
	
	/**
	 * Lenient mode accepts a missing patterns node, a missing mirc or obderex section, and fewer
	 * than 16 IRC colors.
	 */
	public ThemeParser() {
		this(false);
	}
	
	public ThemeParser(boolean mustBeComplete) {
		super();
		mMustBeComplete = mustBeComplete;
	}
	
	public Theme parse(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// external entities are never fetched
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.parse(is);

		Element parent = null; // this node must exist
		Element colors = null; // this node must exist
		Element patterns = null; // this node must exist only if mMustBeComplete is set to true
		NodeList nodes = doc.getElementsByTagName("theme");
		// getElementsByTagName searches the whole document, so a second theme tag nested anywhere
		// also fails this check.
		if (nodes == null || nodes.getLength() != 1) {
			throw new SAXException("Your XML document must contains one 'theme' tag");
		}
		
		// Whitespace text between tags counts as a child, so this rejects only a theme element
		// that is completely empty.
		if (!nodes.item(0).hasChildNodes()) {
			throw new SAXException("Malformated XML document");
		}
		
		mTheme = new Theme();
		
		nodes = nodes.item(0).getChildNodes();
		// Non-element children such as whitespace and comments are skipped. If a tag repeats, the
		// last one wins.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node currentNode = nodes.item(i);
			String nodeName = currentNode.getNodeName();
			
			if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			if (nodeName.equals("name")) {
				// Only the first child's value is read, so text broken by a comment is cut at its
				// first part. An empty element has no child and throws a NullPointerException.
				mTheme.setName(currentNode.getFirstChild().getNodeValue());
			} else if (nodeName.equals("author")) {
				mTheme.setAuthor(currentNode.getFirstChild().getNodeValue());
			} else if (nodeName.equals("version")) {
				mTheme.setVersion(currentNode.getFirstChild().getNodeValue());
			} else if (nodeName.equals("colors")) {
				colors = (Element) currentNode;
			} else if (nodeName.equals("patterns")) {
				patterns = (Element) currentNode;
			} else if (nodeName.equals("parent_theme")) {
				parent = (Element) currentNode;
			}
		}
		
		// Parent theme first, then colors, then patterns; patterns depend on IRC colors that
		// parseColors has already stored.
		if (parent == null) {
			throw new SAXException("Your XML document must contains one 'parent_theme' tag");
		} else {
			parseParentTheme(parent);
		}
		if (colors == null) {
			throw new SAXException("Your XML document must contains one 'colors' node");
		} else {
			parseColors(colors);
		}
		if (patterns == null) {
			if (mMustBeComplete) {
				throw new SAXException("Your XML document must contains one 'patterns' node");
			}
		} else {
			parsePatterns(patterns);
		}
		// Clearing the field means the parser keeps no reference to the Theme it returns.
		Theme theme = mTheme;
		mTheme = null;
		return theme;
	}
	
	/**
	 * Opens the raw resource by id and closes the stream in the finally block, so it is closed
	 * even when parsing throws.
	 */
	public Theme parse(Context context, int id) throws IOException, ParserConfigurationException, SAXException {
		InputStream is = context.getResources().openRawResource(id);
		try {
			return parse(is);
		} finally {
			is.close();
		}
	}
	
	
	/**
	 * Matching is exact and case-sensitive: "light" gives 0 and "dark" gives 1, while "Dark" or
	 * text with surrounding spaces is rejected.
	 */
	private void parseParentTheme(Node node) throws SAXException {
		String parentTheme = node.getFirstChild().getNodeValue();
		if (parentTheme.equals("light")) {
			mTheme.setParentTheme(0);
		} else if (parentTheme.equals("dark")) {
			mTheme.setParentTheme(1);
		} else {
			throw new SAXException("Only authorized values for 'parent_theme' are 'light' and 'dark'");
		}
	}
	
	
	private void parseColors(Element colorTag) throws SAXException {
		Element mircTag = null;
		Element obderexTag = null;

		NodeList nl = colorTag.getChildNodes();
		
		// try to get the two possible colors tags. A missing one is
		// an error only if mMustBeComplete is set
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			
			// If mirc or obderex appears more than once, only the last one is used.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("mirc")) {
					mircTag = (Element) n;
				} else if (n.getNodeName().equals("obderex")) {
					obderexTag = (Element) n;
				}
			}
		}
		
		if (mircTag != null) {
			parseIRCColors(mircTag);
		} else if (mMustBeComplete) {
			throw new SAXException("Your XML document must contains one 'colors/mirc' node");
		}
		
		if (obderexTag != null) {
			parseObdeRexColors(obderexTag);
		} else if (mMustBeComplete) {
			throw new SAXException("Your XML document must contains one 'colors/obderex' node");
		}
	}
	
	
	private int parseIRCColorId(Element color) throws SAXException {
		String strColor = color.getAttribute("id");
		// The length check comes before parseInt: "7" and "07" both give 7, "007" is rejected, and
		// "-1" passes here but then fails the range check.
		if (strColor.length() == 0 || strColor.length() > 2) {
			// Element.getAttribute() returns an empty string if the attribute doesn't exists
			throw new SAXException("A 'color' node must have an 'id' attribute");
		}
		int id;
		try {
			id = Integer.parseInt(strColor);
		} catch (NumberFormatException e) {
			throw new SAXException(e);
		}
		if (id < 0 || id > 15) {
			throw new SAXException("Color id must be >= 0 and <= 15");
		}
		return id;
	}
	
	
	private String parseObdeRexColorId(Element color) throws SAXException {
		String strColor = color.getAttribute("id");
		if (strColor.length() == 0) {
			// Element.getAttribute() returns an empty string if the attribute doesn't exists
			throw new SAXException("A 'color' node must have an 'id' attribute");
		}
		return strColor;
	}
	
	
	private int parseColorValue(String value) throws SAXException {
		int color;
		try {
			// Color.parseColor takes forms such as #RRGGBB and #AARRGGBB. Its
			// IllegalArgumentException is wrapped so that callers see only SAXException.
			color = Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			throw new SAXException(e);
		}
		return color;
	}
	
	
	private void parseIRCColors(Element parent) throws SAXException {
		Element color;
		NodeList nl = parent.getChildNodes();

		int nbColors = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);

			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("color")) {
				continue;
			}
			color = (Element) n;

			int id = parseIRCColorId(color);
			// The value is the full text of the color element, including text in nested tags;
			// obderex colors read only the first child.
			int val = parseColorValue(Utilities.getTextContent(color));

			try {
				mTheme.setColor(id, val);
				// The count rises only after a successful store, and duplicates throw first, so 16
				// here means each id from 0 to 15 appears exactly once.
				nbColors++;
			} catch (IllegalArgumentException e) {
				throw new SAXException(e);
			}
		}
		if (nbColors != 16 && mMustBeComplete) {
			throw new SAXException("Your theme must have exactly 16 IRC colors");
		}
	}
	
	
	private void parseObdeRexColors(Element parent) throws SAXException {
		Element color;
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);

			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("color")) {
				continue;
			}
			color = (Element) n;

			String id = parseObdeRexColorId(color);
			// Only the first child node's value is used as the color string.
			int val = parseColorValue(color.getFirstChild().getNodeValue());
			try {
				mTheme.setColor(id,	val);
			} catch (IllegalArgumentException e) {
				throw new SAXException(e);
			}
		}
	}
	
	
	private void parsePatterns(Node node) throws SAXException {
		NodeList patterns = node.getChildNodes();
		String name;
		SpannedString pattern;

		for (int i = 0; i < patterns.getLength(); i++) {
			Node n = patterns.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals("pattern")) {
				continue;
			}
			Element e = (Element) patterns.item(i);
			// An empty name attribute still passes this check. A repeated name replaces the
			// earlier pattern through addPattern.
			if (!e.hasAttribute("name")) {
				throw new SAXException("The 'pattern' must have a 'name' attribute");
			}
			name = e.getAttribute("name");
			pattern = parsePattern(e);
			mTheme.addPattern(name, pattern);
		}
	}
	
	
	private SpannedString parsePattern(Element node) throws SAXException {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		parsePatternElement(node, builder, true);
		// The builder is copied into an immutable SpannedString, so the stored pattern keeps its
		// text and spans.
		return new SpannedString(builder);
	}
	
	
	/**
	 * Appends this element's text to the builder, recursing depth-first through child elements.
	 * For color, backgroundcolor and bold it records the builder length as the start and, after
	 * the children are appended, spans from there to the new length. Other tags add no span, but
	 * their contents are still appended. For example, <pattern>a<bold>b</bold></pattern> gives
	 * "ab" with bold over index 1 to 2.
	 */
	private void parsePatternElement(Element element, SpannableStringBuilder builder,
			boolean isRootNode) throws SAXException {
		CharacterStyle span = null;
		int start = 0;
		String tagName = element.getNodeName();
		
		if (tagName.equals("color") || tagName.equals("backgroundcolor")) {
			int color = parseColorTag(element);
			start = builder.length();
			if (tagName.equals("color")) {
				span = new ForegroundColorSpan(color);
			} else {
				span = new BackgroundColorSpan(color);
			}
		} else if (tagName.equals("bold")) {
			start = builder.length();
			span = new StyleSpan(Typeface.BOLD);
		}
		
		if (span != null) {
			// The span is attached now at zero length. The later setSpan call on the same object
			// moves it to cover the appended text.
			builder.setSpan(span, start, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE) {
				boolean trimFirst = false;
				boolean trimLast = false;
				String text;
				
				// Only the root's first and last text nodes are trimmed, and through else-if never
				// both. A root with a single text node loses only its leading whitespace, so "\n
				// hello\n" becomes "hello " with a trailing space.
				if (isRootNode) {
					if (i == 0) {
						// first node of a root node
						// trim any leading space
						trimFirst = true;
					} else if (i == nodes.getLength() - 1) {
						// last node of a root node
						// trim any trailing space
						trimLast = true;
					}
				}
				text = Utilities.getTextContent(node);
				appendText(builder, text, trimFirst, trimLast);
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				parsePatternElement((Element) node, builder, false);
			}
		}
		
		if (span != null) {
			// Exclusive at both ends, so text appended later, outside this element, does not take
			// the style.
			builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * An "id" attribute selects an IRC color already stored in the theme, and a "color" attribute
	 * parses a literal color; exactly one of the two must be present.
	 */
	private int parseColorTag(Element element) throws SAXException {
		boolean hasId = element.hasAttribute("id");
		boolean hasName = element.hasAttribute("color");
		int val;
		
		if (!hasId && !hasName) {
			throw new SAXException("A 'color' tag inside a pattern must have an "
					+ "'id' or a 'name' attribute");
		} else if (hasId && hasName) {
			throw new SAXException("A 'color' tag inside a pattern must have only an "
					+ "'id' or a 'name' attribute, and not both");
		}
		
		if (hasId) {
			int id = parseIRCColorId(element);
			// If no IRC color with this id was stored before the patterns were parsed, getColor
			// returns 0, which is fully transparent.
			val = mTheme.getColor(id);
		} else if (hasName) {
			val = parseColorValue(element.getAttribute("color"));
		} else {
			assert(false);
			val = 0;
		}
		return val;
	}
	
	
	private void appendText(SpannableStringBuilder builder, String text, boolean trimFirst,
			boolean trimLast) {
		if (trimFirst) {
			// Leading or trailing whitespace is trimmed, never both in one call.
			text = CharMatcher.WHITESPACE.trimLeadingFrom(text);
		} else if (trimLast) {
			text = CharMatcher.WHITESPACE.trimTrailingFrom(text);
		}
		
		// Every whitespace character becomes a space, then runs of spaces collapse to one; for
		// example, "a\n\t b" becomes "a b".
		text = CharMatcher.WHITESPACE.replaceFrom(text, " ");
		text = text.replaceAll(" +", " ");
		
		builder.append(text);
	}
}
