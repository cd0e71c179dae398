/*
 * Unchecked error for authorization failures that carries a code, a message and a retry flag. Each
 * constructor records the concrete runtime class as its cause class, and the code and message
 * pairs usually come from AuthorizationExceptionCodes.
 */
package com.teltatec.fctoken.exception;

public class AuthorizationException extends RuntimeException {
   
   private static final long serialVersionUID = 1L;
   private String errCode;
   private String errMsg;
   /**
    * Defaults to false; only setRetryable changes it.
    */
   private boolean retryable = false;

   private Class<? extends AuthorizationException> exceptionCause;

   /**
    * Wraps another throwable only, so errCode and errMsg stay null.
    */
   public AuthorizationException(final Throwable e) {
      super(e);
      // getClass gives the runtime class, so a subclass records itself rather than
      // AuthorizationException.
      this.setExceptionCause(this.getClass());
   }

   public AuthorizationException(final String errCode, final String message, final Throwable cause) {
      // errMsg is not set here, so getErrMsg returns null while getMessage still returns the
      // message.
      super(message, cause);
      this.setExceptionCause(this.getClass());
      this.errCode = errCode;
   }
   
   public AuthorizationException(final String errCode, final String errMsg) {
	  super(errMsg);
      this.setExceptionCause(this.getClass());
      this.errMsg = errMsg;
      this.errCode = errCode;
   }
   
   public AuthorizationException() {
      // The no-argument form means a generic failure: code ER-1100 with its UNAUTHORIZED message.
      this(AuthorizationExceptionCodes.UNAUTHORIZED.errCode(), AuthorizationExceptionCodes.UNAUTHORIZED.errMsg());
   }

   public String getErrCode() {
      return errCode;
   }

   public String getErrMsg() {
      return errMsg;
   }

   /**
    * @return the retryable
    */
   public boolean isRetryable() {
      return retryable;
   }

   /**
    * @return the exceptionCause
    */
   public Class<? extends AuthorizationException> getExceptionCause() {
      return exceptionCause;
   }

   /**
    * @param errCode
    *            the errCode to set
    */
   public void setErrCode(String errCode) {
      this.errCode = errCode;
   }

   /**
    * @param errMsg
    *            the errMsg to set
    */
   public void setErrMsg(String errMsg) {
      this.errMsg = errMsg;
   }

   /**
    * @param retryable
    *            the retryable to set
    */
   public void setRetryable(boolean retryable) {
      this.retryable = retryable;
   }

   /**
    * @param exceptionCause
    *            the exceptionCause to set
    */
   public void setExceptionCause(Class<? extends AuthorizationException> exceptionCause) {
      this.exceptionCause = exceptionCause;
   }

}
