/*
 * A file on the memory card through JSR-75: the path "c/dir/name" (a name "JSR75:c/dir/name"
 * without its prefix) is the URL "file:///c/dir/name", used as it is, without encoding. Reading
 * keeps one input stream and skips forwards, reopening it to go backwards. Every write goes to the
 * file at once; some implementations cut the file at the offset given to openOutputStream(long),
 * so the rest of the file after the written bytes is written again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class TMyJSR75File extends TMyFile
{
	private FileConnection Conn;
	private InputStream In;
	private int InPos;

	// A missing file is created when write is true, otherwise an exception is thrown.
	TMyJSR75File(String path,boolean write) throws Exception
	{
		fileName = path;
		Conn = (FileConnection)Connector.open("file:///" + path,write ? Connector.READ_WRITE : Connector.READ);
		try
		{
			if(!Conn.exists())
			{
				if(!write)
					throw new IOException(path);
				Conn.create();
			}
			Length = (int)Conn.fileSize();
		}
		catch(Exception e)
		{
			CloseConnection(Conn);
			throw e;
		}
	}

	int ReadBlock(int pos,byte[] buf,int off,int len) throws Exception
	{
		if(In == null || pos < InPos)
		{
			CloseInput();
			In = Conn.openInputStream();
			InPos = 0;
		}
		while(InPos < pos)
		{
			long n = In.skip(pos - InPos);
			if(n <= 0)
				throw new IOException();
			InPos += (int)n;
		}
		int count = 0;
		while(count < len)
		{
			int n = In.read(buf,off + count,len - count);
			if(n <= 0)
				break;
			count += n;
		}
		InPos += count;
		return count;
	}

	void WriteBlock(int pos,byte[] buf,int off,int len) throws Exception
	{
		int end = pos + len;
		byte[] tail = null;
		int size = (int)Conn.fileSize();
		if(end < size)
		{
			tail = new byte[size - end];
			if(ReadBlock(end,tail,0,tail.length) != tail.length)
				throw new IOException();
		}
		CloseInput();
		OutputStream os = Conn.openOutputStream(pos);
		try
		{
			os.write(buf,off,len);
			if(tail != null)
				os.write(tail);
		}
		finally
		{
			os.close();
		}
	}

	private void CloseInput()
	{
		try
		{
			if(In != null)
				In.close();
		}
		catch(Exception e)
		{
		}
		In = null;
	}

	public void Close()
	{
		CloseInput();
		CloseConnection(Conn);
		Conn = null;
	}

	static void CloseConnection(Connection c)
	{
		try
		{
			if(c != null)
				c.close();
		}
		catch(Exception e)
		{
		}
	}

	static String FirstRoot()
	{
		return (String)FileSystemRegistry.listRoots().nextElement();
	}

	// Names in dir, directories ending in "/"; dir "" lists the roots.
	public static Vector CreateFileList(String dir)
	{
		Vector v = new Vector();
		FileConnection fc = null;
		try
		{
			Enumeration e;
			if(dir.length() == 0)
				e = FileSystemRegistry.listRoots();
			else
			{
				fc = (FileConnection)Connector.open("file:///" + dir,Connector.READ);
				e = fc.list();
			}
			while(e.hasMoreElements())
				v.addElement(e.nextElement());
		}
		catch(Exception e)
		{
			v.removeAllElements();
		}
		CloseConnection(fc);
		return v;
	}

	public static boolean Exists(String name)
	{
		FileConnection fc = null;
		boolean result = false;
		try
		{
			fc = (FileConnection)Connector.open("file:///" + name.substring(6),Connector.READ);
			result = fc.exists();
		}
		catch(Exception e)
		{
		}
		CloseConnection(fc);
		return result;
	}

	// Deletes a file or an empty directory.
	public static boolean EraseFile(String name,boolean ReportError)
	{
		FileConnection fc = null;
		boolean result = false;
		try
		{
			fc = (FileConnection)Connector.open("file:///" + name.substring(6),Connector.READ_WRITE);
			fc.delete();
			result = true;
		}
		catch(Exception e)
		{
		}
		CloseConnection(fc);
		if(!result && ReportError)
			Displayable1.ErrorErase = true;
		return result;
	}

	// Bytes free in the first root.
	public static long SpaceAvailable()
	{
		FileConnection fc = null;
		long result = 0;
		try
		{
			fc = (FileConnection)Connector.open("file:///" + FirstRoot(),Connector.READ);
			result = fc.availableSize();
		}
		catch(Exception e)
		{
		}
		CloseConnection(fc);
		return result;
	}
}
