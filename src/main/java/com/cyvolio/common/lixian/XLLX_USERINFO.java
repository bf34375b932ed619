/*
 * Plain record of public fields with no behaviour, delivered to
 * XLLixianListener.OnObtainLixianUserInfo; unlike the task records it is not Serializable, and
 * fields keep Java defaults until set.
 */
package com.cyvolio.common.lixian;

/** The user's cloud quota and task counts (command 16). */
public class XLLX_USERINFO {
	public int Max_task_num;
	public long Max_store;
	public long Vip_store;
	public long Buy_store;
	public short Buy_num_task;
	public short Buy_num_connection;
	public int Buy_bandwidth;
	public int Buy_task_live_time;
	public String Expire_date;
	public long Available_sapce;
	public int Total_num;
	public int History_task_total_num;
	public int Suspending_num;
	public int Downloading_num;
	public int Waiting_num;
	public int Complete_num;
	public long Store_period;
	public String Cookie;
	public short Vip_level;
	public short User_type;
	public long Goldbean_num;
	public long Silverbean_num;
}
