package cti.turboview.protocol.data;

/** A value with its sequence index; nodes sort by index, lowest first. */
public class Node<T> implements Comparable<Node<T>> {
	private final T value;
	private final char index;

	public Node(T value, char index) {
		this.value = value;
		this.index = index;
	}

	public char getIndex() {
		return index;
	}

	public T getValue() {
		return value;
	}

	@Override
	public int compareTo(Node<T> other) {
		return Character.compare(index, other.index);
	}
}
