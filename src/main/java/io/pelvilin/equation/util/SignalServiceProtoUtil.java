/*
 * Classifies data messages by the group v2 fields they carry.
 */
package io.pelvilin.equation.util;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceProtoUtil {

    /**
     * A group context needs both a groupV2 field and a master key inside it; a groupV2 without a
     * master key counts as none.
     */
    public static boolean hasGroupContext(SignalServiceProtos.DataMessage message) {
        return message.hasGroupV2() && message.getGroupV2().hasMasterKey();
    }

    /** A group message that carries a group change. */
    public static boolean isGroupV2Update(SignalServiceProtos.DataMessage message) {
        return hasGroupContext(message) && message.getGroupV2().hasGroupChange();
    }
}
