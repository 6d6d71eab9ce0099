package unnamed;

/**
 * A node of WorldMap.findPath's A* search: the tile index (first index * mapHeight + second),
 * the cost so far, the estimate to the goal, their total and the node it was reached from.
 */
public final class PathNode {

    public int index;
    public int cost;
    public int heuristic;
    public int total;
    public PathNode parent;

    public PathNode(int index, int cost, int heuristic) {
        this.index = index;
        this.cost = cost;
        this.heuristic = heuristic;
        // total is set only here, so later changes to cost or heuristic leave it as it was.
        this.total = cost + heuristic;
    }
}
