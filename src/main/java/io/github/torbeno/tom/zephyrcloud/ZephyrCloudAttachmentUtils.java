/*
 * Static helpers that turn Zephyr attachment migration records into platform attachments by
 * handing them to AttachmentUtils.getAttachmentWithId with a content loader taken from
 * ZephyrCloudOperations. Single attachments load through getAttachmentContent, while the list
 * variant loads through getZapiAttachmentContent.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public final class ZephyrCloudAttachmentUtils {

   /**
    * Throws, so even reflective instantiation fails.
    */
   private ZephyrCloudAttachmentUtils() {
      throw new IllegalStateException("Do not instance");
   }

   /**
    * Delegates one record, with no null or empty check of its own.
    */
   public static Attachment getAttachment(
         ZephyrCloudOperations operations,
         TestCase testCase,
         TestCaseService testCaseService,
         AttachmentMigration attachment
   ) throws Exception {
      return AttachmentUtils.getAttachmentWithId(
            operations::getAttachmentContent,
            testCase,
            testCaseService,
            attachment
      );
   }

   public static List<Attachment> getZapiAttachments(
         ZephyrCloudOperations operations,
         TestCase testCase,
         TestCaseService testCaseService,
         List<AttachmentMigration> attachments
   ) throws Exception {
      // Null or empty input yields an immutable empty list and makes no calls.
      if (CollectionUtils.isEmpty(attachments)) {
         return List.of();
      }

      // One result per input, in input order; an exception from any record stops the loop and
      // discards results gathered so far.
      List<Attachment> newAttachments = new ArrayList<>(attachments.size());
      for (AttachmentMigration attachment : attachments) {
         newAttachments.add(
               AttachmentUtils.getAttachmentWithId(
                     operations::getZapiAttachmentContent,
                     testCase,
                     testCaseService,
                     attachment
               )
         );
      }

      return newAttachments;
   }

}
