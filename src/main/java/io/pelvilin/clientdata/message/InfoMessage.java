/*
 * An informational event: its type plus string arguments, which MessageData stores as a JSON
 * array.
 */
package io.pelvilin.clientdata.message;

public record InfoMessage(Type type, String[] args) {

    public enum Type {
        INFO_GROUP_DESCRIPTION_ME, INFO_GROUP_DESCRIPTION_OTHER, INFO_GROUP_TITLE_ME, INFO_GROUP_TITLE_OTHER,
        INFO_MEMBER_NEW, INFO_MEMBER_REMOVE, INFO_ROLE_ME, INFO_GROUP_NEW_ME, INFO_TIMER_ME, INFO_TIMER_OTHER
    }
}
