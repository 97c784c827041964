// Stand-in for the HMS Core SDK (not served): a report of shown map layer tiles.
package com.huawei.hms.maps.provider.client.tile.dto;

public class LayerTileInfoRequestDTO {
    private LayerTileInfo[] layerTiles;

    public void setLayerTiles(LayerTileInfo[] layerTiles) {
        this.layerTiles = layerTiles;
    }
}
