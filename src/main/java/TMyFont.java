import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A device font drawing text in the reader's 8-bit code: bytes go through MIDlet1.CPMan.Encode to
 * Unicode with this font's upper case, no-accents and code page settings.
 */
public class TMyFont {
	public int Id;
	public int type = 0;
	public int height;
	public int textColor;
	public int backgroundColor;
	public byte CodePage;
	public byte UpperCase;
	public boolean Negative;
	public boolean NoAccents;
	private Font font;
	private int widths[] = new int[256];

	TMyFont(int id,Font f)
	{
		Id = id;
		font = f;
		height = f.getHeight();
		for(int i = 0;i < 256;i++)
			widths[i] = -1;
	}

	public int CharWidth(byte c)
	{
		int i = c & 0xff;
		if(widths[i] < 0)
			widths[i] = font.stringWidth(Encode(new byte[] {c},0,1));
		return widths[i];
	}

	public int TextWidth(String s)
	{
		return font.stringWidth(Encode(hxshared.StringToByteArray(s),0,s.length()));
	}

	public int TextWidth(byte[] buf,int len)
	{
		int w = 0;
		for(int i = 0;i < len;i++)
			w += CharWidth(buf[i]);
		return w;
	}

	public void DrawText(Graphics g,int x,int y,String s)
	{
		DrawText(g,x,y,hxshared.StringToByteArray(s),0,s.length(),false,false);
	}

	/**
	 * `reversed` bytes were read backwards and are turned back first; `r2l` then orders the line
	 * right to left with `TCPMan.ReverseR2L`.
	 */
	public void DrawText(Graphics g,int x,int y,byte[] buf,int off,int len,boolean reversed,boolean r2l)
	{
		byte line[] = new byte[len];
		for(int i = 0;i < len;i++)
			line[i] = reversed ? buf[off+len-1-i] : buf[off+i];
		if(r2l)
			line = TCPMan.ReverseR2L(line,0,len);
		g.setColor(textColor);
		g.setFont(font);
		g.drawString(Encode(line,0,len),x,y,Graphics.TOP|Graphics.LEFT);
	}

	private String Encode(byte[] buf,int off,int len)
	{
		return MIDlet1.CPMan.Encode(UpperCase,NoAccents,CodePage,buf,off,len,false);
	}
}
