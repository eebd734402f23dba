/*
 * A resource of the MIDlet's jar ("resource:res/..."), read whole into memory; read only.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds the whole resource in Data, so reads need no open stream; Length is the byte count of the
 * copy.
 */
public class TMyResourceFile extends TMyFile
{
	private byte[] Data;

	static TMyFile Open(String name) throws Exception
	{
		// Drops the nine characters of "resource:", so fileName and the stream lookup use the bare
		// jar path, such as "res/rmhelp.txt".
		name = name.substring(9);
		InputStream is = Common.GetResourceStream(name);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			byte[] b = new byte[1024];
			int n;
			// Copies until read reports 0 or -1.
			while((n = is.read(b,0,b.length)) > 0)
				os.write(b,0,n);
		}
		finally
		{
			is.close();
		}
		TMyResourceFile f = new TMyResourceFile();
		f.Data = os.toByteArray();
		f.Length = f.Data.length;
		f.fileName = name;
		return f;
	}

	int ReadBlock(int pos,byte[] buf,int off,int len)
	{
		// Callers keep pos + len within Length; the copy always moves len bytes and reports len.
		System.arraycopy(Data,pos,buf,off,len);
		return len;
	}
}
