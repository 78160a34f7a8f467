/*
 * Builds an index of attachment files under a directory from their file names and turns index
 * entries back into file paths. parseAttachments walks the tree recursively and passes each
 * regular file's name to processAttachmentPath, which files the name under ALM id, then step
 * number. getAttachmentsPaths reads that index for one id and step and maps each attachment name
 * to a path made by getAttachmentPathName. Files whose names do not fit the pattern are left out
 * of the index.
 */
package io.github.torbeno.tom.almjson;

import io.github.torbeno.tom.almjson.dto.AlmJsonAttachmentsParameters;
import io.github.torbeno.tom.util.StringUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public final class AlmJsonAttachmentUtils {


    /**
     * Example: "ALM__1234STEP2_screen.png" gives almId "1234", stepNumber "2" and name
     * "screen.png"; the digits stay strings, so "02" and "2" are different keys.
     */
    private static final String ATTACHMENT_PATTERN = "ALM__(?<almId>\\d+)STEP(?<stepNumber>\\d+)_(?<name>.+)";

    private AlmJsonAttachmentUtils() {

    }

    public static Map<String, Map<String, List<String>>> parseAttachments(String path) throws Exception {
        Map<String, Map<String, List<String>>> attachments = new HashMap<>();
        Path attachmentsPath = Paths.get(path);
        // The stream holds open directory handles, so try-with-resources closes it; an unreadable
        // path makes Files.walk throw, and that error propagates to the caller.
        try (Stream<Path> paths = Files.walk(attachmentsPath)) {
            paths.filter(Files::isRegularFile)
                    .forEach(p ->
                            processAttachmentPath(attachments, p.getFileName())
                    );
        }
        return attachments;
    }

    private static void processAttachmentPath(Map<String, Map<String, List<String>>> attachments, Path path) {
        Pattern pattern = Pattern.compile(ATTACHMENT_PATTERN);
        Matcher matcher = pattern.matcher(path.getFileName().toString());
        // find() is not anchored, so the prefix may appear after other characters, and the name
        // group takes the rest of the file name.
        while (matcher.find()) {
            String almId = matcher.group("almId");
            String stepNumber = matcher.group("stepNumber");
            String name = matcher.group("name");

            // Missing id and step entries are created on first use, so later names for the same id
            // and step are appended to one list.
            Map<String, List<String>> testAttachments = attachments.computeIfAbsent(almId, k -> new HashMap<>());
            List<String> stepAttachments = testAttachments.computeIfAbsent(stepNumber, k -> new ArrayList<>());
            stepAttachments.add(name);
        }
    }

    public static Map<String, Path> getCaseAttachmentsPaths(String path,
                                                            Map<String, Map<String, List<String>>> attachments,
                                                            String almId) {
        // Step "0" holds attachments that belong to the whole case rather than to a numbered step.
        return getAttachmentsPaths(path, attachments, almId, "0");
    }

    public static Map<String, Path> getAttachmentsPaths(String path,
                                                        Map<String, Map<String, List<String>>> attachments,
                                                        String almId,
                                                        String stepNumber) {
        Map<String, List<String>> caseAttachments = attachments.get(almId);
        // An unknown id or step yields an empty map rather than null.
        if (MapUtils.isEmpty(caseAttachments)) {
            return Collections.emptyMap();
        }
        List<String> caseAttachmentsNames = caseAttachments.get(stepNumber);
        if (CollectionUtils.isEmpty(caseAttachmentsNames)) {
            return Collections.emptyMap();
        }

        // Collectors.toMap throws IllegalStateException if the same name appears twice in the
        // list.
        return caseAttachmentsNames.stream().map(name -> new AlmJsonAttachmentsParameters()
                .setName(name).setAlmId(almId).setPath(path).setStepNumber(stepNumber))
                .map(p -> Pair.of(p.getName(), getAttachmentPathName(p)))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    public static Path getAttachmentPathName(AlmJsonAttachmentsParameters parameters) {
        // Uses the same ALM__<id>STEP<step>_<name> format that ATTACHMENT_PATTERN parses, placed
        // directly under the given directory.
        return Path.of(String.format("%s/ALM__%sSTEP%s_%s",
                StringUtils.removeEndingPathSeparator(parameters.getPath()),
                parameters.getAlmId(),
                parameters.getStepNumber(),
                parameters.getName()));
    }
}
