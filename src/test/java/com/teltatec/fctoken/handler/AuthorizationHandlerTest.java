/*
 * Tests the tokenizer aspect end to end. Spring builds the library's beans plus a proxied Wallet,
 * and each test binds a mock request with an Authorization header to the current thread before
 * calling a guarded method through the proxy. Passing tokens let the method read ids from
 * AuthorizationContext, and failing ones are checked by their error code.
 */
package com.teltatec.fctoken.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.teltatec.fctoken.annotation.Tokenizer;
import com.teltatec.fctoken.context.AuthorizationContext;
import com.teltatec.fctoken.exception.AuthorizationException;
import com.teltatec.fctoken.model.UserIdentifier;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs the aspect as a caller joins it: a component scan of the library, AspectJ proxies, and a
 * bean with guarded methods. Tokens are signed with the key whose certificate tokenizer.properties
 * names.
 */
public class AuthorizationHandlerTest {

	@ComponentScan("com.teltatec.fctoken")
	@EnableAspectJAutoProxy
	static class Config {
		@Bean
		Wallet wallet() {
			return new Wallet();
		}
	}

	static class Wallet {
		@Autowired
		AuthorizationContext context;

		@Tokenizer(validateCSRF = false)
		public String balance() {
			return ids();
		}

		@Tokenizer(validateCSRF = true)
		public String transfer() {
			return ids();
		}

		/**
		 * Joins USERID and FCUSERID with a slash, so the test token gives "u-7/42", with the
		 * numeric fcUserId claim coming back as text.
		 */
		String ids() {
			return context.get(UserIdentifier.USERID.toString()) + "/" + context.get(UserIdentifier.FCUSERID.toString());
		}
	}

	private static Wallet wallet;
	private static AuthorizationContext context;
	private static Key issuerKey;

	@BeforeClass
	public static void setUp() throws Exception {
		AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Config.class);
		// The bean taken from the context is the proxy, so every call below goes through the
		// aspect.
		wallet = spring.getBean(Wallet.class);
		context = spring.getBean(AuthorizationContext.class);
		String pem = StreamUtils.copyToString(new ClassPathResource("test-key.pem").getInputStream(), StandardCharsets.US_ASCII);
		// Strips the PEM armour lines and all whitespace, then decodes the rest to DER, which must
		// be a PKCS#8 EC private key.
		byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[^-]+-----|\\s", ""));
		issuerKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	@After
	public void unbind() {
		// Unbinds the mock request so a later test never sees the previous request's header.
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * signWith picks the algorithm from the key, giving ECDSA for an EC key, and a negative
	 * expiresInMillis yields an already expired token.
	 */
	private static String token(Key key, String audience, long expiresInMillis, boolean validCsrf) {
		return Jwts.builder().setAudience(audience).claim("userId", "u-7").claim("fcUserId", 42)
				.claim("validCSRF", validCsrf).setExpiration(new Date(System.currentTimeMillis() + expiresInMillis))
				.signWith(key).compact();
	}

	private static void request(String authorization) {
		// The path is always /wallet/balance, whichever Wallet method runs, so audience checks are
		// made against it.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/wallet/balance");
		if (authorization != null) {
			request.addHeader("Authorization", authorization);
		}
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	private static void assertCode(String code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(AuthorizationException.class, call).getErrCode());
	}

	@Test
	public void goodTokenGivesTheIdsToTheMethodAndClearsThemAfter() {
		request("Bearer " + token(issuerKey, "/wallet", 60000, false));
		assertEquals("u-7/42", wallet.balance());
		// An empty string shows the aspect cleared the context once the method returned.
		assertEquals("", context.get(UserIdentifier.USERID.toString()));
		// This token lacks fcUserId and an expiry, and it is expected to fail with
		// NullPointerException, yet the context must still be cleared.
		request("Bearer " + Jwts.builder().setAudience("/wallet").claim("userId", "u-7").signWith(issuerKey).compact());
		assertThrows(NullPointerException.class, wallet::balance);
		assertEquals("", context.get(UserIdentifier.USERID.toString()));
	}

	@Test
	public void csrfIsCheckedOnlyWhereAsked() {
		request("Bearer " + token(issuerKey, "/wallet", 60000, false));
		assertCode("ER-1102", wallet::transfer);
		request("Bearer " + token(issuerKey, "/wallet", 60000, true));
		assertEquals("u-7/42", wallet.transfer());
	}

	@Test
	public void rejectsBadHeadersAndTokens() {
		// A missing header and a Basic scheme both give ER-1100, a foreign key gives ER-1101, and
		// a token expired a minute ago gives ER-1103.
		request(null);
		assertCode("ER-1100", wallet::balance);
		request("Basic " + token(issuerKey, "/wallet", 60000, false));
		assertCode("ER-1100", wallet::balance);
		request("Bearer " + token(Keys.keyPairFor(SignatureAlgorithm.ES256).getPrivate(), "/wallet", 60000, false));
		assertCode("ER-1101", wallet::balance);
		request("Bearer " + token(issuerKey, "/wallet", -60000, false));
		assertCode("ER-1103", wallet::balance);
		// "/wallet/bal" fails even though it is a string prefix of the path, while "/wallet"
		// passes.
		request("Bearer " + token(issuerKey, "/shop", 60000, false));
		assertCode("ER-1104", wallet::balance);
		request("Bearer " + token(issuerKey, "/wallet/bal", 60000, false));
		assertCode("ER-1104", wallet::balance);
	}

	@Test
	public void failsToBuildWithoutTheProperties() {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A loader with no parent sees only bootstrap classes, so tokenizer.properties cannot be
		// found.
		thread.setContextClassLoader(new ClassLoader(null) {});
		try {
			assertCode("ER-1105", AuthorizationHandler::new);
		} finally {
			thread.setContextClassLoader(loader);
		}
	}
}
