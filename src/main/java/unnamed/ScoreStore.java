package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.DisplayScale;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * High-score table kept in a record store. Each record is the text
 * group:..,name:..,score:..,extra1:..,extra2:..,timestamp:yy-mm-dd, and a field's value runs up to
 * the comma that starts the next field.
 */
public final class ScoreStore
{
	private static int maxEntries=5;
	private static boolean higherWins=true;

	public static void configure(int max,boolean higher)
	{
		maxEntries=max;
		higherWins=higher;
	}

	public static void saveScore(String group,String name,int score,String extra1,String extra2)
	{
		RecordStore recordStore=null;
		try {
			ObjectBlock records=new ObjectBlock(10,50,"ScoreBoard.scores");
			recordStore=
				RecordStore.openRecordStore(getStoreName(),true,RecordStore.AUTHMODE_PRIVATE,true);
			
			// The group's records are deleted from the store as they load. The code below writes
			// back at most maxEntries of them, best first. Records of other groups stay untouched.
			loadMatchingRecords(recordStore,group,records,true);

			if(group==null) group="";
			PooledCharBuffer str=PooledCharBuffer.obtainFrom("group:");
			str.appendString(group);
			str.appendString(",name:");str.appendString(name);
			str.appendString(",score:");str.appendInt(score);
			str.appendString(",extra1:");str.appendString(extra1!=null?extra1:"");
			str.appendString(",extra2:");str.appendString(extra2!=null?extra2:"");
			str.appendString(",timestamp:");
			PooledCharBuffer dt=currentDateText();
			str.appendBuffer(dt);
			dt.free();
			records.add(str);

			sortRecords(records);

			{
				// After sorting, entries beyond maxEntries are dropped from the end, worst first.
				for(int i=records.size-1;i>=maxEntries;i--){
					PooledCharBuffer s=(PooledCharBuffer)records.get(i);
					s.free();
					records.removeAt(i);
				}
			}

			int sz=records.size;
			for(int i=0;i<sz;i++){
				PooledCharBuffer s=(PooledCharBuffer)records.get(i);
				byte [] bb=s.toBytes();
				recordStore.addRecord(bb,0,s.length);
				s.free();
			}
	
			recordStore.closeRecordStore();
			records.release();
		}catch(RecordStoreException e)
		{e.printStackTrace();
			// A failed write still gives back this open of the store.
			try{ if(recordStore!=null) recordStore.closeRecordStore(); }catch(RecordStoreException e2){}
		}
	}

	/***
		Checks, whether score qualifies to be recorded in table.
	*/
	public static boolean qualifiesForScore(String group,int score)
	{
		boolean qualifies=false;
		try {
			ObjectBlock records=new ObjectBlock(10,50,"ScoreBoard.scores");
			RecordStore recordStore=
				RecordStore.openRecordStore(getStoreName(),true,RecordStore.AUTHMODE_PRIVATE,true);

			loadMatchingRecords(recordStore,group,records,false);

			int sz=records.size;

			// A table with a free slot always qualifies. A full table qualifies only when the
			// score beats some stored score; ties do not count.
			if(sz<maxEntries){
				qualifies=true;
				for(int i=0;i<sz;i++){
					PooledCharBuffer record=(PooledCharBuffer)records.get(i);
					record.free();
				}
			}else{
				for(int i=0;i<sz;i++){
					PooledCharBuffer record=(PooledCharBuffer)records.get(i);
					if(!qualifies){
						PooledCharBuffer scoreVal=getField(record,"score");
						int scoreValue=scoreVal.parseInt();
						scoreVal.free();
						if(higherWins && score>scoreValue || !higherWins && score<scoreValue){
							qualifies=true;
						}
					}
					record.free();
				}
			}

			recordStore.closeRecordStore();
			records.release();
		}catch(RecordStoreException e)
		{e.printStackTrace();}

		return qualifies;
	}
	
	/***
	*	Renders scoreTable into given Sprite
	*	@param group the group name
	*	@param target the target Sprite
	* 	@param properties record fields shown as columns
	*	@param headers column titles
	*	@param textColor color of text
	*	@param backgroundColor background color of target
	*	A header or row color of -1 leaves that area unfilled.
	*	@param rows number of rows shown
	*	@param empty text of each cell in a row past the stored records
	*/
	public static void drawScores(String group,KeyButton target,
									String [] properties,String [] headers,
									int textColor,int backgroundColor,
								int headerBackgroundColor,int evenRowBackgroundColor,
								int oddRowBackgroundColor,int rows,String empty)
	{
		// The sprite's height covers a header row plus the given rows, with a 2-pixel margin on
		// each side. Five entries at 12-pixel lines give 76.
		Font font=Desktop.font;
		int cw=font.charWidth('A');
		int ch=font.getHeight();

		// compute height of sprite:
		target.height=(rows+1)*ch+4;
		// draw into sprite's image:
		int w=target.width;
		int h=target.height;
		
		target.kind=0;
		if(target.normalImage==null) target.normalImage=new Material2(w,h,false);
		PixelImage offscreen=new PixelImage(w,h,false);
		Graphics g=offscreen.graphics;

		g.setFont(font);
		offscreen.fill(backgroundColor);

		try {
			ObjectBlock records=new ObjectBlock(10,50,"ScoreBoard.scores");
			RecordStore recordStore=
				RecordStore.openRecordStore(getStoreName(),true,RecordStore.AUTHMODE_PRIVATE,true);

			loadMatchingRecords(recordStore,group,records,false);

			sortRecords(records);
			
			int sz=records.size;

			int p=properties.length;

			int fw=w-4,fh=h-4;

			int subX=DisplayScale.scale(8);
			if(headerBackgroundColor!=-1){
				g.setColor(headerBackgroundColor);
				g.fillRect(2,2,fw,ch);
			}

			g.setColor(textColor);
			int y=2;
			for(int j=0;j<p;j++){
				// print column header
				int x=2+j*fw/p;
				if(properties[j].equals("timestamp")) x-=subX;
				// Anchor 20 is Graphics.TOP|Graphics.LEFT.
				g.drawString(headers[j],x,y,20);
			}

			// Column width measured in widths of 'A'. A value is clipped to one character less: fw
			// 156, 3 columns and cw 6 give 8, so 7 characters. A value with no comma after it,
			// such as the last field, is not clipped.
			int len=fw/p/cw;
			
			y+=ch;

			{
				int k=0,i=0;
				for(;k<rows;k++,y+=ch){
					// Stops early when the next row would start in the bottom margin.
					if(y>=fh) break;
					// Rows count from 0, so the first row takes oddRowBackgroundColor. Rows past
					// the stored records are still filled.
					int color=((k&1)!=0)?evenRowBackgroundColor:oddRowBackgroundColor;
					if(color!=-1){
						g.setColor(color);
						g.fillRect(2,y,fw,ch);
					}
					if(i>=sz){
						g.setColor(textColor);
						for(int j=0;j<p;j++){
							int x=2+j*fw/p;
							if(properties[j].equals("timestamp")) x-=subX;
							g.drawString(empty,x,y,20);
						}
						continue;
					}
					g.setColor(textColor);
					PooledCharBuffer record=(PooledCharBuffer)records.get(i++);
					for(int j=0;j<p;j++){
						// print column data
						String key=properties[j];
						int x=2+j*fw/p;
						if(key.equals("timestamp")) x-=subX;
						PooledCharBuffer val=getFieldTrimmed(record,key,len);
						g.drawChars((char[])val.chars,val.offset,val.length,x,y,20);
						val.free();
					}
					record.free();
				}
			}
			recordStore.closeRecordStore();;
			records.release();
		}catch(RecordStoreException e)
		{e.printStackTrace();}

		// Copies the finished picture into the sprite's pixel buffer at w pixels per line.
		offscreen.image.getRGB(target.normalImage.image.pixels,target.normalImage.image.offset,w,0,0,w,h);
		offscreen.release();
	}
	
	/**
	 * Empties the score table drawn into target.
	 */
	public static void reset(KeyButton target)
	{
		if(target.normalImage!=null) target.normalImage.image.fill(0);
	}

	private static void loadMatchingRecords(RecordStore recordStore,String group,
												ObjectBlock records,boolean reset)
	{
		// A null group is stored and matched as the empty group.
		if(group==null) group="";
		try {
			RecordEnumeration en=recordStore.enumerateRecords(null,null,false);

			while(en.hasNextElement()){
				int r=en.nextRecordId();
				byte [] rec=recordStore.getRecord(r);
				PooledCharBuffer s=PooledCharBuffer.obtainFrom(new String(rec));
				PooledCharBuffer f=getField(s,"group");
				boolean matches=f.contentEquals(group);
				f.free();
				if(!matches){
					s.free();
					continue;
				}
				records.add(s);
				if(reset) recordStore.deleteRecord(r);
			}
		}catch(RecordStoreException e)
		{e.printStackTrace();}
	}
	
	private static void sortRecords(ObjectBlock records)
	{
		// Exchange sort, best first: descending when higherWins, ascending otherwise. Scores are
		// reparsed on every comparison, and the list's backing array is edited directly from its
		// offset.
		int sz=records.size;
		Object [] ob=(Object [])records.elements;
		int p=records.offset;
		for(int i=0;i<sz;i++){
			for(int j=i+1;j<sz;j++){
				PooledCharBuffer field=getField((PooledCharBuffer)ob[p+i],"score");
				PooledCharBuffer field2=getField((PooledCharBuffer)ob[p+j],"score");
				int a=field.parseInt();
				int b=field2.parseInt();
				field.free();
				field2.free();
				boolean swap=higherWins && a<b || !higherWins && a>b;
				if(swap){
					Object o=ob[p+i];
					ob[p+i]=ob[p+j];
					ob[p+j]=o;
				}						
			}
		}
	}

	// returns field from CharBuffer record
	// NO CAUTION FOR INCORRECTLY FORMATTED RECORDS!
	private static PooledCharBuffer getField(PooledCharBuffer record,String name)
	{
		return getFieldTrimmed(record,name,-1);
	}
	
	private static PooledCharBuffer getFieldTrimmed(PooledCharBuffer record,String name,int maxLength)
	{
		// The field is name and ':' at the start of the record or after a comma, so "score" inside
		// a player name such as "highscore" is not taken. The name and the one separator after it
		// are skipped, so "score" in ",score:42," yields 42. A value ends at the last comma before
		// the next field's ':', so a name "Ann,Lee" stays whole. A maxLength of 0 or less means no
		// clipping.
		int i=record.indexOf(name+":")==0?0:record.indexOf(","+name+":")+1;
		PooledCharBuffer result=record.substringFrom(i+name.length()+1);
		int sep=result.indexOf(',');
		if(sep!=-1){
			for(int j=result.indexOfFrom(':',sep);j>sep;j--) if(result.charAt(j)==','){sep=j;break;}
			if(maxLength>0 && sep>maxLength-1) sep=maxLength-1;
			result.deleteTail(result.length-sep);
		}
		return result;
	}

	private static String getStoreName()
	{
		// store name is based on application's name:
		PooledCharBuffer b=PooledCharBuffer.obtainFrom(Application.appName);
		b.appendString(":Score");
		String s=b.toString();
		b.free();
		// Record store names are limited to 32 characters. A longer name is only logged, not
		// shortened.
		if(s.length()>32) Diagnostics.logError("Error: RecordStore name \""+s+"\" length exceeds 32!");
		return s;
	}

	private static PooledCharBuffer currentDateText()
	{
		Calendar cal=Calendar.getInstance(TimeZone.getDefault());
		// Two-digit year, and Calendar months count from 0. Year 7, month index 2 and day 5 give
		// 07-03-05.
		int y=cal.get(Calendar.YEAR)%100;
		int m=cal.get(Calendar.MONTH)+1;
		int d=cal.get(Calendar.DAY_OF_MONTH);
		PooledCharBuffer b=PooledCharBuffer.obtain();
		if(y<10) b.appendString("0");
		b.appendString(String.valueOf(y));
		b.appendString("-");
		if(m<10) b.appendString("0"); 
		b.appendString(String.valueOf(m));
		b.appendString("-");
		if(d<10) b.appendString("0");
		b.appendString(String.valueOf(d));
		return b;
	}
}
