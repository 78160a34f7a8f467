/*
 * Migrates test cases from a TM4J cloud project into the target test management service. migrate
 * fetches the candidate list and passes each case to convertTestCase. That method builds a
 * TestCaseMigration through remote lookups for status, script or steps, folders, custom fields and
 * Jira issue links. create then finds or creates the target test case, fills it from that object
 * and writes issues, custom fields and the scenario. Each helper builds its own
 * Tm4jCloudOperations from the shared config. Errors are logged per test case, so one failing case
 * does not stop the rest.
 */
package io.github.torbeno.tom.tm4jcloud;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.JiraOperations;
import io.github.torbeno.tom.jira.JiraValidator;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudFolder;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudIssueLink;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudStatus;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestCase;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestScript;
import io.github.torbeno.tom.tm4jcloud.dto.Tm4jCloudTestStep;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.util.UrlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class Tm4jCloudProvider extends AbstractMigrationProvider {
  /**
   * Suffixes of the test script self link that decide whether the script holds structured steps or
   * one block of text.
   */
  private static final String TEST_SCRIPT_TESTSTEPS = "teststeps";
  private static final String TEST_SCTIPT_TESTSCRIPT = "testscript";

  public Tm4jCloudProvider(MigrationConfig config, MigrationLogger logger) {
    super(config, logger);
  }

  @Override
  protected List<Validator> getValidators() {
    List<Validator> validators = new ArrayList<>();
    if (Objects.nonNull(getConfig().getAllureConfig().getIssueTrackerId())) {
      validators.add(new JiraValidator());
    }
    validators.add(new Tm4jCloudValidator());
    return validators;
  }

  /**
   * The fields set before updateTestCase are saved in one update; issues, custom fields and the
   * scenario are then written through separate calls that take the saved case.
   */
  private void create(TestCaseMigration tcm) {
    try {
      getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
      TestCase testCase =
          MigrationUtils.findOrCreateTestCase(
              getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
      // A null result means the case could neither be found nor created, so the rest of the
      // migration for this test is skipped.
      if (testCase == null) {
        getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
        return;
      }

      createTags(tcm, testCase);

      testCase.setName(tcm.getName());

      // Description and precondition arrive as HTML from the source and are turned into Markdown;
      // when either is null, the value already on the target case is kept.
      FormattersChain formatter = new FormattersChain();
      formatter.add(new HtmlToMarkdownFormatter());

      Optional.ofNullable(tcm.getDescription())
          .map(formatter::format)
          .ifPresent(testCase::setDescription);
      Optional.ofNullable(tcm.getPreconditions())
          .map(formatter::format)
          .ifPresent(testCase::setPrecondition);

      // The layer is looked up only for a non-blank name, and when the lookup finds nothing the
      // case keeps its current layer.
      if (StringUtils.isNotBlank(tcm.getLayer())) {
        MigrationUtils.getLayer(getRetrofit(), getLogger(), tcm.getLayer())
            .ifPresent(
                layer -> {
                  testCase.setLayer(layer);
                  testCase.setTestLayerId(layer.getId());
                });
      }

      setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

      updateTestCase(testCase);

      addIssues(tcm, testCase);
      MigrationUtils.createCustomFieldsValues(
          getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
      // The scenario has its own try block, so a failing scenario is logged while the test case
      // fields already saved above stay in place.
      try {
        Tm4jCloudScenarioConverter converter = new Tm4jCloudScenarioConverter();
        ScenarioCreateUtils.createNewScenario(
            converter::convert,
            tcm.getSteps(),
            testCase,
            getTestCaseService(),
            getTestCaseScenarioService());
      } catch (Exception e) {
        getLogger().error("Cannot migrate scenario.", e);
      }
    } catch (Exception e) {
      getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
    }
  }

  @Override
  public void migrate() {
    getLogger().debug("Getting migration test cases.");
    Tm4jCloudOperations operations =
        new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
    // getTestCasesSuggest supplies the list of source cases; an empty or null list ends the run
    // with an info message.
    List<Tm4jCloudTestCase> testCases = operations.getTestCasesSuggest();

    if (CollectionUtils.isEmpty(testCases)) {
      getLogger().info("There are no test cases to migrate!");
      return;
    }

    getLogger().debug("There are %d test cases to migrate:", testCases.size());
    for (Tm4jCloudTestCase testCase : testCases) {
      // create catches its own errors, so this catch mostly reports failures raised while
      // converting the case, tagged with its source key.
      try {
        create(convertTestCase(testCase));
      } catch (Exception e) {
        getLogger().error(String.format("Cannot migrate %s", testCase.getKey()), e);
      }
    }
  }

  /**
   * Link names are Jira issue keys, joined with the configured separator into refs and split again
   * by MigrationUtils.addIssues with the same separator; for example links ABC-1 and ABC-2 with
   * separator "," give refs "ABC-1,ABC-2".
   */
  private void addIssues(TestCaseMigration tcm, TestCase testCase) {
    if (CollectionUtils.isEmpty(tcm.getLinks())) {
      return;
    }
    String refs =
        tcm.getLinks().stream()
            .map(ExternalLink::getName)
            .collect(Collectors.joining(getConfig().getTm4jCloudConfig().getRefsSeparator()));
    tcm.setRefs(refs);

    MigrationUtils.addIssues(
        getRetrofit(),
        getConfig().getAllureConfig(),
        getLogger(),
        getConfig().getTm4jCloudConfig().getRefsSeparator(),
        tcm,
        testCase);
  }

  private TestCaseMigration convertTestCase(Tm4jCloudTestCase tm4jTestCase) {
    TestCaseMigration testCaseMigration = new TestCaseMigration();

    testCaseMigration.setId(tm4jTestCase.getKey());
    testCaseMigration.setName(tm4jTestCase.getName());
    testCaseMigration.setDescription(tm4jTestCase.getObjective());
    testCaseMigration.setPreconditions(tm4jTestCase.getPrecondition());
    Tm4jCloudOperations operations =
        new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
    // The status is fetched by id to get its name and colour; when the lookup finds nothing, the
    // migration has no status.
    if (tm4jTestCase.getStatus() != null) {
      Optional<Tm4jCloudStatus> maybeStatus = operations.getStatus(tm4jTestCase.getStatus().getId());
      maybeStatus
          .map(s -> new Status().setColor(s.getColor()).setName(s.getName()))
          .ifPresent(testCaseMigration::setStatus);
    }

    if (CollectionUtils.isNotEmpty(tm4jTestCase.getLabels())) {
      testCaseMigration.setTags(tm4jTestCase.getLabels());
    }

    if (tm4jTestCase.getTestScript() != null) {
      covertTm4jScenario(tm4jTestCase, testCaseMigration);
    }

    // The map must exist before folders and custom fields are converted, because both write into
    // it through getCustomFields.
    testCaseMigration.setCustomFields(new HashMap<>());

    if (tm4jTestCase.getFolder() != null) {
      convertTm4jFolders(tm4jTestCase, testCaseMigration);
    }

    if (MapUtils.isNotEmpty(tm4jTestCase.getCustomFields())) {
      convertTm4jCustomFields(tm4jTestCase, testCaseMigration);
    }

    // Issue links are always fetched, even when the case has no folder, script or custom fields.
    convertTm4jIssueLinks(tm4jTestCase, testCaseMigration);

    return testCaseMigration;
  }

  /**
   * Config keys are source custom field names and config values are target field names; fields
   * missing in the source case are skipped with a debug message. For config {"Component":"Module"}
   * and a source value ["A","B"], the target gets Module=[A,B]. Because this runs after the folder
   * conversion and uses put, it replaces a folder entry with the same target name.
   */
  private void convertTm4jCustomFields(Tm4jCloudTestCase tm4jTestCase, TestCaseMigration tcm) {
    Map<String, String> customFieldsMap = getConfig().getTm4jCloudConfig().getCustomFields();
    if (MapUtils.isEmpty(customFieldsMap)) {
      return;
    }
    for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
      List<String> values = new ArrayList<>();
      Object maybeField = tm4jTestCase.getCustomFields().get(entry.getKey());
      if (maybeField == null) {
        getLogger()
            .debug(
                "There is no custom field with the name %s or its value is empty", entry.getKey());
        continue;
      }
      // A list value is copied element by element as strings; any other value becomes its string
      // form, so the number 5 becomes "5".
      if (maybeField instanceof List) {
        values.addAll((Collection<? extends String>) maybeField);
      } else {
        values.add(String.valueOf(maybeField));
      }
      if (CollectionUtils.isNotEmpty(values)) {
        // A field mapped to TestLayer sets the test layer instead of a custom field
        if ("TestLayer".equals(entry.getValue())) {
          values.stream().findFirst().ifPresent(tcm::setLayer);
        } else {
          tcm.getCustomFields().put(entry.getValue(), values);
        }
      }
    }
  }

  private void convertTm4jIssueLinks(Tm4jCloudTestCase tm4jTestCase, TestCaseMigration tcm) {
    Tm4jCloudOperations operations =
        new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
    List<Tm4jCloudIssueLink> tm4jLinks = operations.getIssueLinks(tm4jTestCase.getKey());
    if (CollectionUtils.isEmpty(tm4jLinks)) {
      return;
    }
    // Links whose Jira issue cannot be found are dropped; when none are found, links stay unset
    // and addIssues does nothing.
    List<ExternalLink> links =
        tm4jLinks.stream()
            .map(this::getJiraLink)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    tcm.setLinks(links);
  }

  /**
   * The URL is the Jira endpoint with any trailing slash removed, plus "/browse/" and the issue
   * key; the endpoint "host/" and key ABC-7 give "host/browse/ABC-7". The link type comes from the
   * TM4J link.
   */
  private Optional<ExternalLink> getJiraLink(Tm4jCloudIssueLink tm4jCloudIssueLink) {
    JiraOperations operations = new JiraOperations(getConfig().getJiraConfig(), getLogger());
    Optional<JiraIssue> maybeIssue = operations.findIssueById(tm4jCloudIssueLink.getIssueId());
    if (maybeIssue.isEmpty()) {
      return Optional.empty();
    }
    JiraIssue issue = maybeIssue.get();
    return Optional.of(
        new ExternalLink()
            .setName(issue.getKey())
            .setType(tm4jCloudIssueLink.getType())
            .setUrl(
                String.format(
                    "%s/browse/%s",
                    UrlUtils.removeEndingSlash(getConfig().getJiraConfig().getEndpoint()),
                    issue.getKey())));
  }

  /**
   * Walks from the case's folder up through its parents, collecting names child first, then
   * reverses them so the root comes first. Each level becomes a custom field named prefix plus a
   * 1-based index. For root R > A > B with prefix "Folder", the result is Folder1=R, Folder2=A,
   * Folder3=B. With firstFolderAsSuite on, it is Suite=R, Folder1=A, Folder2=B.
   */
  private void convertTm4jFolders(Tm4jCloudTestCase tm4jTestCase, TestCaseMigration tcm) {
    Tm4jCloudOperations operations =
        new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
    List<String> reverseFolders = new ArrayList<>();
    Long id = tm4jTestCase.getFolder().getId();
    while (true) {
      Optional<Tm4jCloudFolder> maybeFolder = operations.getFolder(id);
      // A failed folder lookup ends the walk early; the names collected so far are still stored,
      // and Suite is not set.
      if (maybeFolder.isEmpty()) {
        break;
      }
      Tm4jCloudFolder folder = maybeFolder.get();
      if (folder.getParentId() != null) {
        reverseFolders.add(folder.getName());
        id = folder.getParentId();
      } else {
        if (getConfig().getTm4jCloudConfig().isFirstFolderAsSuite()) {
          tcm.getCustomFields().putIfAbsent("Suite", Collections.singletonList(folder.getName()));
        } else {
          reverseFolders.add(folder.getName());
        }
        break;
      }
    }
    Collections.reverse(reverseFolders);
    IntStream.range(0, reverseFolders.size())
        .forEach(
            i ->
                tcm.getCustomFields()
                    .putIfAbsent(
                        getConfig()
                            .getAllureConfig()
                            .getFolderCfPrefix()
                            .concat(String.format("%d", i + 1)),
                        Collections.singletonList(reverseFolders.get(i))));
  }

  /**
   * The self link suffix picks the source. For "testscript", the text goes into the description
   * when testscriptToDescription is set, joined to any existing description with "<br>"; otherwise
   * it becomes one step. For "teststeps", each step is converted. Any other suffix leaves the
   * steps unset.
   */
  private void covertTm4jScenario(
      Tm4jCloudTestCase tm4jTestCase, TestCaseMigration testCaseMigration) {
    Tm4jCloudOperations operations =
        new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
    String link = tm4jTestCase.getTestScript().getSelf();
    if (link.endsWith(TEST_SCTIPT_TESTSCRIPT)) {
      Optional<Tm4jCloudTestScript> testScript = operations.getTestScript(tm4jTestCase.getKey());
      if (getConfig().getTm4jCloudConfig().isTestscriptToDescription()) {
        if (testScript.isPresent()) {
          Tm4jCloudTestScript script = testScript.get();
          String text = "";
          // Plain text is used as is, and BDD text gets "<br>" for each newline so its lines
          // survive the HTML-to-Markdown step in create. Any other type adds empty text, though a
          // non-blank description still gets the "<br>" appended.
          if ("plain".equals(script.getType())) {
            text = script.getText();
          } else if ("bdd".equals(script.getType())) {
            text = script.getText().replaceAll("\n", "<br>");
          }
          testCaseMigration.setDescription(
              StringUtils.isBlank(testCaseMigration.getDescription())
                  ? text
                  : testCaseMigration.getDescription().concat("<br>").concat(text));
        }
      } else {
        testScript
            .map(Tm4jCloudTestScript::getText)
            .ifPresent(
                t -> testCaseMigration.setSteps(List.of(new StepMigration().setName(t))));
      }
    } else if (link.endsWith(TEST_SCRIPT_TESTSTEPS)) {
      testCaseMigration.setSteps(
          ConvertUtils.convertList(operations.getTestSteps(tm4jTestCase.getKey()), this::convert));
    }
  }

  /**
   * An inline step maps description, test data and expected result directly, and a call to another
   * case is expanded through convertCallToTestStep. A step with neither yields null.
   */
  private StepMigration convert(Tm4jCloudTestStep testStep) {
    if (Objects.nonNull(testStep.getInline())) {
      return new StepMigration()
          .setName(testStep.getInline().getDescription())
          .setData(testStep.getInline().getTestData())
          .setExpected(testStep.getInline().getExpectedResult());
    }
    if (Objects.nonNull(testStep.getTestCase())) {
      return convertCallToTestStep(testStep.getTestCase().getTestCaseKey());
    }
    return null;
  }

  /**
   * The called case becomes one step named after it, with its own script or steps nested under it.
   * A test script here always becomes a single nested step, whatever testscriptToDescription says.
   * Nested calls go back through convert, so calls chain to any depth. An unknown key yields null.
   */
  private StepMigration convertCallToTestStep(String testCaseKey) {
    Tm4jCloudOperations operations =
        new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
    Optional<Tm4jCloudTestCase> maybeCase = operations.getTestCase(testCaseKey);
    if (maybeCase.isEmpty()) {
      return null;
    }
    Tm4jCloudTestCase testCase = maybeCase.get();
    StepMigration sm = new StepMigration().setName(testCase.getName());
    if (testCase.getTestScript() == null) {
      return sm;
    }
    String link = testCase.getTestScript().getSelf();
    if (link.endsWith(TEST_SCTIPT_TESTSCRIPT)) {
      Optional<Tm4jCloudTestScript> testScript = operations.getTestScript(testCaseKey);
      testScript.ifPresent(
          tm4jCloudTestScript ->
              sm.setSteps(
                  List.of(new StepMigration().setName(tm4jCloudTestScript.getText()))));
    } else if (link.endsWith(TEST_SCRIPT_TESTSTEPS)) {
      sm.setSteps(
          ConvertUtils.convertList(operations.getTestSteps(testCaseKey), this::convert));
    }
    return sm;
  }
}
