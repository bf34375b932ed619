/*
 * Plain holder of high-speed capacity totals, usage and flux card amounts as longs.
 */
package com.cyvolio.common.member;

public class xl_hspeed_capacity {
	public long total_capacity;
	public long used_capacity;
	public long solidify_capacity;
	public long fluxcard_total_capacity;
	public long fluxcard_pause_capacity;
	public long fluxcard_invalid_capacity;
}
