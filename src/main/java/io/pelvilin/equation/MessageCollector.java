/*
 * Runs one background thread per instance that waits on this object's monitor until trigger() is
 * called, shutdown() is called, or the earliest known expiry time passes. It then scans outside
 * the lock for messages whose expiry time has passed. Each one is deleted and the messaging client
 * is told about it. The scan returns the earliest expiry time still in the future, and the next
 * wait uses it as its deadline. The triggered and running flags are shared with callers and
 * guarded by the monitor. Because triggered starts true, a scan runs as soon as the thread starts.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.equation.message.MessagingClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes expired messages on a daemon thread: at start, on trigger() and when the next known
 * expiry is due.
 */
public class MessageCollector {

    private static final Logger LOG = Logger.getLogger(MessageCollector.class.getName());

    private final EquationManager equation;
    private boolean triggered = true;
    private boolean running = true;

    public MessageCollector(EquationManager equation) {
        this.equation = equation;
        Thread thread = new Thread(this::run, "MessageCollector");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void trigger() {
        triggered = true;
        notifyAll();
    }

    public synchronized void shutdown() {
        running = false;
        notifyAll();
    }

    private void run() {
        long next = 0; // the next known expiry, 0 if none
        while (true) {
            synchronized (this) {
                // With no known expiry the delay is 0, and wait(0) blocks until notified; with
                // next = now + 1500 it waits 1500 ms.
                long delay = next == 0 ? 0 : next - System.currentTimeMillis();
                // The loop absorbs spurious wakeups and recomputes the delay after each wait,
                // leaving only on shutdown, trigger, or a passed deadline.
                while (running && !triggered && (next == 0 || delay > 0)) {
                    try {
                        wait(delay);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the thread for good; later triggers start no scan.
                        return;
                    }
                    delay = next == 0 ? 0 : next - System.currentTimeMillis();
                }
                if (!running) {
                    return;
                }
                // Cleared before collecting, so a trigger that arrives during a scan causes one
                // more pass.
                triggered = false;
            }
            // The scan runs outside the lock, so trigger() and shutdown() never wait for database
            // work.
            next = collect();
        }
    }

    private long collect() {
        long now = System.currentTimeMillis();
        long next = 0;
        try {
            MessageData messageData = equation.getSqliteStorageBean().getMessageData();
            for (MessageDbRecord message : messageData.findExpiring()) {
                // expiresIn is in seconds and expireStarted in milliseconds: started at 1000000
                // with 30 gives a due time of 1030000.
                long due = message.expireStarted() + message.expiresIn() * 1000L;
                if (due <= now) {
                    messageData.delete(message.key());
                    MessagingClient client = equation.getWaveClient();
                    if (client != null) {
                        client.gotMessageRemoved(message.receiverKey(), message.key(), false);
                    }
                } else if (next == 0 || due < next) {
                    // Keeps the smallest future due time; 0 means none is known yet.
                    next = due;
                }
            }
        } catch (RuntimeException ex) {
            // On failure the earliest due time found before the error is returned, or 0 if none
            // was found, in which case the thread then waits for a trigger.
            LOG.log(Level.SEVERE, "Collecting expired messages failed", ex);
        }
        return next;
    }
}
