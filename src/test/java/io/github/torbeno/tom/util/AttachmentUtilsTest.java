/*
 * Checks that the include markers made by AttachmentUtils.getAttachmentInclude are found again in
 * a step text, in the order they appear. It also checks that a null text, or a map holding only
 * shared-step attachments, yields an empty list.
 */
package io.github.torbeno.tom.util;

import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.SharedStepAttachment;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AttachmentUtilsTest {

    @Test
    void findsTheAttachmentsIncludedInAText() {
        Attachment first = new Attachment().setId(1L).setName("a.png");
        Attachment second = new Attachment().setId(2L).setName("b.png");
        Attachment other = new Attachment().setId(12L).setName("c.png");
        // c.png is in the map but not in the text, and its id 12 starts with the digit of first's
        // id 1, yet it must not be returned.
        Map<String, Attachment> attachments = Map.of("a.png", first, "b.png", second, "c.png", other);
        String text = "see " + AttachmentUtils.getAttachmentInclude(second) + " and "
                + AttachmentUtils.getAttachmentInclude(first);

        List<Attachment> found = AttachmentUtils.getAttachmentsFromStep(text, attachments);
        // second comes before first because the markers appear in that order in the text.
        assertEquals(List.of(second, first), found);
        // Must not throw, so the returned list has to be mutable.
        found.add(other);

        assertTrue(AttachmentUtils.getAttachmentsFromStep(null, attachments).isEmpty());
        SharedStepAttachment shared = new SharedStepAttachment().setId(1L);
        assertTrue(AttachmentUtils.getAttachmentsFromSharedStep(text, Map.of("s", shared)).isEmpty());
    }
}
