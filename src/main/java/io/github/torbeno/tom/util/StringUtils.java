package io.github.torbeno.tom.util;

import java.nio.file.FileSystems;

public final class StringUtils {

    private StringUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * <p>Remove trailing empty line from the string.</p>
     *
     * @param content the String to strip
     * @return stripped String
     */
    public static String removeTrailingEmptyLine(String content) {
        return org.apache.commons.lang3.StringUtils.stripEnd(content, System.lineSeparator());
    }

    /**
     * <p>Trims the String to {@code null} and strips trailing file-system
     * separators.</p>
     *
     * @param url the String to strip
     * @return the stripped String
     */
    public static String removeEndingPathSeparator(String url) {
        return org.apache.commons.lang3.StringUtils.stripEnd(org.apache.commons.lang3.StringUtils.stripToNull(url),
                                                             FileSystems.getDefault().getSeparator());
    }
}
