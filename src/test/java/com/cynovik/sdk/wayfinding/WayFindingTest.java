/*
 * Checks WayFinding.findWay against a small two-floor guide built from the inline plist GUIDE:
 * cheapest routes between regions, a route that changes floor, a route that starts from a plan
 * point, and WayNotExistsError where no route can exist.
 */
package com.cynovik.sdk.wayfinding;

import static org.junit.Assert.assertArrayEquals;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.core.util.PListUtils;
import com.sromku.polygon.Point;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the test on the JVM under Robolectric's Android runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class WayFindingTest {

    // hall (1) to palms (3): straight on over 2 costs 3 * 10 + 10, round by 4 costs 10 + 10;
    // the shed (5) has no path; the roof (6) is one floor up, by stairs from 3
    private static final String GUIDE = "<dict><key>floors</key><array>"
            + "<dict><key>regions</key><array>" + region("hall") + region("palms") + region("shed") + region("empty") + "</array>"
            + "<key>way_nodes</key><array>" + node(1, "0,0", "hall") + node(2, "10,0", null) + node(3, "10,10", "palms")
            + node(4, "0,10", null) + node(5, "50,50", "shed") + "</array>"
            + "<key>way_edges</key><array>" + edge(1, 2, "<key>weight</key><real>3</real>") + edge(2, 3, "") + edge(1, 4, "")
            + edge(4, 3, "") + "</array></dict>"
            + "<dict><key>regions</key><array>" + region("roof") + "</array>"
            + "<key>way_nodes</key><array>" + node(6, "90,90", "roof") + "</array>"
            + "<key>way_edges</key><array>" + edge(3, 6, "") + "</array></dict>"
            + "</array></dict>";

    @Test
    public void findWayTakesTheCheapestPathOrFailsWhenThereIsNone() {
        // Parses GUIDE with the same plist reader used for guide files, so the node, edge and
        // region keys written by the helpers below must match what IndoorGuide reads.
        IndoorGuide guide = new IndoorGuide("103", "en", (PListDict) PListUtils.getPListFromInputStream(
                new ByteArrayInputStream(GUIDE.getBytes(StandardCharsets.UTF_8))).getRootElement());

        // Expects the route over node 4, the cheaper of the two costs given above GUIDE;
        // blockingGet waits for the result on the test thread.
        assertArrayEquals(new long[] {1, 4, 3}, ids(WayFinding.findWay(guide, region(guide, "hall"), region(guide, "palms")).blockingGet()));
        // Node 6 is reachable only through edge 3-6, which is listed on the second floor, so the
        // expected path is the hall-to-palms route with 6 appended.
        assertArrayEquals(new long[] {1, 4, 3, 6}, ids(WayFinding.findWay(guide, region(guide, "hall"), region(guide, "roof")).blockingGet()));
        // from a point on the floor plan, the path starts at the nearest node
        assertArrayEquals(new long[] {2, 3}, ids(WayFinding.findWay(guide, 0, new Point(9, 1), region(guide, "palms")).blockingGet()));

        // Node 5 has no edge at all; test() subscribes a test observer and assertError checks the
        // failure type rather than a result.
        WayFinding.findWay(guide, region(guide, "hall"), region(guide, "shed")).test().assertError(WayFinding.WayNotExistsError.class);
        // Unlike the shed, the empty region has no way node, a separate case from a node that has
        // no edges.
        WayFinding.findWay(guide, region(guide, "hall"), region(guide, "empty")).test().assertError(WayFinding.WayNotExistsError.class);
    }

    /**
     * Looks a region up by id and throws AssertionError naming the missing id, so a typo fails
     * with the name instead of passing null to findWay.
     */
    private static IndoorRegion region(IndoorGuide guide, String id) {
        for (IndoorRegion region : guide.getRegions()) {
            if (region.getId().equals(id)) {
                return region;
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Reduces the path to node ids so that assertArrayEquals compares values instead of WayNode
     * objects.
     */
    private static long[] ids(WayNode[] nodes) {
        long[] ids = new long[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            ids[i] = nodes[i].id;
        }
        return ids;
    }

    private static String region(String id) {
        return "<dict><key>id</key><string>" + id + "</string><key>title</key><string>" + id + "</string></dict>";
    }

    /**
     * Writes the point as an "x,y" string; a null region leaves out the region key, which makes
     * nodes 2 and 4 plain junctions.
     */
    private static String node(int id, String point, String region) {
        return "<dict><key>id</key><integer>" + id + "</integer><key>point</key><string>" + point + "</string>"
                + (region != null ? "<key>region</key><string>" + region + "</string>" : "") + "</dict>";
    }

    /**
     * The more text is pasted raw into the dict, so edge 1-2 gets a weight key while the others
     * have none.
     */
    private static String edge(int from, int to, String more) {
        return "<dict><key>from_node</key><integer>" + from + "</integer><key>to_node</key><integer>" + to + "</integer>" + more + "</dict>";
    }
}
