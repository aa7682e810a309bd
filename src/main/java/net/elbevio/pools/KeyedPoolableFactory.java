/*
 * Declares per-key lifecycle hooks a pool calls to create, check, prepare, park and destroy its
 * objects.
 */
package net.elbevio.pools;

public interface KeyedPoolableFactory<K,V extends Poolable> {
    
    V makeObject(K key) throws Exception;
       
    void destroyObject(K key,V obj);
    
    boolean validateObject(K key,V obj);
    
    void activateObject(K key,V obj ) throws Exception;
    
    void passivateObject(K key,V obj) throws Exception;
}
