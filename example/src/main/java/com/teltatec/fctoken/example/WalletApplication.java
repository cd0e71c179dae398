/*
 * Starts a Spring Boot web app whose scan covers the library's package, which contains this one,
 * so the library's beans and aspect load alongside this controller. Its two endpoints are guarded
 * by @Tokenizer and return the caller's ids, and any AuthorizationException they throw becomes a
 * 401 JSON body.
 */
package com.teltatec.fctoken.example;

import com.teltatec.fctoken.annotation.Tokenizer;
import com.teltatec.fctoken.context.AuthorizationContext;
import com.teltatec.fctoken.exception.AuthorizationException;
import com.teltatec.fctoken.model.UserIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The caller's part: scan the library, guard two endpoints and answer its refusals with 401.
 */
@SpringBootApplication(scanBasePackages = "com.teltatec.fctoken")
@RestController
public class WalletApplication {

	@Autowired
	private AuthorizationContext context;

	public static void main(String[] args) {
		SpringApplication.run(WalletApplication.class, args);
	}

	/**
	 * Reading the balance needs no CSRF check, while transfer below asks for one.
	 */
	@GetMapping("/wallet/balance")
	@Tokenizer(validateCSRF = false)
	public Map<String, String> balance() {
		return ids();
	}

	@PostMapping("/wallet/transfer")
	@Tokenizer(validateCSRF = true)
	public Map<String, String> transfer() {
		return ids();
	}

	/**
	 * Holds one entry per UserIdentifier, in enum order kept by LinkedHashMap, each keyed and
	 * looked up by its toString name.
	 */
	private Map<String, String> ids() {
		Map<String, String> ids = new LinkedHashMap<String, String>();
		for (UserIdentifier id : UserIdentifier.values()) {
			ids.put(id.toString(), context.get(id.toString()));
		}
		return ids;
	}

	/**
	 * Declared inside this controller, so it handles refusals from this controller's own endpoints
	 * only.
	 */
	@ExceptionHandler(AuthorizationException.class)
	public ResponseEntity<Map<String, String>> refused(AuthorizationException ex) {
		Map<String, String> body = new LinkedHashMap<String, String>();
		body.put("errCode", ex.getErrCode());
		body.put("message", ex.getMessage());
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(body);
	}
}
