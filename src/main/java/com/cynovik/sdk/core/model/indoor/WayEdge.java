package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.PListUtils;

/**
 * An undirected edge dict: "from_node" and "to_node" (node ids) and "weight" (cost per unit of
 * floor distance, default 1).
 */
public class WayEdge {
    public final long fromNodeId;
    public final long toNodeId;
    public final double weight;

    WayEdge(PListDict dict) {
        fromNodeId = dict.getConfigurationInteger(Constants.PLIST_KEY_FROM_NODE).getValue();
        toNodeId = dict.getConfigurationInteger(Constants.PLIST_KEY_TO_NODE).getValue();
        weight = PListUtils.getDoubleWithDefault(dict, Constants.PLIST_KEY_WEIGHT, 1);
    }
}
