/*
 * Base of every file kind the reader opens. Reading goes through a block buffer filled by the
 * kind's ReadBlock, so the page layout can read byte by byte forwards and backwards; writing goes
 * straight to the kind's WriteBlock at the current position, overwriting in place.
 */
import java.io.IOException;

public abstract class TMyFile
{
	public int Length;
	public String fileName;

	int Pos;
	volatile boolean Aborted;
	private byte[] Buf = new byte[1024];
	private int BufStart, BufLen;
	private byte[] One = new byte[1];

	public static TMyFile OpenFile(String name) throws Exception
	{
		if(name.startsWith("resource:"))
			return TMyResourceFile.Open(name);
		if(name.startsWith("zipfile:"))
			return new TMyZipFile(name.substring(8),false);
		if(name.startsWith("JSR75:"))
		{
			String path = name.substring(6);
			String lower = path.toLowerCase();
			// PalmDOC books are unpacked into memory by BuildIndex, like archive entries.
			if(lower.endsWith(".pdb") || lower.endsWith(".prc"))
				return new TMyZipFile(path,true);
			return new TMyJSR75File(path,false);
		}
		throw new IOException(name);
	}

	// Reads up to len bytes at pos; returns the count read.
	abstract int ReadBlock(int pos,byte[] buf,int off,int len) throws Exception;

	void WriteBlock(int pos,byte[] buf,int off,int len) throws Exception
	{
		throw new IOException("read only");
	}

	private void Fill(int pos) throws Exception
	{
		BufLen = 0;
		int n = Length - pos;
		if(n > Buf.length)
			n = Buf.length;
		int got = ReadBlock(pos,Buf,0,n);
		if(got <= 0)
			throw new IOException();
		BufStart = pos;
		BufLen = got;
	}

	public int Read(byte[] buf,int off,int len) throws Exception
	{
		int count = 0;
		while(count < len && Pos < Length)
		{
			if(Pos < BufStart || Pos >= BufStart + BufLen)
				Fill(Pos);
			int n = BufStart + BufLen - Pos;
			if(n > len - count)
				n = len - count;
			System.arraycopy(Buf,Pos - BufStart,buf,off + count,n);
			count += n;
			Pos += n;
		}
		return count;
	}

	public boolean ReadSingleByte(byte[] buf,int pos) throws Exception
	{
		if(Pos >= Length)
			return false;
		if(Pos < BufStart || Pos >= BufStart + BufLen)
			Fill(Pos);
		buf[pos] = Buf[Pos - BufStart];
		Pos++;
		return true;
	}

	public boolean ReadSingleByteReverse(byte[] buf,int pos) throws Exception
	{
		if(Pos <= 0 || Pos > Length)
			return false;
		int p = Pos - 1;
		// Going backwards, the buffer is refilled so that it ends at the wanted byte.
		if(p < BufStart || p >= BufStart + BufLen)
			Fill(p >= Buf.length ? p - Buf.length + 1 : 0);
		buf[pos] = Buf[p - BufStart];
		Pos = p;
		return true;
	}

	public byte ReadByte() throws Exception
	{
		if(!ReadSingleByte(One,0))
			throw new IOException("EOF");
		return One[0];
	}

	public int ReadInt() throws Exception
	{
		int v = 0;
		for(int i = 0;i < 4;i++)
			v = (v << 8) | (ReadByte() & 0xFF);
		return v;
	}

	public boolean ReadBoolean() throws Exception
	{
		return ReadByte() != 0;
	}

	public void Write(byte[] buf,int off,int len) throws Exception
	{
		BufLen = 0;
		WriteBlock(Pos,buf,off,len);
		Pos += len;
		if(Pos > Length)
			Length = Pos;
	}

	public void Write(byte b) throws Exception
	{
		Write(new byte[] {b},0,1);
	}

	public void Write(int v) throws Exception
	{
		Write(new byte[] {(byte)(v >> 24),(byte)(v >> 16),(byte)(v >> 8),(byte)v},0,4);
	}

	public void Write(boolean b) throws Exception
	{
		Write(b ? (byte)1 : (byte)0);
	}

	// The string's chars as single bytes; no line end is added.
	public void Writeln(String s) throws Exception
	{
		byte[] b = hxshared.StringToByteArray(s);
		Write(b,0,b.length);
	}

	public void Seek(int pos)
	{
		Pos = pos;
	}

	public int FilePos()
	{
		return Pos;
	}

	public boolean EOF()
	{
		return Pos >= Length;
	}

	public void AbortReadOperation()
	{
		Aborted = true;
	}

	public void BuildIndex()
	{
	}

	public void Close()
	{
	}
}
