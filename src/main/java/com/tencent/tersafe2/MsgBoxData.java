package com.tencent.tersafe2;

/** A custom message box as the native side describes it (texts as bytes). */
public class MsgBoxData {
	public byte[] title;
	public byte[] message;
	public byte[] button1;
	public byte[] button2;
	public byte[] extra1;
	public byte[] extra2;
	public int style;
	public boolean flag;
}
