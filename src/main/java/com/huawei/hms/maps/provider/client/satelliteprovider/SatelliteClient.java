/*
 * Fetches satellite information through one shared client instance. requestSatellite gets the
 * lazily created holder instance, builds an empty request DTO for the satellite URL and runs
 * fetchResponse through the executor from createExecutor. A ClientException from doRequest becomes
 * a SatelliteResponseDTO carrying the exception's return info, so failures come back as a response
 * rather than being thrown. setRequestParams adds client version, API key, JSON content type, host
 * and, when present, user agent to a request.
 */
package com.huawei.hms.maps.provider.client.satelliteprovider;

import android.text.TextUtils;

import com.huawei.hms.maps.foundation.cache.ConfigCache;
import com.huawei.hms.maps.foundation.client.BaseClient;
import com.huawei.hms.maps.foundation.client.ClientException;
import com.huawei.hms.maps.foundation.client.ClientRequest;
import com.huawei.hms.maps.foundation.consts.UrlConstants;
import com.huawei.hms.maps.foundation.dto.BaseResponseDTO;
import com.huawei.hms.maps.provider.client.satelliteprovider.dto.SatelliteRequestDTO;
import com.huawei.hms.maps.provider.client.satelliteprovider.dto.SatelliteResponseDTO;

/**
 * Transaction Client that queries Satellite information
 *
 */
public class SatelliteClient extends BaseClient {
    private SatelliteClient() {
    }

    /**
     * Invoke satellite request
     *
     * @return satellite response
     */
    public static SatelliteResponseDTO requestSatellite() {
        return getInstance().sendRequest();
    }

    private static SatelliteClient getInstance() {
        return SatelliteClientHolder.instance;
    }

    /**
     * Satellite clientHolder
     *
     */
    static class SatelliteClientHolder {
        /**
         * Created when SatelliteClientHolder is first initialized, which happens on the first
         * getInstance call; JVM class initialization makes this single creation thread-safe.
         */
        private static final SatelliteClient instance = new SatelliteClient();
    }

    private SatelliteResponseDTO sendRequest() {
        SatelliteRequestDTO dto = new SatelliteRequestDTO();
        final ClientRequest request = new ClientRequest<>(UrlConstants.SATELLITE_URL, dto);
        return createExecutor(request).execute(() -> fetchResponse(request));
    }

    private Object fetchResponse(ClientRequest request) {
        try {
            return doRequest(request, SatelliteResponseDTO.class);
        } catch (ClientException exception) {
            BaseResponseDTO dto = new SatelliteResponseDTO();
            dto.updateReturnInfo(exception.getReturnInfo());
            return dto;
        }
    }

    @Override
    public String getClientName() {
        return "SatelliteClient";
    }

    @Override
    public void setRequestParams(ClientRequest request) {
        request.addQueryParam("clientVersion", String.valueOf(ConfigCache.getClientVersion()));
        // String.valueOf turns a null key into the text "null" instead of throwing.
        request.addQueryParam("key", String.valueOf(ConfigCache.getApiKey()));
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Host", request.getUrl().getHost());
        String s = getUserAgent(true);
        // The User-Agent header is left off when getUserAgent(true) returns null or an empty
        // string.
        if (!TextUtils.isEmpty(s)) {
            request.addHeader("User-Agent", s);
        }
    }
}
