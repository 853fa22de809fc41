package runtime;

import java.util.ArrayList;

/**
 * Stack of a task, whose entries are indexed from 0 at the bottom.
 * @param <T> type of the entries
 */
public class Stack<T> {

	/**
	 * Entries, the bottom first
	 */
	private final ArrayList<T> entries = new ArrayList<T>();

	/**
	 * Push an entry on top.
	 * @param element entry to push
	 */
	public void push(T element) {
		entries.add(element);
	}

	/**
	 * Remove the top entry.
	 * @return the entry removed
	 */
	public T pop() {
		// An empty stack makes this throw IndexOutOfBoundsException, as get and set do outside 0
		// to size - 1.
		return entries.remove(entries.size() - 1);
	}

	/**
	 * @param i index from the bottom
	 * @return entry at index i
	 */
	public T get(int i) {
		return entries.get(i);
	}

	/**
	 * Replace the entry at index.
	 * @param index index from the bottom
	 * @param element new entry
	 */
	public void set(int index, T element) {
		// Replaces an existing entry only; it never grows the stack.
		entries.set(index, element);
	}

	/**
	 * @return number of entries
	 */
	public int size() {
		return entries.size();
	}
}
