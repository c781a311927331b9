/*
 * Turns a ContentData item into display strings for metadata rows. A format key is chosen from the
 * item's ref type, em format and categories. That key's JSON array of template strings is read
 * from the "module_metadata_formats" client config. Each template's {token} placeholders are
 * filled through a TokenTranslator built for the same item. Every result holds at least
 * MIN_LIST_LENGTH entries, padded with empty strings.
 */
package com.symerex.client.connect.core.util.metadata;

import android.content.Context;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetadataFormatter {

	/**
	 * Lazy match takes the shortest text between braces, so "{a} {b}" yields the tokens a and b
	 * rather than one token spanning both.
	 */
	private static final Pattern tokenPattern = Pattern.compile("\\{(.+?)\\}");
	/**
	 * Shared, unmodifiable list of MIN_LIST_LENGTH empty strings returned when no format applies;
	 * unlike formatData's result it cannot be added to.
	 */
	private static final List<String> EMPTY_STRING_LIST = createEmptyList();
	
	public static final int MIN_LIST_LENGTH = 10;
	
	public static List<String> formatContentData(Context context, ContentData contentData) {
		final TokenTranslationMaps.TokenTranslator translator = TokenTranslationMaps.getTokenTranslator(context, contentData);
		final JSONArray format = getFormat(getKey(contentData));
		// A null key, a missing config table or a key absent from it all give the empty list
		// rather than null.
		return format != null ? formatData(format, translator) : EMPTY_STRING_LIST;
	}

	/**
	 * "series" and "program" map to themselves and any other ref type leaves the key null; a null
	 * ref type throws, since a switch on a String dereferences it.
	 */
	private static String getKey(final ContentData contentData) {
		String key = null;
		switch(contentData.getRefType()) {
		case "vod":
			if("clip".equals(contentData.getEmFormat())) {
				key = getVodClipKey(contentData.getCatList());
			} else if("episode".equals(contentData.getEmFormat())) {
				key = "episode";
			} else {
				key = "vod";
			}
			break;
			
		case "series":
			key = "series";
			break;
			
		case "program":
			key = "program";
			break;
		}

		return key;
	}
	
	/**
	 * Clips become "music" if any category is "music", else "clip", but only when
	 * MobiUtil.hasFirstItem accepts the list; otherwise they stay "vod".
	 */
	private static String getVodClipKey(final List<String> catList) {
		String key = "vod";
		
		if(MobiUtil.hasFirstItem(catList)) {
			if(catList.contains("music")) {
				key = "music";
			} else {
				key = "clip";
			}
		}
		
		return key;
	}

	private static JSONArray getFormat(final String key) {
		JSONArray format = null;
		
		if(MobiUtil.isValid(key)) {
			JSONObject formatsTable = ClientConfigManager.getInstance().getJSONObject("module_metadata_formats");

			if(formatsTable != null) {
				format = formatsTable.optJSONArray(key);
			}
		}
		
		return format;
	}
	
	private static List<String> formatData(final JSONArray format, final TokenTranslationMaps.TokenTranslator translator) {
		// Formats each template in order; a three-entry array gives three formatted strings
		// followed by seven empty ones.
		List<String> result = new ArrayList<>(Math.max(format.length(), MIN_LIST_LENGTH));
		
		for(int i = 0; i < format.length(); ++i) {
			String formatString = format.optString(i);
			if(formatString != null) {
				result.add(formatString(formatString, translator));
			}
		}
		
		padListTo(result, MIN_LIST_LENGTH);
		
		return result;
	}
	
	private static void padListTo(List<String> list, int length) {
		if(list.size() < length) {
			final int padNeeded = length - list.size();
			for(int i = 0; i < padNeeded; ++i) {
				list.add("");
			}
		}
	}

	/**
	 * Only text up to and including each replaced token reaches the buffer, and no tail is
	 * appended, so a template without tokens yields "". Example: "{title} | {genre} | {year}" with
	 * an empty genre gives "Title2001", because matching restarts at {year} and the text around
	 * the genre token is dropped.
	 */
	private static String formatString(String formatString, final TokenTranslationMaps.TokenTranslator translator) {
		String result;
		
		if(formatString != null && formatString.length() != 0) {
			final StringBuffer metaStringBuffer = new StringBuffer();
			
			final Matcher m = tokenPattern.matcher(formatString);
			while (m.find()) {
			    final String key = m.group(1);
			    if(key != null) {
				    final String value = translator.call(key);

					if(value != null && value.length() > 0) {
						// quoteReplacement keeps any $ or \ in a value literal instead of being
						// read as a group reference.
						m.appendReplacement(metaStringBuffer, Matcher.quoteReplacement(value));
					} else if(m.find()) {
						// A token without a value is dropped along with its surrounding text; matching resumes at the next token
						final int matchStart = m.start();
						formatString = formatString.substring(matchStart);
						m.reset(formatString);
					}
			    }
			}

			result = metaStringBuffer.toString();
			
		} else {
			result = "";
		}
		
		return result;
	}
	
	private static List<String> createEmptyList() {
		final List<String> emptyList = new ArrayList<>(MIN_LIST_LENGTH);
		padListTo(emptyList, MIN_LIST_LENGTH);
		return Collections.unmodifiableList(emptyList);
	}
}
