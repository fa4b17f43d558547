package org.n52.security.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the value of the charset parameter of a content type such as
     *         <code>text/xml; charset=ISO-8859-1</code>, or null if there is none.
     */
    public static String getCharsetFromContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        // The first part is the mime type itself.
        for (int i = 1; i < parts.length; i++) {
            String[] param = parts[i].split("=", 2);
            // The parameter name is compared ignoring case.
            if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
                // Quotes are removed anywhere in the value, so charset="UTF-8" gives UTF-8.
                return param[1].trim().replace("\"", "");
            }
        }
        return null;
    }
}
