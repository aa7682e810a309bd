/*
 * Shows a caller defining its own poolable type and keyed factory, then borrowing and returning
 * objects under two keys of one pool and printing the counts the pool reports. Buffer carries only
 * an active flag, which the factory sets on activation and clears on passivation. The factory
 * always makes a fresh Buffer and validates every one.
 */
import net.elbevio.pools.KeyedPoolableFactory;
import net.elbevio.pools.Poolable;
import net.elbevio.pools.impl.GenericKeyedObjectPool;

/**
 * A caller of the library: its own Poolable and factory, and a pool that keeps them per key.
 */
public class PoolExample {

    static class Buffer implements Poolable {
        /**
         * Written only by BufferFactory.activateObject and passivateObject, and isActive reports
         * it.
         */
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

    static class BufferFactory implements KeyedPoolableFactory<String, Buffer> {

        public Buffer makeObject(String key) {
            return new Buffer();
        }

        public void destroyObject(String key, Buffer obj) {
        }

        public boolean validateObject(String key, Buffer obj) {
            return true;
        }

        public void activateObject(String key, Buffer obj) {
            obj.active = true;
        }

        public void passivateObject(String key, Buffer obj) {
            obj.active = false;
        }
    }

    public static void main(String[] args) throws Exception {
        // The 4 is the per-key limit on idle objects kept on return, as the test class's pool with
        // 2 shows. Returns beyond the limit are destroyed.
        GenericKeyedObjectPool<String, Buffer, BufferFactory> pool =
                new GenericKeyedObjectPool<String, Buffer, BufferFactory>(4, new BufferFactory());
        Buffer a1 = pool.borrowObject("a");
        Buffer a2 = pool.borrowObject("a");
        Buffer b1 = pool.borrowObject("b");
        pool.returnObject("a", a1);
        // Per-key counts drop on return, so "a" shows 1 after two borrows and one return, and "b"
        // shows 1. Per the tests, the keyless total counts every borrow made, returned or not, so
        // it gives 3 here.
        System.out.println("borrowed: a=" + pool.getBorrowNum("a") + " b=" + pool.getBorrowNum("b")
                + " total=" + pool.getBorrowNum());
        System.out.println("idle: a=" + pool.getNumActive("a") + " b=" + pool.getNumActive("b"));
        pool.returnObject("a", a2);
        pool.returnObject("b", b1);
        System.out.println("after returns: borrowed a=" + pool.getBorrowNum("a") + " b=" + pool.getBorrowNum("b")
                + ", idle a=" + pool.getNumActive("a") + " b=" + pool.getNumActive("b"));
    }
}
