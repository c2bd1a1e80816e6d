package cti.turboview.serialization;

import cti.turboview.exception.InsufficientDataException;
import cti.turboview.util.ByteConvert;
import cti.turboview.util.ByteList;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binary serializer of the packet classes. The fields written are the non-static fields marked
 * with {@link Order}, class level by class level from the topmost superclass down, each level in
 * ascending order.
 * <ul>
 * <li>Primitives: their natural width in the given byte order (boolean as one byte, 1 or 0).</li>
 * <li>String: an int byte count (-1 for null) and its UTF-8 bytes.</li>
 * <li>Any other value: a short tag, then its content. The tag is -1 for null, the id registered
 * for the value's class (so a subclass, such as a PCUserEx in a User field, reads back as itself),
 * 0 for an unregistered class (read back as the field's declared type), or the id registered for
 * {@link Array} before an array's int length and its elements.</li>
 * </ul>
 * A packet body is a tagged value, so it starts with the id of the packet's class.
 */
public final class CompactSerializer {
	private static final short NULL_TAG = -1;
	private static final short UNREGISTERED_TAG = 0;
	private static final Map<Class<?>, Short> IDS = new ConcurrentHashMap<Class<?>, Short>();
	private static final Map<Short, Class<?>> TYPES = new ConcurrentHashMap<Short, Class<?>>();
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

	private CompactSerializer() { }

	public static void RegisterType(Class<?> type, int id) {
		IDS.put(type, (short) id);
		TYPES.put((short) id, type);
	}

	public static byte[] SerializeClass(Object obj, ByteOrder order) throws IllegalAccessException, NoSuchFieldException {
		ByteList out = new ByteList(order, 64);
		write(out, Object.class, obj);
		return out.array();
	}

	/**
	 * Reads one packet body. Returns an instance of exactly the class whose id the body starts
	 * with, or null for a null body.
	 */
	public static Object UnserializeClass(byte[] data, ByteOrder order) throws InstantiationException, IllegalAccessException, NoSuchFieldException, InsufficientDataException {
		return new Reader(data, order).read(Object.class);
	}

	private static void write(ByteList out, Class<?> type, Object value) throws IllegalAccessException, NoSuchFieldException {
		if (type.isPrimitive()) {
			writePrimitive(out, type, value);
		} else if (type == String.class) {
			if (value == null) {
				out.addInt(-1);
			} else {
				byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
				out.addInt(bytes.length);
				out.addRange(bytes);
			}
		} else if (value == null) {
			out.addShort(NULL_TAG);
		} else if (value.getClass().isArray()) {
			out.addShort(idOf(Array.class));
			int length = Array.getLength(value);
			out.addInt(length);
			Class<?> component = value.getClass().getComponentType();
			for (int i = 0; i < length; i++) {
				write(out, component, Array.get(value, i));
			}
		} else {
			Short id = IDS.get(value.getClass());
			out.addShort(id == null ? UNREGISTERED_TAG : id);
			for (Field f : fieldsOf(value.getClass())) {
				write(out, f.getType(), f.get(value));
			}
		}
	}

	private static void writePrimitive(ByteList out, Class<?> type, Object value) {
		if (type == boolean.class) out.addBoolean((Boolean) value);
		else if (type == byte.class) out.addByte((Byte) value);
		else if (type == char.class) out.addChar((Character) value);
		else if (type == short.class) out.addShort((Short) value);
		else if (type == int.class) out.addInt((Integer) value);
		else if (type == long.class) out.addLong((Long) value);
		else if (type == float.class) out.addInt(Float.floatToIntBits((Float) value));
		else out.addLong(Double.doubleToLongBits((Double) value));
	}

	private static short idOf(Class<?> type) throws NoSuchFieldException {
		Short id = IDS.get(type);
		if (id == null) {
			throw new NoSuchFieldException("No type id registered for " + type.getName());
		}
		return id;
	}

	/** The serialized fields of a class: superclass levels first, each level by its order. */
	static List<Field> fieldsOf(Class<?> type) {
		List<Field> fields = FIELDS.get(type);
		if (fields == null) {
			fields = new ArrayList<Field>();
			if (type.getSuperclass() != null) {
				fields.addAll(fieldsOf(type.getSuperclass()));
			}
			List<Field> level = new ArrayList<Field>();
			for (Field f : type.getDeclaredFields()) {
				if (f.isAnnotationPresent(Order.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					level.add(f);
				}
			}
			Collections.sort(level, (a, b) -> Integer.compare(a.getAnnotation(Order.class).order(), b.getAnnotation(Order.class).order()));
			fields.addAll(level);
			FIELDS.put(type, fields);
		}
		return fields;
	}

	static Object newInstance(Class<?> type) throws InstantiationException, IllegalAccessException {
		try {
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (NoSuchMethodException | InvocationTargetException e) {
			InstantiationException ie = new InstantiationException("Cannot create " + type.getName() + ": " + e);
			ie.initCause(e);
			throw ie;
		}
	}

	private static final class Reader {
		private final byte[] data;
		private final ByteOrder order;
		private int index;

		Reader(byte[] data, ByteOrder order) {
			this.data = data;
			this.order = order;
		}

		Object read(Class<?> type) throws InstantiationException, IllegalAccessException, NoSuchFieldException, InsufficientDataException {
			if (type.isPrimitive()) {
				return readPrimitive(type);
			}
			if (type == String.class) {
				int length = ByteConvert.toInt(data, advance(4), order);
				if (length < 0) {
					return null;
				}
				if (index + length > data.length) {
					throw new InsufficientDataException("Need " + length + " bytes for a string.");
				}
				return new String(data, advance(length), length, StandardCharsets.UTF_8);
			}
			short tag = ByteConvert.toShort(data, advance(2), order);
			if (tag == NULL_TAG) {
				return null;
			}
			Class<?> actual = tag == UNREGISTERED_TAG ? type : TYPES.get(tag);
			if (actual == null || actual == Object.class) {
				throw new InstantiationException("Unknown type id " + tag);
			}
			if (actual == Array.class) {
				if (!type.isArray()) {
					throw new InstantiationException("Array where " + type.getName() + " was expected");
				}
				int length = ByteConvert.toInt(data, advance(4), order);
				if (length < 0 || length > data.length - index) {
					throw new InsufficientDataException("Array of " + length + " elements exceeds the data.");
				}
				Object array = Array.newInstance(type.getComponentType(), length);
				for (int i = 0; i < length; i++) {
					Array.set(array, i, read(type.getComponentType()));
				}
				return array;
			}
			if (!type.isAssignableFrom(actual)) {
				throw new InstantiationException(actual.getName() + " where " + type.getName() + " was expected");
			}
			Object obj = newInstance(actual);
			for (Field f : fieldsOf(actual)) {
				f.set(obj, read(f.getType()));
			}
			return obj;
		}

		private Object readPrimitive(Class<?> type) throws InsufficientDataException {
			if (type == boolean.class) return ByteConvert.toBoolean(data, advance(1));
			if (type == byte.class) {
				if (index >= data.length) throw new InsufficientDataException("Need 1 element to convert byte.");
				return data[advance(1)];
			}
			if (type == char.class) return ByteConvert.toChar(data, advance(2), order);
			if (type == short.class) return ByteConvert.toShort(data, advance(2), order);
			if (type == int.class) return ByteConvert.toInt(data, advance(4), order);
			if (type == long.class) return ByteConvert.toLong(data, advance(8), order);
			if (type == float.class) return ByteConvert.toFloat(data, advance(4), order);
			return ByteConvert.toDouble(data, advance(8), order);
		}

		/** Returns the current index and moves past n bytes; the decoders check the bounds. */
		private int advance(int n) {
			int at = index;
			index += n;
			return at;
		}
	}
}
