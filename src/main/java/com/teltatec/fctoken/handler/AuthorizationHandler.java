/*
 * Spring AOP around advice that guards annotated methods by reading the bearer token from the
 * current servlet request and verifying it with a public key loaded once at construction. It
 * checks that the token audience covers the request URI and, when asked, checks the CSRF claim,
 * then stores the user ids in the thread's AuthorizationContext for the call. Failures surface as
 * AuthorizationException, and the context map is cleared after the advised method returns or
 * throws.
 */
package com.teltatec.fctoken.handler;

import com.teltatec.fctoken.annotation.Tokenizer;
import com.teltatec.fctoken.constants.Constants;
import com.teltatec.fctoken.context.AuthorizationContext;
import com.teltatec.fctoken.exception.AuthorizationException;
import com.teltatec.fctoken.exception.AuthorizationExceptionCodes;
import com.teltatec.fctoken.model.UserIdentifier;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.logstash.logback.encoder.org.apache.commons.lang.StringUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component("fcTokenInterceptor")
public class AuthorizationHandler {
	
	private static final Logger log = LoggerFactory.getLogger(AuthorizationHandler.class);
	@Autowired
	@Qualifier("TokenizerAuthorizationContext")
	private AuthorizationContext context;
	private PublicKey publicKey;
	/**
	 * Initialized before the constructor body runs, which getKey relies on.
	 */
	KeyReader keyreader= new KeyReader();
	
	/**
	 * Key loading happens at bean creation, so a missing properties file or key file fails startup
	 * rather than the first request.
	 */
	public AuthorizationHandler() throws Exception {
		// Get Public Key
		publicKey = getKey();
	}
	
	
	/**
	 * Binds the annotation instance to the api parameter, so each annotated method supplies its
	 * own validateCSRF flag.
	 */
	@Around("@annotation(api)")  
	public Object authorizeSession(ProceedingJoinPoint joinPoint, Tokenizer api) throws Throwable {
			HttpServletRequest httpRequest = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
			String token = getToken(httpRequest.getHeader(Constants.AUTHORIZATION_HEADER));
			String requestUri = httpRequest.getRequestURI();
			
			// Validate the token
			Claims body = validateToken(api.validateCSRF(), requestUri, token);
			// Validation runs before the try, so a rejected token throws before anything is stored
			// and there is nothing to clear.
			try {
				// Clearing runs even if a cast below or the method throws, so the next request on
				// this thread cannot see these ids.
				// Set user details 
				context.set(UserIdentifier.USERID.toString(), (String)body.get(Constants.USER_ID_KEY));
				// fcUserId must arrive as an integer claim; for example, 42 is stored as the
				// string "42" under the key FCUSERID.
				context.set(UserIdentifier.FCUSERID.toString(), String.valueOf((int)body.get(Constants.FC_USER_ID_KEY)));
				// Proceed with method
				return joinPoint.proceed();
			} finally{
				context.resetRequestMap();
			}
		}
	
	
	public  Claims validateToken(boolean isCsrfValidationRequired, String requestUri, String jwtToken) {
		Claims body = null;
		try {
			Jws<Claims> claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(jwtToken);
			body = claims.getBody();

		} catch (ExpiredJwtException ex) {
			log.error("JWT token token expired", ex);
			throw new AuthorizationException(AuthorizationExceptionCodes.EXPIRED.errCode(), AuthorizationExceptionCodes.EXPIRED.errMsg());

		} catch (Exception ex) {
			log.error("Failed to parse JWT token", ex);
			throw new AuthorizationException(AuthorizationExceptionCodes.INVALIDTOKEN.errCode(), AuthorizationExceptionCodes.INVALIDTOKEN.errMsg());

		}
		if (body == null) {
			throw new AuthorizationException();
		}
		// The audience is matched as a URI prefix ending at a path segment, so an audience of
		// /wallet accepts /wallet and /wallet/balance but not /walletadmin.
		String audience = body.getAudience();
		// A trailing slash is added to both sides; for example, audience /wallet/ and URI /wallet
		// compare /wallet/ with /wallet/ and pass.
		if(!(requestUri + "/").startsWith(audience.endsWith("/") ? audience : audience + "/")){
			log.error("Expected audience is {}", audience);
			throw new AuthorizationException(AuthorizationExceptionCodes.INVALIDRESOURCE.errCode(), AuthorizationExceptionCodes.INVALIDRESOURCE.errMsg());

		}
		// When CSRF checking is requested, the validCSRF claim has to be present as a boolean;
		// false yields ER-1102.
		if(isCsrfValidationRequired && !(boolean)body.get(Constants.CSRF_KEY)){
			throw new AuthorizationException(AuthorizationExceptionCodes.INVALIDCSRF.errCode(), AuthorizationExceptionCodes.INVALIDCSRF.errMsg());
		}
		return body;
	}
	
	private  String getToken(String authorization) throws AuthorizationException {
		if (StringUtils.isBlank(authorization) || !authorization.startsWith(Constants.AUTHORIZATION_BEARER)) {
			log.error("Invalid Authorization header");
			throw new AuthorizationException();

		}
		// Splits on single spaces, so "Bearer abc" gives ["Bearer", "abc"] and only the second
		// piece is returned.
		String[] strArr = authorization.split(" ");
		// Catches a header of just "Bearer ", which split turns into one element because trailing
		// empty strings are dropped.
		if (strArr.length < 2) {
			log.error("token not found in Authorization header: {}", authorization);
			throw new AuthorizationException();

		}
		return strArr[1].trim();

	}
	
	/**
	 * Reads the key file name from the crt.pem property of the classpath properties file, then
	 * builds the key from that classpath file's stream.
	 */
	private  PublicKey getKey() throws Exception {
	    InputStream in = null;
	    String publicKeyFile = null;
	    Properties prop;
	    try{
	        log.debug("properties file path is " + Constants.PROPERTY_FILE);
	        prop = new Properties();
	        in = new ClassPathResource(Constants.PROPERTY_FILE).getInputStream();
	        prop.load(in);
	        publicKeyFile =prop.getProperty(Constants.PEM_FILE_KEY);
	        log.debug("publicKeyFile is "+ publicKeyFile );
	    }
	    catch (Exception ex){
	    	log.error("fail to read private public.crt from resources, public key and application property file." ,ex);
	    	throw new AuthorizationException(AuthorizationExceptionCodes.UNABLE_TO_READ_PUBLIC_KEY.errCode(), AuthorizationExceptionCodes.UNABLE_TO_READ_PUBLIC_KEY.errMsg());
	    }
	    finally {
	    	if(in!=null){
	    		in.close();
	    	}
		}
	    return keyreader.publicKey(new ClassPathResource(publicKeyFile).getInputStream());
		
	}

}
