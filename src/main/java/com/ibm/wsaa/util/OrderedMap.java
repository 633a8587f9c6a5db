package com.ibm.wsaa.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>OrderedMap</code> Hashmap is a class that the user can put 
 * keys and values into that correspond to each other. The difference is that the
 * keys and values lists are kept in step (they have the same amount of entries) and 
 * keys and values retain the same order they were put into the map.
 * 
 * Order is maintained by using two lists ({@link #keys} and {@link #values}).
 * 
 * <b><code>OrderedMap</code> should be used for fast lookup, small amount of data, and retaining the
 * order the values were put into the map. 
 *
 */
public class OrderedMap extends HashMap {
	/**
	 * keys and values hold each entry at the same position, and the index-based methods rely on
	 * that.
	 */
	private OrderedSet keys = new OrderedSet();
	private LinkedList values = new LinkedList();

	public Set keySet() {
	    return keys;
	}
	
	/**
	 * Returns the live list. Changes made through it bypass the hash map.
	 */
	public List keyList() {
		return keys.l;
	}
	
	public Collection values() {
	    return values;
	}

	public List valueList() {
		return values;
	}

	public void clear() {
		super.clear();
		keys.clear();
		values.clear();
	}

	public Object put( int i, Object key, Object value ) {
		// A replaced key, whatever its old value, is taken out of both lists at its own position
		// first, so putting it again moves it to position i or to the end.
		Object oldValue = remove(key);
		super.put(key,value);
		// i == -1 appends. Any other i must be a valid list index.
		if ( i == -1 ) {
			keys.add(key);
			values.add(value);
		} else {
			keys.add(i,key);
			values.add(i,value);
		}
		return oldValue;
	}
	public Object put ( Object key, Object value ) {
		return put(-1,key,value);
	}
	
	public Object putFirst( Object key, Object value ) {
		return put(0,key,value);
	}
	
	/**
	 * Puts each entry in the order of the map's keySet, so a replaced key moves to the end as
	 * with put.
	 */
	public void putAll( Map map ) {
		for ( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			put(key, map.get(key));
		}
	}
	
	/**
	 * Looks up the entry by its position in insertion order.
	 */
	public Object get( int i ) {
		Object key = keys.l.get(i);
		if ( key != null ) {
			return this.get(key);
		} else {
			return null;
		}
	}

	public Object remove( Object key ) {
		boolean present = containsKey(key);
		Object o = super.remove(key);
		if ( present ) {
			values.remove(keys.l.indexOf(key));
			keys.remove(key);
		}
		return o;
	}

	public Object remove( int i ) {
		return this.remove(keys.l.get(i));
	}

	public String toString() {
	    return "keys=["+keys+"], values=[" + StringUtils.join(values.iterator(),",") + "]";
	}

}
