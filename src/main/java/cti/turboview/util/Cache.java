/*
 * Fixed-capacity last-in, first-out store. add pushes until maxSize items are held and then
 * ignores further items. remove pops the newest item, or returns null when empty.
 */
package cti.turboview.util;

public class Cache<T> {
	// Cache constructed on top of a stack
	private T[] stack;
	private int maxSize;
	private int index;
	
	@SuppressWarnings("unchecked")
	public Cache(int maxSize) {
		stack = (T[]) new Object[maxSize];
		this.maxSize = maxSize;
		index = 0;
	}
	
	public void add(T t) {
		if (index < maxSize) {
			stack[index] = t;
			index++;
		}
	}
	
	public T examine(int index) {
		return stack[index];
	}
	
	public T remove() {
		T t = null;
		if (index != 0) {
			t = stack[index - 1];
			index--;
		}
		return t;
	}
	
	public int size() {
		return index;
	}
	
	public boolean isEmpty() {
		return index == 0;
	}
}
