/*
 * Turns a stream holding an X.509 certificate into that certificate's public key through the JDK
 * certificate factory, consuming and closing the stream as it goes.
 */
package com.teltatec.fctoken.handler;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

/**
 * Reads the token issuer's X.509 certificate, in PEM, and gives its public key.
 */
public class KeyReader {

	/**
	 * Closes the stream whether or not the certificate can be read.
	 */
	public PublicKey publicKey(InputStream in) throws Exception {
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		} finally {
			in.close();
		}
	}
}
