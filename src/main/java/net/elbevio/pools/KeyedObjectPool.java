/*
 * Declares a pool that lends and takes back Poolable objects grouped by key, counting per key and
 * overall, with a replaceable keyed factory.
 */
package net.elbevio.pools;

public interface KeyedObjectPool<K, V extends Poolable,KPF extends KeyedPoolableFactory<K,V>> {

    V borrowObject(K key) throws Exception;

    void returnObject(K key,V obj) throws Exception;
    
    void invalidateObject(K key,V obj);
    
    int getNumActive(K key);
    
    int getNumActive();
    
    int getBorrowNum(K key);
    
    int getBorrowNum();
    
    void clear();
    
    void clear(K key);
    
    void setFactory(KPF factory);


}
