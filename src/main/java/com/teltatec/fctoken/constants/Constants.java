/*
 * Shared names used by the token aspect: the classpath properties file and its key-file property,
 * the bearer header prefix, and the token claim keys.
 */
package com.teltatec.fctoken.constants;

public interface Constants {
    String PROPERTY_FILE= "tokenizer.properties";
	String AUTHORIZATION_HEADER= "Authorization";
    String AUTHORIZATION_BEARER= "Bearer ";
    
    String PEM_FILE_KEY = "crt.pem";
    String PEM_PASSWORD_KEY = "crt.password";
    
    String USER_ID_KEY = "userId";
    String FC_USER_ID_KEY = "fcUserId";
    String CSRF_KEY = "validCSRF";
}
