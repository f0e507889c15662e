/*
 * Keeps listeners through weak references in a copy-on-write list, so being held here does not
 * keep a listener reachable. The synchronized lookup and removal methods drop references whose
 * listener has been collected as they scan, and size and toArray run the same sweep through
 * purgeCollected first. Matching compares the live listener with equals. Iteration walks a
 * snapshot of the references taken when the iterator is created.
 */
package com.garrobex.camera.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A collection of listeners, stored as WeakReferences.
 *
 * @param <L> Type of the listener.
 */
public class ListenerList<L> implements Collection<L> {

    /**
     * Copy-on-write lets the loops below remove entries while iterating: each for-each walks the
     * snapshot it started with, so a removal neither disturbs it nor throws
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<WeakReference<L>> refs =
            new CopyOnWriteArrayList<>();

    @Override
    public synchronized boolean add(L l) {

        boolean add = false;
        // A null listener is not stored and is reported as not added.
        if (l != null) {
            add = refs.add(new WeakReference<>(l));
        }
        return add;
    }

    @Override
    public synchronized boolean addAll(Collection<? extends L> ls) {

        boolean add = false;
        for (L l : ls) {
            if (l != null) {
                // The add call sits before the || so it runs for every element; written the other
                // way round, the first true would short-circuit and skip the remaining listeners.
                add = refs.add(new WeakReference<>(l)) || add;
            }
        }
        return add;
    }

    @Override
    public synchronized void clear() {

        refs.clear();
    }

    @Override
    public synchronized boolean contains(Object ob) {

        for (WeakReference<L> ref : refs) {
            L l = ref.get();
            if (l == null) {
                // Removing by the reference object itself deletes this exact entry, since
                // WeakReference keeps Object's identity equality.
                refs.remove(ref);
            } else if (l.equals(ob)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean containsAll(Collection<?> obs) {

        // An empty argument returns true without touching the list.
        for (Object ob : obs) {
            if (!contains(ob)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean isEmpty() {

        return refs.isEmpty();
    }

    @Override
    public Iterator<L> iterator() {

        return new RefIterator();
    }

    @Override
    public synchronized boolean remove(Object ob) {

        for (WeakReference<L> ref : refs) {
            L l = ref.get();
            if (l == null) {
                refs.remove(ref);
                if (ob == null) {
                    return true;
                }
            } else if (l.equals(ob)) {
                refs.remove(ref);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean removeAll(Collection<?> obs) {

        boolean remove = false;
        for (Object ob : obs) {
            for (WeakReference<L> ref : refs) {
                L l = ref.get();
                if (l == null || l.equals(ob)) {
                    refs.remove(ref);
                    remove = true;
                }
            }
        }
        return remove;
    }

    @Override
    public synchronized boolean retainAll(Collection<?> obs) {

        boolean retain = false;
        for (WeakReference<L> ref : refs) {
            L l = ref.get();
            if (l == null) {
                refs.remove(ref);
            } else if (!obs.contains(l)) {
                refs.remove(ref);
                retain = true;
            }
        }
        return retain;
    }

    @Override
    public synchronized int size() {

        // Purging first keeps already-cleared references out of the count.
        purgeCollected();
        return refs.size();
    }

    /**
     * Purges the refs list of any collected elements.
     */
    public void purgeCollected() {

        for (WeakReference<L> ref : refs) {
            if (ref.get() == null) {
                refs.remove(ref);
            }
        }
    }

    @Override
    public synchronized Object[] toArray() {

        purgeCollected();
        Object[] array = new Object[refs.size()];
        int ncount = 0;
        for (WeakReference<L> ref : refs) {
            array[ncount++] = ref.get();
        }
        return array;
    }

    @Override
    public <T> T[] toArray(T[] ts) {

        /*
         * Typed arrays are not supported.
         */
        throw new ArrayStoreException();
    }

    /**
     * Yields listeners in the order they were added. next returns the referent, which is null once
     * that listener has been collected, and changes made after the iterator was created are not
     * seen by it.
     */
    private class RefIterator implements Iterator<L> {

        private final Iterator<WeakReference<L>> delegate =
                refs.iterator();

        @Override
        public boolean hasNext() {

            return delegate.hasNext();
        }

        @Override
        public L next() {

            return delegate.next().get();
        }

        @Override
        public void remove() {

            delegate.remove();
        }
    }
}
