/*
 * Checks how ScenarioConverterUtils.handleBody removes the include markers of both attachment
 * kinds from a step body. When nothing else is left, it returns Constants.WITH_ATTACHMENT, or the
 * fallback text given as the second argument.
 */
package io.github.torbeno.tom.util;

import io.github.torbeno.tom.generic.Constants;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScenarioConverterUtilsTest {

    @Test
    void handlesBodiesWithAttachmentMarkers() {
        String image = AttachmentUtils.getAttachmentInclude(new Attachment().setId(5L));
        String sharedImage = AttachmentUtils.getAttachmentInclude(new SharedStepAttachment().setId(6L));

        // The marker is removed and the space before it is trimmed from the end.
        assertEquals("Open the page", ScenarioConverterUtils.handleBody("Open the page " + image));
        // Only the marker is removed, so both spaces around it stay and only the ends are trimmed.
        assertEquals("a  b", ScenarioConverterUtils.handleBody("a " + sharedImage + " b"));
        assertEquals(Constants.WITH_ATTACHMENT, ScenarioConverterUtils.handleBody(image + "\n" + sharedImage));
        // A second argument replaces Constants.WITH_ATTACHMENT when only markers remain, and null
        // keeps the constant.
        assertEquals("data step", ScenarioConverterUtils.handleBody(image, "data step"));
        assertEquals(Constants.WITH_ATTACHMENT, ScenarioConverterUtils.handleBody(image, null));
        assertEquals("", ScenarioConverterUtils.handleBody(""));
        // An ordinary Markdown image is not a marker and is kept unchanged.
        assertEquals("![](http://host/a.png)", ScenarioConverterUtils.handleBody("![](http://host/a.png)"));
    }
}
