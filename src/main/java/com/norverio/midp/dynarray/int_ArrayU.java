/*
 * Static copy helper that delegates to the destination's copyFrom.
 */
package com.norverio.midp.dynarray;

public class int_ArrayU
{
	public static void Copy(int[] src, int src_id, int_AccessibleArray dst,
			int dst_id, int count)
	{
		dst.copyFrom(src, src_id, dst_id, count);
	}
}
