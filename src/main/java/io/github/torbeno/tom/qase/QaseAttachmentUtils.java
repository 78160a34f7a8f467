package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.DownloadUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class QaseAttachmentUtils {

    /**
     * Matches an optional "!", a bracketed name and a parenthesised URL starting with "http"; the
     * URL group is lazy, so it stops at the first closing parenthesis.
     */
    private static final String ATTACHMENT_URL_PATTERN =
            "(?<link>\\!?\\[(?<name>.*?)\\]\\((?<url>http[a-zA-Z\\/\\.\\%-_\\s\\:]*?)\\))";
    public static final String LINK = "link";

    private QaseAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Returns whole link texts, not URLs, so the "!" image prefix is kept; blank content gives an
     * empty list, and distinct() drops repeats while keeping first-seen order.
     */
    public static List<String> getAttachmentLinks(String content) {
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        final Pattern pattern = Pattern.compile(ATTACHMENT_URL_PATTERN);
        final Matcher matcher = pattern.matcher(content);
        final List<String> attachmentLinks = new ArrayList<>();

        while (matcher.find()) {
            var link = matcher.group(LINK);
            if (StringUtils.contains(link, "/attachment/")) {
                attachmentLinks.add(matcher.group(LINK));
            }
        }
        return attachmentLinks.stream().distinct().toList();
    }

    /**
     * Only the first link in the given text is used; text with no matching link gives null.
     */
    public static String getAttachmentUrl(String link) {
        final Pattern pattern = Pattern.compile(ATTACHMENT_URL_PATTERN);
        final Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            return matcher.group("url");
        }
        return null;
    }

    /**
     * For a path "/attachment/abc123/shot.png", split gives ["", "attachment", "abc123",
     * "shot.png"], so the hash is "abc123". An unparsable URL or a path with too few segments
     * lands in the catch and gives null.
     */
    public static String getAttachmentHash(String url) {
        try {
            final var segments = new URI(url).getPath().split("/");
            return segments[segments.length - 2];
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAttachmentNameFromUrl(String url) {
        try {
            final var uri = new URI(url);
            final var segments = uri.getPath().split("/");
            return segments[segments.length - 1];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A blank URL on the migration record yields null, and nothing is downloaded.
     */
    public static TestCaseAttachment migrateAttachment(TestCase testCase,
                                                       TestCaseScenarioService service,
                                                       AttachmentMigration am) {
        var url = am.getUrl();
        if (StringUtils.isBlank(url)) {
            return null;
        }
        return AttachmentUtils.getAttachmentFromUrlAndPreparedName(DownloadUtils::getContentFromLink,
                testCase,
                service,
                url,
                getAttachmentName(url)
        );
    }

    /**
     * Looks for a migration record whose URL equals the link's URL exactly. When one is found, the
     * work goes through the overload above; otherwise the URL is downloaded directly. Either way
     * the upload gets the same name.
     */
    public static TestCaseAttachment migrateAttachment(TestCase testCase,
                                                       TestCaseScenarioService service,
                                                       String link,
                                                       List<AttachmentMigration> attachmentMigrations) {
        var url = getAttachmentUrl(link);
        if (StringUtils.isBlank(url)) {
            return null;
        }
        return AttachmentUtils.getAttachmentMigration(attachmentMigrations,
                        am -> url.equals(am.getUrl()))
                .map(am -> QaseAttachmentUtils.migrateAttachment(testCase, service, am))
                .orElseGet(() -> AttachmentUtils.getAttachmentFromUrlAndPreparedName(DownloadUtils::getContentFromLink,
                        testCase,
                        service,
                        url,
                        getAttachmentName(url)
                ));
    }

    /**
     * Joins hash and file name with a dash, e.g. "abc123-shot.png" for the path in the hash
     * example above.
     */
    private static String getAttachmentName(String url) {
        return String.format("%s-%s", getAttachmentHash(url), getAttachmentNameFromUrl(url));
    }


}
