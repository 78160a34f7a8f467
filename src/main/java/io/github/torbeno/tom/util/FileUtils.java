package io.github.torbeno.tom.util;

import java.util.regex.Pattern;

public final class FileUtils {

    private static final Pattern FORBIDDEN_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
    private static final String REPLACEMENT = "_";

    private FileUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * <p>Replaces the characters that file systems forbid in a file name.</p>
     *
     * @param fileName the name to clean up, may be null
     * @return the cleaned name, null for null
     */
    public static String cleanUpFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        return FORBIDDEN_CHARS.matcher(fileName.trim()).replaceAll(REPLACEMENT);
    }
}
