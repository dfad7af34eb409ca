package com.melsavio.texteditor.helper;

public class Search {

    private static final String META_CHARS = "\\^$.|?*+()[]{}";

    /**
     * Counts the literal, non-overlapping occurrences of needle in text. For example, "\r\n" is
     * found twice in "a\r\nb\r\n". An empty needle counts 0.
     */
    public static int SyncSearch(String needle, CharSequence text) {
        if (needle.length() == 0) {
            return 0;
        }
        String s = text.toString();
        int count = 0;
        int index = s.indexOf(needle);
        while (index >= 0) {
            count++;
            index = s.indexOf(needle, index + needle.length());
        }
        return count;
    }

    /**
     * Escapes every regex meta character, so the result matches the input literally and case
     * sensitively. For example, "a.b" gives "a\.b".
     */
    public static String escapeMetaChar(String text) {
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (META_CHARS.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
