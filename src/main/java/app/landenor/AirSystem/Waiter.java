/*
 * Lets one thread sleep up to a time limit on a private lock until another thread's wake releases
 * one waiter.
 */
package app.landenor.AirSystem;

public class Waiter {
    private final Object m_lock = new Object();

    public void wake() {
        synchronized(m_lock) {
            m_lock.notify();
        }
    }

    public void waitFor(long millis) throws InterruptedException {
        synchronized(m_lock) {
            m_lock.wait(millis);
        }
    }
}
