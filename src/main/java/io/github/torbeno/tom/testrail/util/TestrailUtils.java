/*
 * Builds case page URLs, collects numeric attachment IDs from image links with empty alt text, and
 * walks the section hierarchy. Both getSections and maxSectionDepth work on the same flat list of
 * sections, linked through parent IDs.
 */
package io.github.torbeno.tom.testrail.util;

import io.github.torbeno.tom.testrail.dto.TestRailCase;
import io.github.torbeno.tom.testrail.dto.TestRailSection;
import io.github.torbeno.tom.util.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class with various handy methods for working with TestRail.
 */
public final class TestrailUtils {
    /**
     * Matches only "![]" with empty alt text and digit-only IDs, and needs no closing parenthesis;
     * group 1 is the ID.
     */
    private static final String ATTACHMENT_ID_PATTERN = "!\\[]\\(index\\.php\\?/attachments/get/(\\d+)";

    private TestrailUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static String getUrl(String endpoint, int id) {
        return String.format("%sindex.php?/cases/view/%d", endpoint, id);
    }

    public static List<String> getAttachmentIds(String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(content);
        List<String> attachmentIds = new ArrayList<>();
        while (matcher.find()) {
            attachmentIds.add(matcher.group(1));
        }
        // Duplicate IDs are kept, in the order they appear.
        return attachmentIds;
    }

    public static int maxSectionDepth(List<TestRailSection> sections) {
        // Adds one to the largest depth to turn it into a level count, so depths 0, 1 and 2 give
        // 3. An empty list throws UnsupportedOperationException.
        return sections.stream()
                .map(TestRailSection::getDepth)
                .max(Integer::compareTo)
                .map(i -> i + 1)
                .orElseThrow(() -> new UnsupportedOperationException("Can not find max section depth"));
    }

    public static List<TestRailSection> getSections(
            TestRailCase testCase,
            List<TestRailSection> sections
    ) {
        // Climbs from the case's section through each parent until the parent ID is null, then
        // reverses the list so the root comes first. For example, section 7 with parent 3, whose
        // parent is null, gives [3, 7].
        List<TestRailSection> result = new ArrayList<>();
        TestRailSection section = getSection(testCase.getSectionId(), sections);
        result.add(section);
        while (Objects.nonNull(section.getParentId())) {
            section = getSection(section.getParentId(), sections);
            result.add(section);
        }

        Collections.reverse(result);
        return result;
    }

    public static TestRailSection getSection(int sectionId, List<TestRailSection> sections) {
        return StreamUtils.requireEntry(sections, s -> s.getId() == sectionId);
    }
}
