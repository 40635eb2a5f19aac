/*
 * Builds every floor of an indoor package in order, then indexes its contents for lookup: all
 * regions in one list, nodes by id, nodes grouped by region id, and edges by each endpoint id. The
 * indexes are filled only in the constructor, and the getters return the live collections. A
 * node's edges and their end nodes can be followed by id through getEdgesForNode and getNode.
 */
package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.util.PListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An indoor guide package: a dict with "floors" (array of floor dicts, see IndoorFloor) and
 * "uwb_tags" (true when visitors carry a numbered UWB tag). Edges may join nodes of different
 * floors.
 */
public class IndoorGuide {
    private final List<IndoorFloor> mFloors = new ArrayList<>();
    private final List<IndoorRegion> mRegions = new ArrayList<>();
    private final Map<Long, WayNode> mNodes = new HashMap<>();
    private final Map<Long, List<WayEdge>> mEdgesForNode = new HashMap<>();
    private final Map<String, List<WayNode>> mNodesInRegion = new HashMap<>();
    private final boolean mUsesUwbTags;

    public IndoorGuide(String guideId, String locale, PListDict dict) {
        mUsesUwbTags = PListUtils.getBooleanWithDefault(dict, "uwb_tags", false);
        for (PListObject floorDict : IndoorFloor.array(dict, "floors")) {
            IndoorFloor floor = new IndoorFloor(guideId, locale, (PListDict) floorDict);
            mFloors.add(floor);
            mRegions.addAll(floor.mRegions);
            for (WayNode node : floor.getWayNodes()) {
                // Ids are shared across floors: a node whose id repeats an earlier one replaces it
                // in this map, while both stay in their floor's array.
                mNodes.put(node.id, node);
                if (node.regionId != null) {
                    listFor(mNodesInRegion, node.regionId).add(node);
                }
            }
            for (WayEdge edge : floor.mEdges) {
                // Each edge is filed under both ends, so a node's list holds the edges that leave
                // and enter it; an edge from a node to itself is listed twice.
                listFor(mEdgesForNode, edge.fromNodeId).add(edge);
                listFor(mEdgesForNode, edge.toNodeId).add(edge);
            }
        }
    }

    /**
     * Returns the list for the key, creating and storing an empty one on first use.
     */
    private static <K, V> List<V> listFor(Map<K, List<V>> map, K key) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    /**
     * @return the regions of all floors, in floor order
     */
    public List<IndoorRegion> getRegions() {
        return mRegions;
    }

    public IndoorFloor getFloor(int floorIndex) {
        return mFloors.get(floorIndex);
    }

    public boolean usesUwbTags() {
        return mUsesUwbTags;
    }

    public boolean hasWayFinding() {
        // True when any floor declares at least one edge.
        return !mEdgesForNode.isEmpty();
    }

    /**
     * @return the nodes in the region, or null when it has none
     */
    public List<WayNode> getNodesInRegion(IndoorRegion region) {
        return mNodesInRegion.get(region.getId());
    }

    public List<WayEdge> getEdgesAtFloor(int floorIndex) {
        return mFloors.get(floorIndex).mEdges;
    }

    public List<WayEdge> getEdgesForNode(long nodeId) {
        List<WayEdge> edges = mEdgesForNode.get(nodeId);
        // Unknown ids give an immutable empty list rather than null.
        return edges != null ? edges : Collections.<WayEdge>emptyList();
    }

    public WayNode getNode(long nodeId) {
        return mNodes.get(nodeId);
    }
}
