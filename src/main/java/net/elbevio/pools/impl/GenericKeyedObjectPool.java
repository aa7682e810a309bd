/*
 * Keeps, per key, a list of idle objects and a count of how many are out. Borrowing takes the
 * first idle object, or asks the factory for a new one when the list is empty. Returning
 * passivates the object back onto the list until the list reaches maxPoolSize. Every method that
 * reads or changes the maps locks the pool instance, so borrow, return, invalidate and clear run
 * one at a time.
 */
package net.elbevio.pools.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import net.elbevio.pools.KeyedObjectPool;
import net.elbevio.pools.KeyedPoolableFactory;
import net.elbevio.pools.Poolable;

public class GenericKeyedObjectPool<K, V extends Poolable, KPF extends KeyedPoolableFactory<K, V>> implements KeyedObjectPool<K, V, KPF> {

    /**
     * Idle objects per key; a key gets an empty list the first time it is borrowed or returned,
     * and clear leaves that empty list in place.
     */
    private HashMap<K, LinkedList<V>> poolMap = null;
    /**
     * Objects currently out per key; it rises on borrow and falls on return, never below zero.
     */
    private HashMap<K, Integer> borrowSizeMap = null;
    /**
     * Rises on each return and falls on each borrow only while above zero; one return then two
     * borrows leaves it at 0.
     */
    private int activeNum;
    /**
     * Total borrows since creation; returns never lower it.
     */
    private int borrowNum;
    
    private KPF factory = null;
    private int maxBorrowSize;
    /**
     * Cap on each key's idle list; a return that finds the list at this size destroys the object
     * instead.
     */
    private int maxPoolSize;
    private boolean testOnBorrow;
    private boolean testOnReturn;

    /**
     * Both test flags start false, so no validation runs until a setter enables it.
     */
    public GenericKeyedObjectPool(int maxSize, KPF kpf) {
        poolMap = new HashMap<K, LinkedList<V>>();
        borrowSizeMap = new HashMap<K, Integer>();
        this.factory =  kpf;
        this.maxPoolSize = maxSize;
    }

    @Override
    public synchronized V borrowObject(K key) throws Exception {
        V value = null;
        LinkedList<V> pool = poolMap.get(key);
        if (pool == null) {
            pool = new LinkedList<V>();
            poolMap.put(key, pool);
        }
        // An empty idle list goes straight to the factory, so borrowing never waits for a return.
        if (pool.size() == 0) {
            value = factory.makeObject(key);
        } else {
            value = pool.removeFirst();
        }
        // an invalid object is dropped and the next one is tried
        if (value!=null && testOnBorrow && !factory.validateObject(key, value)) {
            return borrowObject(key);
        }        
        factory.activateObject(key, value);
        if (activeNum > 0) {
            activeNum--;
        }
        borrowNum++;

        // A key never borrowed before reads as zero here, so its first borrow stores 1.
        int borrowSize = borrowSizeMap.get(key) == null ? 0 : borrowSizeMap.get(key);
        borrowSize++;
        
        borrowSizeMap.put(key, borrowSize);
        return value;
    }

    @Override
    public synchronized void returnObject(K key, V obj) throws Exception {
        LinkedList<V> pool = poolMap.get(key);
        if (pool == null) {
            pool = new LinkedList<V>();
            poolMap.put(key, pool);
        }
        // A failed validation destroys the object even when the idle list has room.
        if(testOnReturn && !factory.validateObject(key, obj)){
            factory.destroyObject(key, obj);
        }else if (pool.size() < maxPoolSize) {
            // If passivation throws, the object is not listed and the counters below stay
            // unchanged.
            factory.passivateObject(key, obj);
            pool.add(obj);
        }else{
        	factory.destroyObject(key, obj);
        }
        int borrowSize = borrowSizeMap.get(key) == null ? 0 : borrowSizeMap.get(key);
        // Returning more often than borrowing for a key leaves its count at zero rather than
        // negative.
        if (borrowSize > 0) {
            borrowSize--;
        }
        borrowSizeMap.put(key, borrowSize);
        activeNum++;
    }

    @Override
    public void invalidateObject(K key, V obj) {
        synchronized (this) {
            // Only idle objects are searched; an object that is out on loan is not in the list and
            // is left alone.
            LinkedList<V> values = poolMap.get(key);
            if (values == null) {
                return;
            }
            Iterator<V> iterator = values.iterator();
            while(iterator.hasNext()){
                V v = iterator.next();
                // Every equal entry is removed, and destroyObject runs once per match, each time
                // with the argument object.
                if (v.equals(obj)) {
                    iterator.remove();
                    factory.destroyObject(key, obj);
                }
            }
            
        }
    }
    
    
    @Override
    public synchronized int getNumActive(K key) {
        // Gives the key's idle list size, not the number out; an unknown key gives 0.
        LinkedList<V> pool = poolMap.get(key);
        return pool != null?pool.size():0;
    }

    @Override
    public synchronized int getNumActive() {
        return activeNum;
    }
    
    @Override
    public synchronized int getBorrowNum(K key) {
        Integer borrowSize = borrowSizeMap.get(key);
        return borrowSize != null ? borrowSize : 0;
    }

    @Override
    public synchronized int getBorrowNum() {
        return borrowNum;
    }

    @Override
    public void clear() {
        synchronized (this) {
            Iterator<K> keys = poolMap.keySet().iterator();
            while (keys.hasNext()) {
                clear(keys.next());
            }
        }
    }

    @Override
    public void clear(K key) {
        synchronized (this) {
            LinkedList<V> pool = poolMap.get(key);
            if (pool == null) {
                return;
            }
            Iterator<V> values = pool.iterator();
            while (values.hasNext()) {
                factory.destroyObject(key, values.next());
            }
            // Borrow counts and pool totals are left as they are.
            pool.clear();

        }

    }

    @Override
    public void setFactory(KPF factory) {
        this.factory = factory;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }
}
