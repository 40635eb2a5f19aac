/*
 * Builds one floor's regions, way nodes and way edges from its dict, in that order; IndoorGuide
 * reads the package-private lists to index nodes and edges across floors.
 */
package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A floor dict: "regions", "way_nodes" and "way_edges" (arrays of dicts).
 */
public class IndoorFloor {
    final List<IndoorRegion> mRegions = new ArrayList<>();
    final List<WayEdge> mEdges = new ArrayList<>();
    private final WayNode[] mWayNodes;

    IndoorFloor(String guideId, String locale, PListDict dict) {
        for (PListObject region : array(dict, "regions")) {
            mRegions.add(new IndoorRegion(guideId, locale, (PListDict) region));
        }
        PListArray nodes = array(dict, "way_nodes");
        mWayNodes = new WayNode[nodes.size()];
        for (int i = 0; i < mWayNodes.length; i++) {
            // Each node receives this floor while it is still being built: regions are complete,
            // mWayNodes holds only the earlier nodes with later slots null, and mEdges is still
            // empty.
            mWayNodes[i] = new WayNode(this, (PListDict) nodes.get(i));
        }
        for (PListObject edge : array(dict, "way_edges")) {
            mEdges.add(new WayEdge((PListDict) edge));
        }
    }

    /**
     * An absent key yields an empty array, so the loops simply run zero times.
     */
    static PListArray array(PListDict dict, String key) {
        PListArray array = dict.getConfigurationArray(key);
        return array != null ? array : new PListArray();
    }

    public List<IndoorRegion> getRegions() {
        return mRegions;
    }

    public WayNode[] getWayNodes() {
        return mWayNodes;
    }

    /**
     * @return the distance between two nodes of this floor, in floor plan units
     */
    public double distanceBetween(WayNode from, WayNode to) {
        // Straight-line distance from the points' x and y only: (0,0) to (3,4) gives 5.
        return Math.hypot(from.point.x - to.point.x, from.point.y - to.point.y);
    }
}
