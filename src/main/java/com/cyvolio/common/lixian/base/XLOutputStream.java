package com.cyvolio.common.lixian.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Writes a package body of the cloud task protocol: little-endian integers, a string as an int32
 * byte length and its GB18030 bytes (null is written as ""), a list as an int32 count and each
 * item as an int32 length and its bytes.
 */
public class XLOutputStream {
	/**
	 * XLInputStream.readString uses this too, so changing it changes every string on the wire in
	 * both directions.
	 */
	static final String CHARSET = "GB18030";

	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	private void write(int size, long value) {
		// The value is widened to 8 little-endian bytes and only the low size bytes are kept. For
		// example, writeInt32(0x12345678) writes 78 56 34 12.
		ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
		out.write(buf.array(), 0, size);
	}

	public void writeByte(int value) throws IOException {
		// Only the low 8 bits of value are written.
		write(1, value);
	}

	public void writeInt32(int value) throws IOException {
		write(4, value);
	}

	public void writeInt64(long value) throws IOException {
		write(8, value);
	}

	public void writeString(String value) throws IOException {
		writeData(value == null ? new byte[0] : value.getBytes(CHARSET));
	}

	private void writeData(byte[] data) throws IOException {
		writeInt32(data.length);
		out.write(data);
	}

	public void writeList(List<XLOutputStream> list) throws IOException {
		writeInt32(list.size());
		for (XLOutputStream item : list) {
			// Each item is framed by its byte length, and XLInputStream.readList reads it back as
			// one readData block.
			writeData(item.toByteArray());
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	public void close() throws IOException {
		out.close();
	}
}
