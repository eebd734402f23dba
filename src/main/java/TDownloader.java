/*
 * Fetches a URL over HTTP into an open file, following redirects and optionally resuming at a byte
 * offset given after a trailing '!'. In text mode it strips HTML tags and "&nbsp;" and writes
 * header and footer lines around the body. In binary mode it copies the bytes raw, reports the
 * outcome in Result and erases the file on failure. Progress is published through static
 * TPageLoader fields, and MustAbort is checked on each read pass, so setting it stops the
 * transfer. The file is closed in the finally block.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Выкачивание по HTTP

public class TDownloader {
	public static boolean MustAbort;
	public static int Result; // 0-OK, 1-нет места, 2-ошибка

	private static int DOWNLOADBUFFERSIZE;

	/**
	 * Removes each "&nbsp;" in place by shifting the tail left 6 bytes and returns the new length.
	 * i is not advanced after a match, so back-to-back entities are removed too.
	 */
	private static int RemoveNBSP(byte [] buf, int len) {
		int i=0;
		while (i<len-8) {
			if ((buf[i+0]=='&')&&(buf[i+1]=='n')&&(buf[i+2]=='b')&&(buf[i+3]=='s')&&(buf[i+4]=='p')&&(buf[i+5]==';')) {
				len-=6;
				System.arraycopy(buf,i+6,buf,i,len-i);
			} else i++;
		}
		return len;
	}


	public static void DownloadURL(String url, TMyFile f, boolean binaryMode) {
		// 4096 bytes when the runtime reports over 300000 bytes of total memory, else 512.
		DOWNLOADBUFFERSIZE=Runtime.getRuntime().totalMemory()>300000?4096:512;
		Result=0;
		MustAbort=false;
		HttpConnection hc=null;	
		DataInputStream dis=null;
		Common.DrawSplash(Common.resstr[102]);
		hxshared.sleep(500);
		int len=0;	
		int lowmemory=0;	
		int cSkip=0;
		int pos=0;
		int k; 
		if (!url.toUpperCase().startsWith("HTTP://")&&!url.toUpperCase().startsWith("HTTPS://")) url="http://"+url;
		// "page!2048" gives url "page" and cSkip 2048; a non-numeric suffix is still stripped but
		// leaves cSkip at 0.
		int nf=url.lastIndexOf('!');
		if ((nf>=1)&&(nf<=url.length()-1)) {
			try { cSkip=Integer.parseInt(url.substring(nf+1, url.length())); } catch (Exception noskip) {} 
			url=url.substring(0, nf);
		}
		if (binaryMode) cSkip=0;
		// A running estimate of free space, lowered as data is written, so the 5000-byte check
		// inside the loop tracks it.
		long lowrecord=TMyJSR75File.SpaceAvailable();
		int offs=0;
		try {
			if (!binaryMode) f.Writeln(Common.resstr[71]+url+"!"+cSkip+"\r\n\r\n");
			// Bounds how many redirect connections are opened; any non-redirect response ends the
			// loop.
			int web302=5;
			do {
				hxshared.gc();
				hc=(HttpConnection)(Connector.open(url));
				if (cSkip>0) hc.setRequestProperty("Range","bytes="+cSkip+"-");
				hc.setRequestProperty("Connection","Close");
				dis=hc.openDataInputStream();
				web302--;
				int resp=hc.getResponseCode();
				if ((resp==HttpConnection.HTTP_MOVED_TEMP)||(resp==HttpConnection.HTTP_MOVED_PERM)||(resp==HttpConnection.HTTP_TEMP_REDIRECT)) {
					if (web302>=0) {
						url=hc.getHeaderField("Location");
						dis.close();
						hc.close();
						dis=null;
						hc=null;
					} else web302=0;
				} else web302=0;
			} while (web302!=0);
			if (cSkip>0) {
				String ra=hc.getHeaderField("Content-Range");
				// Takes the server's real start from a header such as "bytes 2048-9999/10000",
				// giving offs 2048. Without the header offs stays 0 and the skip is done locally.
				if (ra!=null) try { offs=Integer.parseInt(ra.substring(6, ra.indexOf("-"))); } catch (Exception noskip) {} 
			}

			// tSize becomes the absolute end position by adding offs.
			int tSize=(int)(hc.getLength());
			boolean Known=tSize>0;
			tSize+=offs;
			if (Known) {
				TPageLoader.TotalKB=(tSize+1023)/1024;
				if (binaryMode) {
					lowmemory=lowrecord<5000+tSize?1:0;
					if (lowmemory!=0) throw new Exception("");
				}
			} else tSize=100000;
			if (!binaryMode) {
				if (Known) f.Writeln(Common.resstr[72]+tSize+Common.resstr[73]+"\r\n\r\n");
				if (cSkip>0) f.Writeln(Common.resstr[100]+cSkip+"\r\n\r\n");
				// Remembered so the error handler can seek back and write a status line here.
				pos=f.FilePos();
				f.Writeln("-------------------------\r\n\r\n");
			}
			byte [] buf=new byte [DOWNLOADBUFFERSIZE];
			byte [] buf2=new byte [DOWNLOADBUFFERSIZE*2];
			boolean skipcr=false;
			k=0;
			long readonetime=System.currentTimeMillis();
			do {
				if (Known) {
					len=tSize-offs;
					if (len>DOWNLOADBUFFERSIZE) len=DOWNLOADBUFFERSIZE;
				} else {
					len=dis.available();
					// Requesting at least 1 byte makes read wait for data instead of returning 0.
					if (len<1) len=1;
					if (len>DOWNLOADBUFFERSIZE) len=DOWNLOADBUFFERSIZE;
				}
				lowmemory=lowrecord<5000?1:0;
				if ((lowmemory!=0)||MustAbort) { // canceled
					if (!binaryMode) k=RemoveNBSP(buf2,k);
					if (k>0) f.Write(buf2,0,k); // последние данные
					throw new Exception("");
				}
				len=dis.read(buf, 0, len);
				if (len>0) {
					for (int i=0; i<len; i++) {
						// Bytes before cSkip are discarded, which also covers servers that ignore
						// Range.
						if (offs+i>=cSkip) { // пропуск начала
							if (!binaryMode) {
								// skipcr lasts across reads, so a tag split between buffers is
								// still dropped; each '>' becomes one space.
								if (buf[i]=='<') skipcr=true;
								if ((buf[i]!='>')&&(!skipcr)) buf2[k++]=buf[i];
								if (buf[i]=='>') {
									skipcr=false;
									buf2[k++]=' ';
								}
							} else buf2[k++]=buf[i];
							// последние 10 байт остаются в буфере, чтобы не разрезать &nbsp;
							if (k>=2*DOWNLOADBUFFERSIZE-10) {
								if (!binaryMode) k=RemoveNBSP(buf2,k);
								if (k>10) {
									// Everything but the last 10 bytes is written, and those 10
									// move to the front.
									f.Write(buf2,0,k-10);
									lowrecord-=k-10;
									System.arraycopy(buf2,k-10,buf2,0,10);
									k=10;
								}
							}
						}
					}
					offs+=len;
					readonetime=System.currentTimeMillis();
				}
				TPageLoader.Progress_Skipping=offs<cSkip;
				TPageLoader.ProgressKB=offs/1024;
				if (Known) TPageLoader.Progress=offs*70/tSize;
				else TPageLoader.Progress=-(offs%tSize)*70/tSize;
				Thread.yield();
			} while ((len>0)||((!Known)&&(System.currentTimeMillis()-readonetime<5000)));
			if (k>0) {
				if (!binaryMode) k=RemoveNBSP(buf2,k);
				if (k>0) f.Write(buf2,0,k); // последние данные
			}
		}
		catch (Exception e) {
			try {
				if (!binaryMode) {
					f.Writeln("-------------------------\r\n\r\n");
					if ((lowmemory==0)&&(!MustAbort)) f.Writeln(Common.resstr[76]);
					else {
						f.Writeln(lowmemory!=0?Common.resstr[74]:Common.resstr[78]);
						f.Writeln("\r\n");
						f.Writeln(Common.resstr[75]);
						f.Writeln("\r\n");
						f.Writeln("-------------------------\r\n\r\n");
						// The resume link starts 128 bytes before the last offset reached, but not
						// below cSkip or 0, e.g. offs 10000 and cSkip 0 give "!9872".
						len=offs-128; // продолжить немного раньше
						if (len<cSkip) len=cSkip;
						if (len<0) len=0;
						f.Writeln(url+"!"+len);
						f.Writeln("\r\n");
					}
					if (pos!=0) {
						f.Seek(pos);
						f.Writeln(Common.resstr[77]+"\r\n\r\n");
					}
				} else Result=lowmemory!=0?1:2;
			} catch (Exception noinfo) {} 
		}
		finally {
			try {
				if (dis!=null) dis.close();
				if (hc!=null) hc.close();
			} catch (Exception e) {}
			try {
				if (f!=null) {
					// The name is read before Close so the file can still be erased afterwards.
					String fn=f.fileName;
					f.Close();
					if (Result!=0) TMyJSR75File.EraseFile("JSR75:"+fn,false);
				}
			} catch (Exception er2) {}
		}
	}
}
