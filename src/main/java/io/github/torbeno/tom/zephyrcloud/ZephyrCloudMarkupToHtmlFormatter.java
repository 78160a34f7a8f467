/*
 * Turns Zephyr Cloud wiki markup into HTML through ZephyrCloudOperations.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.formatter.Formatter;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;

@RequiredArgsConstructor
public class ZephyrCloudMarkupToHtmlFormatter implements Formatter {

   private final ZephyrCloudOperations operations;

   @Override
   public String format(String from) {
      // Null input returns null without making a remote call.
      if (from == null) {
         return null;
      }

      // wikiMarkupToHtml logs any failure and returns null, so the unconverted markup is returned
      // instead.
      return ObjectUtils.defaultIfNull(operations.wikiMarkupToHtml(from), from);
   }

}
