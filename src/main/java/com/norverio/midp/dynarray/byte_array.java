/*
 * Sparse, fixed-length byte array held as blocks of 512 bytes, each allocated only on the first
 * write into it. Reads of blocks that were never written yield zero, and bulk reads fill the
 * target with zeros there. set allocates blocks, get reads with that zero fallback, and copyTo
 * splits a range at block boundaries so each piece is one System.arraycopy or one zero fill.
 */
package com.norverio.midp.dynarray;

import java.util.Vector;

public final class byte_array extends byte_ArrayU implements
		byte_AccessibleArray
{
	private final static int BITS_IN_BLOCK = 9;
	private final static int BLOCK_LENGTH = 1 << BITS_IN_BLOCK;

	/**
	 * Low 9 bits, 511, giving the offset inside a block.
	 */
	private final static int BLOCK_MASK = 0xFFFFFFFF >>> (32 - BITS_IN_BLOCK);

	private int len;

	private final int max_blocks;

	private final byte[][] arrays;

	/**
	 * Size of the last, shorter block; zero when the length is an exact multiple of 512.
	 */
	private final int residue;

	/**
	 * Running count of bytes allocated across all blocks.
	 */
	private int total_allocated;

	/**
	 * Worked example: a length of 1000 gives 1 full block plus a residue of 488, so 2 block slots.
	 * A negative length leaves no block table.
	 */
	public byte_array(int len)
	{
		this.len = len;
		if (len >= 0)
		{
			int count = (this.len / BLOCK_LENGTH);
			residue = this.len - count * BLOCK_LENGTH;
			if (residue > 0) count++;
			this.max_blocks = count;
			arrays = new byte[max_blocks][];
		}
		else
		{
			arrays = null;
			max_blocks = 0;
			residue = 0;
		}
	}

	public final void set(int mem_addr, byte value)
	{
		// Index 700 maps to block 1 (700 >> 9) at offset 188 (700 & 511).
		int block_id = mem_addr >> BITS_IN_BLOCK;
		if (arrays[block_id] == null)
		{
			// инициализируем один блок
			int count = BLOCK_LENGTH;
			// Only the last block is cut to the residue, so a 1000-byte array allocates 488 bytes
			// for block 1, not 512.
			if (block_id == (arrays.length - 1) && residue > 0) count = residue;
			arrays[block_id] = new byte[count];
			total_allocated += count;
		}
		arrays[block_id][mem_addr & BLOCK_MASK] = value;
	}

	public final byte get(int mem_addr)
	{
		int block_id = mem_addr >> BITS_IN_BLOCK;
		int offs = mem_addr & BLOCK_MASK;
		// Unallocated blocks read as zero, matching a freshly allocated Java array.
		if (arrays[block_id] == null)
		{
			return 0;
		}
		else
		{
			return arrays[block_id][offs];
		}
	}

	public final void copyFrom(byte[] buf, int buf_start, int mem_addr,
			int count)
	{
		for (int i = 0; i < count; i++)
			set(mem_addr + i, buf[buf_start + i]);
	}

	public final void copyTo(int mem_addr, byte[] buf, int buf_start, int count)
	{
		// здесь самое интересное - нужно найти в какие блоки попадает
		// массив mem_addr..mem_addr+count
		// и разбить операцию копирования на несколько изходя из них
		if (count == 0) return;
		Vector breakpoints = new Vector();
		// delta maps an array address to its position in buf, so every piece keeps its relative
		// place.
		int delta = buf_start - mem_addr;
		int end = mem_addr + count;
		// First block boundary above mem_addr. For mem_addr 500 and count 30 the breakpoints are
		// 500, 512 and 530, giving pieces 500..511 from block 0 and 512..529 from block 1.
		int base = (mem_addr / BLOCK_LENGTH) * BLOCK_LENGTH + BLOCK_LENGTH;
		breakpoints.addElement(new Integer(mem_addr));
		while (base < end)
		{
			if (elem(breakpoints.size() - 1, breakpoints) < base)
				breakpoints.addElement(new Integer(base));
			base += BLOCK_LENGTH;
		}
		breakpoints.addElement(new Integer(end));
		for (int i = 0; i < breakpoints.size() - 1; i++)
		{
			int left = ((Integer)breakpoints.elementAt(i)).intValue();
			int right = ((Integer)breakpoints.elementAt(i + 1)).intValue() - 1;
			int len = right - left + 1;
			int block = left / BLOCK_LENGTH;
			int offset = left % BLOCK_LENGTH;
			int bufstart = left + delta;
			if (arrays[block] != null)
			{
			System.arraycopy(arrays[block], offset, buf, bufstart, len);
			}
			else
			{
				// A never-written block contributes zeros, so any old bytes already in buf are
				// overwritten.
				clear(buf, bufstart,len);
			}
		}
	}

	/**
	 * Element-by-element copy through get and set, so the target's own allocation rules apply to
	 * each byte.
	 */
	public final void copyTo(int mem_addr, byte_AccessibleArray to, int to_id,
			int count)
	{
		for (int i = 0; i < count; i++)
			to.set(to_id + i, get(mem_addr + i));
	}
	/**
	 * Zeros count bytes of buf from addr by repeatedly copying a zero mask of up to 50 bytes. For
	 * a count of 120 the chunks are 50, 50, then 20. The extra final pass writes only the
	 * remainder, and the rest > 0 check skips it when nothing is left.
	 */
	private final static void clear(byte[] buf, int addr, int count)
	{
	    // массив из нулей, которым затираем буфер
	    byte[] mask = new byte[Math.min(50, buf.length)];

	    int full_arrays = count / mask.length;

	    for (int i = 0; i <= full_arrays; i++) {

	      int pos = addr + i * mask.length;

	      int rest = addr + count - pos;

	      if (rest > 0) {

	        System.arraycopy(mask, 0, buf, pos, Math.min(mask.length, rest));

	      }

	    }

	  }	
	private final static int elem(int pos, Vector v)
	{
		return ((Integer)v.elementAt(pos)).intValue();
	}
}
