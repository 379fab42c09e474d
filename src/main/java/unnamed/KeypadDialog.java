/*
 * On-screen text keyboard shown as a single centered dialog scene. show creates the one instance,
 * and onSceneShow builds the prompt, input line and buttons from property text, then adds a 4-row
 * key grid. Keys are chosen by selection through onAction or by moving a row/column cursor with
 * game actions in onKey. Ok or Cnl writes the result to the target button on acceptance, closes
 * the dialog, returns to the scene that was current when it opened, and reports to the static
 * listener.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.DisplayScale;
import com.dorrenix.minifc.miniawt.CommandHandler;
import com.dorrenix.minifc.miniawt.Scene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class KeypadDialog extends Scene implements CommandHandler
{
	/**
	 * Appearance settings are read each time the scene is built. backgroundColor is used as the
	 * text color and backgroundColor2 as the scene fill, and a texture, when set, takes the place
	 * of its color.
	 */
	public static int backgroundColor=0xffffff;
	public static int backgroundColor2=ColorUtil.rgb(32,32,32);
	public static int keyColor=ColorUtil.rgb(50,50,50);
	public static int buttonColor=ColorUtil.rgb(64,64,64);
	public static String bkgTexture;
	public static String keyTexture;
	public static String buttonTexture;
	
	/**
	 * Non-null while a dialog is open: show ignores calls then, and close clears it.
	 */
	private static KeypadDialog instance;
	private static Screen previousScene;
	private static Callbacks.Game resultListener;
	private static String title="";
	private KeyButton resultTarget;
	private String text="";
	private String prompt;
	private int maxLength;
	private boolean allowEmpty;
	
	/**
	 * Cursor position in the key grid, using the same row/column pair that key names encode.
	 */
	private int cursorRow,cursorCol;
	
	public static void show(String sceneTitle,KeyButton resultTarget, String defaultText,String prompt, int maxLength, boolean allowEmpty)
	{
		if(instance==null) {
			title=sceneTitle;
			Application.shouldHandleMessageLoopListener=false;
			instance=new KeypadDialog(resultTarget,defaultText,prompt,maxLength,allowEmpty);
			int w=DisplayScale.scale(170);
			int h=DisplayScale.scale(160);
			// Centers the box, e.g. a 240-wide screen and a 170-wide box give x = 35.
			int x=(Desktop.screenWidth-w)>>1;
			int y=(Desktop.screenHeight-h)>>1;
			instance.setBounds(x,y,w,h);
			instance.show();
		}
	}
	
	public static void setListener(Callbacks.Game l){resultListener=l;}
	
	/**
	 * Posts the earlier scene back before hiding and unloading, then clears instance so show can
	 * open a new dialog.
	 */
	private static void close()
	{
		if(instance!=null){
			Application.desktop.postScreenEvent(previousScene);
			instance.hide();
			Application.shouldHandleMessageLoopListener=true;
			instance.unload();
			
			instance=null;
		}
	}
	
	private KeypadDialog(KeyButton resultTarget, String defaultText,String prompt,int maxLength, boolean canBeEmpty)
	{
		this.useDefaultHandler=false;
		this.resultTarget=resultTarget;
		this.text=defaultText!=null?defaultText:"";
		this.prompt=prompt;
		this.maxLength=maxLength;
		this.allowEmpty=canBeEmpty;
		// Over-long default text is cut, e.g. "HELLO" with maxLength 3 becomes "HEL".
		if(text.length()>this.maxLength) text=text.substring(0,this.maxLength);
		owner=this;
		listener=this;
	}

	// builds the scene: prompt, input line, buttons and the key grid
	public void onSceneShow()
	{
		// Starts on the top-left key "1", matching the key given state 1 below.
		cursorRow=0;
		cursorCol=0;
	
		PooledCharBuffer props=PooledCharBuffer.obtain();
		props.appendString("sceneGUI=type:SceneSprite, indexOffsetX:-5, indexOffsetY:-2");
		if(bkgTexture!=null) {
			props.appendString(", bkgTexture:"+bkgTexture+"\n");
		}else {
			// Channels are separated by ';' because ',' separates properties.
			props.appendString(", bkgColor:("+ColorUtil.red(backgroundColor2)+";"
							+ColorUtil.green(backgroundColor2)+";"+ColorUtil.blue(backgroundColor2)+")\n");
		}
		
		// Shared text-color suffix, appended to both the prompt and input sprites and freed only
		// after both have used it.
		PooledCharBuffer comProps=PooledCharBuffer.obtainFrom(
										",textColor:("+ColorUtil.red(backgroundColor)+";"
							+ColorUtil.green(backgroundColor)+";"+ColorUtil.blue(backgroundColor)+")\n");
		
		props.appendString("keySelected=type:checkboxGroup, container:sceneGUI, selected:0\n");
		
		props.appendString("sptMsg=type:Sprite"+
					",container:sceneGUI,x:8,y:8,width:154,height:18,textAlignment:LEFT,text:"+prompt);
		props.appendBuffer(comProps);
			
		props.appendString("sptInput=type:Sprite"+
					",container:sceneGUI,x:8,y:28,width:154,height:18,color:(32;32;32)"+
					",textOffsetY:1,textAlignment:LEFT,frame:(200;200;200),text:"+text);

		props.appendBuffer(comProps);
		
		comProps.free();
		
		// Buttons are named "btn"+label, so onAction matches on these exact labels.
		addButton(props, 14,135,"Del","*");
		addButton(props, 60,135,"Clr.","#");
		addButton(props,128,115,"Ok","1");
		addButton(props,128,135,"Cnl.","0");
		load(props);
		props.free();
		
		String [] keys={"1234567890","QWERTYUIOP","ASDFGHJKL","ZXCVBNM"};
		
		int xOffs=DisplayScale.scale(7);
		int yOffs=DisplayScale.scale(53);
		// Keys are 12x18 stepped by 16 and 20, leaving small gaps between them.
		int dx=DisplayScale.scale(12);
		int dy=DisplayScale.scale(18);
		
		int kx=xOffs;
		int ky=yOffs;
		
		DirectionalPad gui=(DirectionalPad)findControl("sceneGUI");
		Material2 keyImage=null;
		
		if(keyTexture!=null) {
			// One texture, resized to the key size, is shared by every key.
			keyImage=new Material2(keyTexture,false);
			keyImage.resize(dx,dy);
		}
		
		for(int j=0;j<keys.length;j++){
			String row=keys[j];
			for(int i=0;i<row.length();i++){
				KeyButton sp=new KeyButton(kx,ky,dx,dy);
				sp.setText(row.substring(i,i+1));
				sp.kind=2;
				Font font=KeyButton.FONTS[0];
				int cw=font.charWidth(sp.text.charAt(0));
				int ch=font.getHeight();
				// Centers the single glyph inside the key.
				sp.textDx=(sp.width-cw)>>1;sp.textDy=(sp.height-ch)>>1;
				// Each key names the keySelected checkbox group, so only one key is selected at a
				// time.
				sp.data=PooledCharBuffer.obtainFrom("keySelected");
				sp.focusBorderColor=0xffff00;
				if(i==0 && j==0) sp.state=1;
				if(keyImage!=null) {
					sp.focusImage=sp.normalImage=keyImage;
				}else {
					sp.bgColor=sp.borderColor=keyColor;
				}
				
				// key name encodes row and column: key_(row<<8|col)
				gui.handleKey("key_"+(j<<8|i),sp,null);
				kx+=DisplayScale.scale(16);
			}
			
			kx=xOffs;ky+=DisplayScale.scale(20);
			System.gc();
		}
		
		Desktop desktop=Application.desktop;
		// Recorded before this scene is posted so close can return to it.
		previousScene=desktop.currentScreen;
		desktop.postScreenEvent(this);
	}
	
	private static void addButton(PooledCharBuffer props,int x,int y,String text,String index)
	{
		String btn=text;
		props.appendString("btn"+btn+"=type:Sprite,container:sceneGUI,GUIType:button,"
				+"x:"+x+",y:"+y+",width:36,height:18,text:"+btn+",index:"+index);
		if(buttonTexture!=null){
			props.appendString(", texture:"+buttonTexture);
		}else{
			props.appendString(", color:("+ColorUtil.red(buttonColor)+";"
							+ColorUtil.green(buttonColor)+";"+ColorUtil.blue(buttonColor)+")");
		}
		props.appendString(", textOffsetY:1,textAlignment:CENTER\n");
	}
	
	public void onAction(int id)
	{
		switch(id){
			case 0:
				KeyButton sp=activeWidget();
				if(sp==null) break;
				
				PooledCharBuffer sptName=sp.nameTable;
				DirectionalPad gui=(DirectionalPad)findControl("sceneGUI");
				PooledCharBuffer inText=gui.findChild("sptInput").text;
				int len=inText.length;
				
				if(sptName.contentEquals("btnDel")){
					if(len>0) inText.setLength(len-1);
				}else if(sptName.contentEquals("btnClr.")){
					inText.setLength(0);
				}else if(sptName.contentEquals("btnOk") || sptName.contentEquals("btnCnl.")){
					// Cnl always reports false, and Ok reports false on empty text unless
					// allowEmpty; both close the dialog.
					boolean accepted=(sptName.compareTo("btnOk")==0) && (len!=0||allowEmpty);
					if(accepted && resultTarget!=null) {
						resultTarget.setText(inText);
					}
					// Read into a String before close unloads the scene.
					String s=inText.toString();
					KeypadDialog.close();
					if(resultListener!=null){
						resultListener.onResult(s,accepted);
					}
				}else if(sptName.indexOf("key_")!=-1){
					int ix=sptName.indexOf('_');
					PooledCharBuffer key=sptName.substringFrom(ix+1);
					int id1=key.parseInt();
					key.free();
					// Decodes the key name, e.g. "key_515" gives row 515>>8 = 2 and column
					// 515&0xff = 3.
					cursorRow=id1>>8;
					cursorCol=id1&0xff;
					// Touch selection also moves the cursor, so arrow keys continue from the
					// chosen key.
					appendKey(cursorRow,cursorCol);
				}
			break;
		}
	}
	
	public void onKey(int id,int code)
	{
		switch(id){
			case 1:
				int action=((Canvas)Application.desktop).getGameAction(code);
				switch(action){
					case Canvas.LEFT: 
						cursorCol--;
						// LEFT and UP stop at 0.
						if(cursorCol<0) cursorCol=0;
						selectKey(cursorRow,cursorCol);
					break;
					case Canvas.RIGHT:
						cursorCol++;
						// RIGHT and DOWN step back when no key exists there, which handles short
						// rows: DOWN from L (row 2, column 8) finds no column 8 in the 7-key
						// bottom row and stays put.
						if(findKey(cursorRow,cursorCol)==null) cursorCol--;
						selectKey(cursorRow,cursorCol);
					break;
					case Canvas.UP:
						cursorRow--;
						if(cursorRow<0) cursorRow=0;
						selectKey(cursorRow,cursorCol);
					break;
					case Canvas.DOWN:
						cursorRow++;
						if(findKey(cursorRow,cursorCol)==null) cursorRow--;
						selectKey(cursorRow,cursorCol);
					break;
					case Canvas.FIRE:
						appendKey(cursorRow,cursorCol);
					break;
				}
			break;
		}
	}
	
	private KeyButton findKey(int row,int col)
	{
		DirectionalPad gui=(DirectionalPad)findControl("sceneGUI");
		return gui.findChild("key_"+((row<<8)|col));
	}
	
	private void selectKey(int row,int col)
	{
		KeyButton sp=findKey(row,col);
		if(sp!=null){
			setSelection("keySelected",sp);
			repaint();
		}
	}
	
	private void appendKey(int row,int col)
	{
		DirectionalPad gui=(DirectionalPad)findControl("sceneGUI");
		KeyButton input=gui.findChild("sptInput");
		PooledCharBuffer inText=input.text;
		KeyButton sp=findKey(row,col);
		if(sp!=null){
			// The length limit applies only to typed keys; a full input ignores the key but still
			// repaints.
			if(inText.length<maxLength){
				inText.appendBuffer(sp.text);
			}
			repaint();
		}
	}
}
