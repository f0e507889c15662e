/*
 * Fixed-capacity buffer that appends until full, then overwrites the oldest slot in turn. With
 * capacity 3, adding a, b, c, d leaves [d, b, c] and writeIndex 1.
 */
package com.garrobex.camera.util;

import java.util.ArrayList;
import java.util.Iterator;

public class RingBuffer<E> implements Iterable<E>{
	
	private int writeIndex = 0;
	private ArrayList<E> items; 
	private int capacity = 0;
	
	public RingBuffer(int capacity){
		this.capacity = capacity;
		items = new ArrayList<E>(this.capacity);
	}
	
	public void add(final E item){
		// A capacity of zero makes add a no-op.
		if (capacity > 0){
			if (items.size() < capacity){
				items.add(item);
			}else{
				items.set(writeIndex, item);
			}
		
		
			// wrap index if outside of ringbuffer space
			writeIndex = ((writeIndex + 1) % capacity);
		}
	}
	
	public void clear(){
		items.clear();
		writeIndex = 0;
	}
	
	public int size(){
		return items.size();
	}
	
	public int getCapacity(){
		return this.capacity;
	}

	@Override
	public Iterator<E> iterator() {
		return new RingBufferIterator();
	}
	
	/**
	 * Walks the backing list in storage order, so after wrapping it does not yield items oldest
	 * first; next returns null past the end.
	 */
	private class RingBufferIterator implements Iterator<E>{
		
		private int position = 0;

		@Override
		public boolean hasNext() {
			return position < items.size();
		}

		@Override
		public E next() {
			return hasNext() ? items.get(position++) : null;
		}

		@Override
		public void remove() {
		}
	}
}
