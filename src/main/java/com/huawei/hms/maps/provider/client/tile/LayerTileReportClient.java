/*
 * Reports a list of layer tiles to the tile-report endpoint and returns the server's reply.
 * reportTiles copies the list into an array on a new LayerTileInfoRequestDTO and passes it to the
 * shared holder instance. That instance's sendRequest wraps the DTO in a ClientRequest for the
 * report URL and runs fetchResponse through createExecutor. A ClientException from doRequest
 * becomes a plain BaseResponseDTO carrying the exception's return info, so failures surface as a
 * response.
 */
package com.huawei.hms.maps.provider.client.tile;

import com.huawei.hms.maps.foundation.client.BaseClient;
import com.huawei.hms.maps.foundation.client.ClientException;
import com.huawei.hms.maps.foundation.client.ClientRequest;
import com.huawei.hms.maps.foundation.consts.UrlConstants;
import com.huawei.hms.maps.foundation.dto.BaseResponseDTO;
import com.huawei.hms.maps.provider.client.tile.dto.LayerTileInfo;
import com.huawei.hms.maps.provider.client.tile.dto.LayerTileInfoRequestDTO;

import java.util.List;

/**
 * Transaction Client that reporting Layer Tile
 *
 */
public class LayerTileReportClient extends BaseClient<LayerTileInfoRequestDTO> {
    private static LayerTileReportClient getInstance() {
        return LayerTileReportClient.LayerTileReportClientHolder.instance;
    }

    private BaseResponseDTO fetchResponse(ClientRequest request) {
        try {
            return doRequest(request, BaseResponseDTO.class);
        } catch (ClientException exception) {
            BaseResponseDTO dto = new BaseResponseDTO();
            dto.updateReturnInfo(exception.getReturnInfo());
            return dto;
        }
    }

    protected BaseResponseDTO sendRequest(LayerTileInfoRequestDTO dto) {
        final ClientRequest request = new ClientRequest<>(UrlConstants.LAYER_TILE_REPORT_URL, dto);
        return createExecutor(request).execute(() -> fetchResponse(request));
    }

    /**
     * reporting tiles
     *
     * @param layerTileList  Layer Tile List
     * @return response
     */
    public BaseResponseDTO reportTiles(List<LayerTileInfo> layerTileList) {
        LayerTileInfoRequestDTO dto = new LayerTileInfoRequestDTO();
        // A null list throws NullPointerException here; an empty list yields a zero-length array,
        // which is still sent as a report.
        LayerTileInfo[] layerTileInfos = new LayerTileInfo[layerTileList.size()];
        layerTileList.toArray(layerTileInfos);
        dto.setLayerTiles(layerTileInfos);
        // Sending always goes through the holder's instance, not the object reportTiles was called
        // on.
        return getInstance().sendRequest(dto);
    }

    @Override
    public String getClientName() {
        return "LayerTileReportClient";
    }

    /**
     * LayerTileReport Client inner class clientHolder
     *
     */
    static class LayerTileReportClientHolder {
        /**
         * Built on the first getInstance call through class initialization, which the JVM performs
         * only once.
         */
        private static final LayerTileReportClient instance = new LayerTileReportClient();
    }
}
