/*
 * String helpers for URLs that normalise trailing slashes and build entity links under an
 * endpoint.
 */
package io.github.torbeno.tom.util;

public final class UrlUtils {
    public static final String SLASH = "/";

    private UrlUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * <p>Trims the String to {@code null} and strips trailing "/".</p>
     *
     * @param url the String to strip
     * @return the stripped String
     */
    public static String removeEndingSlash(String url) {
        return org.apache.commons.lang3.StringUtils.stripEnd(org.apache.commons.lang3.StringUtils.stripToNull(url),
                SLASH);
    }

    public static String addSlashIfMissing(String url) {
        return org.apache.commons.lang3.StringUtils.endsWith(url, SLASH) ? url :
                org.apache.commons.lang3.StringUtils.join(url, SLASH);
    }

    public static String getTestResultUrl(String endpoint, Long testResultId) {
        return String.format("%s/testresult/%d", endpoint, testResultId);
    }

    public static String getDefectUrl(String endpoint, Long defectId) {
        return String.format("%s/defect/%d", endpoint, defectId);
    }

    public static String getLaunchUrl(String endpoint, Long launchId) {
        return String.format("%s/launch/%d", endpoint, launchId);
    }
}
