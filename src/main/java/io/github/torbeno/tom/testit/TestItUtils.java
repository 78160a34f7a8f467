/*
 * Helpers that resolve a test case's section path from a flat section list and build a test's web
 * URL; getSections uses getSection repeatedly to climb from the test case's section through its
 * ancestors.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.testit.dto.TestItSection;
import io.github.torbeno.tom.testit.dto.TestItTestCase;
import io.github.torbeno.tom.util.StreamUtils;
import io.github.torbeno.tom.util.UrlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TestItUtils {

  private TestItUtils() {}

  public static List<TestItSection> getSections(
      TestItTestCase testCase, List<TestItSection> sections) {
    List<TestItSection> result = new ArrayList<>();
    TestItSection section = getSection(testCase.getSectionId(), sections);
    result.add(section);
    // The loop follows parent ids until a section has no parent, so for C under B under A it
    // collects [C, B, A]. The reverse then returns the path root-first as [A, B, C].
    while (Objects.nonNull(section.getParentId())) {
      section = getSection(section.getParentId(), sections);
      result.add(section);
    }

    Collections.reverse(result);
    return result;
  }

  public static TestItSection getSection(String sectionId, List<TestItSection> sections) {
    return StreamUtils.requireEntry(sections, s -> s.getId().equals(sectionId));
  }

  public static String getUrl(String endpoint, Long projectId, Long id) {
    // The trailing slash is removed first to avoid a double slash, so an endpoint ending in "/"
    // with project 5 and test 12 becomes "<endpoint>/projects/5/tests/12".
    return String.format(
        "%s/projects/%d/tests/%d", UrlUtils.removeEndingSlash(endpoint), projectId, id);
  }
}
