/*
 * Maps the font ids kept in the options to the device's system fonts and builds TMyFont objects
 * coloured from the reader's settings. GetFontIndexById turns a stored id into an index shared by
 * the parallel arrays, and CreateFontByIndex uses that index to pick size and style.
 */
import javax.microedition.lcdui.Font;

/*
 * The device's fonts, ids 5 to 8, as the font menu lists them.
 */
public class TFontManager {
	public static int FontsCount = 4;
	public static String FontList[] = {"SMALL","MEDIUM","LARGE","MEDIUM BOLD"};
	public static int FontListId[] = {5,6,7,8};
	public static boolean FontSupportsNegative[] = {true,true,true,true};
	public static int DefaultFontId = 6;
	/**
	 * Indexed like FontListId: id 8 gives index 3, SIZE_MEDIUM with STYLE_BOLD from STYLES.
	 */
	private static final int SIZES[] = {Font.SIZE_SMALL,Font.SIZE_MEDIUM,Font.SIZE_LARGE,Font.SIZE_MEDIUM};
	private static final int STYLES[] = {Font.STYLE_PLAIN,Font.STYLE_PLAIN,Font.STYLE_PLAIN,Font.STYLE_BOLD};

	public static int GetFontIndexById(int id)
	{
		for(int i = 0;i < FontsCount;i++)
			if(FontListId[i] == id)
				return i;
		// -1 means the id is not in FontListId.
		return -1;
	}

	/**
	 * Colours follow the options, swapped in negative mode, as TMenu.CloseMenu compares them.
	 */
	public static TMyFont CreateFontByIndex(int index,byte upperCase,byte codePage)
	{
		TMyFont f = new TMyFont(FontListId[index],Font.getFont(Font.FACE_SYSTEM,STYLES[index],SIZES[index]));
		f.UpperCase = upperCase;
		f.CodePage = codePage;
		f.Negative = Displayable1.g_Negative;
		f.NoAccents = Displayable1.g_NoAccents;
		int font = hxshared.STDCOLORSLIST[Displayable1.g_Font_ColorId];
		int back = hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId];
		// In negative mode the two colours trade places.
		f.textColor = f.Negative ? back : font;
		f.backgroundColor = f.Negative ? font : back;
		return f;
	}
}
