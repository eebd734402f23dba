/*
 * Index-addressed byte storage that can be written and bulk-copied to and from plain arrays or
 * other such storage.
 */
package com.norverio.midp.dynarray;

public interface byte_AccessibleArray
{
	void set(int index, byte value);

	void copyFrom(byte[] buf, int buf_start, int mem_addr, int count);

	void copyTo(int mem_addr, byte[] buf, int buf_start, int count);

	void copyTo(int mem_addr, byte_AccessibleArray to, int to_id, int count);
}
