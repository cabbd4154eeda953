package org.cyrelin.clarity.tools;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * The beans that SequencingFileFetcher is wired with, by the names its setters ask for.
 */
@Configuration
public class ClarityToolsConfiguration {

    /**
     * Reads the XML replies with JAXB. No status throws here: the fetcher judges it in
     * checkResponseOk, so that an unknown run or library is logged rather than thrown.
     */
    @Bean
    public RestTemplate clarityToolsRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
        return restTemplate;
    }

    @Bean
    public CloseableHttpClient clarityToolsFileFetchHttpClient() {
        return HttpClients.createSystem();
    }

    @Bean
    public SequencingFileFetcher sequencingFileFetcher() {
        return new SequencingFileFetcher();
    }
}
