/*
 * Fixed table of authorization error codes and their messages. The handler passes each pair to
 * AuthorizationException; for example, EXPIRED gives ER-1103 with its token-expired message.
 */
package com.teltatec.fctoken.exception;

public enum AuthorizationExceptionCodes {
   UNAUTHORIZED("ER-1100","Authorization Exception"),
   INVALIDTOKEN("ER-1101","Authorization Exception Invalid Token"),
   INVALIDCSRF("ER-1102","Authorization Exception CSRF Validation Failed"),
   EXPIRED("ER-1103","Authorization Exception Token Expired"),
   INVALIDRESOURCE("ER-1104","Authorization Exception Invalid Resource"),
   UNABLE_TO_READ_PUBLIC_KEY("ER-1105","Unable to read public key")   
   ;

   private AuthorizationExceptionCodes(String errCode, String errMsg) {
      this.errCode = errCode;
      this.errMsg = errMsg;
   }

   /**
    * Set once by the constructor and only read afterwards through the accessors.
    */
   private String errCode;
   private String errMsg;

   public String errCode() {
      return this.errCode;
   }

   public String errMsg() {
      return this.errMsg;
   }
}
