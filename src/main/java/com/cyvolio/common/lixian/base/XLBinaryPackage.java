package com.cyvolio.common.lixian.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * One package of the cloud task protocol: a header of int16 command id and int32 body length
 * (little-endian), then the body. A reply carries the request's command id + 128.
 */
public class XLBinaryPackage {
	/**
	 * A 2-byte cmdid plus a 4-byte body length.
	 */
	private static final int HEADER_SIZE = 6;

	private short cmdid;
	private byte[] body = new byte[0];

	public XLBinaryPackage() {
	}

	public XLBinaryPackage(short cmdid) {
		this.cmdid = cmdid;
	}

	public void putBody(byte[] body) {
		// Null becomes an empty body, so length reads and encoding never meet null. A non-null
		// array is stored as it is, so later changes to it change the package.
		this.body = body == null ? new byte[0] : body;
	}

	public byte[] getBody() {
		return body;
	}

	public PackageHeader getHeader() {
		PackageHeader header = new PackageHeader();
		header.values.put("header_cmdid", cmdid);
		// Length of the body alone. The encoded package is 6 bytes longer.
		header.values.put("header_bodylen", body.length);
		return header;
	}

	public byte[] encodeToBytes() {
		// An empty body encodes to 6 bytes. For example, cmdid 15 gives 0F 00 00 00 00 00.
		return ByteBuffer.allocate(HEADER_SIZE + body.length).order(ByteOrder.LITTLE_ENDIAN).putShort(cmdid)
				.putInt(body.length).put(body).array();
	}

	/** False when the bytes are shorter than the header or than the length it announces. */
	public boolean decodeFromBytes(byte[] bytes) {
		if (bytes == null || bytes.length < HEADER_SIZE) {
			return false;
		}
		ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		short id = buf.getShort();
		int length = buf.getInt();
		// A negative length is rejected before it reaches the allocation. Bytes beyond the
		// announced length are ignored.
		if (length < 0 || length > buf.remaining()) {
			return false;
		}
		// Fields change only after every check passes, so a failed decode leaves the package as it
		// was.
		cmdid = id;
		body = new byte[length];
		buf.get(body);
		return true;
	}

	public static class PackageHeader {
		private final Map<String, Object> values = new HashMap<String, Object>();

		public Object getHeader(String name) {
			return values.get(name);
		}
	}
}
