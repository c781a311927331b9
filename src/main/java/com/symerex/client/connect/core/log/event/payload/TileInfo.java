package com.symerex.client.connect.core.log.event.payload;

/**
 * Payload of tile events. MobiLog keeps one for events to come; no event carries it yet.
 */
public class TileInfo {
}
