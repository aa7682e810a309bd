package net.elbevio.pools;

/**
 * State hooks an object must offer to be kept in a pool.
 */
public interface Poolable {
   
    /**
     * reset object
     */
    public void reset();
    
    /**
     * clear object
     */
    public void clear();
    /**
     * status is actived
     */
    public boolean isActive();
    
    /**
     * need clear to object
     */
    public boolean needClear();
    
}
