/*
 * Converts objects to indented UTF-8 XML and back by reflection. serializeObject writes the header
 * and passes the root to writeValue, which recurses through arrays and through fields in the order
 * CompactSerializer.fieldsOf lists them. unserializeObject parses the stream into a DOM tree, and
 * readValue walks that tree against the expected class. It creates objects with
 * CompactSerializer.newInstance and sets the public field that each child tag names.
 */
package cti.turboview.serialization;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Writes an object's {@link Order} fields as XML, one element a field named after it, in the
 * compact serializer's order; arrays hold one element an item, named after the item's class.
 * Reading looks each element's field up by name. A null value is an element with the attribute
 * null="true".
 */
public final class XMLSerializerUtil {
	private XMLSerializerUtil() { }

	/** Writes the object and closes the stream. */
	public static void serializeObject(Object obj, OutputStream out) throws NoSuchFieldException, IllegalAccessException, IOException {
		// Encoding as UTF-8 matches the header's declared encoding; closing in the finally block
		// also closes the caller's stream, even when writing fails part-way.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writeValue(writer, obj.getClass().getSimpleName(), obj.getClass(), obj, "");
			writer.flush();
		} finally {
			writer.close();
		}
	}

	public static Object unserializeObject(Class<?> type, InputStream in) throws NoSuchFieldException, IllegalAccessException, InstantiationException, XMLSerializeException, IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			doc = factory.newDocumentBuilder().parse(in);
		} catch (SAXException | ParserConfigurationException e) {
			// Parser and configuration errors become an XMLSerializeException carrying only the
			// message, while read errors from the stream still pass out as IOException.
			throw new XMLSerializeException("Unreadable settings document: " + e.getMessage());
		}
		return readValue(doc.getDocumentElement(), type);
	}

	/**
	 * Null is tested before the type, so a null of any type becomes one self-closed element; each
	 * nesting level indents its children by two more spaces.
	 */
	private static void writeValue(Writer w, String name, Class<?> type, Object value, String indent) throws IllegalAccessException, IOException {
		if (value == null) {
			w.write(indent + "<" + name + " null=\"true\"/>\n");
		} else if (type.isPrimitive() || type == String.class) {
			w.write(indent + "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">\n");
		} else if (type.isArray()) {
			w.write(indent + "<" + name + ">\n");
			for (int i = 0; i < Array.getLength(value); i++) {
				// Items take the name and write rules of the declared component class, so a
				// String[] {"a", null} writes <String>a</String> then <String null="true"/>.
				Class<?> component = type.getComponentType();
				writeValue(w, component.getSimpleName(), component, Array.get(value, i), indent + "  ");
			}
			w.write(indent + "</" + name + ">\n");
		} else {
			w.write(indent + "<" + name + ">\n");
			for (Field f : CompactSerializer.fieldsOf(type)) {
				writeValue(w, f.getName(), f.getType(), f.get(value), indent + "  ");
			}
			w.write(indent + "</" + name + ">\n");
		}
	}

	private static Object readValue(Element e, Class<?> type) throws NoSuchFieldException, IllegalAccessException, InstantiationException, XMLSerializeException {
		if ("true".equals(e.getAttribute("null"))) {
			return null;
		}
		// Strings are kept untrimmed, so an empty element reads back as "" and only the null
		// marker gives null; primitive text is trimmed before parsing.
		if (type == String.class) return e.getTextContent();
		if (type.isPrimitive()) return parsePrimitive(type, e.getTextContent().trim());
		List<Element> children = childElements(e);
		if (type.isArray()) {
			// The array length comes from the child elements alone; the indentation text between
			// them is dropped by childElements.
			Object array = Array.newInstance(type.getComponentType(), children.size());
			for (int i = 0; i < children.size(); i++) {
				Array.set(array, i, readValue(children.get(i), type.getComponentType()));
			}
			return array;
		}
		Object obj = CompactSerializer.newInstance(type);
		for (Element child : children) {
			// A tag that names no public field throws NoSuchFieldException; fields with no element
			// keep the value they have after newInstance.
			Field f = type.getField(child.getTagName());
			f.set(obj, readValue(child, f.getType()));
		}
		return obj;
	}

	private static Object parsePrimitive(Class<?> type, String s) throws XMLSerializeException {
		try {
			// Any text but "true" (case ignored) gives false without an error, an empty char gives
			// '\0', and the one primitive type not matched here is read as a double.
			if (type == boolean.class) return Boolean.parseBoolean(s);
			if (type == byte.class) return Byte.parseByte(s);
			if (type == char.class) return s.isEmpty() ? '\0' : s.charAt(0);
			if (type == short.class) return Short.parseShort(s);
			if (type == int.class) return Integer.parseInt(s);
			if (type == long.class) return Long.parseLong(s);
			if (type == float.class) return Float.parseFloat(s);
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new XMLSerializeException("Bad " + type + " value: " + s);
		}
	}

	private static List<Element> childElements(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) list.add((Element) n);
		}
		return list;
	}

	private static String escape(String s) {
		// The ampersand is replaced first, or the & of every inserted &lt; would turn into
		// &amp;lt;; for example "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
