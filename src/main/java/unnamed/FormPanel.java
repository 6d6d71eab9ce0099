/*
 * Implements a scrollable, nested dialog form painted on a Graphics-based canvas: parse builds it
 * from an XML "form" element (attributes, nested forms, an optional side panel, a script and plain
 * items), then layoutAt fixes the frame and the inner content area. Each frame, drawFrame runs any
 * pending scripts, paints this form through drawContent unless a full-screen sub-form covers it,
 * draws the sub-form on top, and checks the close timeout. Forms chain through subForm and parent,
 * and key and pointer input is passed down to the deepest sub-form. Painting and input handling
 * share scrollOffset, selected and the layout Style, and a static enabled flag gates input for
 * every form at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.kxml2.io.KXmlParser;

public final class FormPanel extends FormBase implements Navigable
{
	/**
	 * Static counter shared by all forms; the only write shown here is the reset to zero in
	 * setEnabled.
	 */
	public static int counter;
        public BaseCanvas display;
	/**
	 * Receives item commands through dispatchEvent; nested forms built in parse get the same
	 * handler.
	 */
	private GameScreen handler;
	/**
	 * When set, drawContent paints the "up" side panel through it inside the
	 * clipX/clipY/clipW/clipH rectangle.
	 */
	public GameScreen menu;
	/**
	 * Static, so one value covers every form: pointer input and key handling are skipped for all
	 * forms while it is false, and parsing an "sm" form turns it off.
	 */
	private static boolean enabled=true;
	/**
	 * Nested FormPanel objects created by parse for inner "form" tags; findChild and searchForm
	 * look through them.
	 */
	private Vector children= new Vector(0);
	public Item selected;
	/**
	 * Reused on each paint as the running cursor that items advance; after drawing, its y and
	 * rowHeight give the bottom of the content, which handleKeys uses for scrolling.
	 */
	public Style layout = new Style();
	public FormPanel subForm;
        /**
         * Screen y at which content starts. It equals innerY at the top and falls as the user
         * scrolls down, to at least innerY-(contentHeight-innerHeight). It holds -32768 until
         * layoutAt runs.
         */
        private int scrollOffset=-32768;
	public Navigable parent;
	/**
	 * Set from the "ub" attribute; only when it is 0 does key code 18 run the form's actions.
	 */
	private int mode = 0;
	public String hint;
	/**
	 * Timeout from the "lc" attribute, kept as text and parsed on every frame; compared against
	 * the elapsed time shifted right by 10 bits.
	 */
	private String timeout = null;
	public long startTime = 0;
	private ScriptRunner script;
	/**
	 * Text from the "ob" attributes; runActions splits it on ':' into a script and a flag that
	 * decides whether the form stays open.
	 */
	private StringBuffer actions = new StringBuffer();
	private String runScript;
	private String placement;
	public String title;
	public String type="";
	public boolean running;
	public boolean hasUp;
	/**
	 * Stays -1 until a scrollbar is painted; pointerPressed tests the scrollbar zones only after
	 * that.
	 */
	private int thumbOffset=-1;
	private int thumbHeight=-1;
	private int contentHeight,dragY=-1;
        /**
         * Set by parse when an "open" script exists and by setSubForm; drawFrame runs the open
         * script once and skips painting for that frame.
         */
        public boolean pendingOpen;
        private String openScript;
	private String closeScript;
	public long selectedTime=0;
	/**
	 * Rectangle of the "up" side panel, computed in layoutAt from clipW and clipH read in parse.
	 */
	private short clipX=-32768,clipY=-32768,clipW=-32768,clipH=-32768;
	/**
	 * Side of the "up" panel as a character code; 110 ('n') means no panel.
	 */
	private byte panelSide=110;
	/**
	 * Stores the canvas and handler; the no-argument constructor leaves both null, but parse reads
	 * display sizes and so needs the first form.
	 */
	public FormPanel(BaseCanvas display,
		GameScreen handler)
	{
		setup(display,handler);
	}
	public FormPanel()
	{
	}
	private void setup(BaseCanvas display,
		GameScreen handler)
	{
		this.display = display;
		this.handler = handler;
	}
	/**
	 * The timeout branch replaces this form in its parent with this form's own sub-form. For
	 * example, with timeout "5", 6000 time units elapsed give 6000>>10 = 5, which is not above 5,
	 * while 6144 give 6 and the form is swapped out.
	 */
	public final void drawFrame(Graphics gfx,TextRenderer assets)
	{
		// On the first frame after opening, only the open script runs and this form's own content
		// is not painted.
		if(pendingOpen&&openScript!=null)
		{
			pendingOpen=false;
			getScript().run(openScript);
		}
		else
			if(subForm == null || !subForm.isFullScreen())
			{
                                // The layout cursor starts at the current scroll position with the
                                // visible area's top and height, so items can place themselves and
                                // skip rows outside the view.
                                layout.x=super.innerX;
                                layout.y=(short)scrollOffset;
                                layout.viewHeight=super.innerHeight;
                                layout.viewY=super.innerY;
                                layout.assets=assets;
				drawContent(gfx,layout);
			}

		if(subForm != null)
			subForm.drawFrame(gfx,assets);
		// The run script executes on every frame while running is true; reset turns it off.
		if(runScript!=null&&running)
			getScript().run(runScript);
		// The timer starts lazily on the first frame after startTime was cleared, so each reopen
		// counts from zero.
		if(timeout!=null&&startTime==0)
			startTime=BaseCanvas.currentTime;
		if(timeout!=null&&
			BaseCanvas.currentTime-startTime>>10>Integer.parseInt(timeout))
		{
			if(parent!=null)
			{
				startTime=0;
				parent.setSubForm(subForm);
			}
		}
	}
	/**
	 * Paints background, items, scrollbar, tooltip, side panel, frame, title and soft key labels
	 * in that order, then handles keys when this is the innermost enabled form. It returns the
	 * Style after the last item so callers can continue the layout.
	 */
	public final Style drawContent(
		Graphics g,Style style)
	{
		if(!visible)
			return style;
            
            byte lineHeight = Style.lineHeight;
            g.setClip(this.x,super.y,width,super.height);
            int row;
            // Full-screen forms shade only the band between the title line and the soft key line;
            // other forms shade their whole height, each with a row-by-row colour gradient from
            // the current palette.
            if(this.isFullScreen())
            {
                for(row = 0;row < super.height - lineHeight * 2 - 4;++row)
                {
                    g.setColor(Item.gradientColor(Item.palettes[Item.paletteIndex][0],Item.palettes[Item.paletteIndex][1],row,super.height - lineHeight * 2 - 4));
                    g.fillRect(this.x + 3,super.y + lineHeight + 2 + row,width - 6,1);
                }
            } else
            {
                for(row = 0;row < super.height;++row)
                {
                    g.setColor(Item.gradientColor(Item.palettes[Item.paletteIndex][3],Item.palettes[Item.paletteIndex][9],row,super.height));
                    g.fillRect(this.x,super.y + row,width,1);
                }
            }

		//Функция, которая обрезает то место, где можно рисовать
		g.clipRect(super.innerX,super.innerY,super.innerWidth,super.innerHeight+1);
		// rowHeight is reset so the first item starts on a fresh row; each item's draw returns the
		// updated cursor, which the next item receives.
		style.rowHeight=0;
		for(int i=0;i<itemCount;i++)
		{
			style=getItem(i).draw(g,style);
		}
		g.setClip(this.x,super.y,width,super.height);
		int scrollTrackTop,scrollTrackHeight;
		// contentHeight is the total content height independent of scrolling: style.y already
		// includes scrollOffset, so it is subtracted back out.
		contentHeight=style.y+style.rowHeight-(scrollOffset);
		g.setColor(2);
		// The scrollbar appears only when content is taller than the view. Example: innerY 20 and
		// innerHeight 100 give a track at 24, 92 high; with contentHeight 200 the thumb is
		// 92*92/200+2 = 44 high, its offset 4*92/200 = 1 at the top and (24+80)*92/200 = 47 when
		// scrollOffset reaches the bottom value -80.
		if (contentHeight > super.innerHeight)
		{
			scrollTrackTop = super.innerY + 4;
			scrollTrackHeight = super.innerHeight - 8;
			g.setColor(4784128);
			g.fillRect(x + width-3 - 2,scrollTrackTop + 1,3,scrollTrackHeight - 2);
			g.fillRect(x + width-3 - 1,scrollTrackTop,1,scrollTrackHeight);
			thumbOffset=(scrollTrackTop-scrollOffset)*scrollTrackHeight/contentHeight;
			thumbHeight=scrollTrackHeight*scrollTrackHeight/contentHeight+2;
			g.setColor(16736411);
			g.fillRect(x + width-3 - 1,scrollTrackTop + thumbOffset + 1,1,
				thumbHeight-2);
			g.fillRect(x + width-3 - 2,scrollTrackTop + thumbOffset + 2,3,
				thumbHeight);
		}
		String tooltipText;
		// A tooltip shows when it is pinned, or otherwise only while 1000 to 6000 time units have
		// passed since the item was selected.
		if(this.selected != null && (tooltipText = this.selected.tooltip) != null && (!this.selected.tooltipPinned && BaseCanvas.currentTime - this.selectedTime > 1000L && BaseCanvas.currentTime - this.selectedTime < 6000L || this.selected.tooltipPinned))
		{
			// An item as wide as the screen gets a narrower box so wrapped text leaves room on the
			// right.
			int boxWidth = this.selected.width == BaseCanvas.screenWidth?this.selected.width - 15 - Style.charWidth:this.selected.width;
			String[] lines = Item.wrapLines(tooltipText,boxWidth,Style.font);
                        int boxX = this.selected.x + Style.charWidth;
			int boxHeight = lines.length * Style.lineHeight + 2;
                        int boxY = this.selected.y - boxHeight;
			// The box is placed above the item, moved left if it passes the right screen edge, and
			// moved below the item if it would rise above the content area; a single line box is
			// shrunk to the text width after the right-edge check.
			if(boxX + boxWidth > BaseCanvas.screenWidth)
				boxX = BaseCanvas.screenWidth - boxWidth - 2;
			/*background*/
			if(lines.length == 1)
				boxWidth = lines[0].length() * Style.charWidth + 2;
			if(boxY < super.innerY)
				boxY = this.selected.y + Style.lineHeight;
			g.setColor(0x00fbf8b1);
			g.fillRect(boxX,boxY,boxWidth,boxHeight);
			/*text*/
			g.setColor(0x00808080);
			for(int line =0;line<lines.length;line++)
				g.drawString(lines[line],boxX+1,boxY+1+line*Style.lineHeight,Graphics.TOP|Graphics.LEFT);
			g.drawRect(boxX,boxY,boxWidth,boxHeight);
		}
		// The side panel is filled and handed to the menu only after the content is painted, so it
		// is drawn over any items that overflow into it.
		if(menu != null)
		{
			g.setClip(clipX,clipY,clipW,clipH);
			g.setColor(0x003e3a34);
			g.fillRect(clipX,clipY,clipW+1,clipH);
			menu.renderSkillSlot(this,g,
				clipX,clipY);
		}
		
		g.setColor(0x00ffffff);
		// Clipping is reset to the full screen so the frame and title can be drawn over the
		// margins.
		g.setClip(0,0,BaseCanvas.screenWidth,BaseCanvas.screenHeight);
                g.setColor(Item.palettes[Item.paletteIndex][2]);
                if(this.isFullScreen())
                    style.assets.drawFrame(g,this.x,super.y,width,super.height,1);
                else
                    style.assets.drawFrame(g,this.x,super.y,width,super.height,3);
		if(title != null)
		{
			g.setColor(0x00ffffff);
			g.drawString(title,
				this.x+(width>> 1),
				super.y+2,Graphics.TOP|Graphics.HCENTER);
			g.drawLine(this.x+3,super.y+lineHeight+2,this.x+width-4,
				super.y+lineHeight+2);
		}
		if(this.isFullScreen())
		{
			g.setColor(0x00ffffff);
			g.drawLine(this.x, super.y+super.height-lineHeight-2, this.x+width, super.y+super.height-lineHeight-2);
			// Soft key labels sit at x 14 from each screen edge; hitSoftKey tests matching touch
			// zones two characters wide.
			g.drawString("Назад", BaseCanvas.screenWidth-14,BaseCanvas.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
			if(this.selected != null)
			{
				String label;
				if(this.selected instanceof TextInputItem)
					label = "Введите";
				else
					label = "Принять";
				g.drawString(label, 14,BaseCanvas.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
			}
		}
		// Keys are handled during painting, only for the innermost form, only while input is
		// enabled, and never for "sm" forms.
		if(subForm == null&&enabled&&!type.equals("sm"))
			handleKeys();
		return style;
	}
	/**
	 * Searches only direct nested forms, by exact name, returning the first match or null.
	 */
	public final FormPanel findChild(String name)
	{
		for(int i=0;i<children.size();i++)
		{
			FormPanel child;
			if((child = (FormPanel)children.elementAt(i)).name != null&&child.name.equals(name))
				return child;
		}
		return null;
	}
	/**
	 * Handles one batch of key events. The first item is selected by default; the movement keys
	 * codes 10 to 13 map to directions 0 to 3; key 18 may run the actions; otherwise a polled key
	 * may press a matching KeyItem, and the selected visible item is activated.
	 */
	public final void handleKeys()
	{
		if(subForm != null)
		{
			subForm.handleKeys();
			return;
		}
		Vector items;
			if(selected == null&&(items=collectItems(this,
				null)).size()>0)
			{
				selected=(Item)items.firstElement();
                                selectedTime = BaseCanvas.currentTime;
			}
			if(display.hasKeyEvents())
			{
				items=collectItems(this,
					null);
				// Content height measured from the last paint, without the scroll offset.
				int scrollHeight=layout.y+layout.rowHeight
					-scrollOffset;
				final byte direction;
				if(display.isKeyDown((byte) 10))
					direction=0;
				else
					if(display.isKeyDown((byte) 11))
						direction=1;
					else
						if(display.isKeyDown((byte) 12))
							direction=2;
						else
							if(display.isKeyDown((byte) 13))
								direction=3;
							else
								direction=-1;
				// Вращение вниз
				if(direction == 1||direction == 3)
				{
					display.clearKeys(); // one press moves once, though MicroEmulator paints while it is held
					int index=items.indexOf(selected)+1;
					if(index<items.size())
					{
						Item item = null;
						if(selected != null)
							item = selected.findNeighbour(selected,direction);
						if(item == null&&direction == 1)
						{
							Item candidate=null;
							for(int i=index;
								i<items.size();
								i++)
							{
								if((candidate=(Item)items.elementAt(i)).y!=selected.y)
								{
									item=candidate;
									break;
								}
							}
						}
						if(item == null)
							item=(Item)items.elementAt(index);
						if(item.y+layout.rowHeight<=
							super.innerY+super.innerHeight)
						{
							selected=item;
							selectedTime=BaseCanvas.currentTime;
						}
						else
						{
							scrollOffset-=
								Style.lineHeight;
							if(layout.y-
								Style.lineHeight
								+layout.rowHeight
								<=
								super.innerY+super.innerHeight)
								scrollOffset=
									super.innerY-
									(scrollHeight-super.innerHeight);
						}
					}
					else
					{
						// At the last item the selection wraps to the first item and the view
						// jumps to the top, but only once the view is already at the bottom or the
						// content fits; before that each press scrolls one more line.
						if((scrollOffset==
							super.innerY-
							(scrollHeight-
								super.innerHeight)||
							scrollHeight<super.innerHeight)&&
							items.size()>0)
						{
							selected=(Item)items.firstElement();
							selectedTime=
								BaseCanvas.currentTime;
							scrollOffset=
								super.innerY;
						}
						else
						{
							scrollOffset-=Style.lineHeight;
							if(layout.y-Style.lineHeight+
								layout.rowHeight<=
								super.innerY+super.innerHeight)
								scrollOffset=super.innerY-
									(scrollHeight-super.innerHeight);
						}
					}
					// Content shorter than the view is always pinned to the top.
					if(scrollHeight < super.innerHeight)
						scrollOffset=super.innerY;
					return;
					}
					/*Возврат вверх*/
					if(direction==0||!(selected instanceof TextInputItem)&&
						direction==2)
					{
						display.clearKeys();
						int index;
						if((index=items.indexOf(selected)-1)>=0)
						{
							Item item=null;
							if(selected != null)
								item=selected.findNeighbour(selected,direction);
							if(item == null&&direction == 0)
							{
								Item candidate=null;
								for(int i=index;i>0;i--)
								{
									if((candidate=(Item)
										items.elementAt(i)).y !=
										selected.y)
									{
										item=candidate;
										break;
									}
								}
                                                            }
                                                            if(item == null)
                                                                item = (Item)items.elementAt(index);
                                                            if(item.y>=super.innerY)
                                                            {
                                                                this.selected = item;
                                                                selectedTime = BaseCanvas.currentTime;
                                                            }
                                                            else
                                                            {
                                                                this.scrollOffset+=Style.lineHeight;
                                                                if(this.scrollOffset>super.innerY)
                                                                    this.scrollOffset=super.innerY;
                                                            }
                                                        }
                                                        else
                                                            if(scrollOffset==super.innerY&&items.size()>0)
                                                            {
                                                                selected=(Item)items.elementAt(items.size()-1);
                                                                selectedTime=BaseCanvas.currentTime;
                                                                scrollOffset=super.innerY-(scrollHeight-super.innerHeight);
                                                            }
                                                            else
                                                            {
                                                                scrollOffset+=Style.lineHeight;
                                                                if(scrollOffset>super.innerY)
                                                                    scrollOffset=super.innerY;
                                                            }
                                                        if(scrollHeight<super.innerHeight)
                                                            scrollOffset=super.innerY;
                                                        return;
                                                    }
                                                    if(display.isKeyDown((byte) 18)&&mode==0)
                                                    {
                                                        runActions();
                                                        display.clearKeys();
                                                        return;
                                                    }
                                                    if(selected == null)
                                                        return;
                                                    int key;
				// Every KeyItem whose key matches is pressed and scrolled into view: digit keys
				// compare their character against code+48, '*' matches code 15 and '#' code 16,
				// and if several match the last one stays selected.
				if((key=display.pollKey())!=-1)
				{
					for(int i=0;i<items.size();i++)
					{
						Item item;
						KeyItem keyItem;
						if((item=(Item)
							items.elementAt(i)) instanceof KeyItem&&
							(((keyItem=(KeyItem)item).key-48==key||
							keyItem.key=='*'&&key==15||
							keyItem.key=='#'&&key==16))
							)
							{
								selected=keyItem;
								keyItem.press();
								if(keyItem.y<super.innerY)
									scrollOffset+=
									super.innerY-keyItem.y;
								if(keyItem.y>super.innerY+super.innerHeight)
									scrollOffset-=
									keyItem.y-(super.innerY+super.innerHeight)+
									Style.lineHeight;
								display.clearKeys();
							}
						}
					}
					// Activation happens on every key batch that reaches this point, but only for
					// an item whose top lies inside the view.
					if(selected!=null&&selected.y>=super.innerY&&
						selected.y<=super.innerY+super.innerHeight)
						selected.activate();
                }
	}
	/**
	 * Handles a touch while input is enabled: taps go to the deepest sub-form, the left soft key
	 * zone passes the touch to the selected item, the right one runs the actions, item taps
	 * select, and scrollbar taps scroll or start a drag.
	 */
	public final void pointerPressed(int x,int y)
	{
		if(enabled)
		{
			if(subForm!=null)
			{
				subForm.pointerPressed(x,y);
				return;
			}
			Vector items=collectItems(this,null);
			Item hit;
			if(selected==null&&items.size()>0)
			{
				selected=(Item)items.firstElement();
				// selectedTime is reset only for KeyItem selections here, so a tooltip timer for
				// other items keeps its previous start.
				if(selected instanceof KeyItem)
					selectedTime=BaseCanvas.currentTime;
			}
			int softKey;
			// A soft key result of 0 means the left soft key; it passes the touch to the selected
			// item, if the form has one.
			if((softKey=hitSoftKey(x,y))==0)
			{
				if(selected!=null)
					selected.onInput(x,y);
				return;
			}
			if(softKey==1)
			{
				runActions();
				return;
			}
			hit=null;
			Item candidate=null;
			// The loop does not stop at the first hit, so where items overlap the last one in list
			// order wins.
			for(int i=0;i<items.size();i++)
			{
				if((candidate=(Item)
					items.elementAt(i)).containsPoint(x,y))
				{
					hit=candidate;
					if(candidate instanceof KeyItem)
						selectedTime=BaseCanvas.currentTime;
				}
			}
			// Touching the already selected item passes the touch on, so a first tap selects and a
			// second tap acts.
			if(hit==selected&&selected!=null)
				this.selected.onInput(x,y);
			if(hit!=null)
				selected=hit;
			if(thumbOffset!=-1)
			{
				if(hitScrollBar(x,y)==0)
				{
					dragY=y;
					return;
				}
				else
					if(hitScrollBar(x,y)==1)
					{
						// A tap above the thumb scrolls by the distance from the tap to the thumb
						// top; a tap below scrolls by its distance past the thumb bottom.
						scrollOffset+=super.innerY+
							4+thumbOffset-y;
						return;
					}
					else
						if(hitScrollBar(x,y)==2)
						{
							scrollOffset-=y-(
								super.innerY+
								4+thumbOffset+thumbHeight);
						}
			}
		}
	}
	/**
	 * Ends any scrollbar drag started in pointerPressed.
	 */
	public final void pointerReleased(int x,int y)
	{
		if(subForm != null)
		{
			this.subForm.pointerReleased(x,y);
			return;
		}
		dragY=-1;
	}
	public final void pointerDragged(int x,int y)
	{
		if(subForm != null)
		{
			this.subForm.pointerDragged(x,y);
			return;
		}
		if(dragY != -1)
		{
			// Dragging moves content by the pointer delta since the last event, kept between the
			// top and the bottom of the content.
			scrollOffset-=dragY-y;
			dragY=y;
			// Example: innerY 24, innerHeight 92 and contentHeight 200 allow scrollOffset from 24
			// down to 24-108 = -84.
			if(scrollOffset > super.innerY)
			{
				scrollOffset=super.innerY;
				return;
	}
			if(scrollOffset < super.innerY-(contentHeight-super.innerHeight))
				scrollOffset=super.innerY-
					(contentHeight-super.innerHeight);
			}
	}
	/**
	 * Returns 0 for the thumb, 1 for the track above it, 2 for the track below it, and -1
	 * elsewhere; all tests are strict, so border pixels miss.
	 */
	private int hitScrollBar(int x,int y)
	{
		if(x>this.x+width-3-5&&
			y>super.innerY+4+thumbOffset&&
			x<this.x+width&&
			y<super.innerY+4+thumbOffset+
			thumbHeight)
				return 0;
		else
                    if(x>this.x+width-3-5&&
                            x<this.x+width&&
                            y>super.innerY+4&&
                            y<super.innerY+4+thumbOffset)
                        return 1;
                    else
                        if(x>this.x+width-3-5&&
                                x<this.x+width&&
                                y>super.innerY+4+thumbOffset+thumbHeight&&
                                y<super.innerY+super.innerHeight)
                            return 2;
                return -1;
	}
	/**
	 * Returns 0 for the left label zone, 1 for the right one and -1 otherwise; both lie in the
	 * last text line of the screen.
	 */
	private static byte hitSoftKey(int x,int y)
	{
		if(x>14&&
			y>BaseCanvas.screenHeight-Style.lineHeight&&
			x<14+Style.charWidth*2&&
			y<BaseCanvas.screenHeight)
					return 0;
				else
					if(x>BaseCanvas.screenWidth-(14+Style.charWidth* 2)&&
						y>BaseCanvas.screenHeight-Style.lineHeight&&
						x<BaseCanvas.screenWidth-5&&
						y<BaseCanvas.screenHeight)
							return 1;
					return -1;
	}
	/**
	 * Clears the selection, stops the run script, runs the close script and restarts the timeout.
	 * A name that is a suffix of "chat", such as "chat" itself, also clears the active chat
	 * channel's unread flag.
	 */
	public final void reset()
	{
		this.selected=null;
		this.running=false;
		if (closeScript != null) {
			getScript().run(closeScript);
		}
		startTime=0;
		if(name!=null&&"chat".endsWith(name))
			ChatManager.channelUnread[ChatManager.activeChannel]=
				false;
	}
	/**
	 * Any exception from the script is caught and printed with the code, so callers never see it.
	 */
	public final void runCode(String code)
	{
		try
		{
			this.getScript().run(code);
		}

		catch(Exception e)
		{
			System.out.println(code+"Пустой");
		}
	}
	/**
	 * Builds the form from the current "form" start tag. Each attribute is parsed inside its own
	 * try, so one bad value is printed and skipped while the rest are still read. Sizes and
	 * positions ending in '%' (char 37) are a share of the display, e.g. w="50%" on a 240 wide
	 * display gives 120.
	 */
	public final void parse(KXmlParser reader)
	 throws Exception
	 {
		this.parseDepth=reader.getDepth();
		int x=-32768,y=-32768;
		int count=reader.getAttributeCount();
		String value;
		for(int index=0;
			index<count;
			index++)
		{
			try
			{
				String attrName=reader.getAttributeName(index);
				value=reader.getAttributeValue(index);
				if(attrName.equals("nm"))
					name=value;
				else
					if(attrName.equals("tl"))
						title=value;
					else
						if(attrName.equals("pic"))
							this.setImage(Integer.parseInt(value));
						else
							if(attrName.equals("w"))
							{
								if(value.indexOf(37)>=0)
								{
									String trimmed;
									width=(short)(Short.parseShort((trimmed=value.trim()).substring(0,
										trimmed.length()-1))*display.getWidth()/100);
								}
								else
									width=Short.parseShort(value);
							}
							else
								if(attrName.equals("h"))
								{
									if(value.indexOf(37)>=0)
									{
										String trimmed;
										this.height=(short)(Short.parseShort((trimmed=value.trim()).substring(0,
											trimmed.length()-1))*display.getWidth()/100);
									}
									else
										this.height=Short.parseShort(value);
								}
								else
									if(attrName.equals("x"))
									{
										if(value.indexOf(37)>=0)
										{
											String trimmed;
											x=Short.parseShort((trimmed=value.trim()).substring(0,
												trimmed.length()-1))*display.getWidth()/100;
										}
										else
											x=Short.parseShort(value);
									}
									else
										if(attrName.equals("y"))
										{
											if(value.indexOf(37)>=0)
											{
												String trimmed;
												y=Short.parseShort((trimmed=value.trim()).substring(0,
													trimmed.length()-1))*display.getHeight()/100;
											}
											else
												y=Short.parseShort(value);
										}
										else
											if(attrName.equals("pl"))
												placement=value;
											else
												if(attrName.equals("run"))
												{
													this.runScript=value;
													this.running=true;
												}
												else
													if(attrName.equals("ob"))
														this.actions.append(value);
													else
														if(attrName.equals("lc"))
															this.timeout=value;
														else
															if(attrName.equals("ub"))
																this.mode=Integer.parseInt(value);
															else
																if(attrName.equals("type"))
																	type=value;
																else
                                                    if(attrName.equals("open"))
                                                    {
                                                        this.openScript=value;
                                                        pendingOpen=true;
                                                    }
                                                    else
                                                        if(attrName.equals("close"))
                                                            this.closeScript=value;
			}

			catch(Exception e)
			{
                                e.printStackTrace();
			}
		}
                // An "sm" form becomes a thin strip near the top and switches input off for all
                // forms.
                if(type!=null&&type.equals("sm"))
		{
                    x=display.getWidth()*10/100;
                    y=2;
                    width=(short)(display.getWidth()*100/80);
                    height=(short)(Style.lineHeight+4);
                    enabled=false;
		}
                if(width==-32768)
                    width=(short)display.getWidth();
		if(height==-32768)
			height=(short)display.getHeight();
		// Sizes other than full display are scaled from design units to the font. Example: width
		// 146 with charWidth 6 gives 26+6*120/12 = 86; height 120 with lineHeight 10 gives rows
		// 112/14 = 8 and 8+16+10*96/12 = 104.
		if(width!=this.display.getWidth())
			width=(short)(26+Style.charWidth*(width-8-2-16)/12);
		if(height!=this.display.getHeight())
		{
			int rows;
			height=(short)(8+(rows=(height-4-4)/14)*2+
				Style.lineHeight*(height-4-4-rows*2)/12);
		}
		// Unset positions centre the form on the display; "ld" then forces it to the bottom-left
		// corner.
		if(x==-32768)
			x=(short)(display.getWidth()-width>>1);
		if(y==-32768)
			y=(short)(display.getHeight()-height>>1);
                if(placement!=null&&placement.equals("ld"))
		{
			x=2;
			y=(short)(BaseCanvas.screenHeight-height-2);
		}
		// A form that is not full screen but larger than the display is shrunk to leave a 2 pixel
		// border on each side.
		if(!this.isFullScreen())
		{
			if(width>display.getWidth())
			{
				width=(short)(display.getWidth()-4);
				x=2;
			}
			if(height>display.getHeight())
			{
				height=(short)(display.getHeight()-4);
				y=2;
			}
		}
		String tag;
		// Children are read until this form's own closing "form" tag; matching the depth keeps
		// nested forms from ending the loop early.
		do
		{
			reader.next();
			tag=reader.getName();
			if(reader.getEventType()==KXmlParser.START_TAG)
			{
				// Nested forms share this form's display and handler and parse themselves
				// recursively, consuming their own end tag.
				if(tag.equals("form"))
				{
					FormPanel child;
					this.children.addElement(child=new FormPanel(this.display,handler));
					child.parse(reader);
				}
				else
					if(tag.equals("up"))
					{
                                            this.hasUp=true;
                                            if((value=reader.getAttributeValue(null,"w"))!=null)
                                                clipW=Short.parseShort(value);
                                            if ((value = reader.getAttributeValue(null, "h")) != null)
                                                clipH = Short.parseShort(value);
                                            if ((value = reader.getAttributeValue(null, "t")) != null)
                                                panelSide = (byte) value.charAt(0);
                                            Item.parseBody(reader, tag);
					}
                                        else if (tag.equals("s"))
                                        {
                                            reader.next();
                                            value = reader.getText();
                                            this.script = new ScriptRunner();
                                            this.script.setScript(value);
                                            this.script.addListener(new ScriptListener(this));
                                            Item.parseBody(reader, tag);
                                        } else
                                            parseChild(reader);
                                    // Each child must end on its own closing tag, which keeps the
                                    // reader in step for the loop test below.
                                    reader.require(KXmlParser.END_TAG, null, tag);
			}
                            } while (reader.getEventType() != KXmlParser.END_TAG || !reader.getName().equals("form") || this.parseDepth != reader.getDepth());
                    // Layout runs last because it needs the final width, height and any panel
                    // size.
                    this.layoutAt(x, y);
    }
	/**
	 * True if this form or any form down the sub-form chain fills the screen.
	 */
	public final boolean hasFullScreen()
	{
		if(isFullScreen())
			return true;
		if(subForm != null)
			return subForm.hasFullScreen();
		return false;
	}
	/**
	 * Follows the sub-form chain to the form that currently receives input.
	 */
	public final FormPanel getActiveForm()
	{
		if(subForm != null)
			return subForm.getActiveForm();
		return this;
	}
	public final Navigable getParent()
	{
		return this.parent;
	}
	/**
	 * Works on a copy of the collected actions and resets the form first, so the close script runs
	 * before any action. The first ':' token is run as a script; the form stays open only when the
	 * second token is exactly "0", e.g. "x:0" keeps it and "x:1" closes it through the parent.
	 */
	public final void runActions()
	{
		StringBuffer buffer;
		//Переписывает собранные actions
		buffer=new StringBuffer(this.actions.toString());
		/*Сброс форм и их свойств*/
		this.reset();
		if(buffer.length()!= 0)
		{
			getScript().run(KeyItem.nextToken(buffer,':'));
			if("0".equals(KeyItem.nextToken(buffer,':')))
				return;
		}
		if(parent != null)
			parent.setSubForm(null);
	}
	/**
	 * Full screen means an exact match with the screen size; a form one pixel smaller counts as a
	 * normal window.
	 */
	public final boolean isFullScreen()
	{
		if(width== BaseCanvas.screenWidth&&
			this.height== BaseCanvas.screenHeight)
					return true;
				return false;
	}
	/**
	 * Affects every form at once, resets the shared counter and sets canvas touch handling to the
	 * opposite value.
	 */
	public static void setEnabled(boolean enabled)
	{
		FormPanel.enabled=enabled;
		FormPanel.counter=0;
		BaseCanvas.setTouchEnabled(!enabled);
	}
	/**
	 * Walks only the sub-form chain, not nested children; name must not be null because equals is
	 * called on it.
	 */
	public final FormPanel findSubForm(String name)
	{
		FormPanel sub;
		if((sub=subForm)!=
			null)
			if(name.equals(sub.name))
				return sub;
			else
				return sub.findSubForm(name);
		return null;
	}
	/**
	 * Searches from the canvas's active form, so it can find forms outside this one; null when no
	 * form is active.
	 */
	public final FormPanel findForm(String name)
	{
		if(this.display.activeForm!=
			null)
			return this.display.
				activeForm.searchForm(name);
		return null;
	}
	/**
	 * Depth-first, case-insensitive search over this form, its nested forms in order, then its
	 * sub-form chain; the first match wins.
	 */
	private FormPanel searchForm(String name)
	{
		if(this.name!=null&&this.name.toLowerCase().equals(name.toLowerCase()))
			return this;
		int size=this.children.size();
		for(int i=0;i<size;i++)
		{
			FormPanel found;
			if((found=((FormPanel)this.children.elementAt(i)).searchForm(name))!=null)
				return found;
		}
		if(this.subForm!=null)
			return subForm.searchForm(name);
		return null;
	}
	/**
	 * The inner area is the frame less the title, the soft key line on full-screen forms, and any
	 * "up" panel on the side given by panelSide ('b', 'r', 't' or 'l'; 'n' means none), then an
	 * inner margin.
	 */
	public final void layoutAt(int x,int y)
	{
		// Example: a 240x320 full-screen form at 0,0 with a title and lineHeight 12 gets innerY 12
		// and innerHeight 320-14-14 = 292, then after the margins innerX 8, innerWidth 227, innerY
		// 16 and innerHeight 284.
		this.x=(short)x;
		super.y=(short)y;
		super.innerX=this.x;					//x
		super.innerWidth=width;					//width
		super.innerY=super.y;					//y
		super.innerHeight=super.height;				//height
		byte lineHeight=Style.lineHeight;
		if(this.title != null)
		{
			super.innerY+=lineHeight;
			super.innerHeight-=lineHeight+2;
		}
		if(this.isFullScreen())
			super.innerHeight-=lineHeight+2;
		if(panelSide!=110)
			switch(panelSide)
			{
			case 98:
				super.innerHeight-=clipH;
				clipX=(short)(this.x+2);
				clipY=(short)(super.innerY+super.innerHeight);
				clipW=(short)(width-4);
				break;
			case 114:
				super.innerWidth-=clipW;
				clipX=(short)(super.innerX+super.innerWidth);
				clipY=super.innerY;
				clipH=super.innerHeight;
				break;
			case 116:
				super.innerHeight-=clipH;
				clipY=super.innerY;
				super.innerY+=clipH;
				clipX=super.innerX;
				clipW=(short)(width-2);
				break;
			case 108:
				clipX=super.innerX;
				super.innerX+=clipW;
				super.innerWidth-=clipW;
				clipY=super.innerY;
				clipH=super.innerHeight;
				break;
			}
		super.innerX+= 8;
		super.innerWidth-= 13;
		super.innerY+= 4;
		super.innerHeight-= 8;
		// Any new layout scrolls the content back to the top.
		this.scrollOffset=super.innerY;
	}
	/**
	 * Attaches a sub-form and marks it for its open script on the next frame. An "fw" form is
	 * placed 10 pixels right of and below the selected item, flipped left if it would cross the
	 * right edge and kept above the bottom soft key area. Example: item at x 200, width 80, screen
	 * 240 gives left 210, and since 290 > 240 it is flipped to 130. The new form's own sub-form is
	 * cleared.
	 */
	public final void setSubForm(FormPanel subForm)
	{
		if(subForm!=null)
		{
			subForm.parent=this;
                        subForm.pendingOpen = true;
                        if(subForm.placement!=null&&subForm.placement.equals("fw")&&selected!=null)
                        {
                            short x=selected.x;
                            short y=selected.y;
                            int left=x+10;
                            int flippedLeft=left-subForm.width;
                            int top=y+10;
                            int maxTop=BaseCanvas.screenHeight-16-7-subForm.height;
                            x=(short)(left+subForm.width>BaseCanvas.screenWidth?flippedLeft:left);
                            y=(short)(top<maxTop?top:maxTop);
                            if(x<0)
                                x = (short)0;
                            if(y<0)
                                y = (short)0;
                            subForm.layoutAt(x,y);
                        }
                        subForm.setSubForm(null);
		}
		this.subForm=subForm;
	}
	/**
	 * Registers this form directly as the canvas's active form or the parent's sub-form, without
	 * the placement and open handling of setSubForm.
	 */
	public final void setParent(Navigable parent)
	{
		if(parent!=null)
		{
			if(parent instanceof BaseCanvas)
				((BaseCanvas)parent).
					activeForm=this;
			else
				if(parent instanceof FormPanel)
					((FormPanel)parent).subForm=this;
		}
		this.parent=parent;
	}
	public static boolean isEnabled()
	{
		return enabled;
	}
        /**
         * Scrolls so the new item is visible: up by the gap when its top is above the view, down
         * past its bottom plus one line when it is below; an item at y 0 or less does not scroll
         * the view up.
         */
        public final void setSelected(Item item)
        {
            this.selected=item;
            if(item!=null)
            {
                if(item.y>0&&item.y<super.innerY)
                    this.scrollOffset+=super.innerY-item.y;
                if(item.y>super.innerY+super.innerHeight)
                    this.scrollOffset-=item.y-(super.innerY+super.innerHeight)+Style.lineHeight;
            }
        }

        /**
         * Creates a script runner on first use with a single-space script, so open, close, run and
         * action scripts work even when the form had no "s" tag.
         */
        public final ScriptRunner getScript()
        {
            if (this.script == null) {
                this.script = new ScriptRunner();
                this.script.setScript(" ");
                this.script.addListener(new ScriptListener(this));
            }
            return this.script;
        }

	/**
	 * Hands an item command to the handler, or drops it when the form has none.
	 */
	public final void dispatchEvent(Item item, String command)
	{
		if(handler != null)
			handler.handleServerCommand(item, command);
	}
	/**
	 * Parent and sub-form are read before reset, so the parent takes over this form's sub-form,
	 * then this form lets go of it.
	 */
	public final void close()
	{
		Navigable parent= this.parent;
		FormPanel subForm= this.subForm;
		this.reset();
		if(parent != null)
			parent.setSubForm(subForm);
		this.setSubForm(null);
	}
}
