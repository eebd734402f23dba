/*
 * Shows one input form on the MIDP display and, once the user confirms or cancels, sends the
 * entered text to one of several actions picked by a byte mode code. ShowInputForm stores the mode
 * in InputReturn, builds the text fields and an optional checkbox in shared static fields, and
 * makes the main canvas the command listener. FinishInput later reads those same fields, brings
 * the canvas back, clears them and branches on InputReturn. Mode 2 chains into mode 3 by calling
 * ShowInputForm again from inside FinishInput. SetURL splits a stored "address!offset" string
 * across the two fields.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class TInputForm {
    /**
     * Main entry field; created only outside modes 6 and 7, and nulled by FinishInput after
     * reading, so Value is null in those two modes.
     */
    public static TextField textField1;
    /**
     * Numeric offset field, built only in mode 2 and read back by FinishInput's mode 2 branch;
     * FinishInput does not clear it.
     */
    public static TextField textField2;
    /**
     * Checkbox group, built only in mode 3; both ShowInputForm and FinishInput reset it to null.
     */
    public static ChoiceGroup checkBox1;
    /**
     * Mode code given by the caller; it picks both the form layout and the FinishInput branch.
     */
    public static byte InputReturn;

    // A stored URL has the form "address!offset"
    public static void SetURL(String URL) {
        try {
            // lastIndexOf lets the address itself contain '!', e.g. "a!b!12" gives address "a!b"
            // and offset "12".
            int SeparatorIndex = URL.lastIndexOf('!');
            // No separator (-1) or a leading one (0) keeps the whole string as the address with
            // offset "0"; a trailing '!' as in "x!" gives an empty offset.
            if (SeparatorIndex < 1 || SeparatorIndex > URL.length() - 1) {
                textField1.setString(URL);
                textField2.setString("0");
            } else {
                textField1.setString(URL.substring(0, SeparatorIndex));
                textField2.setString(URL.substring(SeparatorIndex + 1, URL
                        .length()));
            }
        } catch (Exception e) {
            // Any failure while splitting, such as a null URL, shows a placeholder address instead
            // of propagating.
            textField1.setString("[invalid URL]");
            textField2.setString("0");
        }
    }

    public static void ShowInputForm(String aTitle, int aConstraints, String Value,
                                     byte aReturn) {
        String HintURL[];
        int index;

        // Must be set before the layout checks below, which all test InputReturn.
        InputReturn = aReturn;        
        Displayable1.Task = 21;
        hxshared.gc();

        // The title goes through CPMan.Encode over its full byte length before it becomes the form
        // title.
        Form mainForm = new Form(MIDlet1.CPMan.Encode(0, false, (byte) 0, hxshared.StringToByteArray(aTitle),
                0, aTitle.length(), false));
        mainForm.addCommand(new Command(Common.resstr[65], Command.BACK, 2));
        mainForm.addCommand(new Command(Common.resstr[64], Command.OK, 1));
        
        // Modes 6 and 7 only display Value as read-only text, so textField1 is not created for
        // them.
        if (InputReturn != 6 && InputReturn != 7) {
            // Up to 160 characters, with input constraints chosen by the caller.
            textField1 = new TextField("", "", 160, aConstraints);
            mainForm.append(textField1);
            if (InputReturn == 2) {
                // Mode 2 adds a numeric field of up to 100 characters, defaulting to "0".
                textField2 = new TextField(MIDlet1.CPMan.Encode(0, false, (byte) 0,
                        hxshared.StringToByteArray(Common.resstr[101]), 0, Common.resstr[101].length(), false),
                        "0", 100, TextField.NUMERIC);
                mainForm.append(textField2);

                // GetURLList fills up to these 10 slots and returns how many it used; each one
                // becomes an ITEM command with priority 3.
                HintURL = new String[10];
                int NumURLs = Common.GetURLList(HintURL);
                for (index = 0; index < NumURLs; index++) {
                    try{
                        mainForm.addCommand(new Command(HintURL[index], Command.ITEM,
                                3));
                    }catch (Exception e) {
                        // If building a command from a stored entry throws, a placeholder label is
                        // added instead, so the list keeps its length.
                        mainForm.addCommand(new Command("[invalid URL]", Command.ITEM,
                                3));
                    }
                }
                // The first stored URL prefills both fields via SetURL.
                if (NumURLs > 0)
                    SetURL(HintURL[0]);
            } else {
                try {
                    // TextField.setString throws IllegalArgumentException when Value breaks the
                    // constraints or the size limit; the field is then left empty.
                    textField1.setString(Value);
                } catch (Exception e) {
                    textField1.setString("");
                }
            }
        } else mainForm.append(new StringItem("", MIDlet1.CPMan.Encode(0,
                false, (byte) 0, hxshared.StringToByteArray(Value), 0, Value.length(), false)));

        checkBox1 = null;
        if (InputReturn == 3) {
            checkBox1 = new ChoiceGroup("", Choice.MULTIPLE);
            checkBox1.append(MIDlet1.CPMan.Encode(0, false, (byte) 0,
                    hxshared.StringToByteArray(Common.resstr[117]), 0, Common.resstr[117].length(), false), null);
            // The single option starts selected when isBinaryFile accepts Value.
            if (Common.isBinaryFile(Value)) checkBox1.setSelectedIndex(0, true);
            mainForm.append(checkBox1);
        }

        // Commands go to the main canvas, which is expected to end the input by calling
        // FinishInput.
        mainForm.setCommandListener(MIDlet1.Canvas);
        Display.getDisplay(MIDlet1.instance).setCurrent(mainForm);
    }
    
    public static void FinishInput(boolean OK) {
        String Value;
        boolean binary;
        boolean delsearch;

        // Value is trimmed, so input made only of spaces counts as empty in the branches below.
        if (textField1 != null)
            Value = textField1.getString().trim();
        else
            Value = null;
        // The canvas is restored before branching, so a branch that opens a new form, as mode 2
        // does, replaces it.
        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.Canvas);
        textField1 = null;
        binary = false;
        delsearch = false;
        // The checkbox is read only on OK; the second option is read only when the group holds
        // more than one.
        if (OK && (checkBox1 != null)) {
            binary = checkBox1.isSelected(0);
            if (checkBox1.size() > 1)
                delsearch = checkBox1.isSelected(1);
        }
        checkBox1 = null;
        Displayable1.LastUserActivity = System.currentTimeMillis();
        switch (InputReturn) {
            case 0: {
                if (OK) {
                    try {
                        // A page number becomes a byte offset: 3 gives (3-1)*128 = 256, and 0 or
                        // negatives clamp to 0; non-numeric text makes parseInt throw and cancels.
                        Displayable1.ReadOffsetStart = (Integer
                                .parseInt(Value) - 1)
                                * 128;
                        if (Displayable1.ReadOffsetStart < 0)
                            Displayable1.ReadOffsetStart = 0;
                        Displayable1.Task = 16;
                        Displayable1.TaskAssignedEvent.FireEvent();
                    } catch (Exception e) {
                        TMenu.CancelBookmarksMenu();
                    }
                } else TMenu.CancelBookmarksMenu();
                break;
            }            
            case 1: {
                if (OK && (!Value.equals(""))) {
                    MIDlet1.Canvas.SaveFileOptions();
                    // A name with no dot that does not exist tries each default extension in
                    // order, and the first existing one wins, e.g. "book" becomes "book.txt" if
                    // that file exists.
                    if ((Value.indexOf('.') < 0) && !TMyJSR75File.Exists("JSR75:" + Value)) {
                        for (int ext = 0; ext < Common.DefaultExt.length; ext++) {
                            String NewValue = Value + Common.DefaultExt[ext];
                            if (TMyJSR75File.Exists("JSR75:" + NewValue)) {
                                Value = NewValue;
                                break;
                            }
                        }
                    }
                    // A zip archive becomes the current directory and the file menu opens; any
                    // other file is opened directly.
                    if (!TMyZipFile.isZipArchive(Value)) {
                        Common.bUpdateFileList = true;
                        TMenu.CloseMenu();
                        MIDlet1.Canvas.OpenFile("JSR75:" + Value);
                    } else {
                        TMenu.ReturnDirectory = "";
                        Common.CurDir = Value;
                        TMenu.SwitchToFileMenu();
                    }
                } else {
                    Displayable1.Task = 3;
                    MIDlet1.Canvas.repaint();
                }
                break;
            }
            case 2: {
                if (OK && (!Value.equals(""))) {
                    MIDlet1.Canvas.SaveFileOptions();
                    // Rebuilds the "address!offset" form that SetURL parses.
                    Displayable1.URL = Value + "!" + textField2.getString();
                    // Keeps the text after the last '/'; with none, aIndex stays -1 and the whole
                    // string is kept. E.g. "h/d/a.b.html" gives "a.b.html" and then "a.txt",
                    // because the first dot is used; a leading dot (index 0) keeps the name as it
                    // is.
                    int aIndex = Value.lastIndexOf('/');
                    if (aIndex < 0)
                        aIndex = -1;
                    Value = Value.substring(aIndex + 1, Value.length());
                    if (!Common.isBinaryFile(Value)) {
                        aIndex = Value.indexOf('.');
                        if (aIndex > 0)
                            Value = Value.substring(0, aIndex) + ".txt";
                    }
                    // Chains into mode 3 with the derived name as the suggested destination.
                    ShowInputForm(Common.resstr[61], TextField.URL,
                            Value, (byte) 3);
                } else {
                    Displayable1.Task = 3;
                    MIDlet1.Canvas.repaint();
                }
                break;
            }
            case 3: {
                if (OK && (!Value.equals(""))) {
                    Displayable1.binaryDownload = binary;
                    Displayable1.DelSearch = delsearch;
                    // ".txt" is appended only when the name neither exists nor contains a dot.
                    if (!(TMyMMCFile.Exists(Value) || (Value.indexOf('.') >= 0)))
                        Value = Value + ".txt";
                    Displayable1.DestFName = Value;
                    Common.bUpdateFileList = true;
                    // Task and TaskStep are set together under screenLock before the event fires.
                    synchronized (Common.screenLock) {
                        Displayable1.Task = 7;
                        Displayable1.TaskStep = 0;
                        Displayable1.TaskAssignedEvent.FireEvent();
                    }
                } else {
                    Displayable1.Task = 3;
                    MIDlet1.Canvas.repaint();
                }
                break;
            }
            case 4: {
                if (OK && (!Value.equals(""))) {
                    // A new search string restarts at position 0; repeating the same string moves
                    // a positive stored position forward by one.
                    if (!Displayable1.LastSearchString.equals(Value))
                        Displayable1.SearchStartPos = 0;
                    else
                        if (Displayable1.SearchStartPos > 0)
                            Displayable1.SearchStartPos++;
                    Displayable1.LastSearchString = Value;
                    TMenu.CloseBookMarksMenu();
                    Displayable1.Task = 17;
                    Displayable1.TaskAssignedEvent.FireEvent();
                } else
                    TMenu.CancelBookmarksMenu();
                break;
            }
            case 5: {
                if (OK && (!Value.equals(""))) {
                    MIDlet1.Canvas.SaveFileOptions();
                    // The query is HTTP-encoded with the charset taken from resstr[107], and the
                    // URL ends in the "!0" offset suffix used elsewhere.
                    Displayable1.URL = "http://search.example/cgi-bin/reader/" +
                            "search.cgi/rawsearch?charset=" + Common.resstr[107] +
                            "&string=" + TCPMan.HTTPEncode(Value) + "!0";
                    Displayable1.DestFName = "search.txt";
                    Displayable1.binaryDownload = false;
                    Common.bUpdateFileList = true;
                    synchronized (Common.screenLock) {
                        Displayable1.Task = 7;
                        Displayable1.TaskStep = 0;
                        Displayable1.TaskAssignedEvent.FireEvent();
                    }
                    Common.ForceRepaint();
                } else {
                    // Unlike the other cancel paths, this one fires the task event instead of only
                    // repainting.
                    Displayable1.Task = 3;
                    Displayable1.TaskAssignedEvent.FireEvent();
                }
                break;
            }
            case 6: {
                if (OK) {
                    // On OK, stops the current load, closes and drops both open files, erases
                    // stored files, saves options and returns to a refreshed file list.
                    Displayable1.PageLoader.AbortCurrentJob();
                    if (Displayable1.TextFile != null) {
                        Displayable1.TextFile.Close();
                        Displayable1.IndexFile.Close();
                    }
                    Displayable1.TextFile = null;
                    Displayable1.IndexFile = null;
                    TMyMMCFile.EraseAll();
                    Common.SaveGlobalOptions(false);
                    Common.RefreshFileList();
                    TMenu.SwitchToFileMenu();
                } else {
                    Displayable1.Task = 3;
                    MIDlet1.Canvas.repaint();
                }
                break;
            }
            case 7: {
                if (OK) {
                    // OK assigns task 15 and fires the event; cancel returns to task 3.
                    Displayable1.Task = 15;
                    Displayable1.TaskAssignedEvent.FireEvent();
                    Common.ForceRepaint();
                } else {
                    Displayable1.Task = 3;
                    MIDlet1.Canvas.repaint();
                }
                break;
            }
            case 8: {
                if (OK) {
                    // Stores Value with the current ReadOffsetStart in the bookmark slot three
                    // below the selected menu position; task 3 follows whether or not OK was
                    // pressed.
                    Displayable1.SetBookMark(TMenu.StartMenuItem + TMenu.MenuItem - 3,
                            Value, Displayable1.ReadOffsetStart);
                    TMenu.SetBookmarksItems(TMenu.StartMenuItem + TMenu.MenuItem);
                }
                Displayable1.Task = 3;
                MIDlet1.Canvas.repaint();
                break;
            }
        }
    }
}
