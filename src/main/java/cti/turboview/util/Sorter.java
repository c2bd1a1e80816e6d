package cti.turboview.util;

import java.util.Comparator;

/**
 * Base Sorter so we can switch out algorithms.
 */
public abstract class Sorter<Type> {
	/**
	 * len gives how many leading entries of toSort take part; comp gives the order.
	 */
	public abstract void sort(Type[] toSort, int len, Comparator<Type> comp);
}
