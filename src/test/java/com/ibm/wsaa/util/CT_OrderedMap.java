/*
 * Runs OrderedMap, a map whose toString lists keys and values in its own order, through one long
 * sequence of operations on a single instance, checking the "keys=[...], values=[...]" text after
 * each step. Each step starts from the state the previous one left, so adding or moving a step
 * changes what later steps must expect. The sequence covers replacing, removing by key and by
 * position, putAll, putFirst, inserting and reading by position, clear and null values.
 */
package com.ibm.wsaa.util;

import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

public class CT_OrderedMap extends TestCase {
    
    //========================================================================
    // Constructors
    //========================================================================
    
    public CT_OrderedMap(String name) {
        super(name);
    }
    
    //========================================================================
    // testOrderedMap
    //========================================================================
    
    public void testOrderedMap() {
        OrderedMap    map = new OrderedMap();
        
        //====================================================================
        map.put("aaa", "aaa");
        // Putting an existing key leaves one entry holding the new value.
        map.put("aaa", "bbb");
        checkStep( 1, map.toString(), "keys=[aaa], values=[bbb]");
        
        //====================================================================

        map.clear();
        map.put("1", "x1");
        map.put("3", "x3");  // out of order insert
        map.put("2", "x2");  // out of order insert
        map.put("4", "x4");
        // Removing a middle key closes the gap, leaving keys 1,3,4 in the order they were put, not
        // sorted.
        map.remove("2");
        checkStep( 2, map.toString(), "keys=[1,3,4], values=[x1,x3,x4]");

        //====================================================================
        
        map.put("2", "x2");
        
        // omap is typed as Map, so putAll goes through the Map interface; its entries follow the
        // existing ones in omap's order, after "2", which was put back at the end.
        Map omap = new OrderedMap();
        omap.put("b1", "xb1");
        omap.put("b2", "xb2");
        map.putAll(omap);
        checkStep( 3, map.toString(), "keys=[1,3,4,2,b1,b2], values=[x1,x3,x4,x2,xb1,xb2]");
        
        //====================================================================
        
        map.putFirst("0", "x0");
        // putFirst with a new key puts it at position 0 and shifts the rest along.
        checkStep( 4, map.toString(), "keys=[0,1,3,4,2,b1,b2], values=[x0,x1,x3,x4,x2,xb1,xb2]");        
        
        //====================================================================
        
        map.putFirst("2", "xnew2");  
        // putFirst on an existing key moves it from fifth place to the front with the new value,
        // and it no longer appears at its old place.
        checkStep( 5, map.toString(), "keys=[2,0,1,3,4,b1,b2], values=[xnew2,x0,x1,x3,x4,xb1,xb2]");        
        
        //====================================================================
        
        map.put(5, "5", "x5");
        // put with an index inserts at that position: 5 puts the key after "4", pushing b1 and b2
        // right, and get(5) reads by position, returning x5.
        checkStep( 6, map.toString(), "keys=[2,0,1,3,4,5,b1,b2], values=[xnew2,x0,x1,x3,x4,x5,xb1,xb2]");        
        if (!map.get(5).equals("x5")) {
            Assert.fail("Step 7 failed.");
        }
        
        //====================================================================
        
        map.remove("5");
        checkStep( 8, map.toString(), "keys=[2,0,1,3,4,b1,b2], values=[xnew2,x0,x1,x3,x4,xb1,xb2]");        
        
        //====================================================================
        
        map.remove(3);
        // remove with an int removes by position: index 3 of [2,0,1,3,4,b1,b2] is key "3".
        checkStep( 9, map.toString(), "keys=[2,0,1,4,b1,b2], values=[xnew2,x0,x1,x4,xb1,xb2]");        
        
        //====================================================================
        
        map.clear();
        checkStep(10, map.toString(), "keys=[], values=[]");        
        
        //====================================================================

        map.putFirst("4", "x4"); // have to do it backwards
        map.putFirst("3", "x3");
        map.putFirst("2", "x2");
        map.putFirst("1", "x1");
        // Each putFirst goes ahead of the previous one, so adding 4,3,2,1 ends as 1,2,3,4.
        checkStep(11, map.toString(), "keys=[1,2,3,4], values=[x1,x2,x3,x4]");        
        
        //====================================================================
        
        map.clear();
        // Inserting at index 0 on an empty map works and gives one entry.
        map.put(0, "1", "x1");
        checkStep(12, map.toString(), "keys=[1], values=[x1]");        
        
        //====================================================================

        map.clear();
        map.put("a", "same");
        map.put("c", "x");
        map.put("b", "same");
        map.put("b", "new");
        // Replacing a value takes out the key's own old value, not an equal one of another key.
        checkStep(13, map.toString(), "keys=[a,c,b], values=[same,x,new]");

        //====================================================================

        map.put("n", null);
        map.put("n", "xn");
        map.put("z", null);
        map.remove("z");
        // A key that held null is replaced and removed like any other.
        checkStep(14, map.toString(), "keys=[a,c,b,n], values=[same,x,new,xn]");

        //====================================================================

        omap = new OrderedMap();
        // Through putAll, replacing "a" moves it from the front to the end, so [a,c,b,n] becomes
        // [c,b,n,a], and the new key d follows it.
        omap.put("a", "xa");
        omap.put("d", "x");
        map.putAll(omap);
        // putAll replaces an existing key as put does, and a value equal to another key's stays.
        checkStep(15, map.toString(), "keys=[c,b,n,a,d], values=[x,new,xn,xa,x]");

        //====================================================================
    }
    
    //========================================================================
    // checkStep
    //========================================================================
    private void checkStep(int i, String actVal, String expVal) {
        // equals is called on the expected text, so a null actual fails the step instead of
        // throwing.
        if (!expVal.equals(actVal)) {
            String msg = "Step #" + i + " failed: Expected=[" + expVal + "] Actual=[" + actVal + "]";
            System.err.println(msg);
            Assert.fail(msg);
        } else {
            System.out.println("Step #" + i + " passed: [" + expVal + "]->[" + actVal + "]");
        }
    }
    
}
