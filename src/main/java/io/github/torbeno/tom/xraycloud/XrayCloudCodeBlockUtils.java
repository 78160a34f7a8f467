/*
 * Finds Jira wiki code and noformat blocks in step text and extracts the text inside them.
 * Matching uses DOTALL with lazy quantifiers, so a block can span several lines and ends at the
 * first closing tag.
 */
package io.github.torbeno.tom.xraycloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class XrayCloudCodeBlockUtils {

	/**
	 * Matches {code} or {code:java}; the tag allows only a colon and lowercase letters, so
	 * {code:JSON} does not match.
	 */
	private static final String CODE_BLOCK_PATTERN = "(?<block>\\{code[:a-z]*\\}(?<code>.+?)\\{code\\})";
	private static final String NOFORMAT_BLOCK_PATTERN = "(?<block>\\{noformat\\}(?<code>.+?)\\{noformat\\})";

	private static final String CODE = "code";

	private XrayCloudCodeBlockUtils() {
	}

	/**
	 * Get all code blocks from JIRA step data
	 * 
	 * @param content JIRA step data
	 * @return List of distinct code blocks
	 */
	public static List<String> getBlocks(String content) {
		if (StringUtils.isBlank(content)) {
			return Collections.emptyList();
		}

		var blocks = new ArrayList<String>();
		blocks.addAll(getCodeBlocks(content, CODE_BLOCK_PATTERN));
		blocks.addAll(getCodeBlocks(content, NOFORMAT_BLOCK_PATTERN));

		// Code blocks come before noformat blocks, and distinct keeps the first copy. Example:
		// "{code:java}x{code} {noformat}y{noformat}" gives those two blocks in that order.
		return blocks.stream().distinct().collect(Collectors.toList());
	}

	private static List<String> getCodeBlocks(String content, String patternString) {
		var pattern = Pattern.compile(patternString, Pattern.DOTALL);
		var matcher = pattern.matcher(content);

		var blocks = new ArrayList<String>();
		while (matcher.find()) {
			blocks.add(matcher.group("block"));
		}

		return blocks.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Get code block text
	 * 
	 * @param block code block (including code itself)
	 * @return Code block text
	 */
	public static String getCodeContent(String block) {
		// The code pattern is tried first and the noformat pattern second; only the first match is
		// used.
		var pattern = Pattern.compile(CODE_BLOCK_PATTERN, Pattern.DOTALL);
		var matcher = pattern.matcher(block);

		if (matcher.find()) {
			// CODE names the inner group, so for {code:java}x{code} this returns x.
			return matcher.group(CODE);
		}

		pattern = Pattern.compile(NOFORMAT_BLOCK_PATTERN, Pattern.DOTALL);
		matcher = pattern.matcher(block);

		if (matcher.find()) {
			return matcher.group(CODE);
		}

		// The result is null when the input holds neither kind of block.
		return null;
	}
}
