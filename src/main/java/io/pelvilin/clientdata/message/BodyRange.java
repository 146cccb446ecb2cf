/*
 * The factories give a mention Style.NONE and a styled range a null ACI, which is what isStyled
 * and isMention test.
 */
package io.pelvilin.clientdata.message;

/**
 * A styled range (mentionAci null) or a mention (style NONE). Style ordinals are the proto numbers.
 */
public record BodyRange(int start, int length, Style style, String mentionAci) {

    public enum Style {
        NONE, BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE
    }

    public static BodyRange fromMentionAci(String aci, int start, int length) {
        return new BodyRange(start, length, Style.NONE, aci);
    }

    public static BodyRange fromStyle(Style style, int start, int length) {
        return new BodyRange(start, length, style, null);
    }

    public static BodyRange fromStyleId(int styleValue, int start, int length) {
        // styleValue indexes the enum by ordinal, e.g. 3 gives SPOILER; a value outside 0 to 5
        // throws ArrayIndexOutOfBoundsException.
        return fromStyle(Style.values()[styleValue], start, length);
    }

    public boolean isStyled() {
        return style != Style.NONE;
    }

    public boolean isMention() {
        return mentionAci != null;
    }
}
