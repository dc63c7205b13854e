package org.birncommunity.sample.proxy;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.globus.common.CoGProperties;
import org.globus.gsi.CredentialException;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSContextImpl;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.ietf.jgss.GSSCredential;

/**
 * Loads the user's default local proxy credential: the file named by the X509_USER_PROXY system
 * property, else /tmp/x509up_u&lt;uid&gt;, as grid-proxy-init writes it (the proxy certificate, its
 * key in PKCS#8 form, then the rest of the chain).
 */
public class LocalCredentialHelper {

    static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]*)-----END \\1-----");

    /**
     * JGlobus offers only TLSv1 and SSLv3, which Java 17 and today's servers refuse. This makes its
     * GSI contexts use TLSv1.2; call it once, before the first credential or connection.
     */
    public static void useTls12() {
        try {
            Field protocols = GlobusGSSContextImpl.class.getDeclaredField("ENABLED_PROTOCOLS");
            protocols.setAccessible(true);
            Arrays.fill((String[]) protocols.get(null), "TLSv1.2");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot set the GSI TLS protocol", e);
        }
    }

    public GSSCredential getDefaultCredential() throws Exception {
        String proxyFile = CoGProperties.getDefault().getProxyFile();
        String pem = new String(Files.readAllBytes(Paths.get(proxyFile)), StandardCharsets.US_ASCII);
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        PrivateKey key = null;
        Matcher block = PEM.matcher(pem);
        while (block.find()) {
            byte[] der = Base64.getMimeDecoder().decode(block.group(2));
            if (block.group(1).equals("CERTIFICATE"))
                chain.add((X509Certificate) CertificateFactory.getInstance("X.509")
                          .generateCertificate(new ByteArrayInputStream(der)));
            else if (block.group(1).equals("PRIVATE KEY"))
                key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
        if (key == null || chain.isEmpty())
            throw new CredentialException("No proxy certificate and key in " + proxyFile);
        X509Credential credential = new X509Credential(key, chain.toArray(new X509Certificate[0]));
        credential.verify();
        return new GlobusGSSCredentialImpl(credential, GSSCredential.INITIATE_AND_ACCEPT);
    }
}
