/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
 * that RoadQu calls. It draws no map and fetches no tiles.
 */
package com.baidu.mapapi;

public class MKDrivingRouteResult {
	private final MKPlanNode start;
	private final MKPlanNode end;
	private final MKRoutePlan plan;

	public MKDrivingRouteResult(MKPlanNode start, MKPlanNode end) {
		this.start = start;
		this.end = end;
		this.plan = new MKRoutePlan(new MKRoute(start.pt, end.pt));
	}

	public MKPlanNode getStart() {
		return start;
	}

	public MKPlanNode getEnd() {
		return end;
	}

	public MKRoutePlan getPlan(int i) {
		if (i != 0) {
			throw new IndexOutOfBoundsException("plan " + i);
		}
		return plan;
	}
}
