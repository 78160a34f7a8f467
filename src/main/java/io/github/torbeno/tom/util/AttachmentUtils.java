/*
 * Every public method builds a Target for its owner and service (functions for listing, uploading
 * and naming) and hands it to the generic find, upload or findOrUpload helpers, so the three
 * attachment kinds share one code path. findOrUpload searches all pages by exact name, fetches the
 * content only on a miss, and turns any failure into a logged null; the file-based find-or-create
 * and replace methods upload without that catch. Texts refer to uploaded attachments through
 * Markdown image markers built from the attachment id; getIncluded finds these markers again and
 * removeAttachmentIncludes strips them. The only shared state is the lazily created temporary
 * directory.
 */
package io.github.torbeno.tom.util;

import io.github.torbeno.tom.generic.Constants;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestCaseAttachment;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.opencsv.CSVWriter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCall;
import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCallVoid;

/**
 * Uploads attachments to Allure TestOps and links them into texts.
 * <p>
 * The pair of owner and service sets the kind of attachment: test case and {@link TestCaseService} give
 * {@link Attachment}, test case and {@link TestCaseScenarioService} give {@link TestCaseAttachment}, shared step and
 * {@link SharedStepScenarioService} give {@link SharedStepAttachment}.
 * Source attachments are found by name first and only uploaded when missing, so a repeated run reuses them;
 * generated files (tables, code, Markdown) are uploaded each time, since their names repeat across steps.
 */
public final class AttachmentUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentUtils.class);

    /**
     * Markdown image markers that point at an attachment's content by id, e.g. id 42 gives
     * "![](/api/rs/testcase/attachment/42/content)". Shared step attachments use the sharedstep
     * path.
     */
    private static final String TEST_CASE_INCLUDE = "![](/api/rs/testcase/attachment/%d/content)";
    private static final String SHARED_STEP_INCLUDE = "![](/api/rs/sharedstep/attachment/%d/content)";
    /**
     * Matches a marker of either owner kind with any alt text, so markers that carry a caption are
     * removed too.
     */
    private static final Pattern INCLUDE_PATTERN =
            Pattern.compile("!\\[[^\\]]*]\\(/api/rs/(?:testcase|sharedstep)/attachment/\\d+/content\\)");

    /**
     * Multipart form field name under which each upload sends its file.
     */
    private static final String FILE_PART = "file";
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    private static final String CSV_CONTENT_TYPE = "text/csv";
    private static final String TEXT_CONTENT_TYPE = "text/plain";
    private static final String MARKDOWN_CONTENT_TYPE = "text/markdown";
    /**
     * Generated names, e.g. prefix TC-1 and index 2 give "TC-1-table2.csv" and "TC-1-code2.txt".
     */
    private static final String TABLE_FILE_NAME = "%s-table%d.csv";
    private static final String CODE_FILE_NAME = "%s-code%d.txt";
    private static final String MARKDOWN_FILE_NAME = "%s.md";
    private static final String JPG_FILE_NAME = "%s.jpg";
    private static final String JPG_FILE_NAME_WITH_POSTFIX = "%s-%s.jpg";
    /**
     * Shared step note: the file name is Constants.SHARED_STEP, an underscore and the cleaned
     * link; the content puts Constants.SHARED_STEPS and a colon before the link.
     */
    private static final String SHARED_STEP_FILE_NAME = Constants.SHARED_STEP + "_%s";
    private static final String SHARED_STEP_CONTENT = Constants.SHARED_STEPS + ": %s";

    /**
     * Set once by getTempDirectory and reused for the rest of the process; it is only read and
     * written inside that synchronized method.
     */
    private static Path tempDirectory;

    private AttachmentUtils() {
        // Thrown so that even a reflective call cannot create an instance.
        throw new IllegalStateException("Do not instance");
    }

    // Source attachments fetched by id

    /**
     * <p>Finds the attachment named as the source one (its file name, else {@code <id>.jpg}) or uploads the
     * content that {@code getContent} gives for it.</p>
     *
     * @return the attachment, null when the content can't be had or uploaded
     */
    public static Attachment getAttachmentWithId(Function<AttachmentMigration, byte[]> getContent,
                                                 TestCase testCase, TestCaseService service,
                                                 AttachmentMigration attachment) {
        // getFileName cleans up the name, and a blank source file name falls back to "<id>.jpg".
        return findOrUpload(target(testCase, service), getFileName(attachment), attachment.getId(),
                () -> getContent.apply(attachment));
    }

    /**
     * Same lookup and naming, for the scenario attachments of a test case.
     */
    public static TestCaseAttachment getAttachmentWithId(Function<AttachmentMigration, byte[]> getContent,
                                                         TestCase testCase, TestCaseScenarioService service,
                                                         AttachmentMigration attachment) {
        return findOrUpload(target(testCase, service), getFileName(attachment), attachment.getId(),
                () -> getContent.apply(attachment));
    }

    /**
     * Same lookup and naming, for the attachments of a shared step.
     */
    public static SharedStepAttachment getAttachmentWithId(Function<AttachmentMigration, byte[]> getContent,
                                                           SharedStep sharedStep, SharedStepScenarioService service,
                                                           AttachmentMigration attachment) {
        return findOrUpload(target(sharedStep, service), getFileName(attachment), attachment.getId(),
                () -> getContent.apply(attachment));
    }

    /**
     * <p>Finds the attachment named {@code fileName} or uploads the content that {@code getContent} gives for
     * {@code id}.</p>
     *
     * @return the attachment, null when the content can't be had or uploaded
     */
    public static Attachment getAttachmentWithId(Function<String, byte[]> getContent,
                                                 TestCase testCase, TestCaseService service,
                                                 String id, String fileName) {
        // The id is passed to getContent and also, as the source id, into log messages.
        return findOrUpload(target(testCase, service), fileName, id, () -> getContent.apply(id));
    }

    public static TestCaseAttachment getAttachmentWithId(Function<String, byte[]> getContent,
                                                         TestCase testCase, TestCaseScenarioService service,
                                                         String id, String fileName) {
        return findOrUpload(target(testCase, service), fileName, id, () -> getContent.apply(id));
    }

    public static SharedStepAttachment getAttachmentWithId(Function<String, byte[]> getContent,
                                                           SharedStep sharedStep, SharedStepScenarioService service,
                                                           String id, String fileName) {
        return findOrUpload(target(sharedStep, service), fileName, id, () -> getContent.apply(id));
    }

    // Source attachments fetched by the migration entry or a URL

    /**
     * <p>Finds the attachment named exactly as the source file or uploads its content; texts refer to such
     * attachments by that name.</p>
     */
    public static Attachment getAttachment(Function<AttachmentMigration, byte[]> getContent,
                                           TestCase testCase, TestCaseService service,
                                           AttachmentMigration attachment) {
        // Unlike getAttachmentWithId, the file name is used uncleaned and has no .jpg fallback, so
        // the lookup name stays identical to the source file name.
        return findOrUpload(target(testCase, service), attachment.getFilename(), attachment.getId(),
                () -> getContent.apply(attachment));
    }

    /**
     * <p>Finds the attachment named {@code name} (cleaned up for a file name) or uploads what {@code getContent}
     * gives for {@code url}.</p>
     */
    public static TestCaseAttachment getAttachment(Function<String, byte[]> getContent,
                                                   TestCase testCase, TestCaseScenarioService service,
                                                   String name, String url) {
        // The URL serves both as the content key and as the source id shown in logs.
        return findOrUpload(target(testCase, service), FileUtils.cleanUpFileName(name), url,
                () -> getContent.apply(url));
    }

    /**
     * <p>As {@link #getAttachment(Function, TestCase, TestCaseScenarioService, String, String)}, with a name used
     * as it is.</p>
     */
    public static TestCaseAttachment getAttachmentFromUrlAndPreparedName(Function<String, byte[]> getContent,
                                                                         TestCase testCase,
                                                                         TestCaseScenarioService service,
                                                                         String url, String name) {
        return findOrUpload(target(testCase, service), name, url, () -> getContent.apply(url));
    }

    public static Attachment getAttachmentFromBytes(TestCase testCase, TestCaseService service,
                                                    byte[] content, String name) {
        // The name doubles as the source id in logs. If an attachment with this name already
        // exists, it is returned and the given bytes are not uploaded.
        return findOrUpload(target(testCase, service), name, name, () -> content);
    }

    public static TestCaseAttachment getAttachmentFromBytes(TestCase testCase, TestCaseScenarioService service,
                                                            byte[] content, String name) {
        return findOrUpload(target(testCase, service), name, name, () -> content);
    }

    public static SharedStepAttachment getAttachmentFromBytes(SharedStep sharedStep,
                                                              SharedStepScenarioService service,
                                                              byte[] content, String name) {
        return findOrUpload(target(sharedStep, service), name, name, () -> content);
    }

    /**
     * <p>Downloads a linked image and attaches it as {@code name}, else as the last part of the link.</p>
     *
     * @return the attachment, null when the download or upload fails
     */
    public static TestCaseAttachment imageLinkAttachment(TestCase testCase, TestCaseScenarioService service,
                                                         MigrationLogger logger, String link, String name) {
        return imageLinkAttachment(target(testCase, service), logger, link, name);
    }

    public static SharedStepAttachment imageLinkAttachment(SharedStep sharedStep, SharedStepScenarioService service,
                                                           MigrationLogger logger, String link, String name) {
        return imageLinkAttachment(target(sharedStep, service), logger, link, name);
    }

    // Files

    /**
     * <p>Finds the attachment named {@code name} or uploads the file.</p>
     */
    public static Attachment findOrCreateAttachment(TestCase testCase, TestCaseService service,
                                                    String name, Path file) {
        // The content type is guessed from the file name's extension and falls back to
        // application/octet-stream.
        return findOrCreateAttachmentByNameAndContentType(testCase, service, name, getContentType(name), file);
    }

    public static Attachment findOrCreateAttachmentByNameAndContentType(TestCase testCase, TestCaseService service,
                                                                        String name, String contentType,
                                                                        Path file) {
        final Target<Attachment> target = target(testCase, service);
        // Unlike findOrUpload, nothing is caught here: a lookup or upload error, including an
        // empty upload response, reaches the caller.
        return find(target, name).orElseGet(() -> upload(target, name, fileBody(file, contentType)));
    }

    public static SharedStepAttachment findOrCreateAttachmentByNameAndContentType(SharedStep sharedStep,
                                                                                  SharedStepScenarioService service,
                                                                                  String name, String contentType,
                                                                                  Path file) {
        final Target<SharedStepAttachment> target = target(sharedStep, service);
        return find(target, name).orElseGet(() -> upload(target, name, fileBody(file, contentType)));
    }

    /**
     * <p>Deletes the attachments named {@code name}, then uploads the file.</p>
     */
    public static Attachment replaceOrCreateAttachment(TestCase testCase, TestCaseService service,
                                                       String name, Path file) {
        // Every attachment with exactly this name is deleted first, one call each, through the
        // test case service.
        getAttachments(testCase, service).stream()
                .filter(attachment -> StringUtils.equals(name, attachment.getName()))
                .forEach(attachment -> doCallVoid(service.deleteAttachment(attachment.getId())));
        // The new file is uploaded even when nothing was deleted.
        return upload(target(testCase, service), name, fileBody(file, getContentType(name)));
    }

    public static Optional<Attachment> findAttachment(TestCase testCase, TestCaseService service, String name) {
        return find(target(testCase, service), name);
    }

    public static Optional<TestCaseAttachment> findAttachment(TestCase testCase, TestCaseScenarioService service,
                                                              String name) {
        return find(target(testCase, service), name);
    }

    /**
     * @return every attachment of the test case
     */
    public static List<Attachment> getAttachments(TestCase testCase, TestCaseService service) {
        // Collects every page of the test case's attachments, with a page size of
        // Constants.DEFAULT_BATCH_SIZE.
        return MigrationUtils.getAllPages(target(testCase, service).page());
    }

    // Generated files

    /**
     * <p>Uploads a table as a CSV file {@code <prefix>-table<index>.csv} (header first, when there is one).</p>
     *
     * @return the attachment, null when the upload fails
     */
    public static Attachment tableToAttachment(TestCase testCase, TestCaseService service, MigrationLogger logger,
                                               InlineTableDto table, String prefix, int index) {
        return tableToAttachment(target(testCase, service), logger, table, prefix, index);
    }

    public static TestCaseAttachment tableToAttachment(TestCase testCase, TestCaseScenarioService service,
                                                       MigrationLogger logger, InlineTableDto table,
                                                       String prefix, int index) {
        return tableToAttachment(target(testCase, service), logger, table, prefix, index);
    }

    public static SharedStepAttachment tableToAttachment(SharedStep sharedStep, SharedStepScenarioService service,
                                                         MigrationLogger logger, InlineTableDto table,
                                                         String prefix, int index) {
        return tableToAttachment(target(sharedStep, service), logger, table, prefix, index);
    }

    /**
     * <p>Uploads a code block as a text file {@code <prefix>-code<index>.txt}.</p>
     *
     * @return the attachment, null for a blank code or a failed upload
     */
    public static Attachment codeToAttachment(TestCase testCase, TestCaseService service, MigrationLogger logger,
                                              String code, String prefix, int index) {
        // Blank code is not uploaded; an upload error is logged and turned into null.
        return uploadText(target(testCase, service), logger, String.format(CODE_FILE_NAME, prefix, index),
                TEXT_CONTENT_TYPE, code);
    }

    /**
     * <p>Uploads Markdown as {@code <name>.md}.</p>
     *
     * @return the attachment, null for a blank content or a failed upload
     */
    public static Attachment mdStepAttachment(TestCase testCase, TestCaseService service, MigrationLogger logger,
                                              String content, String name) {
        return uploadText(target(testCase, service), logger, String.format(MARKDOWN_FILE_NAME, name),
                MARKDOWN_CONTENT_TYPE, content);
    }

    /**
     * <p>Uploads a Markdown note naming the linked test case that a shared step stands for.</p>
     *
     * @return the attachment, null for a blank link or a failed upload
     */
    public static Attachment sharedStepAttachment(TestCase testCase, TestCaseService service, MigrationLogger logger,
                                                  String linkedTestCase) {
        // A blank link produces no note.
        if (StringUtils.isBlank(linkedTestCase)) {
            return null;
        }
        // E.g. the link PRJ-T5 gives a file named Constants.SHARED_STEP + "_PRJ-T5.md" after
        // cleaning, while the note text is built from the uncleaned link.
        return mdStepAttachment(testCase, service, logger, String.format(SHARED_STEP_CONTENT, linkedTestCase),
                String.format(SHARED_STEP_FILE_NAME, FileUtils.cleanUpFileName(linkedTestCase)));
    }

    // Markers in texts

    /**
     * @return the Markdown image that shows the attachment in a text
     */
    public static String getAttachmentInclude(Attachment attachment) {
        // Scenario attachments of a test case (next method) use the same testcase path as these.
        return String.format(TEST_CASE_INCLUDE, attachment.getId());
    }

    public static String getAttachmentInclude(TestCaseAttachment attachment) {
        return String.format(TEST_CASE_INCLUDE, attachment.getId());
    }

    public static String getAttachmentInclude(SharedStepAttachment attachment) {
        // Shared step attachments point at the sharedstep path, e.g. id 7 gives
        // "![](/api/rs/sharedstep/attachment/7/content)".
        return String.format(SHARED_STEP_INCLUDE, attachment.getId());
    }

    /**
     * @return the attachments whose marker is in the text, in the order of the text (a mutable list)
     */
    public static List<Attachment> getAttachmentsFromStep(String text, Map<String, Attachment> attachments) {
        // Matching uses the exact marker string of each map value; the map keys play no part.
        return getIncluded(text, attachments, AttachmentUtils::getAttachmentInclude);
    }

    public static List<TestCaseAttachment> getAttachmentsFromScenarioStep(String text,
                                                                          Map<String, TestCaseAttachment> attachments) {
        return getIncluded(text, attachments, AttachmentUtils::getAttachmentInclude);
    }

    public static List<SharedStepAttachment> getAttachmentsFromSharedStep(String text,
                                                                          Map<String, SharedStepAttachment> attachments) {
        return getIncluded(text, attachments, AttachmentUtils::getAttachmentInclude);
    }

    // Names

    public static Optional<AttachmentMigration> getAttachmentMigration(List<AttachmentMigration> attachments,
                                                                       Predicate<AttachmentMigration> filter) {
        return ConvertUtils.firstFilteredSafe(attachments, filter);
    }

    public static String getAttachmentFileNameAsJpg(String id) {
        // E.g. id 10 gives "10.jpg".
        return String.format(JPG_FILE_NAME, id);
    }

    public static String getAttachmentFileNameAsJpg(String id, String postfix) {
        // A blank postfix falls back to the plain form; otherwise id 10 with postfix b gives
        // "10-b.jpg".
        return StringUtils.isBlank(postfix)
                ? getAttachmentFileNameAsJpg(id)
                : String.format(JPG_FILE_NAME_WITH_POSTFIX, id, postfix);
    }

    /**
     * @return one directory for the files of this run, made on first use
     */
    public static synchronized Path getTempDirectory() {
        // Synchronized so that concurrent first calls still create only one directory.
        if (tempDirectory == null) {
            try {
                // Created in the default temporary location with Constants.ALLURE as the name
                // prefix.
                tempDirectory = Files.createTempDirectory(Constants.ALLURE);
            } catch (IOException e) {
                // A creation failure is rethrown unchecked, so callers see it as a runtime error.
                throw new UncheckedIOException(e);
            }
        }
        return tempDirectory;
    }

    static String removeAttachmentIncludes(String text) {
        // Removes every marker of either owner kind, whatever its alt text. E.g. "see
        // ![x](/api/rs/testcase/attachment/7/content) here" becomes "see  here", with both spaces
        // kept.
        return INCLUDE_PATTERN.matcher(text).replaceAll("");
    }

    // Internals

    /**
     * Where attachments of one owner are listed and uploaded.
     */
    private record Target<T>(IntFunction<Call<Page<T>>> page,
                             Function<MultipartBody.Part, Call<List<T>>> upload,
                             Function<T, String> name) {
    }

    /**
     * page maps a page number to a listing call of Constants.DEFAULT_BATCH_SIZE items.
     * testCase.getId() is read each time a call is built, not when the target is made.
     */
    private static Target<Attachment> target(TestCase testCase, TestCaseService service) {
        return new Target<>(
                page -> service.getAttachments(testCase.getId(), page, Constants.DEFAULT_BATCH_SIZE),
                file -> service.addAttachment(testCase.getId(), file),
                Attachment::getName
        );
    }

    private static Target<TestCaseAttachment> target(TestCase testCase, TestCaseScenarioService service) {
        return new Target<>(
                page -> service.getAttachments(testCase.getId(), page, Constants.DEFAULT_BATCH_SIZE),
                file -> service.addAttachment(testCase.getId(), file),
                TestCaseAttachment::getName
        );
    }

    private static Target<SharedStepAttachment> target(SharedStep sharedStep, SharedStepScenarioService service) {
        // Same shape for a shared step, with its id used in both the listing and the upload calls.
        return new Target<>(
                page -> service.getAttachments(sharedStep.getId(), page, Constants.DEFAULT_BATCH_SIZE),
                file -> service.addAttachment(sharedStep.getId(), file),
                SharedStepAttachment::getName
        );
    }

    private static <T> Optional<T> find(Target<T> target, String name) {
        // Each lookup reads every page again and returns the first attachment whose name equals
        // the given one exactly, case included. StringUtils.equals also makes a null name match an
        // attachment with a null name.
        return MigrationUtils.getAllPages(target.page()).stream()
                .filter(attachment -> StringUtils.equals(name, target.name().apply(attachment)))
                .findFirst();
    }

    private static <T> T upload(Target<T> target, String name, RequestBody body) {
        // The file is sent as form field "file", with the attachment name as its file name; the
        // service answers with a list, and its first element is taken.
        final List<T> created = doCall(target.upload().apply(MultipartBody.Part.createFormData(FILE_PART, name, body)));
        if (CollectionUtils.isEmpty(created)) {
            // An empty or null response is an error rather than a null result.
            throw new MigrationException(String.format("Attachment %s is not created", name));
        }
        return created.get(0);
    }

    private static <T> T findOrUpload(Target<T> target, String name, String sourceId, Supplier<byte[]> content) {
        try {
            // The lookup runs before the content supplier, so an existing attachment is returned
            // without fetching or downloading anything.
            final Optional<T> existing = find(target, name);
            if (existing.isPresent()) {
                return existing.get();
            }
            final byte[] bytes = getContent(sourceId, content);
            // Null or empty content is logged and skipped, so no zero-byte attachment is created.
            if (bytes == null || bytes.length == 0) {
                LOGGER.warn("Attachment {} [{}] has no content", name, sourceId);
                return null;
            }
            // The content type is guessed from the name, e.g. shot.png gives image/png, and an
            // unknown extension gives application/octet-stream.
            return upload(target, name, RequestBody.create(bytes, MediaType.parse(getContentType(name))));
        } catch (Exception e) {
            // Any failure, from lookup, content or upload, is logged with the name and source id
            // and turned into null, so one bad attachment does not abort the caller.
            LOGGER.error(String.format("Cannot attach %s [%s]", name, sourceId), e);
            return null;
        }
    }

    private static byte[] getContent(String sourceId, Supplier<byte[]> content) {
        try {
            // A supplier failure is wrapped with the source id, so the log line in findOrUpload
            // names the source.
            return content.get();
        } catch (Exception e) {
            throw new MigrationException(String.format(Constants.GET_ATTACHMENT_CONTENT_ERROR, sourceId), e);
        }
    }

    private static <T> T imageLinkAttachment(Target<T> target, MigrationLogger logger, String link, String name) {
        // A blank name falls back to the last path part of the link, and either is cleaned up for
        // use as a file name.
        final String fileName = FileUtils.cleanUpFileName(StringUtils.defaultIfBlank(name, getLastPathPart(link)));
        final T attachment = findOrUpload(target, fileName, link, () -> DownloadUtils.getContentFromLink(link));
        if (attachment == null) {
            // The failure is also reported through the migration logger; findOrUpload has already
            // logged the cause.
            logger.warn("Cannot attach the image %s", link);
        }
        return attachment;
    }

    private static <T> T tableToAttachment(Target<T> target, MigrationLogger logger, InlineTableDto table,
                                           String prefix, int index) {
        final StringWriter csv = new StringWriter();
        try (CSVWriter writer = new CSVWriter(csv)) {
            // The header row comes first when it is not null, then each row; every row's cells
            // become one CSV record.
            Stream.concat(Stream.ofNullable(table.getHeader()), table.getRows().stream())
                    .map(row -> row.getCells().toArray(String[]::new))
                    .forEach(writer::writeNext);
        } catch (IOException e) {
            logger.error("Cannot write the table", e);
            return null;
        }
        // Only a writer I/O error is caught above. The text then goes through uploadText, so a
        // table with no header and no rows gives a blank CSV and null.
        return uploadText(target, logger, String.format(TABLE_FILE_NAME, prefix, index), CSV_CONTENT_TYPE,
                csv.toString());
    }

    private static <T> T uploadText(Target<T> target, MigrationLogger logger, String name, String contentType,
                                    String content) {
        // Blank text gives null without any call to the service; otherwise the text is sent as
        // UTF-8 bytes with the given content type.
        if (StringUtils.isBlank(content)) {
            return null;
        }
        try {
            return upload(target, name,
                    RequestBody.create(content.getBytes(StandardCharsets.UTF_8), MediaType.parse(contentType)));
        } catch (Exception e) {
            // Errors go to the migration logger here, not to the class logger.
            logger.error(String.format("Cannot create the attachment %s", name), e);
            return null;
        }
    }

    private static <T> List<T> getIncluded(String text, Map<String, T> attachments, Function<T, String> include) {
        final List<T> result = new ArrayList<>();
        // Empty text or a null map gives an empty list that the caller can still add to.
        if (StringUtils.isEmpty(text) || attachments == null) {
            return result;
        }
        // Null values are skipped, and each attachment appears once, ordered by the first position
        // of its marker. E.g. text with marker 42 before marker 4 yields [42, 4]; the trailing
        // "/content)" keeps marker 4 from matching inside marker 42.
        attachments.values().stream()
                .filter(Objects::nonNull)
                .filter(attachment -> text.contains(include.apply(attachment)))
                .sorted(Comparator.comparingInt(attachment -> text.indexOf(include.apply(attachment))))
                .forEach(result::add);
        return result;
    }

    private static String getFileName(AttachmentMigration attachment) {
        // E.g. a blank file name with id 15 gives "15.jpg" before cleaning.
        return FileUtils.cleanUpFileName(StringUtils.isBlank(attachment.getFilename())
                ? getAttachmentFileNameAsJpg(attachment.getId())
                : attachment.getFilename());
    }

    private static String getLastPathPart(String link) {
        // The query string is dropped and the part after the last slash is kept, e.g.
        // "a/b/c.png?v=2" gives "c.png"; a path that ends in a slash is kept whole instead.
        final String path = StringUtils.substringBefore(link, "?");
        return StringUtils.defaultIfBlank(StringUtils.substringAfterLast(path, "/"), path);
    }

    private static String getContentType(String name) {
        // guessContentTypeFromName works from the extension; when it finds nothing,
        // application/octet-stream is used.
        return StringUtils.defaultIfBlank(URLConnection.guessContentTypeFromName(name), DEFAULT_CONTENT_TYPE);
    }

    private static RequestBody fileBody(Path file, String contentType) {
        // A blank content type falls back to application/octet-stream.
        return RequestBody.create(file.toFile(), MediaType.parse(StringUtils.defaultIfBlank(contentType,
                DEFAULT_CONTENT_TYPE)));
    }
}
