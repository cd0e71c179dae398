package com.teltatec.fctoken.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the around advice bind this annotation and read validateCSRF on each
 * call.
 */
@Target({ElementType.METHOD,  ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)

public @interface Tokenizer {
	
	/**
	 * 
	 * @return
	 * This method is to confirm whether csrf validation is required or not.
	 * 
	 */
	public boolean validateCSRF();

}
