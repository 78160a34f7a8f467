/*
 * Converts migrated steps into scenario steps for one test case. convert walks the list with
 * 1-based indices: a step that points to a shared step becomes a shared-step reference, and any
 * other step becomes a body step. A body step's name, expected result, data and comment are
 * formatted from HTML to Markdown, then inline Markdown tables and attachment links are replaced
 * by attachment includes. All conversions on one instance share the attachments map and the
 * tableIndex counter, which keep growing across every convert call, including the recursive calls
 * for nested steps.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.dto.scenario.AttachmentStep;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.dto.scenario.SharedStepStep;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MdTableUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestItScenarioConverter {
  public static final String STEP = "step%d";
  private final TestCase testCase;
  private final TestItOperations operations;
  private final TestCaseScenarioService scenarioService;
  private final MigrationLogger logger;
  /**
   * Attachments created so far, keyed by name; a later attachment with the same name replaces the
   * earlier entry. Each lookup of a step's attachments receives this whole map.
   */
  private final Map<String, TestCaseAttachment> attachments = new HashMap<>();
  /**
   * Running count of matched tables, never reset. Nested steps restart their indices at 1, but
   * they still pass distinct counter values.
   */
  private int tableIndex;

  /**
   * Indices are 1-based, so the first step uses the table prefix "step1"; nested steps re-enter
   * here and restart at 1 within their parent.
   */
  public List<ScenarioStep> convert(List<StepMigration> steps) {
    return IntStream.range(0, steps.size())
        .mapToObj(i -> convertStep(steps.get(i), i + 1))
        .filter(Objects::nonNull)
        .toList();
  }

  private ScenarioStep convertStep(StepMigration step, int index) {
    // Only the shared-step id is kept; name, expected result and nested steps of such a step are
    // not converted.
    if (Objects.nonNull(step.getSharedStepId())) {
      return new SharedStepStep().setSharedStepId(step.getSharedStepId());
    }

    return convertSimpleStep(step, index);
  }

  private ScenarioStep convertSimpleStep(StepMigration step, int index) {
    // Markdown conversion runs before cleaning, and tables are then matched on the cleaned
    // Markdown output.
    FormattersChain formatter = new FormattersChain();
    formatter.add(new HtmlToMarkdownFormatter());
    formatter.add(new MarkdownArtifactsCleaningFormatter());

    // Tables are replaced before attachment links are resolved, and the name is formatted before
    // either.
    String formattedName =
        convertAttachments(
            convertTables(String.format(STEP, index), formatter.format(step.getName())));
    List<TestCaseAttachment> stepAttachments =
        AttachmentUtils.getAttachmentsFromScenarioStep(formattedName, attachments);
    List<ScenarioStep> sAttachments =
        ConvertUtils.convertList(
            stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
    final String body = ScenarioConverterUtils.handleBody(formattedName);

    List<ScenarioStep> erSteps = new ArrayList<>();
    String formattedExpectedString = formatter.format(step.getExpected());
    // Expected-result steps are built only from non-blank formatted text.
    if (StringUtils.isNotBlank(formattedExpectedString)) {
      String formattedExpected =
          convertAttachments(
              convertTables(String.format(STEP, index), formattedExpectedString));
      List<TestCaseAttachment> expectedAttachments =
          AttachmentUtils.getAttachmentsFromScenarioStep(formattedExpected, attachments);
      final String expectedResult = ScenarioConverterUtils.handleBody(formattedExpected);
      // When convertEr returns null, only the attachment steps found in the expected text remain.
      ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedResult);
      List<ScenarioStep> erStepAttachments =
          ConvertUtils.convertList(
              expectedAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
      erSteps.addAll(
          Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep), erStepAttachments.stream())
              .toList());
    }

    List<ScenarioStep> subSteps = new ArrayList<>();
    final String formattedData = formatter.format(step.getData());
    // Data and comment each become one sub-step. Data passes 0 and comment 1 as stepIndex, with
    // the parent index as subStepIndex, so step 3 uses the table prefixes substep3_step0 and
    // substep3_step1.
    if (StringUtils.isNotBlank(formattedData)) {
      subSteps.add(getSubStep(formattedData, 0, index));
    }
    final String formattedComment = formatter.format(step.getComment());
    if (StringUtils.isNotBlank(formattedComment)) {
      subSteps.add(getSubStep(formattedComment, 1, index));
    }
    // Nested steps are converted recursively after data and comment, using this instance's
    // attachment map and table counter.
    if (CollectionUtils.isNotEmpty(step.getSteps())) {
      subSteps.addAll(convert(step.getSteps()));
    }

    // Attachment steps taken from the step name come last, after data, comment and nested steps.
    List<ScenarioStep> tcSubSteps = Stream.concat(subSteps.stream(), sAttachments.stream()).toList();

    // Empty lists become null, so a step with no sub-steps or expected results carries neither
    // list.
    return new BodyStep()
        .setBody(body)
        .setSteps(CollectionUtils.isNotEmpty(tcSubSteps) ? tcSubSteps : null)
        .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
  }

  private ScenarioStep getSubStep(String formattedBody, int stepIndex, int subStepIndex) {
    final String formattedString =
        convertAttachments(
            convertTables(
                String.format("substep%d_step%d", subStepIndex, stepIndex), formattedBody));
    final List<TestCaseAttachment> stepAttachments =
        AttachmentUtils.getAttachmentsFromScenarioStep(formattedString, attachments);
    final String body = ScenarioConverterUtils.handleBody(formattedString);
    final List<ScenarioStep> stepAttachmentsSteps =
        ConvertUtils.convertList(
            stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
    // Here the attachment list is set even when it is empty.
    return new BodyStep().setBody(body).setSteps(stepAttachmentsSteps);
  }

  /**
   * Any exception from resolving links is rethrown unchecked, with the original exception as its
   * cause.
   */
  public String convertAttachments(String testItSteps) {
    try {
      return formatUnsafeAttachments(testItSteps);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String formatUnsafeAttachments(String value) {
    List<String> links = TestItAttachmentUtils.getAttachmentLinks(value);
    String content = value;
    // A link that resolves to no attachment stays in the text unchanged. A resolved link is
    // registered by name, and every occurrence of its text is replaced by the include.
    for (String link : links) {
      TestCaseAttachment attachment =
          TestItAttachmentUtils.getAttachment(operations, testCase, scenarioService, link);
      if (attachment == null) {
        continue;
      }
      attachments.put(attachment.getName(), attachment);
      content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
    }

    return content;
  }

  private String convertTables(String namePrefix, String step) {
    // Null text passes through as null.
    if (step == null) {
      return null;
    }
    final Matcher matcher = MdTableUtils.TABLE_PATTERN.matcher(step);
    final StringBuilder result = new StringBuilder();
    int lastMatchedIndexEnd = 0;
    // Text between tables is copied as is. Each table becomes an attachment include, or it is
    // copied verbatim when tableToAttachment returns null.
    while (matcher.find()) {
      result.append(step, lastMatchedIndexEnd, matcher.start());
      final TestCaseAttachment attachment =
          AttachmentUtils.tableToAttachment(
              testCase,
              scenarioService,
              logger,
              MdTableUtils.tableInlineToTableDto(matcher.group(0)),
              namePrefix,
              tableIndex);
      if (attachment != null) {
        attachments.put(attachment.getName(), attachment);
        result.append(AttachmentUtils.getAttachmentInclude(attachment));
      } else {
        result.append(matcher.group(0));
      }
      lastMatchedIndexEnd = matcher.end();
      // Incremented for every matched table, including tables left verbatim.
      tableIndex++;
    }

    // Appends the text after the last table; with no match the whole step is copied. For example,
    // "a <table> b" becomes "a " + include + " b".
    if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
      result.append(step.substring(lastMatchedIndexEnd));
    }
    return result.toString();
  }

  /**
   * Only stores the collaborators; each new instance starts with an empty attachment map and a
   * table counter of zero.
   */
  public TestItScenarioConverter(
      TestCase testCase,
      TestItOperations operations,
      TestCaseScenarioService scenarioService,
      MigrationLogger logger) {
    this.testCase = testCase;
    this.operations = operations;
    this.scenarioService = scenarioService;
    this.logger = logger;
  }
}
