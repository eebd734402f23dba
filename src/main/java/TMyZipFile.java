/*
 * Text unpacked into memory by BuildIndex: an entry of a ZIP archive (name
 * "<archive path>,<entry>", stored or deflated) or a PalmDOC book (.pdb/.prc, plain or PalmDOC
 * compressed). Length stays -1 until BuildIndex has unpacked the whole text; an error or an abort
 * leaves it at -1.
 */
import java.io.IOException;
import java.util.Vector;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;
import com.norverio.midp.dynarray.byte_array;

public class TMyZipFile extends TMyFile
{
	private String Archive;
	private String Entry; // null for a PalmDOC book
	private byte_array Data;
	/**
	 * OutPos counts the bytes unpacked so far and is the next write position in Data; TextLen is
	 * the declared text size, from the central directory or from PalmDOC record 0.
	 */
	private int OutPos, TextLen;

	TMyZipFile(String name,boolean palmDoc) throws Exception
	{
		fileName = name;
		Length = -1;
		Archive = name;
		if(!palmDoc)
		{
			// Splits at the first ".zip," in any case: "c/books.zip,dir/b.txt" gives Archive
			// "c/books.zip" (i + 4 keeps ".zip") and Entry "dir/b.txt" (i + 5 skips the comma).
			int i = name.toLowerCase().indexOf(".zip,");
			if(i < 0)
				throw new IOException(name);
			Archive = name.substring(0,i + 4);
			Entry = name.substring(i + 5);
		}
		// Construction throws when the archive is missing, before any unpacking.
		if(!TMyJSR75File.Exists("JSR75:" + Archive))
			throw new IOException(name);
	}

	public static boolean isZipArchive(String name)
	{
		return name.toLowerCase().endsWith(".zip");
	}

	// The file entries of the archive "JSR75:<path>"; empty on any error.
	public static String[] List(String archive)
	{
		TMyFile f = null;
		String[] result;
		try
		{
			// substring(6) removes the "JSR75:" prefix.
			f = new TMyJSR75File(archive.substring(6),false);
			Vector v = new Vector();
			Walk(ReadDirectory(f),v,null);
			result = new String[v.size()];
			v.copyInto(result);
		}
		catch(Throwable e)
		{
			result = new String[0];
		}
		if(f != null)
			f.Close();
		return result;
	}

	private static int GetShort(byte[] b,int i)
	{
		// Little-endian, as ZIP stores numbers: bytes 0x34, 0x12 give 0x1234.
		return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
	}

	private static int GetInt(byte[] b,int i)
	{
		return GetShort(b,i) | (GetShort(b,i + 2) << 16);
	}

	private static void ReadFully(TMyFile f,int pos,byte[] b,int len) throws Exception
	{
		f.Seek(pos);
		// A negative position, which ReadDirectory gets from a bad end record, or a short read
		// throws.
		if(pos < 0 || f.Read(b,0,len) != len)
			throw new IOException();
	}

	// The central directory, found through the end record in the last 1 KB of the archive.
	private static byte[] ReadDirectory(TMyFile f) throws Exception
	{
		// The end-of-central-directory record is 22 bytes plus a comment; scanning back from n -
		// 22 finds its signature only when the comment leaves it within the last 1024 bytes.
		int n = Math.min(f.Length,1024);
		byte[] b = new byte[n];
		ReadFully(f,f.Length - n,b,n);
		int i = n - 22;
		while(i >= 0 && GetInt(b,i) != 0x06054b50)
			i--;
		if(i < 0)
			throw new IOException();
		// The record holds the directory size at +12 and its offset from the archive start at +16.
		byte[] dir = new byte[GetInt(b,i + 12)];
		ReadFully(f,GetInt(b,i + 16),dir,dir.length);
		return dir;
	}

	// Collects the file names into names, or returns the offset in dir of the entry named entry
	// (-1 when it is not there).
	private static int Walk(byte[] dir,Vector names,String entry)
	{
		int p = 0;
		// Each central directory header has 46 fixed bytes; the walk stops at the first one that
		// is truncated or lacks the signature.
		while(p + 46 <= dir.length && GetInt(dir,p) == 0x02014b50)
		{
			String name = hxshared.ByteArrayToString(dir,p + 46,GetShort(dir,p + 28));
			if(names != null)
			{
				if(!name.endsWith("/"))
					names.addElement(name);
			}
			else if(name.equals(entry))
				return p;
			// The next header follows the name (length at +28), extra field (+30) and comment
			// (+32).
			p += 46 + GetShort(dir,p + 28) + GetShort(dir,p + 30) + GetShort(dir,p + 32);
		}
		return -1;
	}

	public void BuildIndex()
	{
		// Only a finished unpack sets Length, so after a failure or an abort a later call tries
		// again.
		if(Length >= 0)
			return;
		// The page loader aborts the previous job just before starting this one.
		Aborted = false;
		TMyFile f = null;
		try
		{
			f = new TMyJSR75File(Archive,false);
			OutPos = 0;
			if(Entry == null)
				UnpackPalmDoc(f);
			else
				UnpackZip(f);
			// Length is published last, so readers see -1 for the whole unpack.
			Length = OutPos;
		}
		catch(Throwable e)
		{
			// The partial text is dropped; Length stays -1.
			Data = null;
		}
		if(f != null)
			f.Close();
	}

	private void Check(int done,int total) throws Exception
	{
		if(Aborted)
			throw new Exception();
		// Scales to 0..70; 3000 of 6000 gives 35. The long keeps done * 70 from overflowing: 64 MB
		// times 70 is past the int range.
		TPageLoader.Progress = total > 0 ? (int)((long)done * 70 / total) : 0;
	}

	private void UnpackZip(TMyFile f) throws Exception
	{
		byte[] dir = ReadDirectory(f);
		int p = Walk(dir,null,Entry);
		if(p < 0)
			throw new IOException();
		// Central header fields: method at +10, compressed size at +20, uncompressed size at +24,
		// local header offset at +42. Only method 0 (stored) and 8 (deflated) pass.
		int method = GetShort(dir,p + 10);
		int compSize = GetInt(dir,p + 20);
		TextLen = GetInt(dir,p + 24);
		int offset = GetInt(dir,p + 42);
		byte[] h = new byte[30];
		ReadFully(f,offset,h,30);
		if(GetInt(h,0) != 0x04034b50 || (method != 0 && method != 8))
			throw new IOException();
		// The data starts after the 30-byte local header and the local name and extra lengths,
		// which can differ from the central ones.
		f.Seek(offset + 30 + GetShort(h,26) + GetShort(h,28));
		Data = new byte_array(TextLen);
		byte[] in = new byte[2048];
		if(method == 0)
		{
			while(OutPos < TextLen)
			{
				// Stored data is copied as is; an early end of file throws.
				int n = f.Read(in,0,Math.min(in.length,TextLen - OutPos));
				if(n <= 0)
					throw new IOException();
				Data.copyFrom(in,0,OutPos,n);
				OutPos += n;
				Check(OutPos,TextLen);
			}
			return;
		}
		// nowrap mode: ZIP holds raw deflate data with no zlib header.
		Inflater inf = new Inflater(true);
		byte[] out = new byte[4096];
		int inRead = 0;
		try
		{
			while(OutPos < TextLen)
			{
				// New input is read only once the previous block is used up, and never past
				// compSize.
				if(inf.avail_in == 0 && inRead < compSize)
				{
					int n = f.Read(in,0,Math.min(in.length,compSize - inRead));
					if(n <= 0)
						throw new IOException();
					inRead += n;
					inf.setInput(in,0,n,false);
				}
				inf.setOutput(out,0,out.length);
				int err = inf.inflate(JZlib.Z_NO_FLUSH);
				int n = inf.next_out_index;
				// Output past TextLen or any status other than Z_OK and Z_STREAM_END ends the
				// unpack.
				if(n > TextLen - OutPos || (err != JZlib.Z_OK && err != JZlib.Z_STREAM_END))
					throw new IOException();
				Data.copyFrom(out,0,OutPos,n);
				OutPos += n;
				if(err == JZlib.Z_STREAM_END)
					break;
				Check(OutPos,TextLen);
			}
		}
		finally
		{
			// The inflater is ended on success, error and abort alike.
			inf.end();
		}
		// A stream that ends short of the declared size counts as damaged.
		if(OutPos != TextLen)
			throw new IOException();
	}

	private void UnpackPalmDoc(TMyFile f) throws Exception
	{
		byte[] h = new byte[78];
		// The PDB header is 78 bytes with the record count big-endian at 76; each 8-byte record
		// entry starts with the record's file offset.
		ReadFully(f,0,h,78);
		int records = GetShortBE(h,76);
		byte[] list = new byte[records * 8];
		ReadFully(f,78,list,list.length);
		int[] start = new int[records + 1];
		for(int i = 0;i < records;i++)
			start[i] = GetIntBE(list,i * 8);
		// A sentinel past the last record, so each record's length is the next start minus its
		// own.
		start[records] = f.Length;
		byte[] rec = ReadRecord(f,start,0);
		// Record 0: compression at 0 (1 plain, 2 PalmDOC), text length at 4, text record count at
		// 8.
		int compression = GetShortBE(rec,0);
		TextLen = GetIntBE(rec,4);
		int count = GetShortBE(rec,8);
		// Text records follow record 0, so count can be at most records - 1.
		if(count > records - 1 || (compression != 1 && compression != 2))
			throw new IOException();
		Data = new byte_array(TextLen);
		for(int r = 1;r <= count && OutPos < TextLen;r++)
		{
			rec = ReadRecord(f,start,r);
			int i = 0;
			while(i < rec.length)
			{
				int c = rec[i++] & 0xFF;
				// Plain books copy every byte; in PalmDOC data 0 and 9..0x7F stand for themselves.
				if(compression == 1 || c == 0 || (c >= 9 && c < 0x80))
					Put(c);
				else if(c <= 8)
				{
					// c bytes follow literally
					while(c-- > 0 && i < rec.length)
						Put(rec[i++]);
				}
				else if(c >= 0xC0)
				{
					// 0xC0..0xFF is a space plus the byte with its top bit cleared: 0xF8 gives "
					// x".
					Put(' ');
					Put(c ^ 0x80);
				}
				else
				{
					// back reference: 11 bits distance, 3 bits length - 3
					if(i >= rec.length)
						throw new IOException();
					// Two bytes, masked to 14 bits. For 0x80 0x1B after "abc": v = 27, dist = 27
					// >> 3 = 3, length = (27 & 7) + 3 = 6, giving "abcabcabc".
					int v = ((c << 8) | (rec[i++] & 0xFF)) & 0x3FFF;
					int dist = v >> 3;
					if(dist == 0 || dist > OutPos)
						throw new IOException();
					// Each Put advances OutPos, so OutPos - dist moves along and a length over
					// dist repeats the newest bytes.
					for(int k = (v & 7) + 3;k > 0;k--)
						Put(Data.get(OutPos - dist));
				}
			}
			// Progress here counts records, not bytes.
			Check(r,count);
		}
	}

	// Bytes past the text length are dropped.
	private void Put(int b)
	{
		if(OutPos < TextLen)
			Data.set(OutPos++,(byte)b);
	}

	private static byte[] ReadRecord(TMyFile f,int[] start,int r) throws Exception
	{
		// A record whose start lies past the next start makes a negative size; BuildIndex catches
		// that like any other error.
		byte[] rec = new byte[start[r + 1] - start[r]];
		ReadFully(f,start[r],rec,rec.length);
		return rec;
	}

	private static int GetShortBE(byte[] b,int i)
	{
		// Big-endian, as PDB stores numbers.
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static int GetIntBE(byte[] b,int i)
	{
		return (GetShortBE(b,i) << 16) | GetShortBE(b,i + 2);
	}

	int ReadBlock(int pos,byte[] buf,int off,int len)
	{
		// Valid once BuildIndex has set Length; pos + len stays within it.
		Data.copyTo(pos,buf,off,len);
		return len;
	}

	public void Close()
	{
		// Only the unpacked text is released; no file is held open after BuildIndex.
		Data = null;
	}
}
