/*
 * Sparse, fixed-length int array stored as lazily allocated 512-element blocks, mirroring the byte
 * version. set creates a block on its first write, and get returns zero for untouched blocks.
 * copyFrom writes element by element through set.
 */
package com.norverio.midp.dynarray;

public final class int_array extends int_ArrayU implements int_AccessibleArray
{
	private final static int BITS_IN_BLOCK = 9;

	private final static int BLOCK_MASK = 0xFFFFFFFF >>> (32 - BITS_IN_BLOCK);

	private final static int BLOCK_LENGTH = 1 << BITS_IN_BLOCK;

	private int len;

	private final int max_blocks;

	private final int[][] arrays;

	private final int residue;

	private int total_allocated;

	public int_array(int len)
	{
		this.len = len;
		if (len >= 0)
		{
			int count = (this.len / BLOCK_LENGTH);
			// For example, a length of 1030 gives 2 full blocks and a residue of 6, so 3 slots,
			// the last holding 6 ints.
			residue = this.len - count * BLOCK_LENGTH;
			if (residue > 0) count++;
			this.max_blocks = count;
			arrays = new int[max_blocks][];
		}
		else
		{
			arrays = null;
			max_blocks = 0;
			residue = 0;
		}
	}

	public final void set(int mem_addr, int value)
	{
		int block_id = mem_addr >> BITS_IN_BLOCK;
		if (arrays[block_id] == null)
		{
			// инициализируем один блок
			int count = BLOCK_LENGTH;
			// Only the final block is sized to the residue; all others get the full 512.
			if (block_id == (arrays.length - 1) && residue > 0) count = residue;
			arrays[block_id] = new int[count];
			total_allocated += count;
		}
		arrays[block_id][mem_addr & BLOCK_MASK] = value;
	}

	public final int get(int mem_addr)
	{
		// The shift selects the block and the mask selects the offset within it; never-written
		// blocks read as 0.
		int block_id = mem_addr >> BITS_IN_BLOCK;
		int offs = mem_addr & BLOCK_MASK;
		if (arrays[block_id] == null)
		{
			return 0;
		}
		else
		{
			return arrays[block_id][offs];
		}
	}

	public final void copyFrom(int[] buf, int buf_start, int mem_addr, int count)
	{
		for (int i = 0; i < count; i++)
			set(mem_addr + i, buf[buf_start + i]);
	}

}
