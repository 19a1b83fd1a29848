package de.galtevel.neckarquelle.classes.backend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values of a backend request, sent form-encoded as the POST body.
 */
public class PostValues {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void addPostValue(String name, String value) {
		values.put(name, value);
	}

	public String getPostValue(String name) {
		return values.get(name);
	}

	/**
	 * "name=value&..." with names and values URL-encoded as UTF-8.
	 */
	public String toEncodedString() throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (builder.length() > 0)
				builder.append('&');
			builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return builder.toString();
	}
}
