package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.util.PListUtils;
import com.sromku.polygon.Point;

/**
 * A way node dict: "id" (integer), "point" ("x,y" on the floor plan) and "region" (the id of the
 * region it lies in, optional). Each node exists once, so identity equality is used.
 */
public class WayNode {
    public final long id;
    public final Point point;
    public final IndoorFloor floor;
    public final String regionId;

    WayNode(IndoorFloor floor, PListDict dict) {
        this.floor = floor;
        id = dict.getConfigurationInteger(Constants.PLIST_KEY_ID).getValue();
        String[] xy = PListUtils.getStringOrNull(dict, Constants.PLIST_KEY_POINT).split(",");
        point = new Point(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
        regionId = PListUtils.getStringOrNull(dict, "region");
    }
}
