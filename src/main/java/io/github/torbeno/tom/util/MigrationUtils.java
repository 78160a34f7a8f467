/*
 * Helpers that bring one migrated test case onto the server through Retrofit services. They find
 * or create test cases, shared steps and layers, look up statuses and workflows, then attach
 * custom field values, issues, an owner, parameter examples and comments. A test case is tied to
 * its source through a tag made of the configured prefix and the source id, and the RQL lookup
 * searches for exactly that tag. The status, workflow, layer, custom field value, issue, owner and
 * parameter methods catch any exception, log it and return empty or nothing. The test case, shared
 * step, getCf and comment methods let whatever the calls throw propagate.
 */
package io.github.torbeno.tom.util;

import io.github.torbeno.tom.generic.Constants;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.AllureConfig;
import io.github.torbeno.tom.generic.dto.CustomFieldsMapping;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.Comment;
import io.github.torbeno.tom.testops.dto.CustomField;
import io.github.torbeno.tom.testops.dto.CustomFieldValue;
import io.github.torbeno.tom.testops.dto.Issue;
import io.github.torbeno.tom.testops.dto.Layer;
import io.github.torbeno.tom.testops.dto.Member;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.Role;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseExample;
import io.github.torbeno.tom.testops.dto.TestTag;
import io.github.torbeno.tom.testops.dto.Workflow;
import io.github.torbeno.tom.testops.services.CommentService;
import io.github.torbeno.tom.testops.services.ServerApi;
import io.github.torbeno.tom.testops.services.SharedStepService;
import io.github.torbeno.tom.testops.services.StatusService;
import io.github.torbeno.tom.testops.services.TestCaseExampleService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.testops.services.TestLayerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Retrofit;

import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCall;
import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCallVoid;

public final class MigrationUtils {

    /**
     * The %s receives the full migration tag built by migrationTag.
     */
    private static final String TAG_RQL = "tag = \"%s\"";
    /**
     * Compared to role names ignoring case in addOwner.
     */
    private static final String OWNER_ROLE = "Owner";
    /**
     * Used only when firstFolderAsFeature is set; the top folder then goes to this custom field.
     */
    private static final String FEATURE_CF = "Feature";

    private MigrationUtils() {
        throw new IllegalStateException("Do not instance");
    }

    // Test cases and shared steps

    public static String migrationTag(String prefix, String sourceId) {
        // A null prefix counts as empty. Prefix "TR-" with id "42" gives "TR-42", and a null
        // prefix with the same id gives "42".
        return StringUtils.defaultString(prefix) + sourceId;
    }

    /**
     * @return the test case of the project tagged with the migration tag of {@code sourceId}, null when there is none
     */
    public static TestCase findTestCase(TestCaseService service, AllureConfig config, String sourceId) {
        // Example: prefix "src-" and id "7" give the RQL tag = "src-7".
        final String rql = String.format(TAG_RQL, migrationTag(config.getMigrationTagPrefix(), sourceId));
        // Only page 0 with size 1 is requested, so when several test cases carry the tag, the
        // first one the server returns wins.
        final Page<TestCase> page = doCall(service.findByRql(config.getProjectId(), rql, 0, 1));
        return CollectionUtils.isEmpty(page.getContent()) ? null : page.getContent().get(0);
    }

    /**
     * <p>Finds the test case tagged with the migration tag of {@code sourceId}, else creates it with that tag.</p>
     */
    public static TestCase findOrCreateTestCase(TestCaseService service, AllureConfig config,
                                                String sourceId, String name) {
        // Looking up first makes a repeated migration reuse the tagged test case instead of
        // creating a second one.
        final TestCase found = findTestCase(service, config, sourceId);
        if (found != null) {
            return found;
        }
        // The new test case carries only the migration tag, which is what findTestCase searches
        // for on the next run.
        final TestCase testCase = new TestCase()
                .setProjectId(config.getProjectId())
                .setName(name)
                .setTags(List.of(new TestTag().setName(migrationTag(config.getMigrationTagPrefix(), sourceId))));
        return doCall(service.create(testCase));
    }

    /**
     * <p>Finds the shared step of the project with that name, else creates it. Shared steps carry no tags; a blank
     * name becomes the migration tag of {@code sourceId}.</p>
     */
    public static SharedStep findOrCreateSharedStep(SharedStepService service, AllureConfig config,
                                                    String sourceId, String name) {
        // The name itself is the lookup key here. A blank or null name falls back to the migration
        // tag, for example "src-7".
        final String sharedStepName = StringUtils.defaultIfBlank(name,
                migrationTag(config.getMigrationTagPrefix(), sourceId));
        // Every page of the search result is read, and only an exact, case-sensitive name match
        // counts. The first match is reused; otherwise a shared step with that name is created.
        return getAllPages(page -> service.find(config.getProjectId(), sharedStepName, page,
                Constants.DEFAULT_BATCH_SIZE))
                .stream()
                .filter(sharedStep -> sharedStepName.equals(sharedStep.getName()))
                .findFirst()
                .orElseGet(() -> doCall(service.create(
                        new SharedStep().setProjectId(config.getProjectId()).setName(sharedStepName)
                )));
    }

    /**
     * @return every test case of the project, each read in full
     */
    public static List<TestCase> findAllInProject(TestCaseService service, Long projectId) {
        // A null RQL lists the whole project. Each listed entry is then fetched again by id, which
        // costs one extra request per test case.
        return getAllPages(page -> service.findByRql(projectId, null, page, Constants.DEFAULT_BATCH_SIZE))
                .stream()
                .map(testCase -> doCall(service.get(testCase.getId())))
                .toList();
    }

    /**
     * @return the test cases with these ids that belong to the project
     */
    public static List<TestCase> findAllInProject(TestCaseService service, List<Long> ids, Long projectId) {
        // Each id costs one get call, and the order of the ids is kept. Test cases whose project
        // id differs are dropped; Objects.equals lets a null projectId match only a null project
        // id.
        return ids.stream()
                .map(id -> doCall(service.get(id)))
                .filter(testCase -> Objects.equals(projectId, testCase.getProjectId()))
                .toList();
    }

    // Status, workflow, layer

    public static Optional<Status> findStatus(Retrofit retrofit, MigrationLogger logger, String name) {
        // Any failure, including one in the service call, is logged and yields an empty Optional
        // instead of an exception.
        try {
            // All statuses are listed and compared by name ignoring case. When several match, the
            // first one listed wins.
            final Optional<Status> status = doCall(retrofit.create(StatusService.class).getStatusesAsList()).stream()
                    .filter(s -> StringUtils.equalsIgnoreCase(name, s.getName()))
                    .findFirst();
            if (status.isEmpty()) {
                logger.warn("There is no status %s", name);
            }
            return status;
        } catch (Exception e) {
            logger.error(String.format("Cannot get the status %s", name), e);
            return Optional.empty();
        }
    }

    public static Optional<Workflow> findWorkflow(Retrofit retrofit, MigrationLogger logger, Long id) {
        // A null id returns before any request and logs nothing.
        if (id == null) {
            return Optional.empty();
        }
        try {
            // Optional.of rejects null. If the call yields null, the NullPointerException is
            // caught below and logged like any other failure.
            return Optional.of(doCall(retrofit.create(StatusService.class).getWorkflow(id)));
        } catch (Exception e) {
            logger.error(String.format("Cannot get the workflow %d", id), e);
            return Optional.empty();
        }
    }

    /**
     * @return the test layer with that name, created when missing
     */
    public static Optional<Layer> getLayer(Retrofit retrofit, MigrationLogger logger, String name) {
        try {
            final TestLayerService service = retrofit.create(TestLayerService.class);
            // All layers are listed and the first name match ignoring case is reused, so an
            // existing "API" layer serves a request for "api". A new layer with the given name is
            // created only when nothing matches.
            return Optional.of(doCall(service.findAll()).stream()
                    .filter(layer -> StringUtils.equalsIgnoreCase(name, layer.getName()))
                    .findFirst()
                    .orElseGet(() -> doCall(service.create(new Layer().setName(name)))));
        } catch (Exception e) {
            logger.error(String.format("Cannot get the test layer %s", name), e);
            return Optional.empty();
        }
    }

    // Custom fields

    /**
     * @throws MigrationException when there is no custom field with that name
     */
    public static CustomField getCf(String name, Retrofit retrofit) {
        // Exact, case-sensitive name match over the custom fields from getCustomFields() called
        // without a project id, unlike createCustomFieldsValues, which asks per project.
        return doCall(retrofit.create(ServerApi.class).getCustomFields()).stream()
                .filter(cf -> StringUtils.equals(name, cf.getName()))
                .findFirst()
                .orElseThrow(() -> new MigrationException(String.format("There is no custom field %s", name)));
    }

    /**
     * <p>Sets the custom field values of the migration ({@code cf name -> values}) on the test case; names that are
     * no custom field of the project are logged and skipped.</p>
     */
    public static void createCustomFieldsValues(AllureConfig config, Retrofit retrofit, MigrationLogger logger,
                                                TestCaseMigration tcm, TestCase testCase) {
        // No custom fields in the migration means no request at all.
        if (MapUtils.isEmpty(tcm.getCustomFields())) {
            return;
        }
        try {
            // The configured project's custom fields, keyed by name. With duplicate names the
            // first listed is kept; without the merge function toMap would throw
            // IllegalStateException.
            final Map<String, CustomField> fields = doCall(
                    retrofit.create(ServerApi.class).getCustomFields(config.getProjectId())
            ).stream().collect(Collectors.toMap(CustomField::getName, Function.identity(), (a, b) -> a));
            final List<CustomFieldValue> values = new ArrayList<>();
            // An unknown name is logged and skipped, and the remaining fields still go through.
            tcm.getCustomFields().forEach((name, cfValues) -> {
                final CustomField field = fields.get(name);
                if (field == null) {
                    logger.warn("There is no custom field %s", name);
                    return;
                }
                // A null value list counts as empty, and blank values and repeats are dropped.
                // Example: ["High", "", "High"] gives one value, "High".
                CollectionUtils.emptyIfNull(cfValues).stream()
                        .filter(StringUtils::isNotBlank)
                        .distinct()
                        .map(value -> new CustomFieldValue().setCustomField(field).setName(value))
                        .forEach(values::add);
            });
            // The request is sent only when at least one value survived; all fields go together in
            // one call.
            if (CollectionUtils.isNotEmpty(values)) {
                doCallVoid(retrofit.create(TestCaseService.class).setCustomFields(testCase.getId(), values));
            }
        } catch (Exception e) {
            logger.error("Cannot set custom fields", e);
        }
    }

    /**
     * <p>The value of a source custom field: mapped by the mapping named {@code key}; an unmapped value is dropped
     * when the mapping is required, else kept as it is.</p>
     */
    public static Optional<String> getCustomFieldValue(String key, Integer value, List<CustomFieldsMapping> mappings,
                                                       boolean required, MigrationLogger logger) {
        // A missing source value gives empty whether or not the mapping is required.
        if (value == null) {
            return Optional.empty();
        }
        // Mapping values are keyed by the decimal text of the value, so 3 looks up "3". The first
        // mapping named key that has an entry for it wins.
        final Optional<String> mapped = CollectionUtils.emptyIfNull(mappings).stream()
                .filter(mapping -> StringUtils.equals(key, mapping.getName()))
                .map(mapping -> MapUtils.emptyIfNull(mapping.getValues()).get(value.toString()))
                .filter(Objects::nonNull)
                .findFirst();
        // Example: with an entry "3" -> "High" the result is "High" either way. Without the entry,
        // required gives empty plus a warning, and not required gives "3".
        if (mapped.isPresent() || !required) {
            return mapped.or(() -> Optional.of(value.toString()));
        }
        logger.warn("There is no mapping of %s value %d", key, value);
        return Optional.empty();
    }

    /**
     * <p>Names of the custom fields of a folder path: {@code "<prefix> 1"} for the top folder and so on.</p>
     */
    public static List<String> getCfFoldersNames(int count, String prefix) {
        // Numbered from 1 to count inclusive, so a count of 0 or less gives an empty list. A count
        // of 2 gives two names, formatted by Constants.FOLDER_FORMAT with 1 and 2.
        return IntStream.rangeClosed(1, count)
                .mapToObj(i -> String.format(Constants.FOLDER_FORMAT, prefix, i))
                .collect(Collectors.toList());
    }

    /**
     * <p>As {@link #getCfFoldersNames(int, String)}; with {@code firstFolderAsFeature} the top folder goes to
     * "Feature" and the next one to {@code "<prefix> 1"}.</p>
     */
    public static List<String> getCfFoldersNames(int count, String prefix, boolean firstFolderAsFeature) {
        // Without the flag, or with no folders, plain numbering applies, so zero folders never
        // produce a Feature entry.
        if (!firstFolderAsFeature || count == 0) {
            return getCfFoldersNames(count, prefix);
        }
        final List<String> names = new ArrayList<>();
        names.add(FEATURE_CF);
        // Numbering restarts at 1 after Feature. Example: count 3 with the flag gives "Feature",
        // then the prefix names numbered 1 and 2.
        names.addAll(getCfFoldersNames(count - 1, prefix));
        return names;
    }

    // Issues, owner, parameters, comments

    /**
     * <p>Links the references of the migration ({@code refs} split by {@code separator}) as issues of the
     * configured issue tracker.</p>
     */
    public static void addIssues(Retrofit retrofit, AllureConfig config, MigrationLogger logger, String separator,
                                 TestCaseMigration tcm, TestCase testCase) {
        // Nothing is linked when no issue tracker id is configured or the migration has no
        // references.
        if (config.getIssueTrackerId() == null || StringUtils.isBlank(tcm.getRefs())) {
            return;
        }
        // The separator is matched as a whole string. Example: refs "A-1, A-2,,A-1" with separator
        // "," yield issues A-1 and A-2, because tokens are trimmed and blanks and repeats are
        // dropped.
        final List<Issue> issues = Arrays.stream(StringUtils.splitByWholeSeparator(tcm.getRefs(), separator))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .map(name -> new Issue().setName(name).setIssueTrackerId(config.getIssueTrackerId()))
                .toList();
        try {
            // All issues go to the test case in one call.
            doCallVoid(retrofit.create(ServerApi.class).setTestCaseIssues(testCase.getId(), issues));
        } catch (Exception e) {
            logger.error("Cannot add issues", e);
        }
    }

    /**
     * <p>Makes the owner of the migration a member of the test case with the role "Owner".</p>
     */
    public static void addOwner(Retrofit retrofit, AllureConfig config, MigrationLogger logger,
                                TestCaseMigration tcm, TestCase testCase) {
        // A username is all that is needed; an owner without one is ignored.
        if (tcm.getOwner() == null || StringUtils.isBlank(tcm.getOwner().getUsername())) {
            return;
        }
        try {
            final ServerApi api = retrofit.create(ServerApi.class);
            // Roles are fetched on every call and matched by name ignoring case; the first match
            // supplies the role id.
            final Optional<Long> role = doCall(api.getRoles()).stream()
                    .filter(r -> OWNER_ROLE.equalsIgnoreCase(r.getName()))
                    .map(Role::getId)
                    .findFirst();
            // Without an Owner role, a warning is logged and no member request is sent.
            if (role.isEmpty()) {
                logger.warn("There is no role %s in project %d", OWNER_ROLE, config.getProjectId());
                return;
            }
            final Member owner = new Member().setName(tcm.getOwner().getUsername()).setRoleId(role.get());
            // The owner is sent as a one-member list in a single call.
            doCallVoid(api.setTestCaseMembers(testCase.getId(), List.of(owner)));
        } catch (Exception e) {
            logger.error("Cannot add the owner", e);
        }
    }

    /**
     * <p>Sets the parameters of the migration ({@code name -> values}) as examples: the n-th example holds the
     * n-th value of each parameter.</p>
     */
    public static void setParameters(Retrofit retrofit, MigrationLogger logger, TestCaseMigration tcm,
                                     TestCase testCase) {
        // No parameters means no request.
        if (MapUtils.isEmpty(tcm.getParameters())) {
            return;
        }
        // The number of examples equals the longest value list; null lists are ignored.
        final int count = tcm.getParameters().values().stream()
                .filter(Objects::nonNull)
                .mapToInt(List::size)
                .max()
                .orElse(0);
        // Example i takes the i-th value of each parameter that has one. Shorter lists and null
        // values just leave that parameter out. Example: {os: [win, mac], browser: [ff]} gives
        // [os=win, browser=ff] and [os=mac], in the map's iteration order.
        final List<List<TestCaseExample.ParameterValueDto>> examples = IntStream.range(0, count)
                .mapToObj(i -> tcm.getParameters().entrySet().stream()
                        .filter(parameter -> parameter.getValue() != null && i < parameter.getValue().size())
                        .filter(parameter -> parameter.getValue().get(i) != null)
                        .map(parameter -> new TestCaseExample.ParameterValueDto()
                                .setName(parameter.getKey())
                                .setValue(parameter.getValue().get(i)))
                        .toList())
                .toList();
        try {
            // All examples are sent together in one call.
            doCallVoid(retrofit.create(TestCaseExampleService.class).setExamples(testCase.getId(), examples));
        } catch (Exception e) {
            logger.error("Cannot set parameters", e);
        }
    }

    /**
     * Deletes every comment of the test case, one call per comment. getAllPages returns only after
     * the last page is read, so deletion starts after paging has finished.
     */
    public static void removeComments(Retrofit retrofit, Long testCaseId) {
        final CommentService service = retrofit.create(CommentService.class);
        getAllPages(page -> service.findComments(testCaseId, page, Constants.DEFAULT_BATCH_SIZE))
                .forEach(comment -> doCallVoid(service.deleteComment(comment.getId())));
    }

    public static void addComments(Retrofit retrofit, Long testCaseId, List<String> comments) {
        // The identity formatter sends comments unchanged; only blank ones are skipped.
        addComments(retrofit, testCaseId, comments, comment -> comment);
    }

    public static void addComments(Retrofit retrofit, Long testCaseId, List<String> comments, Formatter formatter) {
        final CommentService service = retrofit.create(CommentService.class);
        // A null list adds nothing. Comments that are blank after formatting are dropped, and each
        // remaining comment costs one request, in list order.
        CollectionUtils.emptyIfNull(comments).stream()
                .map(formatter::format)
                .filter(StringUtils::isNotBlank)
                .map(body -> new Comment().setTestCaseId(testCaseId).setBody(body))
                .forEach(comment -> doCallVoid(service.addComment(comment)));
    }

    /**
     * @return the content of every page, asked from page 0 until an empty or the last page
     */
    static <T> List<T> getAllPages(IntFunction<Call<Page<T>>> request) {
        // The do-while always requests page 0, even when totalPages is 0. It stops after a page
        // with no content, or once the next index reaches totalPages; with 3 full pages it
        // requests 0, 1 and 2.
        final List<T> result = new ArrayList<>();
        int page = 0;
        Page<T> current;
        do {
            current = doCall(request.apply(page));
            // Null content counts as empty here, and the loop condition then ends paging.
            result.addAll(CollectionUtils.emptyIfNull(current.getContent()));
            page++;
        } while (CollectionUtils.isNotEmpty(current.getContent()) && page < current.getTotalPages());
        return result;
    }
}
