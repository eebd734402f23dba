/*
 * Loads character tables from the bundled resource "res/cp.bin" into static arrays. It then uses
 * them to turn single-byte text into Unicode strings, to map Unicode back into the 128-255 range,
 * to upper-case text and to URL-encode query strings. Every method except ReverseR2L reads these
 * tables, so an instance must be constructed before any of them is called, including the static
 * HTTPEncode.
 */
import java.io.InputStream;

public class TCPMan {

	
	/**
	 * Each row maps bytes 128-255 to a char; UnicodeUpperCase treats row 1 as the upper-case
	 * counterpart of the same index in row 0.
	 */
	private static char [][] UniEncode=new char [2][128]; //Unicode кодировка (для преобразования 128-255)
	/**
	 * Four remapping tables for bytes 128-255, picked in Encode by encode-1, so encode 0 means no
	 * remapping.
	 */
	public static byte [][] CodePageEx=new byte [4][128];
	public static byte [] NoAccentsTable=new byte [128];
	
	TCPMan() throws Exception {
		InputStream inp=Common.GetResourceStream("res/cp.bin");
		byte [] buf=new byte [256];
		// лат-рус unicode таблица 128*2 байта
		for (int i=0; i<2; i++) {
			inp.read(buf,0,256);
			int p=0;
			for (int j=0; j<128; j++) {
				// Little-endian pairs, e.g. bytes 0x10, 0x04 give char 0x0410.
				UniEncode[i][j]=(char)((0xFF & buf[p+0])+((0xFF & buf[p+1])<<8));
				p+=2;
			}
		}
		// таблица кодировок 4*128 байт
		for (int t=0; t<4; t++) inp.read(CodePageEx[t],0,128); 
		// таблица без акцентов
		inp.read(NoAccentsTable,0,128); 
		inp.close();
	}

	public String Encode(int unicode, boolean deacc, byte encode, byte [] dta, int offset, int length, boolean r2l) {
		StringBuffer s=new StringBuffer(length);
		int p=offset;
		int pmax=offset+length;
		byte [] encodetbl=null;
		if (encode>0) encodetbl=CodePageEx[encode-1];
		char [] unitbl=UniEncode[unicode];
		while (p!=pmax) {
			int si=0xFF & dta[p];
			// Code-page remapping runs before accent removal, so NoAccentsTable is indexed by the
			// already remapped value.
			if ((encode>0)&&(si>=128)) si=0xFF & encodetbl[si-128];
			if ((deacc)&&(si>=128)) si=0xFF & NoAccentsTable[si-128];

			if (si<=127) { 
				// Control bytes and space each become one space, so the result always has exactly
				// length chars.
				if (si<=32) s.append(' ');
				else {
					// With Unicode row 1, ASCII a-z is shifted to upper case, e.g. 'a' (97)
					// becomes 'A' (65).
					if ((unicode!=0)&&(si>=97)&&(si<=122)) si-=32;
					s.append((char)si);
				}
			} 
			else s.append(unitbl[si-128]);
			p++;
		}
		if (r2l) s.reverse();
		return s.toString();
	}

	public String UnicodeUpperCase(String s) {
		// toUpperCase covers ASCII; the loop then swaps each char found in row 0 for the row 1
		// char at the same index.
		StringBuffer r=new StringBuffer(s.toUpperCase());
		int ll=s.length();
		int p=0;
		for (int i=0; i<ll; i++) {
			char c=r.charAt(p);
			if (c>128) {
				for (int j=0; j<128; j++) {
					if (c==UniEncode[0][j]) r.setCharAt(p, UniEncode[1][j]);
				}
			}
			p++;
		}
		return r.toString();
	}

	/**
	 * Inverse of the row 0 mapping: a char equal to UniEncode[0][j] becomes char 128+j, ASCII
	 * passes through and unmatched chars become a space.
	 */
	public String UniDecode(String t) {
		int l=t.length();
		StringBuffer s=new StringBuffer(l);
		for (int i=0; i<l; i++) {
			char c=t.charAt(i);
			if (c<128) s.append(c);
			else {
				boolean found=false;
				for (int j=0; (j<128)&&(!found); j++) 
					if (UniEncode[0][j]==c) {
						s.append((char)(128+j));
						found=true;
					}
				if (!found) s.append(" ");
			}
		}
		return s.toString();
	}
	
	
	private static String HTTPENCODECHARS="*$!@._',()'-"; // в URL-encode не кодируется

	public static String HTTPEncode(String utf8) {
		int l=utf8.length();
		StringBuffer s=new StringBuffer(l);
		for (int i=0; i<l; i++) {
			char c=utf8.charAt(i);
			// Letters, digits and the listed marks pass unchanged, space becomes '+' and '%'
			// becomes "%25".
			if (((c>='A')&&(c<='Z'))||((c>='a')&&(c<='z'))||((c>='0')&&(c<='9'))||(HTTPENCODECHARS.indexOf(c)>=0)) s.append(c);
			else if (c==' ') s.append('+');
			else if (c=='%') s.append("%25");
			else {
				s.append('%');
				int cs=c;
				if (cs>127) { // локализованные
					boolean found=false;
					for (int j=0; (j<128)&&(!found); j++) 
						if (UniEncode[0][j]==cs) {
							// A localized char is encoded as its single 128+j byte, not as UTF-8,
							// so it yields exactly one %XX; unmatched chars give "%20".
							cs=128+j;
							found=true;
						}
					if (!found) cs=32; 
				}
				// Pads to two hex digits, e.g. tab (9) gives "%09".
				if (cs<16) s.append('0');
				s.append(Integer.toHexString(cs));
			}
		}
		return s.toString();
	}
	
	
	private final static boolean isPunctuation(byte c) { return ((c==' ')||(c=='"')||(c==',')||(c=='.')||(c==':')||(c==';')||(c=='?')); }
	
	// переворачивает текст справа налево, сохраняя порядок внутри фрагментов с байтами >0
	public final static byte[] ReverseR2L(byte [] dta, int p, int r2l) {
		// The output has the same r2l length; bytes at 128 and above are negative as Java bytes
		// and are copied singly in reverse order.
		byte [] d=new byte[r2l];
		int res=0;
		int q=p+r2l-1; 
		while (q>=p) { 
			if ((dta[q]>0)&&(!isPunctuation(dta[q]))) {
				int fr=0;
				while ((q-fr>=p)&&(dta[q-fr]>0)) fr++; // fr любой допустимый текст
				q-=fr;
				// Punctuation at the left edge of a run is left out of it and copied later, one
				// byte at a time. Example: X ' ' 'a' 'b' with X a high byte gives "ab", then ' ',
				// then X.
				while ((fr>0)&&(isPunctuation(dta[q+1]))) {
					fr--;
					q++;
				} // пропустим знаки препинания слева
				for (int n=1; n<=fr; n++) d[res++]=dta[q+n];
			} else d[res++]=dta[q--];
		}
		return d;
	}
	


}
