/*
 * Declares a chained API that describes one expected HTTP request and the reply to send for it.
 * expect() returns an Expect builder, and each of its calls adds a check on the method, headers,
 * parameters or body. respondWith() returns a Respond builder that sets the status, headers and
 * content. Validator lets a test run its own check, reading headers and parameters through
 * KeyValueMap.
 */
package org.n52.security.support.net.test;

import java.io.InputStream;
import java.util.Collection;

public interface AssertionDefinition {

    public interface KeyValueMap {
        public Object get(String key);
        public String getAsString(String key);
        public Collection<String> getKeys();
    }

    public interface Content {
        public InputStream asStream(String mimeType);
    }

    public interface Expect {
        public Expect method(String name);
        public Expect header(String name, String ... values);
        public Expect headers(String ... nameAndValues);
        public Expect notHeader(String name, String ... values);
        public Expect notHeaders(String ... nameAndValues);
        public Expect contentType(String type);
        public Expect parameter(String name, String ... values);
        public Expect parameters(String ... nameAndValues);
        public Expect notParameter(String name, String ... values);
        public Expect notParameters(String ... nameAndValues);
        public Expect noParameters();
        public Expect contentEquals(String content);
        public Expect contentEqualsFile(String classPathLocation);
        public Expect contentEqualsFile(String classPathLocation, Class<?> aTestClass);
        public Expect contentEqualsFile(String classPathLocation, ClassLoader classloader);
        public Expect that(Validator validator);
    }

    public interface Validator {
        /**
         * Parameter keys under which the request body is looked up, once as text and once as raw
         * bytes.
         */
        public static final String PARAM_BODY_STRING = "body_content";
        public static final String PARAM_BODY_BYTES = "body_raw";

        /**
         * The implementation here catches what this throws and collects it, so a failure does not
         * stop the other checks.
         */
        public void verify(String method, KeyValueMap header, KeyValueMap params);
    }

    public interface Respond {
        public Respond status(int code);
        public Respond contentType(String type);
        public Respond header(String name, String ... values);
        public Respond headers(String ... nameAndValues);
        public Respond noContent();
        public Respond content(String content);
        public Respond content(Content content);
        public Respond file(String classPathLocation);
        public Respond file(String classPathLocation, Class<?> aTestClass);
        public Respond file(String classPathLocation, ClassLoader classloader);
    }

    public Expect expect();
    public Respond respondWith();
}
