/*
 * Finds a shortest walking route through an indoor guide's way-node graph, returned as an RxJava
 * Single that runs the search when subscribed. Two public entry points choose the start nodes and
 * pass them to a shared multi-source Dijkstra search. The first starts from all nodes of a region
 * at zero cost; the second starts from the nodes nearest a point on a floor, at their squared
 * distance. The search stops at the first dequeued node in the target region and rebuilds the
 * route from back-links into a start-to-end array. Each failure case reaches subscribers as
 * WayNotExistsError.
 */
package com.cynovik.sdk.wayfinding;

import android.util.Log;

import androidx.collection.LongSparseArray;

import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayEdge;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;

public class WayFinding {
    private static final String TAG = WayFinding.class.getName();

    /**
     * Signals that no start node, target node or route could be found; it is thrown inside the
     * callables, so subscribers receive it as an error.
     */
    public static class WayNotExistsError extends RuntimeException {
    }

    public static Single<WayNode[]> findWay(final IndoorGuide guide,
                                            final IndoorRegion fromRegion,
                                            final IndoorRegion toRegion) {
        return Single.fromCallable(new Callable<WayNode[]>() {
            @Override
            public WayNode[] call() throws Exception {
                List<WayNode> fromNodes = guide.getNodesInRegion(fromRegion);
                if (fromNodes == null) {
                    Log.e(TAG, "cannot find node in region: " + fromRegion.getId());
                    throw new WayNotExistsError();
                }
                WayNode[] nodes = new WayNode[fromNodes.size()];
                fromNodes.toArray(nodes);
                // Every start node in the region begins at cost zero.
                double[] distances = new double[fromNodes.size()];
                return findWay(guide, nodes, distances, toRegion);
            }
        });
    }

    public static Single<WayNode[]> findWay(final IndoorGuide guide,
                                            final int floorIndex,
                                            final Point startPoint,
                                            final IndoorRegion toRegion) {
        return Single.fromCallable(new Callable<WayNode[]>() {
            @Override
            public WayNode[] call() throws Exception {
                if (startPoint == null) {
                    Log.e(TAG, "start point is null");
                    throw new WayNotExistsError();
                }
                List<WayEdge> edges = guide.getEdgesAtFloor(floorIndex);
                // A floor with no edges, or (below) no nodes, yields no route.
                if (edges == null || edges.size() == 0) {
                    Log.e(TAG, "cannot find an edge in floor: " + floorIndex);
                    throw new WayNotExistsError();
                }

                WayNode[] nodes = guide.getFloor(floorIndex).getWayNodes();
                if (nodes == null || nodes.length == 0) {
                    Log.e(TAG, "cannot find a node in floor: " + floorIndex);
                    throw new WayNotExistsError();
                }
                // collect all nodes nearest to the start point (squared distance, with tolerance)
                List<WayNode> fromNodes = new ArrayList<>();
                double minDistance = Double.MAX_VALUE;
                for (WayNode node : nodes) {
                    double distance = (startPoint.x - node.point.x) * (startPoint.x - node.point.x)
                            + (startPoint.y - node.point.y) * (startPoint.y - node.point.y);
                    // Nodes within 1e-6 of the smallest squared distance count as ties. Example:
                    // squared distances 4.0, 4.0000005 and 9.0 keep the first two nodes, and
                    // minDistance stays 4.0.
                    if (distance <= minDistance - 1e-6) {
                        fromNodes.clear();
                        fromNodes.add(node);
                        minDistance = distance;
                    } else if (distance < minDistance + 1e-6) {
                        fromNodes.add(node);
                    }
                }
                nodes = new WayNode[fromNodes.size()];
                fromNodes.toArray(nodes);
                double[] distances = new double[fromNodes.size()];
                // All tied start nodes begin with the same cost, the minimum squared distance.
                Arrays.fill(distances, minDistance);

                return findWay(guide, nodes, distances, toRegion);
            }
        });
    }

    private static WayNode[] findWay(IndoorGuide guide, WayNode[] fromNodes, double[] distances, IndoorRegion toRegion) {
        List<WayNode> endNodes = guide.getNodesInRegion(toRegion);
        // An empty target list passes this check but can never be matched, so the search ends in
        // WayNotExistsError once the queue empties.
        if (endNodes == null) {
            Log.e(TAG, "cannot find node in region: " + toRegion.getId());
            throw new WayNotExistsError();
        }
        Set<Long> endNodeIds = new HashSet<>(endNodes.size());
        for (WayNode node : endNodes) {
            endNodeIds.add(node.id);
        }

        // Min-heap on accumulated cost, so each removal yields the cheapest pending entry.
        PriorityQueue<NodeWithDistance> nodeQueue = new PriorityQueue<>(fromNodes.length, new Comparator<NodeWithDistance>() {
            @Override
            public int compare(NodeWithDistance o1, NodeWithDistance o2) {
                return Double.compare(o1.distance, o2.distance);
            }
        });
        // Best entry recorded so far for each node id; it decides whether a newly found path
        // replaces the existing one.
        LongSparseArray<NodeWithDistance> bestEntryForNode = new LongSparseArray<>();
        for (int i = 0; i < fromNodes.length; i++) {
            NodeWithDistance nodeWithDistance = new NodeWithDistance(fromNodes[i], distances[i], null);
            nodeQueue.add(nodeWithDistance);
            bestEntryForNode.append(fromNodes[i].id, nodeWithDistance);
        }

        NodeWithDistance current;
        while (!nodeQueue.isEmpty()) {
            current = nodeQueue.remove();
            // With nonnegative edge costs, as Dijkstra's method requires, the first target node
            // dequeued has the least cost of any route found.
            if (endNodeIds.contains(current.node.id)) {
                Log.d(TAG, "found result for ways");
                // Back-links run from the target to a start node; pushing and then popping
                // reverses them, so result[0] is the start node and the last element is the
                // target.
                Stack<WayNode> nodeStack = new Stack<>();
                while (current != null) {
                    nodeStack.push(current.node);
                    current = current.previousNode;
                }
                WayNode[] result = new WayNode[nodeStack.size()];
                for (int i = 0, len = result.length; i < len; i++) {
                    result[i] = nodeStack.pop();
                }
                return result;
            }
            bestEntryForNode.append(current.node.id, current);
            List<WayEdge> edges = guide.getEdgesForNode(current.node.id);
            for (WayEdge edge : edges) {
                // Edges are followed in both directions: the neighbour is whichever end is not the
                // current node.
                long nodeId = edge.fromNodeId == current.node.id ?
                        edge.toNodeId : edge.fromNodeId;
                WayNode nextNode = guide.getNode(nodeId);
                // moving between floors costs nothing
                double distance = current.distance
                        + (current.node.floor != nextNode.floor ? 0
                        : (edge.weight * nextNode.floor.distanceBetween(current.node, nextNode)));
                NodeWithDistance next = bestEntryForNode.get(nodeId);
                // A neighbour is queued when it has no entry yet or this path is cheaper; an equal
                // or higher cost is ignored. Example: an entry at 12.0 reached again at 9.5 is
                // replaced.
                if (next == null || distance < next.distance) {
                    if (next != null) {
                        // PriorityQueue.remove(Object) matches by equals, which NodeWithDistance
                        // bases on the node alone, so this drops that node's queued entry whatever
                        // its cost.
                        nodeQueue.remove(next);
                    }
                    next = new NodeWithDistance(nextNode, distance, current);
                    nodeQueue.add(next);
                    bestEntryForNode.append(next.node.id, next);
                }
            }
        }

        Log.e(TAG, "cannot find way to: " + toRegion.getId());
        throw new WayNotExistsError();
    }

    /**
     * Queue entry holding a node, its cost from a start node, and the entry it was reached from,
     * which together form a back-linked path.
     */
    static class NodeWithDistance {
        final WayNode node;
        final double distance;
        final NodeWithDistance previousNode;

        NodeWithDistance(WayNode node, double distance, NodeWithDistance previousNode) {
            this.node = node;
            this.distance = distance;
            this.previousNode = previousNode;
        }

        @Override
        public int hashCode() {
            return node.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof NodeWithDistance && node.equals(((NodeWithDistance) obj).node);
        }
    }
}
