/*
 * Index-addressed int storage with single reads and bulk writes from plain arrays.
 */
package com.norverio.midp.dynarray;

public interface int_AccessibleArray
{
	int get(int index);

	void copyFrom(int[] buf, int buf_start, int mem_addr, int count);
}
