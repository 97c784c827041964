// Stand-in for the HMS Core SDK (not served): a map layer tile that was shown.
package com.huawei.hms.maps.provider.client.tile.dto;

public class LayerTileInfo {
}
