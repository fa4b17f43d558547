package org.n52.security.common.util;

import java.util.regex.Pattern;

/**
 * Matches a whole path against a pattern in which <code>*</code> stands for any run of
 * characters, none included, and every other character for itself.
 */
public class PathWildcardMatcher {
    private final Pattern m_pattern;

    public PathWildcardMatcher(String pattern, boolean caseSensitive) {
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append(".*").append(Pattern.quote(parts[i]));
        }
        m_pattern = Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    public boolean matches(String path) {
        return m_pattern.matcher(path).matches();
    }
}
