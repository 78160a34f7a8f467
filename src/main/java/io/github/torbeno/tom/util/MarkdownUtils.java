package io.github.torbeno.tom.util;

import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;
import com.vladsch.flexmark.util.data.MutableDataSet;

public final class MarkdownUtils {

    private static final FlexmarkHtmlConverter CONVERTER = FlexmarkHtmlConverter.builder(
            new MutableDataSet()
                    .set(FlexmarkHtmlConverter.SETEXT_HEADINGS, false)
                    .set(FlexmarkHtmlConverter.OUTPUT_ATTRIBUTES_ID, false)
    ).build();

    private MarkdownUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * <p>Converts HTML to Markdown.</p>
     *
     * @param html the HTML, may be null
     * @return the Markdown without trailing line breaks, null for null
     */
    public static String htmlToMarkdown(String html) {
        if (html == null) {
            return null;
        }
        return StringUtils.removeTrailingEmptyLine(CONVERTER.convert(html));
    }
}
