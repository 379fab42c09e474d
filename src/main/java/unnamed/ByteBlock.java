/*
 * Growable byte buffer. Each write appends at data[offset+length]. When length reaches capacity,
 * the storage is re-obtained through Application.allocBlock, enlarged by growPercent. The
 * BlockOwner getters and setters expose data, offset and capacity.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class ByteBlock implements BlockOwner
{
	public byte[] data;
	public int length;
	public int offset;
	public int capacity;
	private int growPercent;
	
	public ByteBlock(int size,int growPercent)
	{
		Application.allocBlock(this,size,false);
		this.growPercent=growPercent;
	}
	
	public void release()
	{
		// Only a live block is freed, so a second release does nothing.
		if(data!=null){
			length=0;
			Application.freeBlock(this);
			data=null;
		}
	}
	
	public void write(byte data)
	{
		if(length>=capacity) grow();
		this.data[offset+length]=data;
		length++;
	}
	
	public void trim()
	{if(capacity!=length) Application.allocBlock(this,length,true);}
	
	private void grow()
	{
		int t=capacity;
		int newSize=t+t*growPercent/100;
		// A small block can round to no growth: capacity 5 at 10% gives 5+0, so one byte is added
		// instead.
		if(newSize==t) newSize++;
		Application.allocBlock(this,newSize,true);
	}

	public int getType(){return 5;}

	public Object getData(){return this.data;}
	public void setData(Object data){this.data=(byte[])data;}
	
	public int getOffset(){return this.offset;}
	public void setOffset(int offset){this.offset=offset;}
	
	public int getSize(){return this.capacity;}
	public void setSize(int pageSize){this.capacity=pageSize;}
}
