package com.ibm.wsaa.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The <code>OrderedSet</code> Set is a class that maintains the order of things going into and out of it by maintaining a list
 * of items that are in the set.
 * 
 * <b><code>OrderedSet</code> should be used for fast lookup, small amount of data, and retaining the
 * order of items going into the set.
 *
 */
public class OrderedSet extends HashSet {
	/**
	 * Holds the iteration order. add puts entries here only when the hash set accepts them, so
	 * duplicates don't repeat.
	 */
	protected List l = new LinkedList();
	public Iterator iterator() {
		return l.iterator();
	}
	public void clear() {
		super.clear();
		l.clear();
	}
	public boolean remove( Object o ) {
		if ( super.remove(o) ) {
			return l.remove(o);
		} else {
			return false;
		}
	}
	public boolean add( Object o ) {
		if ( super.add(o) ) {
			return l.add(o);
		} else {
			return false;
		}
	}
	/**
	 * A duplicate is ignored and keeps its old position.
	 */
	public void add( int i, Object o ) {
		if ( super.add(o) ) {
			l.add(i,o);
		}
	}
	/**
	 * This overloads rather than overrides addAll(Collection), so only arguments typed as Set
	 * reach it. super.addAll goes through add, which already fills the list.
	 */
	public boolean addAll( Set s ) {
		return super.addAll(s);
	}
	public String toString() {
	    return StringUtils.join(l.iterator(),",");
	}

}
