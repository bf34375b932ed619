/*
 * Plain record of public fields with no behaviour; XLLixianNormalTask.setData stores one as its
 * index data. It is Serializable because that task, itself Serializable, holds it in a field.
 */
package com.cyvolio.common.lixian;

import java.io.Serializable;

/** The index record of a normal task (command 3). */
public class XLLX_INDEXINFO implements Serializable {
	public int result;
	public long taskid;
	public String gcid;
	public int res_type;
	public String cid;
	public long filesize;
	public String emule_hash;
	public String bt_info_hash;
	public int fileindex;
	public String bcid;
	public String parthash;
	public String aichhash;
	public int query_seed_svr_threshold;
	public int pub_filesize_threshold;
	public int link_rank;
	public int dspider_ctrl_flag;
	public String file_suffix;
	public int gcid_part_size;
	public int gcid_level;
	public int control_flag;
	public int download_strategy;
}
