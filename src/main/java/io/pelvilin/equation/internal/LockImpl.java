package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock that serializes work on the protocol store's sessions.
 */
public class LockImpl extends ReentrantLock {
}
