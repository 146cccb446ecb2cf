/*
 * MessageData.map reads the story_type column by name into one of these values.
 */
package io.pelvilin.clientdata.message;

public enum StoryType {
    NONE, STORY
}
