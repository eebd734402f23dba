/*
 * Renders a text file page by page into a small ring of off-screen images on one low-priority
 * worker thread, and also runs downloads, text search and index building on that thread. A starter
 * such as Search, StartLoadURL or LoadNextPage first calls AbortCurrentJob, which blocks until the
 * worker reports Task 0 (LoadNextPage and LoadPrevPage skip this when that same page is already
 * being rendered). It then stores its inputs in fields and calls AssignTask, which sets Task and
 * fires TaskAssignedEvent; run wakes, does the job and sets Task back to 0. Each page slot records
 * the file byte range it shows in Cache_OffsetStart and Cache_OffsetEnd, and Cache_Pointer names
 * the slot being rendered or found. Layout reads the screen settings and TextFile held in
 * Displayable1's statics plus the font set by SetNewParameters; SetNewParameters and
 * SetNewScreenSize both invalidate the cache.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TPageLoader implements Runnable
{
    /**
     * Bytes read per search step: 4 KB when the runtime reports more than 300000 bytes of total
     * memory, else 512; static, so the last constructed loader sets it.
     */
    private static int SEARCHBUFFERSIZE;
    /**
     * Number of slots actually in use; the cache arrays keep their initial length of 4, but the
     * constructor may lower this value when memory runs short, and the loops use this count rather
     * than the array length.
     */
    public int PAGECACHECOUNT = 4;

    /**
     * File byte range shown by each slot's image; -1 in both marks an empty slot. For a backward
     * render the end is the requested offset and the start is where reading stopped.
     */
    public int[] Cache_OffsetStart = new int[PAGECACHECOUNT];
    public int[] Cache_OffsetEnd = new int[PAGECACHECOUNT];

    public Image[] Cache_Image = new Image[PAGECACHECOUNT];
    public Graphics[] Cache_Graphics = new Graphics[PAGECACHECOUNT];

    /**
     * Slot the worker draws into and, after a hit in Cached, the slot holding the requested page.
     */
    public int Cache_Pointer = 0;
    /**
     * Percent done for the running job; the search loop writes FilePos * 70 / Length here, so at
     * most 70.
     */
    public static int Progress = 0, ProgressKB = 0, TotalKB = 0;
    public static boolean Progress_Skipping = false;

    public TMyFont font;
    /**
     * Text lines per page and the pixel pitch of one line, both computed by SetLineCount.
     */
    public static int LineCount;
    private static int LineHeight;
    /**
     * Indexed by byte value & 0xff; true marks a byte after which a word may be hyphenated when
     * g_CutWords is on.
     */
    private boolean VOWELS[] = new boolean[256];

    /**
     * MustAbort is polled by the page and search loops; MustExit ends the outer loop of run.
     */
    private boolean MustAbort;
    private boolean MustExit;
    /**
     * 0 idle, 1 render forward, 2 render backward, 3 download, 4 search, 5 build index; only
     * AssignTask writes it, and AbortCurrentJob waits for it to return to 0.
     */
    private int Task;
    /**
     * Offset a page task starts reading from: the page's first byte for Task 1, the byte just past
     * its last for Task 2.
     */
    public int CurTaskOffset;

    private String RequiredURL;
    private boolean binaryDownloadMode;

    private TMyFile DestFile;

    /**
     * Search start offset on input; after Task 4 it holds the match offset, or -1 when nothing was
     * found or the search was aborted.
     */
    public int SearchPos;
    public String SearchString;

    /**
     * Pixel width of '-', which must still fit at the line end before a hyphenated break is
     * recorded.
     */
    private int DefWidth;
    private Thread LoaderThread;
    private Image sbImage;

    /**
     * Index in the line buffer where the current line would be broken; a field rather than a local
     * because DoSpacing shifts it when it inserts spaces ahead of it.
     */
    private int LastValidBreak;

    private TEvent TaskAssignedEvent;

    public TPageLoader(int width, int height) throws Exception
    {
        hxshared.gc();
        SEARCHBUFFERSIZE = (Runtime.getRuntime().totalMemory() > 300000) ? 4 * 1024 : 512;

        TaskAssignedEvent = new TEvent();

        MustAbort = false;
        MustExit = false;
        Task = 0;
        RequiredURL = null;
        DestFile = null;
        SearchPos = 0;
        SearchString = null;

        // One full-screen image per slot. From the second slot on, if free memory is below 400 KB
        // plus 12 bytes per pixel, it collects garbage and, if still short, keeps the slots made
        // so far including this one and stops. Example: 240 x 320 needs 409600 + 921600 = 1331200
        // free bytes to continue.
        for (int i = 0; i < PAGECACHECOUNT; i++)
        {
            Cache_Image[i] = Image.createImage(hxshared.ClampTo8(width), height);
            Cache_Graphics[i] = Cache_Image[i].getGraphics();
            if (i >= 1 && Runtime.getRuntime().freeMemory() < 400 * 1024 + width * height * 4 * 3)
            {
                System.gc();
                if (Runtime.getRuntime().freeMemory() < 400 * 1024 + width * height * 4 * 3)
                {
                    PAGECACHECOUNT = i + 1;
                    break;
                }
            }
        }
        sbImage = hxshared.LoadResImage("resource:res/sb.png");
        // Every slot starts empty before the worker can look at them.
        ClearCache();

        // The worker starts at once and blocks in run until a task is assigned.
        LoaderThread = new Thread(this);
        LoaderThread.start();
        LoaderThread.setPriority(Thread.MIN_PRIORITY);
    }

    private void AssignTask(int T)
    {
        // Task must be set before the event fires, because the woken worker switches on it
        // straight away.
        Task = T;
        TaskAssignedEvent.FireEvent();
    }

    public void ClearCache()
    {
        for (int i = 0; i < PAGECACHECOUNT; i++)
        {
            Cache_OffsetStart[i] = -1;
            Cache_OffsetEnd[i] = -1;
        }
    }

    /**
     * Space for text is the screen height plus one plus one YSpacing, less the status bar with its
     * one-pixel separator and any top border; dividing by the pitch gives the count. Example:
     * height 320, YSpacing 2, status bar 16, top border, font height 14: (323 - 17 - 1) / 16 = 19
     * lines.
     */
    private final void SetLineCount()
    {
        int x = (Displayable1.ScreenHeight + 1 + Displayable1.g_YSpacing);
        if (Displayable1.g_StatusBar != 0)
            x -= TStatusBar.StatusBarHeight + 1;
        if (Displayable1.g_TopBorder)
            x--;
        LineHeight = font.height + Displayable1.g_YSpacing;
        LineCount = x / LineHeight;
    }

    /**
     * Applies a new font (null keeps the current one), rebuilds the vowel table from resource
     * string 98 and recomputes the line count; the cache is cleared because cached pages were laid
     * out with the old settings.
     */
    public void SetNewParameters(TMyFont font_)
    {
        if (font_ != null)
            font = font_;
        DefWidth = font.CharWidth((byte) '-');

        for (int i = 0; i < 256; i++)
            VOWELS[i] = false;

        byte[] CP = null;
        // With a code page, a vowel at or above 0x80 is looked up among the code page's first 128
        // entries and a match at j marks byte value j + 128; without one, the character code
        // itself is the index.
        if (font.CodePage > 0)
        {
            CP = MIDlet1.CPMan.CodePageEx[font.CodePage - 1];
        }

        int j;
        int x = Common.resstr[98].length();
        for (int i = 0; i < x; i++)
        {
            char v = Common.resstr[98].charAt(i);
            if (v < 0x80 || CP == null)
                VOWELS[v] = true;
            else
            {
                for (j = 0; j < 128; j++)
                {
                    if ((CP[j] & 0xff) == v)
                    {
                        VOWELS[j + 128] = true;
                        break;
                    }
                }
            }
        }

        SetLineCount();
        ClearCache();
    }

    public void ReleaseFont()
    {
        // The font is null from here on, so SetNewParameters must receive a non-null font before
        // any page is rendered.
        font = null;
        hxshared.gc();
    }

    /**
     * Returns true when a forward render of the page starting at Offset is under way or was just
     * queued, false when a cached slot already starts at Offset, with Cache_Pointer set to that
     * slot. A new render takes the slot after the current one in ring order.
     */
    public boolean LoadNextPage(int Offset)
    {
        // The same page is already being rendered, so it is left to finish instead of being
        // aborted and restarted.
        if (Task == 1 && CurTaskOffset == Offset && !MustAbort)
            return true;

        AbortCurrentJob();

        // -2 matches no end offset, since empty slots hold -1, so only the start is compared.
        if (Cached(Offset, -2))
            return false;

        if (++Cache_Pointer == PAGECACHECOUNT)
            Cache_Pointer = 0;
        CurTaskOffset = Offset;
        // Cleared only after AbortCurrentJob has waited for the old job, so the new one is not
        // aborted at once.
        MustAbort = false;
        AssignTask(1); // load next page
        return true;
    }

    /**
     * Mirror of LoadNextPage for the page that ends at Offset: a hit is looked up by end offset,
     * and a new render takes the slot before the current one, so slots stay in file order around
     * the current page.
     */
    public boolean LoadPrevPage(int Offset)
    {
        if (Task == 2 && CurTaskOffset == Offset && !MustAbort)
            return true;

        AbortCurrentJob();

        if (Cached(-2, Offset))
            return false;

        if (--Cache_Pointer < 0)
            Cache_Pointer = PAGECACHECOUNT - 1;
        CurTaskOffset = Offset;
        MustAbort = false;
        AssignTask(2); // load previous page
        return true;
    }

    /**
     * Resets the shared progress counters, then hands URL, target file and mode to the worker,
     * which passes them to TDownloader.DownloadURL.
     */
    public void StartLoadURL(String URL, TMyFile DiskFile, boolean binaryMode)
    {
        AbortCurrentJob();
        Progress = 0;
        ProgressKB = 0;
        TotalKB = 0;
        Progress_Skipping = true;

        RequiredURL = URL;
        binaryDownloadMode = binaryMode;
        DestFile = DiskFile;
        MustAbort = false;
        AssignTask(3); // download
    }

    /**
     * Queues a search for what from byte startFrom; the result is in SearchPos once the worker is
     * idle again.
     */
    public void Search(String what, int startFrom)
    {
        AbortCurrentJob();
        Progress = 0;
        SearchPos = startFrom;
        SearchString = what;
        MustAbort = false;
        AssignTask(4); // search
    }

    public void BuildFileIndex()
    {
        AbortCurrentJob();
        Progress = 0;
        MustAbort = false;
        AssignTask(5); // build file index
    }

    /**
     * Blocks the caller: raises both abort flags, interrupts any pending file read, then polls
     * every 50 ms until the worker has set Task back to 0. An exception, such as an interrupted
     * sleep, ends the wait early and is ignored.
     */
    public void AbortCurrentJob()
    {
        MustAbort = true;
        TDownloader.MustAbort = true;
        try
        {
            if (Displayable1.TextFile != null)
                Displayable1.TextFile.AbortReadOperation();
            while (Task != 0)
            {
                Thread.sleep(50);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Non-blocking variant: raises only this loader's flag and interrupts the file read, without
     * waiting and without touching TDownloader; unlike AbortCurrentJob it does not check TextFile
     * for null.
     */
    public void InformAbortCurrentJob()
    {
        MustAbort = true;
        Displayable1.TextFile.AbortReadOperation();
    }

    /**
     * Percent of the file before FilePos, read under the TextFile lock; an empty file counts as
     * 100. Example: 5000 of 20000 bytes gives 25.
     */
    private int GetProgress(int FilePos)
    {
        synchronized (Displayable1.TextFile)
        {
            if (Displayable1.TextFile.Length > 0)
                return FilePos * 100 / Displayable1.TextFile.Length;
        }
        return 100;
    }

    /**
     * Justifies a line by widening its gaps: the visible part is lineBuffer[0, lineBufferEnd), and
     * lineBufferSize counts every byte held, including text carried past the break, which moves
     * right with each insertion. Returns the number of spaces inserted, which the caller adds to
     * its break and fill positions.
     */
    private int DoSpacing(byte[] lineBuffer, int lineBufferEnd, int lineBufferSize, int maxLineWidth, int spaceWidth)
    {
        int lineWidth = font.TextWidth(lineBuffer, lineBufferEnd);

        int dif = 0;
        int iterations = 0;
        int i, start, count;

        // Trailing spaces are left out of the gaps, and each one removes spaceWidth from the
        // width.
        while (lineBufferEnd > 0 && lineBuffer[lineBufferEnd - 1] == 32)
        {
            lineBufferEnd--;
            lineWidth -= spaceWidth;
        }
        // Leading spaces, such as an indent, are never widened; start is where each pass over the
        // line begins.
        for (i = 0; i < lineBufferEnd; i++)
            if (lineBuffer[i] != 32)
                break;
        start = i;

        // widen the gaps between words until the line fills the available width
        while (lineWidth + spaceWidth <= maxLineWidth && lineBufferSize < 95)
        {
            while (i < lineBufferEnd && lineBuffer[i] != 32) i++;
            // A gap was found at i: the copy moves bytes i through lineBufferSize one place right,
            // leaving a second space at i, and the size limit of 95 keeps the copy inside the
            // 100-byte buffer. Example: limit 100, spaceWidth 4, "ab cd" at width 90: the passes
            // give "ab  cd" at 94, then "ab   cd" at 98; 102 would not fit, so 2 is returned.
            if (i != lineBufferEnd)
            {
                count = lineBufferSize - i + 1;
                if (count > 0)
                    System.arraycopy(lineBuffer, i, lineBuffer, i + 1, count);
                lineBufferEnd++;
                lineBufferSize++;
                dif++;
                // Keeps the pending break pointing at the same byte after the shift.
                if (i <= LastValidBreak)
                    LastValidBreak++;
                while (i < lineBufferEnd && lineBuffer[i] == 32) i++;
                // Past the last gap, the next pass starts again at the first one.
                if (i >= lineBufferEnd)
                    i = start;
                lineWidth += spaceWidth;
            }
            else
            {
                // No gap from i to the end: the pass restarts, and after three such passes the
                // loop stops, which is what ends it for a line without any spaces.
                iterations++;
                if (iterations == 3) break;
                i = start;
            }
        }
        return dif;
    }

    /**
     * Paints alternating bands in the two background colours, one per text line, starting below
     * the status bar when g_StatusBar is 1. Each band is LineHeight + 1 high, but the next starts
     * LineHeight lower, and one extra pixel is skipped after the first band for the top border, so
     * the bands line up with the text rows.
     */
    private void ClearLines(Graphics g)
    {
        g.setClip(0, 0, Displayable1.ScreenWidth, Displayable1.ScreenHeight);
        int x = 0;
        if (Displayable1.g_StatusBar == 1)
            x += TStatusBar.StatusBarHeight;
        int i = 0;
        while (x < Displayable1.ScreenHeight)
        {
            if ((i & 1) == 0)
                g.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId]);
            else
                g.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId2]);
            g.fillRect(0, x, Displayable1.ScreenWidth, LineHeight + 1);
            x += LineHeight;
            if (i == 0 && Displayable1.g_TopBorder)
                x++;
            i++;
        }
    }

    /**
     * Worker loop: reports the previous task done, waits for the event and runs the job named by
     * Task; finished jobs set Task back to 0 through AssignTask. When Task is 0 on waking, no case
     * matches and the loop simply waits again.
     */
    public void run()
    {
        int sbIcon, sbXOffset, sbGrayBar;

        int leftPos, forward, lineWidth, spaceWidth, dif;
        int newChar;
        int topoffset, sideoffset;
        int x;
        int i;
        boolean trimming, doIndent, realCR;

        // Holds the line being built; a byte is accepted only while leftPos is at most 95, and
        // DoSpacing stops inserting at 95 bytes, leaving headroom in the 100.
        byte[] lineBuffer = new byte[100];
        boolean EOF, LastWasCR;
        // sbrStart keeps the break candidate before LastValidBreak, so that a merged hyphen can
        // undo its break, and later holds the x coordinate of the line being drawn;
        // sbrLineBufferEnd holds the y coordinate and later serves as the scroll bar loop counter.
        int sbrStart, sbrEnd;
        int rSpacing;
        boolean rFormFeed;
        int sbrLineBufferEnd;
        // hyphenation flags of the current and of the previous break position
        boolean cut = false, sbrCut = false;

        while (!MustExit)
        {
            try
            {
                MIDlet1.Canvas.NotifyTaskDone();
                TaskAssignedEvent.WaitForEvent(Integer.MAX_VALUE);
                switch (Task)
                {
                case 1:
                case 2:
                    // Read & Draw
                    if (CurTaskOffset >= Displayable1.TextFile.Length)
                        CurTaskOffset = Displayable1.TextFile.Length;
                    // Because of the clamp above, an offset past the end makes Task 1 draw the EOF
                    // page.
                    Displayable1.TextFile.Seek(CurTaskOffset);

                    // i counts finished lines, leftPos is the fill position in lineBuffer, and
                    // lineWidth is its pixel width.
                    i = 0;
                    leftPos = 0;
                    LastValidBreak = 0;
                    sbrStart = 0;
                    lineWidth = 0;
                    spaceWidth = font.CharWidth((byte) 32);
                    if (spaceWidth < 0)
                        spaceWidth = 1;

                    // sbIcon first reserves 3 pixels at the right for the scroll bar, and x
                    // becomes the pixel width a line may fill; both are reused for the scroll bar
                    // later.
                    if (Displayable1.g_ScrollBar)
                        sbIcon = 3;
                    else
                        sbIcon = 0;
                    if (Displayable1.g_LeftBorder)
                        sideoffset = 1;
                    else
                        sideoffset = 0;
                    if (Displayable1.g_TopBorder)
                        topoffset = 1;
                    else
                        topoffset = 0;
                    if (Displayable1.g_StatusBar == 1)
                        topoffset += TStatusBar.StatusBarHeight + 1;

                    x = Displayable1.ScreenWidth - sbIcon - sideoffset;
                    // number of line breaks already merged while trimming CR/LF
                    rSpacing = 0;
                    trimming = false;
                    rFormFeed = false;
                    EOF = false;
                    LastWasCR = false;
                    // Task 2 reads toward the file start, so lineBuffer holds bytes in reverse
                    // file order, lines fill the page from the bottom row up, and punctuation
                    // breaks are taken before the mark rather than after it.
                    forward = (Task == 1) ? 1 : 0;
                    doIndent = false;

                    // Striped backgrounds apply only when font.type is 0, colours are not inverted
                    // and the two background colours differ; otherwise the slot is cleared to the
                    // font's background colour.
                    if (font.type == 0 && !Displayable1.g_Negative && Displayable1.g_Background_ColorId != Displayable1.g_Background_ColorId2)
                    {
                        ClearLines(Cache_Graphics[Cache_Pointer]);
                    }
                    else
                    {
                        hxshared.ClearImage(Cache_Image[Cache_Pointer], Cache_Graphics[Cache_Pointer], font.backgroundColor);
                    }
                    Cache_Graphics[Cache_Pointer].setClip(0, 0, Displayable1.ScreenWidth, Displayable1.ScreenHeight);

                    // A forward page requested exactly at the end of the file shows only EOF.
                    if (Displayable1.TextFile.Length == CurTaskOffset && Task == 1)
                        font.DrawText(Cache_Graphics[Cache_Pointer], 0, topoffset, "EOF");
                    else
                        while (i < LineCount && !MustAbort && !rFormFeed && !EOF)
                        {
                            if (forward == 1)
                            {
                                // After a paragraph break the new line starts with one space. Only
                                // forward reading consumes doIndent, and while it is set the line
                                // that ends the paragraph is not justified.
                                if (doIndent)
                                {
                                    lineBuffer[leftPos] = 32;
                                    leftPos++;
                                    doIndent = false;
                                    lineWidth += font.CharWidth((byte)32);
                                }
                                EOF = !Displayable1.TextFile.ReadSingleByte(lineBuffer, leftPos); // true=error
                            }
                            else
                                EOF = !Displayable1.TextFile.ReadSingleByteReverse(lineBuffer, leftPos); // true=error

                            if (!EOF)
                            {
                                newChar = 1;
                                realCR = true;

                                // With g_RemoveCuts, a hyphen directly followed by CR is merged
                                // away: the hyphen's place becomes an LF, which is skipped, so the
                                // next byte overwrites it and the word continues. Without
                                // g_CutWords, the break recorded at the hyphen is undone by
                                // restoring the previous candidate; with it, the spot stays
                                // available as a hyphenated break.
                                if (Displayable1.g_RemoveCuts && lineBuffer[leftPos] == 13 && leftPos >= 1 && lineBuffer[leftPos - 1] == 45)
                                {
                                    leftPos--;
                                    lineBuffer[leftPos] = 10;
                                    if (!Displayable1.g_CutWords)
                                    {
                                        LastValidBreak = sbrStart;
                                        cut = sbrCut;
                                    }
                                    else
                                    {
                                        sbrStart = LastValidBreak;
                                        sbrCut = cut;
                                        LastValidBreak = leftPos;
                                        cut = true;
                                    }
                                }
                                else
                                    if (lineBuffer[leftPos] == 10 && !LastWasCR)
                                {
                                    // A bare LF counts as a line break; an LF right after a real
                                    // CR stays 10 and is skipped below, so CR LF gives one break
                                    // and LF LF gives two.
                                    lineBuffer[leftPos] = 13;
                                    realCR = false;
                                }

                                if (lineBuffer[leftPos] != 10 && lineBuffer[leftPos] != 0)
                                {
                                    // A form feed ends the line as a CR and, through the loop
                                    // condition, ends the page after it.
                                    if (lineBuffer[leftPos] == 12)
                                    {
                                        rFormFeed = true;
                                        lineBuffer[leftPos] = 13;
                                    }
                                    else
                                        if (lineBuffer[leftPos] == 9)
                                    {
                                        // A tab becomes one space and, like text, ends a run of
                                        // merged breaks.
                                        lineBuffer[leftPos] = 32;
                                        rSpacing = 0;
                                    }
                                    else
                                        if (lineBuffer[leftPos] == 13)
                                    {
                                        // LastWasCR becomes true only for a CR actually present in
                                        // the file, never for an LF converted above.
                                        LastWasCR = realCR;
                                        // With g_Indent, a break right after a period starts an
                                        // indented line, unless the byte before the period lies in
                                        // '.'..'9', that is '.', '/' or a digit, as in "3." or
                                        // "..."; those fall through to the normal break handling.
                                        if (Displayable1.g_Indent && leftPos > 1 && lineBuffer[leftPos-1] == 46 && (lineBuffer[leftPos-2] < '.' || lineBuffer[leftPos-2] > '9'))
                                        {
                                            doIndent = true;
                                            newChar = 1;
                                        }
                                        else
                                        if (Displayable1.g_TrimCRLF)
                                        {
                                            // Example with g_TrimCRLF: "a\rb" joins into "a b";
                                            // "a\r\rb" becomes "a " and then a new line "b"; a
                                            // third or later CR before the next text is dropped.
                                            if (rSpacing == 0)
                                            {
                                                lineBuffer[leftPos] = 32;
                                                rSpacing = 1;
                                            }
                                            else
                                                if (rSpacing == 1)
                                            {
                                                rSpacing = 2;
                                                if (Displayable1.g_Indent)
                                                    doIndent = true;
                                            }
                                            else
                                                newChar = 0;
                                        }
                                        else
                                            if (Displayable1.g_Indent)
                                            doIndent = true;
                                    }
                                    else
                                    {
                                        // Spaces do not reset rSpacing, so blank lines that hold
                                        // only spaces still count as consecutive breaks.
                                        if (lineBuffer[leftPos] != 32)
                                            rSpacing = 0;
                                        LastWasCR = false;
                                    }
                                }
                                else
                                {
                                    // LF and NUL bytes are skipped: leftPos does not advance, so
                                    // the next byte overwrites them.
                                    newChar = 0;
                                }

                                // With g_Indent, the space after a sentence-ending period also
                                // becomes a break, so each such sentence starts on a new indented
                                // line; the same '.'..'9' exclusion applies.
                                if (Displayable1.g_Indent && lineBuffer[leftPos] == 32 && leftPos > 1 && lineBuffer[leftPos-1] == 46 && (lineBuffer[leftPos-2] < '.' || lineBuffer[leftPos-2] > '9'))
                                {
                                    lineBuffer[leftPos] = 13;
                                    doIndent = true;
                                    newChar = 1;
                                }

                                if (newChar != 0)
                                {
                                    // With g_TrimSpaces, a space at the start of a line or after a
                                    // kept space is dropped, so runs of spaces shrink to one.
                                    if (Displayable1.g_TrimSpaces && lineBuffer[leftPos] == 32)
                                        if (leftPos == 0 || trimming)
                                            newChar = 0;
                                        else
                                            trimming = true;
                                    else
                                        trimming = false;
                                }

                                if (newChar != 0)
                                {
                                    // With g_CutWords, a hyphenated break is recorded before the
                                    // current byte when the previous byte is a vowel that does not
                                    // start a word, and only while the hyphen still fits. Example:
                                    // if e, a and i are in the table, "reading" can break after
                                    // "re", "rea" and "readi".
                                    if (Displayable1.g_CutWords && leftPos > 1 && VOWELS[lineBuffer[leftPos - 1] & 0xff] && lineBuffer[leftPos - 2] != 32)
                                        if (lineWidth < x - DefWidth)
                                    {
                                        sbrStart = LastValidBreak;
                                        sbrCut = cut;
                                        LastValidBreak = leftPos;
                                        cut = true;
                                    }

                                    // Spaces and breaks are candidates in both directions. When
                                    // reading in reverse, '.', ',', '-' and '?' are too, taken
                                    // before the mark, which keeps the mark at the end of the line
                                    // above.
                                    if (lineBuffer[leftPos] == 32 || lineBuffer[leftPos] == 13 ||
                                        (forward == 0 &&
                                        (lineBuffer[leftPos] == 46 ||
                                        lineBuffer[leftPos] == 44 ||
                                        lineBuffer[leftPos] == 45 ||
                                        lineBuffer[leftPos] == 63
                                        )
                                        )
                                        )
                                    {
                                        sbrStart = LastValidBreak;
                                        sbrCut = cut;
                                        LastValidBreak = leftPos;
                                        cut = false;
                                    }

                                    lineWidth += font.CharWidth(lineBuffer[leftPos]);
                                    // The byte is kept while the buffer has room, the line still
                                    // fits and it is not a break; when reading forward,
                                    // punctuation then offers a break just after itself.
                                    if (leftPos <= 95 && lineWidth <= x && lineBuffer[leftPos] != 13)
                                    {
                                        if (forward == 1 &&
                                            (lineBuffer[leftPos] == 46 ||
                                            lineBuffer[leftPos] == 44 ||
                                            lineBuffer[leftPos] == 45 ||
                                            lineBuffer[leftPos] == 63))
                                        {
                                            sbrStart = LastValidBreak;
                                            sbrCut = cut;
                                            LastValidBreak = leftPos + 1;
                                            cut = false;
                                        }
                                        leftPos++;
                                    }
                                    else
                                    {
                                        // The line ends here. With no candidate, where index 0
                                        // counts as none, the line is cut hard before the current
                                        // byte.
                                        if (LastValidBreak > 0)
                                            sbrEnd = LastValidBreak;
                                        else
                                        {
                                            sbrEnd = leftPos;
                                            LastValidBreak = sbrEnd;
                                        }

                                        // sbrStart now becomes the x coordinate: the right edge
                                        // for right-to-left text, from which the drawn width is
                                        // then subtracted, else the left margin.
                                        if (Displayable1.g_R2L)
                                            sbrStart = Displayable1.ScreenWidth - sbIcon - 1;
                                        else
                                            sbrStart = sideoffset;

                                        if (forward == 1)
                                        {
                                            // Forward lines are drawn top-down at row i.
                                            sbrLineBufferEnd = i * LineHeight + topoffset;
                                            // For a hyphenated break, the byte at sbrEnd is
                                            // swapped for '-' while the line is justified and
                                            // drawn, then restored; DoSpacing inserts only before
                                            // it, so sbrEnd + dif still points at that hyphen.
                                            if (LastValidBreak > 0 && cut)
                                            {
                                                newChar = lineBuffer[sbrEnd];
                                                lineBuffer[sbrEnd] = 45;

                                                if (Displayable1.g_XSpacing && !doIndent)
                                                {
                                                    dif = DoSpacing(lineBuffer, sbrEnd + 1, leftPos, x, spaceWidth);
                                                    sbrEnd += dif;
                                                    leftPos += dif;
                                                }

                                                if (Displayable1.g_R2L)
                                                    sbrStart -= font.TextWidth(lineBuffer, sbrEnd + 1);
                                                font.DrawText(Cache_Graphics[Cache_Pointer], sbrStart, sbrLineBufferEnd, lineBuffer, 0, sbrEnd + 1, false, Displayable1.g_R2L);
                                                lineBuffer[sbrEnd] = (byte) newChar;
                                            }
                                            else
                                            {
                                                if (Displayable1.g_XSpacing && !doIndent)
                                                {
                                                    dif = DoSpacing(lineBuffer, sbrEnd, leftPos, x, spaceWidth);
                                                    sbrEnd += dif;
                                                    leftPos += dif;
                                                }

                                                if (Displayable1.g_R2L)
                                                    sbrStart -= font.TextWidth(lineBuffer, sbrEnd);
                                                font.DrawText(Cache_Graphics[Cache_Pointer], sbrStart, sbrLineBufferEnd, lineBuffer, 0, sbrEnd, false, Displayable1.g_R2L);
                                            }
                                        }
                                        else
                                        {
                                            // Backward lines fill the page from the bottom row up.
                                            sbrLineBufferEnd = (LineCount - i - 1) * LineHeight + topoffset;
                                            // Here the byte at sbrEnd is drawn on this lower line
                                            // and then overwritten with '-', so the carried part,
                                            // which forms the line above, ends in a hyphen in file
                                            // order.
                                            if (LastValidBreak > 0 && cut)
                                            {
                                                if (Displayable1.g_R2L)
                                                    sbrStart -= font.TextWidth(lineBuffer, sbrEnd + 1);
                                                font.DrawText(Cache_Graphics[Cache_Pointer], sbrStart, sbrLineBufferEnd, lineBuffer, 0, sbrEnd + 1, true, Displayable1.g_R2L);
                                                lineBuffer[sbrEnd] = 45;
                                            }
                                            else
                                            {
                                                // A space just before the break is not drawn.
                                                if (sbrEnd > 0)
                                                    if (lineBuffer[sbrEnd - 1] == 32)
                                                        sbrEnd--;
                                                if (Displayable1.g_R2L)
                                                    sbrStart -= font.TextWidth(lineBuffer, sbrEnd);
                                                font.DrawText(Cache_Graphics[Cache_Pointer], sbrStart, sbrLineBufferEnd, lineBuffer, 0, sbrEnd, true, Displayable1.g_R2L);
                                            }
                                        }

                                        // The break byte is dropped when it is a space or CR; the
                                        // rest, from LastValidBreak through the current byte at
                                        // leftPos, moves to the front as the next line. Example: a
                                        // space break at 5 and the current byte at 12 carry 12 + 1
                                        // - 6 = 7 bytes.
                                        if (lineBuffer[LastValidBreak] == 32 || lineBuffer[LastValidBreak] == 13)
                                            LastValidBreak++;
                                        leftPos = leftPos + 1 - LastValidBreak;
                                        if (leftPos > 0)
                                            System.arraycopy(lineBuffer, LastValidBreak, lineBuffer, 0, leftPos);
                                        i++;

                                        // Width and break state restart from the carried bytes.
                                        lineWidth = font.TextWidth(lineBuffer, leftPos);
                                        LastValidBreak = 0;
                                        sbrStart = 0;
                                        trimming = false;
                                    }
                                }
                            }
                        }

                    if (!MustAbort)
                    {
                        // The file ended before the page filled, so the unfinished line is drawn
                        // at its row.
                        if (i < LineCount && !rFormFeed)
                        {
                            if (Task == 1)
                                sbrLineBufferEnd = i;
                            else
                                sbrLineBufferEnd = LineCount - i - 1;

                            if (Displayable1.g_R2L)
                                sbrStart = Displayable1.ScreenWidth - sbIcon - font.TextWidth(lineBuffer, leftPos) - 1;
                            else
                                sbrStart = sideoffset;
                            font.DrawText(Cache_Graphics[Cache_Pointer], sbrStart, sbrLineBufferEnd * LineHeight + topoffset, lineBuffer, 0, leftPos, forward == 0, Displayable1.g_R2L);
                        }
                        else
                        {
                            // Page full or form feed: the bytes still in lineBuffer were read but
                            // not drawn, so the position moves back over them (forward when
                            // reading in reverse), and FilePos then marks this page's far edge.
                            if (forward == 1)
                                Displayable1.TextFile.Seek(Displayable1.TextFile.FilePos() - leftPos);
                            else
                                Displayable1.TextFile.Seek(Displayable1.TextFile.FilePos() + leftPos);
                        }

                        // Scroll bar: a 2-pixel column at the right edge, as tall as the screen
                        // less the status bar, starting below the status bar when g_StatusBar is
                        // 1.
                        if (Displayable1.g_ScrollBar)
                        {
                            Graphics g = Cache_Graphics[Cache_Pointer];
                            x = Displayable1.ScreenHeight;
                            if (Displayable1.g_StatusBar != 0)
                                x -= TStatusBar.StatusBarHeight;

                            if (Displayable1.g_StatusBar == 1)
                                sbIcon = TStatusBar.StatusBarHeight;
                            else
                                sbIcon = 0;

                            sbXOffset = Displayable1.ScreenWidth - 2;
                            g.setClip(sbXOffset, sbIcon, 2, x);
                            g.translate(sbXOffset, sbIcon);
                            // The background image is tiled at 32-pixel steps.
                            for (sbrLineBufferEnd = 0; sbrLineBufferEnd < x; sbrLineBufferEnd += 32)
                                g.drawImage(sbImage, 0, sbrLineBufferEnd, 0);
                            // The thumb's top is the progress percent of the usable height x - 5.
                            // Example: x = 300 at 50% gives 147, so the thumb is black over rows
                            // 147 to 152, with white lines at 146 and 153, and black caps close
                            // both ends.
                            sbGrayBar = GetProgress(CurTaskOffset) * (x - 5) / 100;
                            g.setGrayScale(Common.BlackColor());
                            g.setStrokeStyle(0);
                            g.drawLine(0, 0, 2, 0);
                            g.drawLine(0, x - 1, 2, x - 1);
                            g.drawLine(0, sbGrayBar, 0, sbGrayBar + 5);
                            g.drawLine(1, sbGrayBar, 1, sbGrayBar + 5);
                            g.setGrayScale(Common.WhiteColor());
                            g.drawLine(0, sbGrayBar - 1, 2, sbGrayBar - 1);
                            g.drawLine(0, sbGrayBar + 6, 2, sbGrayBar + 6);
                            // translate adds to the current origin, so it is undone before the
                            // slot is drawn into again.
                            g.translate(-sbXOffset, -sbIcon);
                        }
                        if (forward == 1)
                        {
                            // Forward, the requested offset is the page start and FilePos is its
                            // end; backward, the roles swap.
                            Cache_OffsetStart[Cache_Pointer] = CurTaskOffset;
                            Cache_OffsetEnd[Cache_Pointer] = Displayable1.TextFile.FilePos();
                        }
                        else
                        {
                            Cache_OffsetEnd[Cache_Pointer] = CurTaskOffset;
                            Cache_OffsetStart[Cache_Pointer] = Displayable1.TextFile.FilePos();
                        }
                    }
                    else
                    { // abort
                        // An aborted render leaves a partial image, so the slot is marked empty.
                        Cache_OffsetStart[Cache_Pointer] = -1;
                        Cache_OffsetEnd[Cache_Pointer] = -1;
                    }
                    // A backward page that reached the file start is drawn again top-down from
                    // offset 0 in the same slot, so it does not stay bottom-aligned with empty
                    // rows above.
                    if (Task == 2 && Cache_OffsetStart[Cache_Pointer] == 0)
                    {
                        AssignTask(1);
                        CurTaskOffset = 0;
                    }
                    else
                        AssignTask(0);
                    break;
                case 3:
                    TDownloader.DownloadURL(RequiredURL, DestFile, binaryDownloadMode);
                    // References are dropped once the download returns.
                    RequiredURL = null;
                    DestFile = null;
                    AssignTask(0);
                    break;
                case 4:
                    if (SearchString != null)
                    {
                        // upper case
                        SearchString = MIDlet1.CPMan.UnicodeUpperCase(SearchString);
                        // The start is clamped to the file's byte range.
                        if (SearchPos < 0)
                            SearchPos = 0;
                        if (SearchPos > Displayable1.TextFile.Length - 1)
                            SearchPos = Displayable1.TextFile.Length - 1;

                        Displayable1.TextFile.Seek(SearchPos);
                        hxshared.gc();
                        byte[] TempBuffer = new byte[SEARCHBUFFERSIZE];
                        int TempLen = 0, TempPtr;
                        int SearchPosAdd = 0;
                        String TempBuffer2 = "";
                        boolean found = false;
                        int SearchLen = SearchString.length();
                        while (!Displayable1.TextFile.EOF() && !MustAbort)
                        {
                            if (TempLen == 0)
                            {
                                // SearchPosAdd is the file offset of the first character in
                                // TempBuffer2, so a match index maps straight to a byte offset,
                                // one character per byte.
                                SearchPosAdd = Displayable1.TextFile.FilePos();
                                TempLen = Displayable1.TextFile.Read(TempBuffer, 0, SEARCHBUFFERSIZE);
                                TempBuffer2 = MIDlet1.CPMan.Encode(1, false, font.CodePage, TempBuffer, 0, TempLen, false);
                            }
                            else
                            {
                                // keep the tail of the previous block so matches across block borders are found
                                SearchPosAdd = Displayable1.TextFile.FilePos() - (SearchLen - 1);
                                TempLen = Displayable1.TextFile.Read(TempBuffer, 0, SEARCHBUFFERSIZE);
                                // Example: with SEARCHBUFFERSIZE 512 and a 3-character pattern,
                                // the second pass keeps the last 2 characters of the first block,
                                // SearchPosAdd is 512 - 2 = 510, and a match at index 1 means byte
                                // 511.
                                TempBuffer2 = TempBuffer2.substring(TempBuffer2.length() - (SearchLen - 1), TempBuffer2.length()) + MIDlet1.CPMan.Encode(1, false, font.CodePage, TempBuffer, 0, TempLen, false);
                            }

                            TempPtr = TempBuffer2.indexOf(SearchString);
                            if (TempPtr >= 0)
                            {
                                found = true;
                                SearchPos = SearchPosAdd + TempPtr;
                                break;
                            }
                            else
                                if (Displayable1.TextFile.Length > 0)
                                Progress = Displayable1.TextFile.FilePos() * 70 / Displayable1.TextFile.Length;
                            else
                                Progress = 0;
                        }
                        // An aborted search ends here without a match and also reports -1.
                        if (!found)
                            SearchPos = -1;

                        SearchString = null;
                        AssignTask(0);
                    }
                    break;
                case 5:
                    Displayable1.TextFile.BuildIndex();
                    AssignTask(0);
                    break;
                }
            }
            catch (Exception e)
            {
                // a task that fails (e.g. on a read error) ends as done, so the callers waiting
                // for it go on: a page that can't be read is left empty at its offset, and a
                // search finds nothing
                e.printStackTrace();
                if (Task == 1 || Task == 2)
                {
                    // With start equal to end, Cached cannot match this slot by its end offset,
                    // though it can still match by start.
                    Cache_OffsetStart[Cache_Pointer] = CurTaskOffset;
                    Cache_OffsetEnd[Cache_Pointer] = CurTaskOffset;
                }
                else if (Task == 4)
                    SearchPos = -1;
                AssignTask(0);
            }
        }
    }

    /**
     * Order matters: the job is aborted first so that Task is 0, then MustExit is set, and only
     * then is the event fired; the worker wakes, finds no task and leaves its loop, and join waits
     * for that.
     */
    public void Shutdown()
    {
        AbortCurrentJob();
        MustExit = true;
        try
        {
            TaskAssignedEvent.FireEvent();
            LoaderThread.join();
        }
        catch (Exception ex2)
        {
        }
    }

    /**
     * Finds the first slot whose start equals OffsetStart, or whose end equals OffsetEnd while its
     * start and end differ, and moves Cache_Pointer there on a hit. Callers pass -2 for the side
     * they do not want compared, a value no slot holds because empty slots use -1.
     */
    private boolean Cached(int OffsetStart, int OffsetEnd)
    {
        int i;
        for (i = 0; i < PAGECACHECOUNT; i++)
        {
            if (Cache_OffsetStart[i] == OffsetStart ||
                (
                    Cache_OffsetEnd[i] == OffsetEnd && Cache_OffsetStart[i] != Cache_OffsetEnd[i]
                )
               )
            {
                Cache_Pointer = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a slot for the caller to draw into itself: after aborting, it moves to the slot
     * holding OffsetStart if there is one, steps one slot back in the ring, marks that slot empty
     * and returns its index. With more than one slot, the result is never the slot just found for
     * OffsetStart.
     */
    public int BorrowGraphics(int OffsetStart)
    {
        AbortCurrentJob();
        Cached(OffsetStart, -2);
        if (--Cache_Pointer < 0)
            Cache_Pointer = PAGECACHECOUNT - 1;
        Cache_OffsetStart[Cache_Pointer] = -1;
        Cache_OffsetEnd[Cache_Pointer] = -1;
        return Cache_Pointer;
    }

    public final boolean isIdle()
    {
        return Task == 0;
    }

    /**
     * Images are released in a first pass so the old ones can be collected before the new
     * full-screen ones are allocated; PAGECACHECOUNT stays as it is, with no memory check here.
     */
    public final void SetNewScreenSize()
    {
        AbortCurrentJob();

        for (int i = 0; i < PAGECACHECOUNT; i++)
        {
            Cache_Image[i] = null;
            Cache_Graphics[i] = null;
        }

        for (int i = 0; i < PAGECACHECOUNT; i++)
        {
            Cache_Image[i] = Image.createImage(Displayable1.ScreenWidth, Displayable1.ScreenHeight);
            Cache_Graphics[i] = Cache_Image[i].getGraphics();
        }

        SetLineCount();
        ClearCache();
    }
}
