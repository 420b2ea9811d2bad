/*
 * Downloads one file from a camera over TCP into sDesPath and reports through a DownLoadCallback.
 * DownLoadFile opens a fresh connection and sends a 272-byte request holding the session id, a
 * type (0 for .AVI names, 1 otherwise) and the name. It then consumes a short reply and alternates
 * between a 288-byte header and the data packet it announces. Headers carry the packet length at
 * 0x100 and the total size at 0x110, both little-endian. sDesPath must be set and non-null before
 * DownLoadFile, which blocks until it finishes, fails or the loop breaks.
 */
package com.obrerix.wifination;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class DownLoad_GK {
	
	private String sServer ;
	private String sName;
	
	private int nPort;
	private Socket socket;
	private final static int PACK_SIZE = 64*1024;
	/**
	 * Head holds one packet header; Data holds one packet body of at most PACK_SIZE bytes.
	 */
	private byte[] Head;
	private byte[] Data;
	private InetSocketAddress address;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private  DownLoadCallback myCallback;
	
	private static final int DL_REC_FILE = 0;
	private static final int DL_SNAP_FILE = 1;
	private int nType;
	
	public String sDesPath;
	/**
	 * Read once at construction and sent as the first four bytes of every request.
	 */
	private int session_id;
	/**
	 * nPackSize is the body length from the latest header, nTotalSize the file size, nCount the
	 * bytes written so far.
	 */
	private int   nPackSize;
	private long  nTotalSize;
	private long  nCount;
	int cdf = 0;
    public DownLoad_GK()
    {
    	this(System.getProperty("camera.gk", "203.0.113.2"),28930);
    }
    
    
	/**
	 * Only records the address; DownLoadFile replaces this socket with a newly connected one.
	 */
	public DownLoad_GK(String sServer, int nPort)
	{
		this.sServer = sServer;
		this.nPort = nPort;
		
		Head = new byte[288];
		Data = new byte[64*1024];
	
		socket = new Socket();
		address = new InetSocketAddress(this.sServer,this.nPort);
		session_id = wifination.naGetSessionId();
	}
	
	/**
	 * Does nothing while no stream is open; write errors are printed and swallowed.
	 */
	private void F_SendCmd(byte[] sdata)
	{
		if(outputStream!=null)
		{
			try {
				outputStream.write(sdata);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private int F_StartDonw()//nType - 0 File ; 1 snapshot ,sName - File Name
	{
		int nRet = 0;
		int i;
		int len;
		byte[] cmd;
		int PackSize = PACK_SIZE;
		int nType = this.nType;
		char[] ca = sName.toCharArray();
		len = ca.length;
		// The name starts at byte 12 and needs a zero terminator before byte 268, so at most 255
		// chars fit.
		if(len>255)
		{
			return -1;
		}
		// Layout: bytes 0-3 session id, 4-7 command 0x0F, 8-11 type, from 12 the name as one low
		// byte per char, then bytes 268-271 as set below; integers are little-endian.
		cmd = new byte[272];
		i = session_id;
		cmd[0] = (byte) i;
		cmd[1] = (byte) (i>>8);
		cmd[2] = (byte) (i>>16);
		cmd[3] = (byte) (i>>24);
		cmd[4] = (byte) 0x0F;
		cmd[5] = (byte) 00;
		cmd[6] = (byte) 00;
		cmd[7] = (byte) 00;
		cmd[8] = (byte) nType;
		cmd[9]= (byte)(nType>>8);
		cmd[10]= (byte)(nType>>16);
		cmd[11]= (byte)(nType>>24);
		for( i=0 ;i<ca.length;i++)
		{
			cmd[12+i]=(byte)ca[i];
		}
		cmd[12+i]=0;
		cmd[268] = (byte) (PACK_SIZE);
		cmd[270] = (byte) (PackSize >> 16);
		cmd[271] = (byte) (PackSize >> 24);
		cmd[269] = (byte) (PackSize >> 8);
		cmd[270] = (byte)1;
		cmd[271] = (byte)0;
		F_SendCmd(cmd);
		return nRet;
	}
	
	/**
	 * Loops because read may return fewer bytes; returns nPackSize, -1 if the stream ends first,
	 * or -2 on an IOException, including the 500 ms timeout.
	 */
	private int  ReadData()
	{
		int nRet;
		int i,j;
		nRet = -1;
		if(nPackSize> PACK_SIZE) nPackSize =PACK_SIZE;
		for(i=0;i<nPackSize;)
		{
			try {
				j = inputStream.read( Data, i, nPackSize-i);
			} catch (IOException e1) {
				return -2;
			}
			if(j==-1)
			{
				return nRet;
			}
			i+=j;
		}
		nRet = nPackSize;
		return nRet;
	}
	
	/**
	 * Same loop for a fixed 288 bytes into Head: returns 288, -1 on end of stream, -2 on an
	 * IOException.
	 */
	private int ReadHead()
	{
		int nRet1 = -1;
		int i;
		int j = 0;
		for(i=0;i<288;)
		{
			try {
				j = inputStream.read(this.Head, i, 288-i);
			} catch (IOException e1) {
				nRet1 = -2;
				return nRet1;
			}
			if(j==-1)
			{
				return nRet1;
			}
			i+=j;
		}
		nRet1 = 288;
		return nRet1;
	}

	/**
	 * One read of up to 8 bytes; the contents are not checked and errors are only printed.
	 */
	private byte[] ReadREQ()
	{
		byte[] b1 = new byte[8];
		try {
			inputStream.read(b1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b1;
	}
	
	/**
	 * Little-endian 8-byte value, e.g. bytes 00 00 04 00 00 00 00 00 give 0x40000 = 262144.
	 */
	private long getLong(byte[] pData,int nOffest) {
		int m= nOffest;
		long n = pData[m+7]&0x00ffL;
		n = (n<<8) | (pData[m+6]&0x00ffL);
		n = (n<<8) | (pData[m+5]&0x00ffL);
		n = (n<<8) | (pData[m+4]&0x00ffL);
		n = (n<<8) | (pData[m+3]&0x00ffL);
		n = (n<<8) | (pData[m+2]&0x00ffL);
		n = (n<<8) | (pData[m+1]&0x00ffL);
		n = (n<<8) | (pData[m+0]&0x00ffL);
		return n;
    }
	
	/**
	 * Little-endian 4-byte value, e.g. bytes 00 00 01 00 give 65536.
	 */
	private int getint(byte[] pData,int nOffest) {
		int m = nOffest;
		int n = pData[m + 0]&0x000000ff;
		n = n | ((pData[m + 1]&0x000000ff)<<8);
		n = n | ((pData[m + 2]&0x000000ff)<<16);
		n = n | ((pData[m + 3]&0x000000ff)<<24);
		

		return n;
    }

	public void DownLoadFile(String sFileName, final DownLoadCallback myCallBack1) {
		if(sFileName==null)  return;
		boolean b1 = true;
		if(sFileName.toUpperCase().endsWith(".AVI"))
		{
			nType = DL_REC_FILE;
		}
		else
		{
			nType = DL_SNAP_FILE;
		}
		sName = sFileName;
		myCallback = myCallBack1;
		if(socket.isConnected())
    	{
    		try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				b1= false;
			}
    	}
		// A closed socket cannot connect again, so each download gets a new one.
		socket = new Socket();
		try {
			socket.connect(address, 5000);
		} catch (IOException e1) {
			b1= false;
			e1.printStackTrace();
		}

		if(socket.isConnected())
		{
			
			try {
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
				b1= false;
			}
			
		}
		
		// Reads now wait at most 500 ms; a longer stall returns -2 and ends the download with
		// Fail.
		try {
			socket.setSoTimeout(500);
		} catch (SocketException e2) {
			e2.printStackTrace();
			b1= false;
		}
		
		File fi=null;
		if(b1)  fi = new File(sDesPath);
		if(fi==null) b1 =false;
		if(!b1)
		{
			myCallback.Fail();
			return;
		}
		fi.deleteOnExit();
		FileOutputStream fos=null;
		b1 = true;
		try {
			fos = new FileOutputStream(fi);
		} catch (FileNotFoundException e1) {
			b1 = false;
		}
		if(!b1)
		{
			myCallback.Fail();
			return;
		}
		nTotalSize =0;
		nCount = 0;
		
		F_StartDonw();
		boolean bReadHead = true;
		ReadREQ();
		// alternate between reading a packet header and its data
		for(int kk=0;;kk++)
		{
			if(!socket.isConnected()) break;
			int n;
			if(bReadHead)
			{
				n = ReadHead();
				if(n>0)
				{
					// Only the first positive size is kept; later headers update just the packet
					// length.
					if(nTotalSize<=0) nTotalSize = getLong(Head,0x110);
					nPackSize = getint(Head,0x100);
					Log.v("pack","PackSize = " + nPackSize);
				}
				else if(n<0)
				{
					myCallback.Fail();
					break;
				}
			}
			else
			{
				// A zero packet length yields 0 and writes nothing; a negative one is returned as
				// is and counts as failure.
				n = ReadData();
				if(n>0)
				{
					nCount += n;
					try {
						fos.write(Data, 0, n);
					} catch (IOException e) {
						myCallback.Fail();
						break;
					}
					// With a 262144-byte total, four 65536-byte packets reach it, so Progress(1.0)
					// and Sucess follow.
					if(nTotalSize>0 && nCount>=nTotalSize)
					{
						try {
							fos.close();
						} catch (IOException e) {
							Log.v("Error", "Write file error!");
						}
						myCallback.Progress((float)1.0 );
						myCallback.Sucess(fi.getPath());
						break;
					}
					if(nTotalSize >0)
					{
						// Below the total the fraction is reported, e.g. 65536 / 262144 = 0.25.
						myCallback.Progress((float)nCount / (float)nTotalSize );
					}
					
				}
				else if(n<0)
				{
					myCallback.Fail();
					break;
				}
			}
			// Flips after every step, so a header read is always followed by a data read.
			bReadHead = !bReadHead;
		}
		
		// Closed in this order; an IOException from one close skips the rest.
		try {
			fos.close();
			inputStream.close();
			outputStream.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		
	}
	
	
	}
