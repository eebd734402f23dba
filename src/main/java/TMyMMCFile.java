/*
 * The reader's own files (options.dat, the per-file "*.idx" index files, downloads), kept
 * directly in the first root. Opened for reading and writing, created when missing.
 */
import java.util.Vector;

public class TMyMMCFile extends TMyJSR75File
{
	TMyMMCFile(String path) throws Exception
	{
		super(path,true);
	}

	public static TMyFile Open(String name) throws Exception
	{
		return new TMyMMCFile(FirstRoot() + name);
	}

	public static boolean Exists(String name)
	{
		try
		{
			return TMyJSR75File.Exists("JSR75:" + FirstRoot() + name);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	// Deletes options.dat and every "*.idx" file in the first root.
	public static void EraseAll()
	{
		try
		{
			String root = FirstRoot();
			Vector v = CreateFileList(root);
			for(int i = 0;i < v.size();i++)
			{
				String name = ((String)v.elementAt(i)).toLowerCase();
				if(name.equals("options.dat") || name.endsWith(".idx"))
					EraseFile("JSR75:" + root + v.elementAt(i),false);
			}
		}
		catch(Exception e)
		{
		}
	}
}
