package io.github.torbeno.tom.util;

import io.github.torbeno.tom.generic.Constants;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ExpectedBodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;

import org.apache.commons.lang3.StringUtils;

public final class ScenarioConverterUtils {

    private static final String UNTITLED = "Untitled";

    private ScenarioConverterUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * <p>The body of a step: the text without its attachment markers (they become attachment steps).</p>
     *
     * @param body the step text
     * @return the stripped text, {@link Constants#WITH_ATTACHMENT} when only markers were there; a blank text as is
     */
    public static String handleBody(String body) {
        return handleBody(body, Constants.WITH_ATTACHMENT);
    }

    /**
     * <p>As {@link #handleBody(String)}, with {@code fallback} (when not blank) for a text of markers only.</p>
     */
    public static String handleBody(String body, String fallback) {
        if (StringUtils.isBlank(body)) {
            return body;
        }
        final String stripped = AttachmentUtils.removeAttachmentIncludes(body).trim();
        return StringUtils.isBlank(stripped)
                ? StringUtils.defaultIfBlank(fallback, Constants.WITH_ATTACHMENT)
                : stripped;
    }

    /**
     * @return the expected result step, null for a blank text
     */
    public static ScenarioStep convertEr(String expected) {
        if (StringUtils.isBlank(expected)) {
            return null;
        }
        return new ExpectedBodyStep().setBody(expected);
    }

    public static BodyStep getUntitledStep() {
        return new BodyStep().setBody(UNTITLED);
    }
}
