package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.formatter.Formatter;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ZephyrCloudMarkupToHtmlFormatter implements Formatter {

   private final ZephyrCloudOperations operations;

   @Override
   public String format(String from) {
      if (from == null) {
         return null;
      }

      return operations.wikiMarkupToHtml(from);
   }

}
