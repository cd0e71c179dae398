/*
 * Holds per-thread request values in a ThreadLocal map, created lazily on the first set and
 * dropped entirely by resetRequestMap.
 */
package com.teltatec.fctoken.context;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Component;

@Component("TokenizerAuthorizationContext")
public class AuthorizationContext {

	private static final ThreadLocal<Map<String, String>> requestCache = new ThreadLocal<Map<String, String>>();

	public void set(String key, String value) {
		if (requestCache.get() == null) {
			requestCache.set(new HashMap<String, String>());
		}
		requestCache.get().put(key, value);
	}

	public String get(String key) {
		// No map or an empty one yields an empty string; a missing key in a filled map yields
		// null.
		if (MapUtils.isEmpty(requestCache.get())) {
			return "";
		}
		return requestCache.get().get(key);
	}

	public void resetRequestMap() {
		requestCache.remove();
	}
}
