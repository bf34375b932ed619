/*
 * Wraps the bytes in a little-endian ByteBuffer whose position is the read cursor, and each read
 * first calls need to check that enough bytes remain. Strings and nested blocks are an int32
 * length followed by that many bytes; a list is an int32 count followed by that many such blocks.
 */
package com.cyvolio.common.lixian.base;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a package body written as XLOutputStream writes it. Reading past the end throws an
 * IOException.
 */
public class XLInputStream {
	private final byte[] data;
	private final ByteBuffer buf;

	public XLInputStream(byte[] data) {
		// A null body reads as empty, so the first read throws EOFException.
		this.data = data == null ? new byte[0] : data;
		buf = ByteBuffer.wrap(this.data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void need(long size) throws IOException {
		// A negative size, as from a corrupt length prefix, is rejected too, before any array is
		// allocated.
		if (size < 0 || size > buf.remaining()) {
			throw new EOFException("need " + size + " bytes, " + buf.remaining() + " left");
		}
	}

	public byte readByte() throws IOException {
		need(1);
		return buf.get();
	}

	public short readInt16() throws IOException {
		need(2);
		return buf.getShort();
	}

	public int readInt32() throws IOException {
		need(4);
		return buf.getInt();
	}

	public long readInt64() throws IOException {
		need(8);
		return buf.getLong();
	}

	private byte[] readBytes() throws IOException {
		// Example: bytes 03 00 00 00 then three more give size 3 and return those three.
		int size = readInt32();
		need(size);
		byte[] bytes = new byte[size];
		buf.get(bytes);
		return bytes;
	}

	public String readString() throws IOException {
		return readString(XLOutputStream.CHARSET);
	}

	public String readString(String charset) throws IOException {
		return new String(readBytes(), charset);
	}

	/** One length-prefixed block. */
	public XLInputStream readData() throws IOException {
		return new XLInputStream(readBytes());
	}

	public List<XLInputStream> readList() throws IOException {
		int count = readInt32();
		// every item carries at least its 4-byte length
		need(count * 4L);
		// The check above, in long so count times 4 cannot overflow, bounds this capacity: a count
		// of 1,073,741,824 needs 4,294,967,296 bytes and fails first.
		List<XLInputStream> list = new ArrayList<XLInputStream>(count);
		for (int i = 0; i < count; i++) {
			list.add(readData());
		}
		return list;
	}

	/** The rest of the body, unread. */
	public byte[] readRemaining() throws IOException {
		byte[] rest = new byte[buf.remaining()];
		buf.get(rest);
		return rest;
	}

	/** The whole content, whatever has been read. */
	public byte[] toByteArray() {
		// Copies the whole backing array from its start, ignoring the read position.
		return Arrays.copyOf(data, data.length);
	}

	/**
	 * Nothing to release; the data lives in memory.
	 */
	public void close() throws IOException {
	}
}
