/*
 * Holds, for one path pattern and optionally one request position, the checks a test expects of an
 * incoming HTTP request and the reply to return as a NanoHTTPD.Response. Tests fill it through the
 * Expect and Respond builders: these add Expectation objects to a shared list and lazily create
 * one ConfiguredResponse. For each request, verifyExpectations has to run before canRespond and
 * createResponse, because it advances the request counter they read. Failed checks are collected
 * instead of thrown. getErrors returns them afterwards, or reports that the path was never called.
 */
package org.n52.security.support.net.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.n52.security.common.util.PathWildcardMatcher;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class NanoHTTPDAssertionDefinition implements AssertionDefinition {
    private final PathWildcardMatcher m_path;

    /**
     * Count of verifyExpectations and registerIllegalPathError calls so far; zero means the path
     * was never requested.
     */
    private int m_requestCounter = 0;
    /**
     * Zero-based position, among the calls counted here, of the request this definition applies
     * to; -1 applies it to every request.
     */
    private final int m_requestIndex;
    private final String m_pathString;

    /**
     * Filled by the Expect builder in call order, and verified in that same order.
     */
    private final List<Expectation> m_expectations = new ArrayList<Expectation>();
    /**
     * Failures caught during verification, kept so that one failing check does not hide the
     * others.
     */
    private final List<Throwable> m_errors = new ArrayList<Throwable>();
    /**
     * Stays null until a Respond builder method is called; canRespond relies on that.
     */
    private ConfiguredResponse m_response;

    public NanoHTTPDAssertionDefinition(String path, int requestIndex) {
        m_requestIndex = requestIndex;
        m_pathString = path;
        m_path = new PathWildcardMatcher(path, true);
    }

    public int getRequestIndex() {
        return m_requestIndex;
    }

    public String getPath() {
        return m_pathString;
    }

    public boolean matches(String path) {
        return m_path.matches(path); 
    }

    public List<Throwable> getErrors() {
        // Both counter increments come before any error is added, so a zero count also means the
        // error list is empty.
        if(m_requestCounter == 0) {
            return Collections.<Throwable>singletonList(new AssertionError("path <"+getPath()+"> was registered but never called!"));
        }
        return m_errors;
    }

    /**
     * Reads the counter, so verifyExpectations must already have run for the current request.
     */
    public boolean canRespond() {
        return m_response != null && isMatchingRequest();
    }

    public boolean verifyExpectations(String uri, String method, Properties header, Properties params) {
        // Counted before the index check, so the first call sees position 0, the second position
        // 1, and so on.
        m_requestCounter++;
        // Returns false both for a request at another position and for a matching request when no
        // expectations were added.
        if(isMatchingRequest() && !m_expectations.isEmpty()) {
            for(Expectation expectation : m_expectations) {
                try {
                    expectation.verify(method, header, params);
                }
                catch(Throwable e) {
                    m_errors.add(e);
                }
            }
            return true;
        }
        return false;
    }

    private boolean isMatchingRequest() {
        // The counter already includes the current request, so subtracting one gives its
        // zero-based position. Example: m_requestIndex 1 matches only while m_requestCounter is 2.
        int requestIndex = m_requestCounter-1;
        return (requestIndex == m_requestIndex || m_requestIndex == -1);
    }

    public NanoHTTPD.Response createResponse(String uri, String method, Properties header, Properties params) {
        // Needs a configured response; only after canRespond returned true is m_response known to
        // be set, otherwise this throws NullPointerException.
        return m_response.build();
    }

    public void registerIllegalPathError() {
        // Counted as called, so that getErrors reports this error instead of "never called".
        m_requestCounter++;
        // Unlike verifyExpectations, this adds an error whatever the request position.
        m_errors.add(new AssertionError("path <"+getPath()+"> was called but no expectation or respond registered!"));
    }

    private abstract static class Expectation {
        /**
         * Implementations report a failed check by throwing, here through JUnit assertions.
         */
        public abstract void verify(String method, Properties header, Properties params);

        /**
         * Header names are matched without regard to case. Returns the given name if none matches,
         * which then finds no value; the first match found in key set order wins.
         */
        protected String getPropertyNameIgnoreCase(Properties props, String name) {
            for(Object key : props.keySet()) {
                if(((String)key).equalsIgnoreCase(name)) {
                    return (String)key;
                }
            }
            return name;
        }

        @SuppressWarnings("unchecked")
        protected boolean hasPropertyValues(String name, String[] expectedValues, Properties props) {
            // A value is either a String, which is wrapped so both sides compare as lists, or
            // another object compared as is. Values must match in number and order: expected {"a"}
            // matches "a" or [a], but {"a","b"} does not match [b, a]. A missing name gives null,
            // which never equals the list.
            Object values = props.get(name);
            if(values instanceof String) {
                values = Collections.<String>singletonList((String)values);
            }

            return Arrays.asList(expectedValues).equals(values);
        }

        @SuppressWarnings("unchecked")
        protected boolean hasOneOfPropertyValues(String name, String[] expectedValues, Properties props) {
            Object values = props.get(name);
            // A missing name counts as having no values, so the check gives false.
            if(values == null) {
                values = Collections.emptyList();
            }

            if(values instanceof String) {
                values = Collections.<String>singletonList((String)values);
            }

            // True as soon as any one expected value is present; an empty expectedValues array
            // gives false.
            for(String expectedValue : expectedValues) {
                if(((Collection<String>)values).contains(expectedValue)) {
                    return true;
                }
            }

            return false;
        }
    }

    private static class ParameterExpectation extends Expectation {
        private String m_name;
        private String[] m_values;

        public ParameterExpectation(String name, String[] values) {
            super();
            this.m_name = name;
            this.m_values = values;
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            // expect().parameter("a", "1") passes only if the request carries exactly the single
            // value "1" for a.
            assertTrue("expect parameter '"+m_name+"' "
                    +"with values '"+Arrays.toString(m_values)+"' but found '"+params.get(m_name)+"'",
                    hasPropertyValues(m_name,m_values,params));
        }
    }

    private static class NotParameterExpectation extends Expectation {
        private String m_name;
        private String[] m_values;

        public NotParameterExpectation(String name, String[] values) {
            super();
            this.m_name = name;
            this.m_values = values;
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            // Fails if any listed value is present; other values under the same name are allowed.
            assertFalse("found not expected parameter '"+this.m_name+"' " +
                    "with values '"+ Arrays.toString(this.m_values)+"' " +
                    "found value '"+params.get(this.m_name)+"'",
                hasOneOfPropertyValues(this.m_name,this.m_values,params));
        }
    }

    private static class NoParametersExpectation extends Expectation {

        public NoParametersExpectation() {
            super();
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            assertTrue("expected no parameters but found: '"+params+"'",
                    params.isEmpty());
        }
    }

    private static class HeaderExpectation extends Expectation {
        private String m_name;
        private String[] m_values;

        public HeaderExpectation(String name, String[] values) {
            super();
            this.m_name = name;
            this.m_values = values;
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            // The name is resolved case-insensitively before the lookup, and the message shows
            // both the expected and the found name.
            String name = getPropertyNameIgnoreCase(header, this.m_name);
            assertTrue("expect header '"+this.m_name+"' "
                    +"with values '"+ Arrays.toString(this.m_values)+"' "
                    +"but found '"+name+"' : '"+header.get(name)+"'",
                    hasPropertyValues(name, this.m_values, header));
        }
    }

    private static class NotHeaderExpectation extends Expectation {
        private String m_name;
        private String[] m_values;

        public NotHeaderExpectation(String name, String[] values) {
            super();
            this.m_name = name;
            this.m_values = values;
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            // Same name resolution as HeaderExpectation, but this fails when any listed value is
            // found.
            String name = getPropertyNameIgnoreCase(header, this.m_name);
            assertFalse("found not expected header '"+this.m_name+"' "
                    +"with values '"+Arrays.toString(this.m_values)+"' "
                    +"but found '"+name+"' : '"+header.get(name)+"'",
                    hasOneOfPropertyValues(name,this.m_values,header));
        }
    }

    private static class MethodExpectation extends Expectation {
        private String m_method;

        public MethodExpectation(String method) {
            super();
            // Only the expected name is upper-cased; the received method is compared as given, so
            // method("get") passes for "GET" but not for "get".
            this.m_method = method.toUpperCase();
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            assertEquals("expected method '"+this.m_method+"' " +
                    "but found '"+method+"'", this.m_method, method);
        }
    }

    /**
     * Expects the PARAM_BODY_STRING parameter to hold exactly the given text as its single value.
     */
    public static class StringContentExpectation extends ParameterExpectation {

        public StringContentExpectation(String content) {
            super(Validator.PARAM_BODY_STRING,new String[]{content});
        }

    }

    public static class FileExpectation extends Expectation {
        private String m_fileLocation;
        private ClassLoader m_classloader;

        public FileExpectation(String fileLocation, ClassLoader classloader) {
            super();
            this.m_fileLocation = fileLocation;
            this.m_classloader = classloader;
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            // The body is read from the parameters in both forms: bytes for the comparison, text
            // only for the failure message.
            byte[] body = (byte[])params.get(Validator.PARAM_BODY_BYTES);
            String txtBody = (String)params.get(Validator.PARAM_BODY_STRING);

            InputStream in = m_classloader.getResourceAsStream(m_fileLocation);
            // fail throws, so a missing resource ends verification here.
            if(in == null) {
                fail("content body compare file '"+m_fileLocation+"' could not be found!");
            }

            // Files ending in .xml are compared as parsed and re-serialized documents, other files
            // byte by byte.
            if(m_fileLocation.endsWith(".xml")) {
                compareXml(body, in, txtBody);
            }
            else {
                compare(body, in, txtBody);
            }
        }

        private void compareXml(byte[] body, InputStream in, String txtBody) {
            try {
                // Both sides pass through the same parser and serializer, and then their strings
                // are compared.
                Document requestContent = toDom(new ByteArrayInputStream(body));
                Document expectedContent = toDom(in);

                String requestString = DOMSerializer.createNew().serializeToString(requestContent);
                String expectedString = DOMSerializer.createNew().serializeToString(expectedContent);

                assertEquals("expected that xml content is equal to file '"+m_fileLocation+"' " +
                        "but they differ!", expectedString, requestString);
            }
            finally {
                // The resource stream is closed even when parsing or the assertion fails; a close
                // error is ignored so that it cannot replace the assertion.
                try { in.close(); } catch(IOException e) {}
            }
        }

        private Document toDom(InputStream in) {
            return DOMParser.createNew().parse(new InputSource(in));
        }

        private void compare(byte[] body, InputStream in, String txtBody) {
            try {
                try {
                    int col = 0;
                    int row = 0;
                    int count = 0;
                    int current = 0;
                    // Stops at the end of either side. Because in.read() runs before the length
                    // check, when the body runs out one more file byte is read and kept in
                    // current.
                    while ((current = in.read()) > -1 && count < body.length) {
                        byte sendedByte = body[count];
                        // read() returns 0 to 255 while the body holds signed bytes, so the file
                        // byte is cast first: 0xFF reads as 255 and compares as -1.
                        assertEquals("expected that content is equal to file '"+m_fileLocation+"' " +
                                "but bytes at col:"+col+" and row:"+row+" differ! " +
                                "Text request content is: \n"+txtBody+"\n",(byte)current,sendedByte);

                        // row counts the newlines seen and col restarts at each one; both only
                        // feed the failure message.
                        if(current == '\n') {
                            row++;
                            col = 0;
                        }

                        count++;
                        col++;
                    }

                    // current is not -1 when a file byte was read after the body ended. Example:
                    // with body "ab" and file "abc", 'c' is read after two matches, the loop ends
                    // on count, and this fails.
                    if(current != -1) {
                        fail("expected that content is equal to file '"+m_fileLocation+"' " +
                            "but file size is bigger as content length. Conent length is: "+body.length);
                    }

                    // Reached when the file ended first; count is then the number of bytes
                    // compared.
                    if(count < body.length) {
                        fail("expected that content is equal to file '"+m_fileLocation+"' " +
                                "but content length size is bigger as file size. " +
                                    "Conent length is: "+body.length+" file length is: "+count);
                    }
                }
                catch(IOException e) {
                    fail("expected that content is equal to file '"+m_fileLocation+"' " +
                            "but there was an error in reading the file! " +e);
                }
            }
            finally {
                try { in.close(); } catch(IOException e) {}
            }
        }
    }

    private static class ValidatorExpectation extends Expectation {
        private Validator validator;

        public ValidatorExpectation(Validator validator) {
            super();
            if(validator == null) {
                throw new IllegalArgumentException("<validator> must not null!");
            }
            this.validator = validator;
        }

        @Override
        public void verify(String method, Properties header, Properties params) {
            // Headers and parameters are wrapped in KeyValueMap views over the same Properties
            // objects.
            validator.verify(method, new PropertiesKeyValueMap(header), new PropertiesKeyValueMap(params));
        }
    }


    private static class ConfiguredResponse {
        /**
         * Status line that is sent when status() was never called.
         */
        private String m_status = "200 OK";
        /**
         * Names are case-insensitive, so a later header with the same name in any case replaces
         * the earlier values.
         */
        private Map<String,String[]> m_headers = new TreeMap<String,String[]>(String.CASE_INSENSITIVE_ORDER);
        private Content m_content = null;

        public ConfiguredResponse() {
            super();
        }

        public void addHeader(String name, String[] values) {
            m_headers.put(name, values);
        }

        public void setContent(Content provider) {
            m_content = provider;
        }

        public void setStatus(int code) {
            this.m_status = toStatusLine(code);
        }

        public NanoHTTPD.Response build() {
            // A copy, so that getMimeType can remove content-type without changing the configured
            // headers.
            Map<String,String[]> headers = new TreeMap<String,String[]>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(m_headers);
            String mimeType = getMimeType(headers);

            NanoHTTPD.Response response = new NanoHTTPD.Response(m_status, mimeType, createContentStream(mimeType));
            response.addHeader(headers);
            return response;
        }

        /**
         * Removes content-type from the given copy of the header map so it is sent once, as the
         * response mime type, instead of also as a header. The configured headers stay as they
         * are, so every build() carries them.
         */
        private String getMimeType(Map<String,String[]> headers) {
            // Only the first value is used; an absent or empty entry keeps the default.
            String[] mime = headers.remove("content-type");
            String mimeType = "text/plain;charset=UTF-8";
            if(mime != null && mime.length > 0) {
                mimeType = mime[0];
            }
            return mimeType;
        }

        /**
         * With no content set, a null stream is passed to the response.
         */
        private InputStream createContentStream(String mimeType) {
            if(m_content != null) {
                return m_content.asStream(mimeType);
            }
            return null;
        }

        /**
         * Only the listed codes are known; any other code throws as soon as status() is called,
         * not when the response is built.
         */
        private String toStatusLine(int code) {
            switch(code) {
                case 200:
                    return "200 OK";
                case 206:
                    return "206 Partial Content";
                case 301:
                    return "301 Moved Permanently";
                case 302:
                    return "302 Moved Temporarily";
                case 303:
                    return "303 See Other";
                case 400:
                    return "400 Bad Request";
                case 403:
                    return "403 Forbidden";
                case 404:
                    return "404 Not Found";
                case 416:
                    return "416 Requested Range Not Satisfiable";
                case 501:
                    return "501 Not Implemented";
                case 500:
                    return "500 Internal Server Error";
                case 201:
                    return "201 Created";
                default:
                   throw new IllegalArgumentException("code <"+code+"> currently not supported by test server!");
            }
        }
    }

    @Override
    public Expect expect() {
        // Each call on the returned builder adds to this definition's m_expectations, so repeated
        // expect() calls share one list.
        return new Expect() {

            @Override
            public Expect parameters(String... nameAndValues) {
                // Reads the array as name, value pairs and advances i twice per pass; each pair
                // adds one expectation with a single value. Example: ("a","1","b","2") adds a=[1]
                // and b=[2]. An odd length makes ++i read past the end and throw
                // ArrayIndexOutOfBoundsException.
                for(int i=0;i<nameAndValues.length;i++) {
                    parameter(nameAndValues[i], nameAndValues[++i]);
                }
                return this;
            }

            @Override
            public Expect parameter(String name, String ... values) {
                m_expectations.add(new ParameterExpectation(name, values));
                return this;
            }

            @Override
            public Expect notParameters(String... nameAndValues) {
                // Same pairing as parameters(), but each pair adds a NotParameterExpectation.
                for(int i=0;i<nameAndValues.length;i++) {
                    notParameter(nameAndValues[i], nameAndValues[++i]);
                }
                return this;
            }

            @Override
            public Expect notParameter(String name, String ... values) {
                m_expectations.add(new NotParameterExpectation(name, values));
                return this;
            }

            @Override
            public Expect noParameters() {
                m_expectations.add(new NoParametersExpectation());
                return this;
            }

            @Override
            public Expect notHeaders(String... nameAndValues) {
                // Same pairing as parameters(), with one NotHeaderExpectation per pair.
                for(int i=0;i<nameAndValues.length;i++) {
                    notHeader(nameAndValues[i], nameAndValues[++i]);
                }
                return this;
            }

            @Override
            public Expect notHeader(String name, String ... values) {
                m_expectations.add(new NotHeaderExpectation(name, values));
                return this;
            }
            @Override
            public Expect method(String name) {
                m_expectations.add(new MethodExpectation(name));
                return this;
            }
            @Override
            public Expect headers(String ... nameAndValues) {
                // Same pairing as parameters(), with one HeaderExpectation per pair.
                for(int i=0;i<nameAndValues.length;i++) {
                    header(nameAndValues[i], nameAndValues[++i]);
                }
                return this;
            }
            @Override
            public Expect header(String name, String ... values) {
                m_expectations.add(new HeaderExpectation(name, values));
                return this;
            }
            @Override
            public Expect contentType(String type) {
                // The header lookup ignores case, so this lowercase name also matches a
                // Content-Type header.
                return header("content-type", type);
            }
            @Override
            public Expect contentEquals(String content) {
                m_expectations.add(new StringContentExpectation(content));
                return this;
            }

            @Override
            public Expect contentEqualsFile(String classPathLocation) {
                // The loader is captured now, from the thread that registers the expectation; the
                // file itself is looked up only when a request is verified.
                return contentEqualsFile(classPathLocation, Thread.currentThread().getContextClassLoader());
            }

            @Override
            public Expect contentEqualsFile(String classPathLocation, Class<?> aTestClass) {
                // Relative paths are resolved against the test class's package, e.g. "a.xml" in
                // package x.y becomes "x/y/a.xml". A leading "/" names a location from the class
                // path root, as in Class.getResource, and is dropped for the class loader.
                if(!classPathLocation.startsWith("/")) {
                    classPathLocation = aTestClass.getPackage().getName().replace(".", "/")+"/"+classPathLocation;
                } else {
                    classPathLocation = classPathLocation.substring(1);
                }
                return contentEqualsFile(classPathLocation, aTestClass.getClassLoader());
            }

            @Override
            public Expect contentEqualsFile(String classPathLocation, ClassLoader classloader) {
                // Because the resource is looked up during verification, a wrong location shows up
                // as a collected error rather than an exception here.
                m_expectations.add(new FileExpectation(classPathLocation, classloader));
                return this;
            }

            @Override
            public Expect that(Validator validator) {
                // A null validator is rejected right here with IllegalArgumentException.
                m_expectations.add(new ValidatorExpectation(validator));
                return this;
            }
        };
    }

    @Override
    public Respond respondWith() {
        // Every call configures the single lazily created ConfiguredResponse, so calling
        // respondWith() again adds to the same reply.
        return new Respond() {

            @Override
            public Respond status(int code) {
                getResponse().setStatus(code);
                return this;
            }
            @Override
            public Respond contentType(String type) {
                // Stored like any other header; build() later removes it and uses its first value
                // as the mime type.
                header("Content-Type", type);
                return this;
            }
            @Override
            public Respond headers(String ... nameAndValues) {
                for(int i=0;i<nameAndValues.length;i++) {
                    header(nameAndValues[i], nameAndValues[++i]);
                }
                return this;
            }
            @Override
            public Respond header(String name, String ... values) {
                getResponse().addHeader(name, values);
                return this;
            }
            @Override
            public Respond noContent() {
                // Sets empty text content, which differs from never setting content, where the
                // body stream stays null.
                return content("");
            }
            @Override
            public Respond content(String content) {
                return content(new StringContent(content));
            }
            @Override
            public Respond content(Content content) {
                getResponse().setContent(content);
                return this;
            }

            @Override
            public Respond file(String classPathLocation) {
                return file(classPathLocation, Thread.currentThread().getContextClassLoader());
            }

            @Override
            public Respond file(String classPathLocation, Class<?> aTestClass) {
                // Same path rule as contentEqualsFile with a class: a relative path is prefixed
                // with the package path, and a leading slash is dropped.
                if(!classPathLocation.startsWith("/")) {
                    classPathLocation = aTestClass.getPackage().getName().replace(".", "/")+"/"+classPathLocation;
                } else {
                    classPathLocation = classPathLocation.substring(1);
                }
                return file(classPathLocation, aTestClass.getClassLoader());
            }

            @Override
            public Respond file(String classPathLocation, ClassLoader classloader) {
                // Looked up at once, so a missing file throws during configuration; the found URL
                // is handed to URLContent.
                URL url = classloader.getResource(classPathLocation);
                if(url == null) {
                    throw new IllegalArgumentException("file at classpath location <"+classPathLocation+"> not found!");
                }

                getResponse().setContent(new URLContent(url));
                return this;
            }
        };
    }

    private ConfiguredResponse getResponse() {
        // Created on first use; that is what lets canRespond return true.
        if(m_response == null) {
            m_response = new ConfiguredResponse();
        }
        return m_response;
    }

    private static class PropertiesKeyValueMap implements KeyValueMap {

        private Properties props;

        public PropertiesKeyValueMap(Properties props) {
            this.props = props;
        }

        @Override
        public Object get(String key) {
            // Returns the raw value, which may be a list or a byte array rather than a String.
            return props.get(key);
        }

        @Override
        public String getAsString(String key) {
            // Properties.getProperty gives null for values that are not Strings, such as the raw
            // body bytes.
            return props.getProperty(key);
        }

        @Override
        public Collection<String> getKeys() {
            // stringPropertyNames lists only keys whose key and value are both Strings, so entries
            // holding lists or bytes are left out.
            return props.stringPropertyNames();
        }

    }
}
