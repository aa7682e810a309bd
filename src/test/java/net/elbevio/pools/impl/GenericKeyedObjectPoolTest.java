/*
 * Checks the keyed pool through a factory that records each object it makes and destroys, and
 * through a Poolable whose validity a test can flip. JUnit builds a fresh instance per test, so
 * each test starts with a new factory and a pool that keeps at most two idle objects per key.
 * Tests borrow and return under keys "a" and "b", then assert on the factory's lists and the
 * pool's counters. The assertions expect getNumActive to count idle objects and per-key
 * getBorrowNum to count objects still lent out.
 */
package net.elbevio.pools.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.elbevio.pools.KeyedPoolableFactory;
import net.elbevio.pools.Poolable;

import org.junit.Test;

public class GenericKeyedObjectPoolTest {

    static class Obj implements Poolable {
        /**
         * validateObject returns this flag, so setting it false makes the pool's borrow-time or
         * return-time test reject the object.
         */
        boolean valid = true;
        boolean active;

        public void reset() {
        }

        public void clear() {
        }

        public boolean isActive() {
            return active;
        }

        public boolean needClear() {
            return false;
        }
    }

    /** Counts what it makes and destroys. */
    static class Factory implements KeyedPoolableFactory<String, Obj> {
        /**
         * Both lists keep insertion order, so tests use an index to check which object was made or
         * destroyed.
         */
        List<Obj> made = new ArrayList<Obj>();
        List<Obj> destroyed = new ArrayList<Obj>();

        public Obj makeObject(String key) {
            Obj obj = new Obj();
            made.add(obj);
            return obj;
        }

        public void destroyObject(String key, Obj obj) {
            destroyed.add(obj);
        }

        public boolean validateObject(String key, Obj obj) {
            return obj.valid;
        }

        public void activateObject(String key, Obj obj) {
            obj.active = true;
        }

        public void passivateObject(String key, Obj obj) {
            obj.active = false;
        }
    }

    private Factory factory = new Factory();
    private GenericKeyedObjectPool<String, Obj, Factory> pool = new GenericKeyedObjectPool<String, Obj, Factory>(2, factory);

    @Test
    public void borrowMakesWhileNoneIdleElseHandsOutOldestOfTheKey() throws Exception {
        Obj a1 = pool.borrowObject("a");
        Obj a2 = pool.borrowObject("a");
        assertEquals(2, factory.made.size());
        pool.returnObject("a", a1);
        pool.returnObject("a", a2);
        // Two idle "a" objects exist, yet "b" still gets a new object, which shows that idle
        // objects are not shared across keys.
        pool.borrowObject("b");
        assertEquals(3, factory.made.size());
        // Idle objects go out in return order: a1 was returned first, so it is handed out first.
        assertSame(a1, pool.borrowObject("a"));
        assertSame(a2, pool.borrowObject("a"));
    }

    @Test
    public void returnKeepsUpToMaxSizeAndDestroysBeyond() throws Exception {
        Obj a1 = pool.borrowObject("a");
        Obj a2 = pool.borrowObject("a");
        Obj a3 = pool.borrowObject("a");
        pool.returnObject("a", a1);
        pool.returnObject("a", a2);
        // The third return would exceed the limit of two idle objects for "a", so a3 is destroyed
        // instead of kept.
        pool.returnObject("a", a3);
        assertEquals(2, pool.getNumActive("a"));
        assertEquals(1, factory.destroyed.size());
        assertSame(a3, factory.destroyed.get(0));
    }

    @Test
    public void invalidateDestroysIdleObjectAndIgnoresUnknownKey() throws Exception {
        Obj a = pool.borrowObject("a");
        pool.returnObject("a", a);
        // Key "x" holds no idle objects, so nothing is destroyed even though a sits idle under
        // "a".
        pool.invalidateObject("x", a);
        assertEquals(0, factory.destroyed.size());
        pool.invalidateObject("a", a);
        assertEquals(0, pool.getNumActive("a"));
        assertSame(a, factory.destroyed.get(0));
    }

    @Test
    public void countsFollowBorrowsAndReturns() throws Exception {
        assertEquals(0, pool.getNumActive("a"));
        assertEquals(0, pool.getBorrowNum("a"));
        Obj a1 = pool.borrowObject("a");
        pool.borrowObject("a");
        assertEquals(2, pool.getBorrowNum("a"));
        pool.returnObject("a", a1);
        assertEquals(1, pool.getBorrowNum("a"));
        assertEquals(1, pool.getNumActive("a"));
        // The keyless form sums idle objects over all keys. The next two borrows use the one idle
        // object and then make a new one, which leaves 0.
        assertEquals(1, pool.getNumActive());
        pool.borrowObject("a");
        pool.borrowObject("a");
        assertEquals(0, pool.getNumActive());
    }

    @Test
    public void clearDestroysIdleObjectsOnly() throws Exception {
        Obj a1 = pool.borrowObject("a");
        pool.borrowObject("a");
        Obj b = pool.borrowObject("b");
        pool.returnObject("a", a1);
        pool.returnObject("b", b);
        // Only the idle a1 is destroyed. The other "a" object is still lent out, and "b" keeps its
        // idle object.
        pool.clear("a");
        assertEquals(1, factory.destroyed.size());
        assertSame(a1, factory.destroyed.get(0));
        assertEquals(1, pool.getNumActive("b"));
        pool.clear();
        assertEquals(2, factory.destroyed.size());
        assertSame(b, factory.destroyed.get(1));
        assertEquals(0, pool.getNumActive("b"));
        // The lent-out object survives both clears and still counts toward getBorrowNum.
        assertEquals(1, pool.getBorrowNum("a"));
    }

    @Test
    public void setFactoryRoutesMakeAndDestroyToTheNewFactory() throws Exception {
        Obj a = pool.borrowObject("a");
        pool.returnObject("a", a);
        Factory other = new Factory();
        pool.setFactory(other);
        // Object a was made by the first factory but is destroyed through other, so destroy goes
        // to whichever factory is current.
        pool.clear();
        pool.borrowObject("a");
        assertSame(a, other.destroyed.get(0));
        assertEquals(1, other.made.size());
        assertEquals(0, factory.destroyed.size());
    }

    @Test
    public void getBorrowNumCountsAllBorrows() throws Exception {
        pool.returnObject("a", pool.borrowObject("a"));
        pool.borrowObject("a");
        pool.borrowObject("b");
        // The result is 3 rather than 2 because the returned borrow still counts, unlike the
        // per-key form, which drops on return.
        assertEquals(3, pool.getBorrowNum());
    }

    @Test
    public void testOnReturnDestroysInvalidObject() throws Exception {
        // With this on, validateObject returning false makes returnObject destroy the object
        // instead of keeping it idle.
        pool.setTestOnReturn(true);
        Obj a = pool.borrowObject("a");
        a.valid = false;
        pool.returnObject("a", a);
        assertEquals(0, pool.getNumActive("a"));
        assertSame(a, factory.destroyed.get(0));
    }

    @Test
    public void testOnBorrowDropsInvalidObjectAndHandsOutTheNext() throws Exception {
        Obj a1 = pool.borrowObject("a");
        Obj a2 = pool.borrowObject("a");
        pool.returnObject("a", a1);
        pool.returnObject("a", a2);
        a1.valid = false;
        pool.setTestOnBorrow(true);
        // The idle order is a1 then a2. a1 fails validation and is dropped, so a2 goes out and no
        // idle object is left.
        assertSame(a2, pool.borrowObject("a"));
        assertEquals(0, pool.getNumActive("a"));
    }

    @Test
    public void borrowActivatesAndKeptReturnPassivates() throws Exception {
        Obj a = pool.borrowObject("a");
        assertTrue(a.isActive());
        pool.returnObject("a", a);
        // The pool passivates an object it keeps on return and activates it again on the next
        // borrow.
        assertFalse(a.isActive());
        assertTrue(pool.borrowObject("a").isActive());
    }
}
