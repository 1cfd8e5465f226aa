package lv.lu.mii.lx.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

// ExpandOnlyList is an ArrayList that does not really remove elements.
// Instead on each attempt to remove an element at given
// index i we write null at position i, so the indices of the
// remaining elements never change. Iterators skip the null
// positions when moving to the next or previous element.
//
// Newly added elements shall be added at the end
// of the list.
//
// Runtimeexceptions are thrown for prohibited operations
@SuppressWarnings("nls")
public class ExpandOnlyList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Iterator over the null-padded backing list: next and previous step over null slots, so
	 * positions stay stable while the list shrinks logically.
	 */
	private class ExpandableListIterator implements ListIterator<E> {

		// ------------------------ Constructor and fields ------
		ExpandableListIterator(int index) {
			expectedModCount = modCount;
			cursor = index;
		}

		int cursor = 0; // points to next position (gets incremented by next())
		int lastRet = -1; // last index returned by next()
		int expectedModCount; // valid to check for concurrent modifications

		// ------------------------ Iterator methods-------------
		public boolean hasNext() {
			int cur = cursor;
			// Looks ahead past null slots without moving the cursor, so an iterator over a list of
			// only nulls reports no next element.
			while (cur != size() && get(cur) == null) {
				cur++;
			}

			if (cur != size()) {
				return true;
			} else {
				return false;
			}
		}

		public E next() {
			checkForComodification();
			E next = null;
			try {
				// Skips null slots; when it runs past the end, get throws
				// IndexOutOfBoundsException, which becomes NoSuchElementException.
				while (next == null) {
					next = get(cursor);
					lastRet = cursor++;
				}
				return next;
			} catch (IndexOutOfBoundsException e) {
				checkForComodification();
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();

			try {
				// Goes through the outer remove(int), which writes null rather than shifting, so
				// the indices the cursor relies on stay valid.
				ExpandOnlyList.this.remove(lastRet);/*
													 * set elem of lastRet to null
													 */
				lastRet = -1;
				// The outer list methods used here change modCount only through the superclass;
				// resyncing keeps this iterator's own changes from tripping
				// checkForComodification.
				expectedModCount = modCount;
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		final void checkForComodification() {
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}

		// -------------------------- ListIter methods ---------------------

		public boolean hasPrevious() {
			int cur = cursor;
			// Looks back from cursor - 1 past null slots, like hasNext looks ahead from cursor.
			while (cur != 0 && get(cur - 1) == null) {
				cur--;
			}

			if (cur != 0) {
				return true;
			} else {
				return false;
			}
		}

		public E previous() {
			checkForComodification();
			try {
				int i = cursor - 1;
				E previous = get(i);
				// Walks back past null slots; going below index 0 makes get throw, which is
				// reported as NoSuchElementException.
				while (previous == null) {
					previous = get(--i);
				}
				// Cursor is left on the returned element, so a following next() returns the same
				// element again.
				cursor = i;
				lastRet = i;
				return previous;
			} catch (IndexOutOfBoundsException e) {
				checkForComodification();
				throw new NoSuchElementException();
			}
		}

		public int nextIndex() {
			int cur = cursor;
			// Reports the index of the next non-null slot, or size() when only nulls remain,
			// matching what next() would return.
			while (cur != size() && get(cur) == null) {
				cur++;
			}

			return cur;
		}

		public int previousIndex() {
			// Does not skip null slots, so this can name a slot holding null.
			return cursor - 1;
		}

		public void set(E e) {
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();

			try {
				ExpandOnlyList.this.set(lastRet, e);/*
													 * modifies elem at index
													 */
				expectedModCount = modCount;
			} catch (IndexOutOfBoundsException e1) {
				throw new ConcurrentModificationException();
			}
		}

		public void add(E e) {
			checkForComodification();

			try {
				// The outer add appends at the end and drops any earlier equal element, so the
				// element never lands at the cursor.
				ExpandOnlyList.this.add(e);
				expectedModCount = modCount;
			} catch (IndexOutOfBoundsException e1) {
				throw new ConcurrentModificationException();
			}
		}
	}

	// -----------------------------------------------------------------
	// ------------------------ ExpandOnlyList methods
	// ---------------------------
	// -----------------------------------------------------------------

	@Override
	public Iterator<E> iterator() {
		return new ExpandableListIterator(0);
	}

	@Override
	public ListIterator<E> listIterator() {
		return new ExpandableListIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		// index == size() is allowed, giving an iterator positioned past the last slot.
		if (index >= 0 && index <= size()) {
			return new ExpandableListIterator(index);
		} else {
			throw new IndexOutOfBoundsException("Index: " + index);
		}
	}

	public boolean add(E e) {
		// Nulls mark removed slots, so a null element would be indistinguishable from a removed
		// one.
		assert (e!=null);
		/*
		 * List possess set-like behavior that two equal objects can not be in the
		 * collection
		 */
		remove(e);
		// Appending after remove(e) keeps at most one equal element and moves it to the end; the
		// list size still grows by one.
		return super.add(e);
	}

	public E remove(int index) {
		// Negative indices are left to the superclass set, which throws for them.
		if (index >= size()) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
		} else {
			// Returns the element that was in the slot; size() is unchanged.
			return super.set(index, null); /* the element is replaced by null instead of being removed */
		}
	}

	public boolean remove(Object o) {
		final int foundAt = indexOf(o);
		if (foundAt != -1) {
			// Only the first equal element is nulled; the slot stays so later indices keep their
			// positions.
			super.set(foundAt, null);
		}

		if (foundAt != -1) {
			return true;
		} else {
			return false;
		}
	}

	public void add(int index, E element) {
		// Inserting at an index would shift later elements and break index stability, so it is
		// rejected.
		throw new UnsupportedOperationException();
	}

	public boolean addAll(Collection<? extends E> c) {
		// Each element goes through add, so the set-like behavior holds for it too.
		for (E e : c) {
			add(e);
		}
		return !c.isEmpty();
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

} /* ExpandOnlyList */
