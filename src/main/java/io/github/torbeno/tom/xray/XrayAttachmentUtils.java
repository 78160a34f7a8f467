/*
 * Finds attachment references in Xray markup in two forms, "!name!" (optionally "!name|options!")
 * and "[^name]", and resolves attachments through AttachmentUtils. Placeholder search and name
 * extraction apply the same two patterns, compiled anew on every call. The getAttachment overloads
 * either obtain an attachment by fetching its content, from Xray operations or from a download
 * link with credentials, or look up one already on the test case by name, giving null when there
 * is none.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.DownloadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class XrayAttachmentUtils {
    /**
     * The lazy .*? ends each match at the nearest following "!", so "!a.png! and !b.png!" yields
     * two placeholders rather than one that spans both.
     */
    private static final String ATTACHMENT_NAME_PLACEHOLDER_PATTERN_1 = "(?<placeholder>\\!(?<name>.*?)\\!)";
    /**
     * Likewise ends at the first "]", so "[^spec.pdf]" gives the name "spec.pdf".
     */
    private static final String ATTACHMENT_NAME_PLACEHOLDER_PATTERN_2 = "(?<placeholder>\\[\\^(?<name>.*?)\\])";

    private static final String PLACEHOLDER = "placeholder";
    private static final String NAME = "name";

    private XrayAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static List<String> getAttachmentPlaceholders(String content) {
        // Blank or null content returns an immutable empty list without compiling either pattern.
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        List<String> placeholders = new ArrayList<>();
        Pattern pattern1 = Pattern.compile(ATTACHMENT_NAME_PLACEHOLDER_PATTERN_1);
        Matcher matcher1 = pattern1.matcher(content);
        while (matcher1.find()) {
            placeholders.add(matcher1.group(PLACEHOLDER));
        }
        Pattern pattern2 = Pattern.compile(ATTACHMENT_NAME_PLACEHOLDER_PATTERN_2);
        Matcher matcher2 = pattern2.matcher(content);
        while (matcher2.find()) {
            placeholders.add(matcher2.group(PLACEHOLDER));
        }
        // All "!" matches come before all "[^" matches, each in text order, and distinct() keeps
        // the first copy of any repeated placeholder.
        return placeholders.stream().distinct().collect(Collectors.toList());
    }

    public static String getAttachmentName(String placeholder) {
        Pattern pattern1 = Pattern.compile(ATTACHMENT_NAME_PLACEHOLDER_PATTERN_1);
        Matcher matcher1 = pattern1.matcher(placeholder);
        if (matcher1.find()) {
            String name = matcher1.group(NAME);
            // Only the "!" form is split at the first "|", so "!photo.png|thumbnail!" gives
            // "photo.png".
            return name.contains("|") ? name.substring(0, name.indexOf('|')) : name;
        }
        Pattern pattern2 = Pattern.compile(ATTACHMENT_NAME_PLACEHOLDER_PATTERN_2);
        Matcher matcher2 = pattern2.matcher(placeholder);
        if (matcher2.find()) {
            return matcher2.group(NAME);
        }
        // Returns null when the input matches neither form.
        return null;
    }

    public static Attachment getAttachment(XrayOperations operations, TestCase testCase,
                                           TestCaseService testCaseService, AttachmentMigration attachment) {
        return AttachmentUtils.getAttachment(operations::getAttachmentContent, testCase, testCaseService, attachment);
    }

    public static TestCaseAttachment getAttachment(TestCase testCase, TestCaseScenarioService scenarioService,
                                                   AttachmentMigration attachment, String username, String password) {
        // Content is fetched from the attachment's URL with the given username and password, and
        // is passed on together with the attachment's filename.
        return AttachmentUtils.getAttachment(url -> DownloadUtils.getContentFromLink(url, username, password),
                testCase, scenarioService, attachment.getFilename(), attachment.getUrl());
    }

    public static Attachment getAttachment(TestCase testCase, TestCaseService testCaseService, String name)
            throws Exception {
        // An absent match becomes null, which XrayAttachmentFormatter treats as a missing
        // attachment.
        return AttachmentUtils.findAttachment(testCase, testCaseService, name).orElse(null);
    }

    public static TestCaseAttachment getAttachment(TestCase testCase, TestCaseScenarioService testCaseService,
                                                   String name) throws Exception {
        return AttachmentUtils.findAttachment(testCase, testCaseService, name).orElse(null);
    }
}
