/*
 * Finds markdown links to TestRail case pages under a given endpoint and extracts the whole link,
 * its display text, or the case ID. Each method inserts the endpoint into the pattern template and
 * compiles it again on every call.
 */
package io.github.torbeno.tom.testrail.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class TestRailLinksUtils {
    /**
     * The endpoint comes directly before "index.php", so it must end with "/". For example,
     * "[Login](<endpoint>index.php?/cases/view/42)" gives name "Login" and caseId "42"; caseId may
     * be empty.
     */
    private static final String LINK_PATTERN = "(?<link>\\[(?<name>.*?)]\\((?<url>%sindex\\.php\\?/cases/view/(?<caseId>[0-9]*))\\))";

    private TestRailLinksUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static String getLinkPattern(String endpoint) {
        return String.format(LINK_PATTERN, endpoint);
    }

    public static List<String> getLinks(String endpoint, String content) {
        Pattern pattern = Pattern.compile(getLinkPattern(endpoint));
        Matcher matcher = pattern.matcher(content);
        List<String> links = new ArrayList<>();
        while (matcher.find()) {
            links.add(matcher.group("link"));
        }
        // Repeated links are removed, keeping the order of first occurrence.
        return links.stream().distinct().collect(Collectors.toList());
    }

    public static String getName(String endpoint, String link) {
        Pattern pattern = Pattern.compile(getLinkPattern(endpoint));
        Matcher matcher = pattern.matcher(link);
        // Only the first match is used; null means the text holds no matching link.
        if (matcher.find()) {
            return matcher.group("name");
        }
        return null;
    }

    public static String getCaseId(String endpoint, String link) {
        Pattern pattern = Pattern.compile(getLinkPattern(endpoint));
        Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            return matcher.group("caseId");
        }
        return null;
    }
}
