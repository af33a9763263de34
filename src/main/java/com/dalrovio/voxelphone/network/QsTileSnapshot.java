/*
 * Plain record of a tile id, two namespace/path pairs, label and state flag.
 */
package com.dalrovio.voxelphone.network;

public record QsTileSnapshot(String id, String onNamespace, String onPath, String offNamespace, String offPath, String label, boolean stateOn) {
}
