/*
 * The constructor creates a fresh 2048-bit RSA key pair and a self-signed client certificate that
 * carries a fixed application URI; after that the class only hands them out. Each new instance
 * therefore has its own key and certificate.
 */
package cn.talnezo.driver.opcua.service;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * 客户端证书: 启动时生成一个 RSA 密钥对和携带 application uri 的自签名证书
 */
public class KeyStoreLoader {

    /**
     * Written into the certificate and also returned by getApplicationURI, so the URI the client
     * declares matches its certificate.
     */
    private static final String APPLICATION_URI = "urn:talnezo:opcua:client";

    private final KeyPair clientKeyPair;

    private final X509Certificate clientCertificate;

    public KeyStoreLoader() {
        try {
            this.clientKeyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
            this.clientCertificate = new SelfSignedCertificateBuilder(clientKeyPair)
                    .setCommonName("TALNEZO-OPCUA-CLIENT-V4")
                    .setApplicationUri(APPLICATION_URI)
                    .build();
        } catch (Exception e) {
            // Turns any generation failure into an unchecked exception, so construction either
            // sets both fields or fails.
            throw new IllegalStateException("生成客户端证书失败", e);
        }
    }

    public String getApplicationURI() {
        return APPLICATION_URI;
    }

    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    public KeyPair getClientKeyPair() {
        return clientKeyPair;
    }
}
