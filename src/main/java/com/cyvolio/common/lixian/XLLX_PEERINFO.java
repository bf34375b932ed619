package com.cyvolio.common.lixian;

import java.io.Serializable;

/** A peer of a task; the reply's peer entries are not parsed. */
public class XLLX_PEERINFO implements Serializable {
}
