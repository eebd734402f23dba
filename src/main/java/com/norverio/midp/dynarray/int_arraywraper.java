/*
 * Presents a window of an existing int array as accessible storage, shifting every index by a
 * fixed offset. Reads and writes go straight to the wrapped array.
 */
package com.norverio.midp.dynarray;

public final class int_arraywraper extends int_ArrayU implements
		int_AccessibleArray
{
	private final int[] array;

	private final int offs;

	private final int length;

	public int_arraywraper(int[] _array)
	{
		this(_array, 0, _array.length);
	}

	public int_arraywraper(int[] _array, int _offs, int _len)
	{
		this.array = _array;
		this.offs = _offs;
		this.length = _len;
	}

	public final int get(int mem_addr)
	{
		// Address 0 is array[offs].
		return array[this.offs + mem_addr];
	}

	public final void copyFrom(int[] buf, int buf_start, int mem_addr, int count)
	{
		System.arraycopy(buf, buf_start, array, offs + mem_addr, count);
	}

}
