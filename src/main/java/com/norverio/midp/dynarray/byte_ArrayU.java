/*
 * Static copy helpers that hand each transfer to the accessible array's own copy method. The
 * array-to-array form returns early on a zero count.
 */
package com.norverio.midp.dynarray;

public class byte_ArrayU
{
	public static void Copy(byte_AccessibleArray src, int src_id,
			byte_AccessibleArray dst, int dst_id, int count)
	{
		if (count == 0) return;
		src.copyTo(src_id, dst, dst_id, count);
	}
	public static void Copy(byte[] src, int src_id, byte_AccessibleArray dst,
			int dst_id, int count)
	{
		dst.copyFrom(src, src_id, dst_id, count);
	}
	public final static void Copy(byte_AccessibleArray src, int src_id, byte[]dst,
			int dst_id, int count)
	{
		src.copyTo(src_id, dst, dst_id,count);
	}

}
