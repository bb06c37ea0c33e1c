/*
 * Checks that CertsUtil.certsFromString reads a PEM chain in file order even when other text comes
 * before it, and that it returns the same certificates from a Base64 PKCS7 block built out of that
 * chain.
 */
package com.calnovia.auth.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CertsUtilTest {

    @Test
    public void readsPemInOrderAndRawPkcs7Text() throws Exception {
        String pem = new String(getClass().getClassLoader().getResourceAsStream("server-chain.pem").readAllBytes(), StandardCharsets.UTF_8);
        // The leading label line has to be skipped, and the order of the PEM blocks is kept: the
        // leaf first, then its CA.
        List<X509Certificate> fromPem = CertsUtil.certsFromString("server chain\n" + pem);
        assertEquals(2, fromPem.size());
        assertEquals("CN=localhost,O=Calnovia Test", fromPem.get(0).getSubjectX500Principal().getName());
        assertEquals("CN=Calnovia Test CA,O=Calnovia Test", fromPem.get(1).getSubjectX500Principal().getName());

        String pkcs7 = "-----BEGIN PKCS7-----\n"
                + Base64.encodeBase64String(CertificateFactory.getInstance("X.509").generateCertPath(fromPem).getEncoded("PKCS7"))
                + "\n-----END PKCS7-----\n";
        // Compared as sets because the order in which PKCS7 gives back the certificates is not
        // checked.
        assertEquals(new HashSet<>(fromPem), new HashSet<>(CertsUtil.certsFromString(pkcs7)));
    }
}
