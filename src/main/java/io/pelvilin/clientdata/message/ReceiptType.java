package io.pelvilin.clientdata.message;

/**
 * Declaration order is the order in which a message's status moves forward. The numbers of
 * DELIVERY, READ and VIEWED are the protocol's receipt types plus one.
 */
public enum ReceiptType {
    /**
     * Progress follows declaration order, not v: SENT comes second though its v is 4.
     */
    UNKNOWN(0), SENT(4), DELIVERY(1), READ(2), VIEWED(3);

    private final int v;

    ReceiptType(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }

    /**
     * Any number without a match, negatives included, maps to UNKNOWN.
     */
    public static ReceiptType valueOf(int v) {
        for (ReceiptType t : values()) {
            if (t.v == v) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
