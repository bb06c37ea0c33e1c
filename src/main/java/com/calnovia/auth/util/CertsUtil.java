package com.calnovia.auth.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CertsUtil {

	public final static String certBegin = "-----BEGIN CERTIFICATE-----";
	public final static String certEnd = "-----END CERTIFICATE-----";

	/**
	 * Unwind a format containing the certificates (and certificate chain) into a list of X509certificate.
	 * The certs string could be in raw certificate format, in PEM format, or in Base64 encoded pkcs7 bag format
	 * 
	 * @param certs; A string that contains certificates. First certificate should be client's certificate followed
	 * 					 by certificates in the chain
	 * @return List of X509Certificate objects
	 * @throws CertificateException The parsing failed
	 * @throws IOException An I/O error occurred
	 */
	public static List<X509Certificate> certsFromString(String certs) throws CertificateException, IOException {

		List<X509Certificate> clientCertPathList = null;
		// Both the spaced and spaceless markers are mapped to the spaceless form, so a single
		// split covers both. The marker has no regex metacharacters, so split treats it literally.
		String certBeginNoSpace = certBegin.replace(" ", "");
		String certEndNoSpace = certEnd.replace(" ", "");
		if ((certs.contains(certBeginNoSpace) || certs.contains(certBegin))) {
			// PEM format
			String allCerts = certs;
			allCerts = allCerts.replace(certBegin, certBeginNoSpace);
		   allCerts =	allCerts.replace(certEnd, certEndNoSpace);
		   // Text before the first marker lands in splits[0], which the loop skips. Each later
		   // piece holds one certificate body.
		   String splits[] = allCerts.split(certBeginNoSpace);
		   
		   // An input that is only a begin marker splits into an empty array, and null is returned
		   // instead of a list.
		   if (splits == null || splits.length < 1) {
		   	return null;
		   }
		   
		   clientCertPathList = new ArrayList<X509Certificate>();
		   
		   for (int i = 1; i < splits.length; i++) {
		   	// The end marker and line breaks are removed so that only the Base64 body gets
		   	// decoded.
		   	String iSplit = splits[i].replace(certEndNoSpace, "").replace("\n", "").replace("\r", "");
		   	byte[] certBytes = Base64.decodeBase64(iSplit);
		   	
		   	CertificateFactory fact = CertificateFactory.getInstance("X.509");
		   	X509Certificate iCert = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(certBytes));
		   	
		   	clientCertPathList.add(iCert);
		   }
		   

		} else {

			// Raw format
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			// Not PEM: generateCertificates reads every certificate in the stream in order. The
			// list keeps that order, so the first entry is taken as the client's.
			InputStream certsStream = new ByteArrayInputStream(certs.getBytes(StandardCharsets.UTF_8));
			clientCertPathList = new ArrayList<X509Certificate>((Collection<? extends X509Certificate>) fact.generateCertificates(certsStream));
		}
		
		return clientCertPathList;
	}
	
    /**
     * Checks whether the given certificate was self-signed using
     * its public key.
     * @param cert The certificate that needs to be checked
     * @return <tt>true</tt> if self-signed; <tt>false</tt> otherwise.
     * @throws CertificateException 
     * @throws NoSuchProviderException 
     * @throws NoSuchAlgorithmException 
     */
    public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException{
        // Verifying with its own public key succeeds only when the certificate signed itself.
        // Other exceptions propagate to the caller.
        try {
            PublicKey key = cert.getPublicKey();
            cert.verify(key); //use public key to verify.
            return true;  
        } catch (SignatureException sigEx) { //if not self-signed this must be thrown
            return false;
        } catch (InvalidKeyException keyEx){
            return false;
        }
    }
}
