/*
 * Holds the capes list of a bulk cloud reply; capes() never returns null.
 */
package com.zenvevio.network;

import java.util.List;

public final class CapeCloudBulkResponse {
    private List<CapeCloudDto> capes = List.of();

    public List<CapeCloudDto> capes() {
        return capes == null ? List.of() : capes;
    }
}
