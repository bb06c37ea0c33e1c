/*
 * Sends the same two requests once for each of four credentials providers and prints every
 * response. main builds each provider from classpath resources and passes it to run. run makes an
 * executor from the provider's request and response keys, then sends a GET with its query in the
 * URL and a POST with a JSON body, both to the provider's base URL. Providers run one after
 * another, and an exception from any of them ends main before the later ones run.
 */
package com.calnovia.example;

import com.calnovia.auth.client.HttpClientRequestExecutor;
import com.calnovia.auth.def.IRequest;
import com.calnovia.auth.def.IResponse;
import com.calnovia.auth.impl.HttpMethod;
import com.calnovia.auth.impl.HttpRequests;
import com.calnovia.auth.util.StringInputStream;
import com.calnovia.clientSDK.credentialsProviders.ADCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.AsymCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.EncryptedKeyPropFileCredentialsProvider;
import com.calnovia.clientSDK.credentialsProviders.PropFileCredentialsProvider;
import com.calnovia.clientSDK.def.ICredentialsProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Sends two requests to the service with the keys of each credentials provider, and prints each
 * verified answer. The keys and credentials files are those in stubs/keys.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Resources are looked up by name on this loader, and getResourceAsStream gives null when
        // one is missing.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        run("PropFileCredentialsProvider", new PropFileCredentialsProvider("credentials.properties"));
        run("EncryptedKeyPropFileCredentialsProvider", new EncryptedKeyPropFileCredentialsProvider(
                "client.p12", "changeit", "encrypted-credentials.properties", null, null));
        run("AsymCredentialsProvider", new AsymCredentialsProvider.AsymCredentialsProviderBuilder()
                .setJksInputStream(loader.getResourceAsStream("client.p12"))
                .setJksPassword("changeit")
                .setCredentialsInputStream(loader.getResourceAsStream("asym-credentials.properties"))
                .build());
        Properties ad = new Properties();
        // The stream is closed once loaded; a missing resource makes load throw
        // NullPointerException.
        try (InputStream in = loader.getResourceAsStream("ad-credentials.properties")) {
            ad.load(in);
        }
        // A key absent from the file reaches the provider as null.
        run("ADCredentialsProvider", new ADCredentialsProvider(ad.getProperty("serviceUrl"),
                ad.getProperty("userName"), ad.getProperty("password")));
    }

    /**
     * The executor for a provider: its key signs the requests, its response key verifies the
     * answers.
     */
    public static HttpClientRequestExecutor executor(ICredentialsProvider provider) {
        return new HttpClientRequestExecutor.HttpClientRequestExecutorBuilder()
                .setApiKey(provider.getApiKey())
                .setResponseApiKey(provider.getResponseApiKey())
                .build();
    }

    private static void run(String name, ICredentialsProvider provider) throws Exception {
        // One executor per provider, shared by its GET and POST.
        HttpClientRequestExecutor executor = executor(provider);
        IRequest query = HttpRequests.method(HttpMethod.GET)
                .url(provider.getBaseUrl() + "/accounts?owner=example&page=1")
                .build();
        print(name, executor.executeRequest(query));

        // The length passed is the UTF-8 byte count, which for this ASCII text is 19, the same as
        // its character count.
        String json = "{\"owner\":\"example\"}";
        IRequest body = HttpRequests.method(HttpMethod.POST)
                .url(provider.getBaseUrl() + "/accounts")
                .body(new StringInputStream(json), json.getBytes(StandardCharsets.UTF_8).length)
                .build();
        print(name, executor.executeRequest(body));
    }

    private static void print(String name, IResponse response) {
        System.out.println(name + ": " + response.getHttpStatus() + " " + response.getBody());
    }
}
