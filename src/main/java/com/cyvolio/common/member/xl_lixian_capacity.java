/*
 * Plain holder of task counts and total and used capacity.
 */
package com.cyvolio.common.member;

public class xl_lixian_capacity {
	public int once_task;
	public int expired_task;
	public int finished_task;
	public double total_capacity;
	public double used_capacity;
}
