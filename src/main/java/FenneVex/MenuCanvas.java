/*
 * Draws and animates the menu for a fixed 176x208 screen. update is called once per frame to run
 * the idle countdown that switches the owner to state 24 in demo mode, the rising background
 * sprites, the cursor frames and the blink-then-slide sequence; paint2 then draws either the logo
 * screen or the item list. Item text goes in through setMessage (wrapped) or setItems followed by
 * setMainMenu, which splits each item at its first line break and fills lineMap so every drawn row
 * can be traced back to its item. Selection lookups and the list renderer both rely on that
 * row-to-item mapping. Commands are forwarded to the owner's scene.
 */
package FenneVex;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen for a fixed 176x208 display. It paints either the animated idle/logo screen
 * (paintLogoScreen) or a scrolling item list (drawMenu2), chosen by the animating flag.
 */
public final class MenuCanvas
{

    private FenneVex_2 game;


    private GameScreen owner;
    public String title;
    public Command selectCommand;
    public Command backCommand;
    public Image[] images = new Image[8];
    public int width;
    public int height;
    public int lineHeight;
    public boolean isMainMenu;
    public boolean active;
    public int padding;
    public SplashScreen panel;
    public int splitCount;

    /**
     * For each drawn row, the number of earlier items that were split in two, so row -
     * lineMap[row] is the item index; it caps the split list at 15 rows.
     */
    public int[] lineMap = new int[15];
    public String[] items;
    public boolean isWrapped;
    public int firstVisible;
    public int selectedIndex;
    public int contentRight;
    public int contentHeight;
    public int visibleRows;



    Random random = new Random();
    // Rising sprites drawn behind the logo
    public int[] fallY = new int[3];
    private int[] fallX = new int[3];
    private int[] fallSpeed = new int[3];
    private int[] fallScale = new int[3];
    private int[] fallVariant = new int[3];// 0 - 1
    public int defaultDelay = 100; // Frames before the idle timeout changes state
    public int countdown = defaultDelay;
    private int animFrame;
    private byte slideIndex = 0;
    private byte blinkStep = 0;
    /**
     * One entry per update step; 1 shows the highlighted item and 0 hides it, so it flashes while
     * blinking.
     */
    private byte[] blinkPattern =
    {
        1,
        0,
        1,
        0,
        1,
        0,
        1
    };

    /**
     * Shared by all instances; it steps 0 to 4 and back to 0 each time the idle countdown runs
     * out.
     */
    public static int cycle = 0;
    public boolean animating;  // true: paint the logo screen instead of the item list
    public byte highlightIndex = 0;
    public boolean blinking;

    public boolean running;

    /**
     * Creates a new instance of MenuCanvas...
     */
    MenuCanvas(GameScreen screen)
    {
        this.running = true;
        isMainMenu = true;
        active = true;

        owner = screen;
        selectCommand = screen.okCommand;
        backCommand = screen.backCommand;
        selectedIndex = 0;
        FenneVex_2.gameScreen.releaseResource(7, 2);

        // lineHeight feeds visibleRows and the row spacing in drawMenu2.
        lineHeight = SplashScreen.font.getHeight();//得到一行字的高度

        height = 208;
        width = 176;
        padding = 3;
        // setMainMenu(true) also resets padding to 0, overriding the 3 set above.
        setMainMenu(true);

        // Set all initial y coords to be at the bottom of the screen...
        for (int i = 0; i < fallY.length; i++)
        {
            fallY[i] = height;
        }

    }

    public final void clearCommands()
    {
        this.owner.scene.clearCommands();
    }

    public void paintBackground(Graphics g)
    {
    }

    public final void paint2(Graphics g)
    {
        // i marks how far painting got; it is printed if an exception is caught below.
        int i = 0;
        try
        {
            g.setClip(0, 0, width, height);
            i = 11;

            if (isMainMenu == false)
            {
                i = 1;
                // Off the main menu every bit of the level's dirty flags is set before the intro
                // panel paints.
                owner.gameEngine.evGameLevel.dirtyFlags = 255;

                i = 2;
                panel.paintIntro(g);

                i = 3;
            }
            else
            {
                g.setColor(0x0887E8);
                g.fillRect(0, 0, width, height);
                i = 10;
                
                        
                 if(owner.state==8 )
                 {
                     i = 4;
                     // In owner state 8 only the part of the menu image below y 96 is drawn.
                     g.setClip(0, 96,width, height-96);
                     g.drawImage(images[0], 0,0, 20);//menu1
                     i = 5;
                     g.setClip(0, 0, width, height);
                 }
                 else
                 {
                     i = 66;
                     g.drawImage(images[0], 0,0, 20);
                     i = 6;
                 }          
            }


            if (animating)
            {
                paintLogoScreen(g);
            }
            else
            {
                drawMenu2(g);
            }


            g.setClip(0, 0, width, height);
        }
        catch (Exception e)
        {
            System.out.println("paint() in menucanvas err---" + e + "  debug=" + i);
        }
    }

    public int randomInt(int len)
    {
        // Clearing the sign bit keeps the result in 0..len-1; len 0 throws ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % len;
    }

    // Returns either 0 or 1...
    public int randomBit()
    {
        return randomInt(2);
    }

    // Returns a random number between 25->145 in steps of 10...
    public int randomStartX(int i)
    {
    	// i must be 0..2 to index the temporary array; the result is 25 plus 0..12 steps of 10.
    	int[] vars = new int[3];
        vars[i] = 25;
        
        vars[i] += randomInt(13) * 10;
        return vars[i];
    }

    // Returns either 5 or 8...
    public int randomSpeed(int i)
    {
    	int[] vars = new int[3];
        vars[i] = 5;
        // Gives 5 or 8.
        vars[i] += randomInt(2) * 3;
        return vars[i];
    }

    // Advances the idle countdown and the menu animations by one frame...
    public void update()
    {
        // Count down the idle time before the demo starts...
        if ( countdown > 0 )
        {
            countdown --;
        }
        else
        {
            // When the countdown runs out, demo mode starts, the owner changes to state 24 and the
            // logo animation state is cleared.
            GameLevel.demoMode = true; 
            this.owner.changeState(24);
            countdown = defaultDelay;

            if (cycle <= 3)
            {
                cycle++;
            }
            else
            {
                cycle = 0;
            }

            slideIndex = 0;
            blinkStep = 0;
            animating = false;
            blinking = false;
            highlightIndex = 0;
        }

        for (int i = 0; i < fallY.length; i++)
        {
            // A sprite that has risen past the top returns to the bottom and waits one frame; the
            // next frame it picks new random values before moving again.
            if ( fallY[ i ] < 0 )
            {
                fallY[ i ] = height;
            }
            else
            {

            	if ( fallY[ i ] == height )
            	{
            		fallX[i] = randomStartX(i);
            		fallSpeed[i] = randomSpeed(i);
            		fallScale[i] = randomSpeed(i);
            		fallVariant[i] = randomBit();
            	}
            	fallY[ i ] -= fallSpeed[i];
            }
        }

        // animFrame cycles 0..5, choosing one of six 16-px cursor frames.
        if (animFrame < 5)
        {
            animFrame++;
        }
        else
        {
            animFrame = 0;
        }

        // Perform blinking animation if necessary...
        if (blinking)
        {
            // The blink steps through all 7 pattern entries, then slideIndex advances to 2 one
            // frame at a time, then everything resets; from the start this takes 9 frames.
            if (blinkStep < blinkPattern.length - 1)
            {
                blinkStep++;
            }
            else if (slideIndex < 2)
            {
                slideIndex++;
            }
            else
            {
                GameLevel.demoMode = false; 
                slideIndex = 0;
                blinkStep = 0;
                animating = false;
                blinking = false;
                highlightIndex = 0;
            }
        }        
    }

    // Paints the logo, text, and arrow animation as necessary...
    public void paintLogoScreen(Graphics g)
    {
        g.setColor(0x0887E8);
        g.fillRect(0, 0, width, height);

        // Paint the rising sprites...
        for (int i = 0; i < fallY.length; i++)
        {
            // Sprites are only drawn above y 0; images[4] holds two variants side by side, and
            // fallVariant picks one by shifting the image left by half its width under a
            // half-width clip.
            if ( fallY[i] > 0 )
            {
            	g.setClip(fallX[i], fallY[i], images[4].getWidth()>>1, images[4].getHeight());
            	g.drawImage(images[4],  fallX[i] - fallVariant[i] * (images[4].getWidth()>>1), fallY[i], 20);
            	g.setClip(0, 0, width, height);
            }
           
        }

        // Paint the actual logo...
        g.drawImage(images[0], 0, 0, 20);
        g.setFont(SplashScreen.font);
        g.setClip(15 , 14, 145, 71);
        // images[1] is a strip of 145-px logo frames; slideIndex selects the frame under the fixed
        // clip.
        g.drawImage(images[1], 15 - slideIndex * 145, 14, 20);

        g.setClip(0, 0, width, height);


        // Row y is height/2 - 11 plus one font height and 2 px per item; each item is drawn as a
        // black shadow and then white text 1 px up and to the left.
        for (int i = 0; i < Strings.menuItems.length; i++)
        {
            // Check if we are highlighted...
            if (highlightIndex == i)
            {
                // Must also blink based on the blinkPattern...
                if (blinkPattern[blinkStep] == 1)
                {
                    g.setColor(0x000000);
                    g.drawString(Strings.menuItems[i], width>>1, (height>>1) - 11 + (i * (SplashScreen.font.getHeight() + 2)), Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    g.drawString(Strings.menuItems[i], (width>>1) - 1, (height>>1) - 11 - 1 + (i * (SplashScreen.font.getHeight() + 2)), Graphics.TOP | Graphics.HCENTER);
                    
                }
            }
            else
            {
                g.setColor(0x000000);
                g.drawString(Strings.menuItems[i], width>>1, (height>>1) - 11 + (i * (SplashScreen.font.getHeight() + 2)), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString(Strings.menuItems[i], (width>>1) - 1, (height>>1) - 11 - 1 + (i * (SplashScreen.font.getHeight() + 2)), Graphics.TOP | Graphics.HCENTER);
                
            }
        }
        // Paint the cursor animation...
        g.setClip(41, (height>>1) - 13 + (highlightIndex * (SplashScreen.font.getHeight() + 2)), 16, 16);
        // The cursor sits 2 px above the highlighted row and shows frame animFrame of the
        // images[3] strip.
        g.drawImage(images[3], 41 - (animFrame * 16), (height>>1) - 13 + (highlightIndex * (SplashScreen.font.getHeight() + 2)), 20);
        g.setClip(0, 0, width, height);
    }
    
    
    public final void setMessage(String title, String message)
    {
        this.title = title;
        // Usable width subtracts twice (padding + 3) and 40 more: 124 px with padding 3, 130 px
        // with padding 0.
        items = wrapText(message, width - ((padding + 3) << 1) - 40, SplashScreen.font);
        // Wrapped text is never highlighted, and lineMap is not read for it in drawMenu2.
        isWrapped = true;
    }

    
    public final void setItems(String title, String[] items, boolean isWrapped)
    {
        this.title = title;
        // Items are not split here; a following setMainMenu call does the splitting and fills
        // lineMap.
        this.items = items;
        this.isWrapped = isWrapped;
    }

    public final void setMainMenu(boolean isMainMenu)
    {
        this.isMainMenu = isMainMenu;
        selectedIndex = 0;
        firstVisible = 0;
        splitCount = 0;
        if ( isMainMenu )
        {
            // The main menu uses the full screen; other menus lose 6 px each way, and both then
            // lose 14 px of height.
            contentHeight = height;
            contentRight = width;
            padding = 0;
        }
        else
        {
            contentHeight = height - 6;
            contentRight = width- 6;

            padding = 3;
        }
        contentHeight -= 14;

        if (items != null)
        {
            if (!isWrapped)
            {
                // splitLines replaces items with the split rows.
                splitLines(items);
            }
        }
        // Rows that fit the content area; with a 16-px line height the main menu gets (194 - 6) /
        // 16 = 11.
        visibleRows = (contentHeight - 6) / lineHeight; 
    }
           
    public final int getSelectedIndex()
    {
        // selectedIndex counts items, as the callers do. Indexes at or past 15 fall back to 0.
        return selectedIndex < lineMap.length ? selectedIndex : 0;
    }


    public final String getSelectedItem()
    {
        // The selected item's first row is the first row that lineMap maps back to it. Returns an
        // empty string when there are no items or that row is at or past 15.
        int row = selectedIndex;
        // Example: items A, B\nC, D give rows A, B, C, D with lineMap 0, 0, 1, 1; selecting item 2
        // skips row 2 (2 - 1 = 1) and stops at row 3, returning D.
        while (row < lineMap.length && row - lineMap[row] < selectedIndex)
        {
            row++;
        }
        return (items != null)
                ? ((row < lineMap.length) ? items[row] : "")
                : "";
    }

  // Draws the image mirrored horizontally, one pixel column at a time
  public void drawMirrored(Graphics g, int x, int y, int xoffset, int yoffset, int w, int h, Image image)
  {
	int i;
	    
	g.setClip(x, y, w, h);
	g.clipRect(x, y, w, h);
	for (i = 0; i < w; i++)
	{
	    // Screen column x + w - 1 - i shows source column xoffset + i, so the source span
	    // xoffset..xoffset + w - 1 appears reversed.
	    g.setClip(x + w - i -1, y, 1, h);
	    g.drawImage(image,  x - xoffset + w- i * 2 - 1, y, Graphics.TOP | Graphics.LEFT );
	    
	}
	g.setClip(0, 0, width, height);
  }
    
    private void drawMenu2(Graphics g)
    {
        g.setFont(SplashScreen.font);
        g.setClip(0, 0, width, height);
        
        int i;
        int j;
        int k;
        int rows;
        int j1 = Graphics.TOP | Graphics.HCENTER;
        // Progress marker printed on errors
        int i2 = 0;
        
        int x = 0;
        int y = 0;
        int color = 0xffffff;
        try
        {
            // Drawing starts at row selectedIndex - firstVisible and covers up to rows entries,
            // stopping at the end of items; a title takes one row.
            i = selectedIndex - firstVisible;
            rows = title == null ? visibleRows : visibleRows - 1;
            j = selectedIndex - firstVisible + rows;
            k = Math.min(j, items.length);
            
             // The owner's state picks the start position, alignment and text color of the list.
             switch(owner.state)
              {
            case 0:
                x = 44;
                y = 72;
                j1 = Graphics.TOP | Graphics.HCENTER;
                color = 0x66FFCC;
                break;
            case 1:
                x = 107;
                y = 57;
                j1 = Graphics.TOP | Graphics.HCENTER;
                color = 0x66FFCC;
                g.drawImage(images[2], width >> 1, 43, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                x = 57;
                y = 57;
                j1 = Graphics.TOP | Graphics.LEFT;
                g.setColor(0x000000);
                // This hint string is drawn twice, as a black shadow and then in yellow 1 px up
                // and left, like all other menu text.
                g.drawString("\u6309\u5de6\u53f3\u65b9\u5411\u952e\u9009\u62e9\u97f3\u4e50", width >> 1,
                        height - 100, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xFFFF66);
                g.drawString("\u6309\u5de6\u53f3\u65b9\u5411\u952e\u9009\u62e9\u97f3\u4e50", (width >> 1) - 1,
                        height - 100 - 1, Graphics.TOP | Graphics.HCENTER);
                break;
            case 6:
                x = 44;
                y = 72;
                j1 = Graphics.TOP | Graphics.HCENTER;
                break;
            case 7:
                x = 23;
                y = 46;
                j1 = Graphics.TOP | Graphics.LEFT;
                color = 0xffffff;
                break;
            case 8:
            case 9:
                x = 23;
                y = 25;
                j1 = Graphics.TOP | Graphics.LEFT;
                color = 0xFFFF66;
                break;
            case 11:
                j1 = Graphics.TOP | Graphics.HCENTER;
                y = 57;
                x = 44;
                break;
            case 12:
                j1 = Graphics.TOP | Graphics.HCENTER;
                y = 60;
                break;
            case 24:
                x = 44;
                y = 78;
                break;
            case 25:
                j1 = Graphics.TOP | Graphics.HCENTER;
                x = 44;
                y = 78;
                break;
            case 30:
                x = 45;
                y = 30;
                j1 = Graphics.TOP | Graphics.LEFT;
                break;
            case 44:
                x = 19;
                y = 78;
                j1 = Graphics.TOP | Graphics.LEFT;
                color = 0xffffff;
                break;
            case 98:
                y = width >> 1;
                j1 = Graphics.TOP | Graphics.HCENTER;
                break;
                 default:
                    x = 44;
                    y = 20;
                    j1 = Graphics.TOP | Graphics.HCENTER;
                    break;

              }

             // Off the main menu the menu background and status box are drawn, with header and
             // footer text for game states 8 and 9.
             if(isMainMenu == false)
             {
            	 g.setClip(0, 0, width, height);
            	 g.drawImage(owner.gameEngine.evMenuImages[0], 0, 0, Graphics.TOP  | Graphics.LEFT);
            	 g.drawImage(GameScreen2.evGameImageStatusBox, 0, 26, Graphics.TOP  | Graphics.LEFT);
            	 g.drawImage(images[5], 0, 26, Graphics.TOP  | Graphics.LEFT);
            	 if( owner.gameEngine.state == 8 ) 
            	 {
            		 g.setColor(0x000000);
            		 g.drawString(Strings.headerText, width>>1 , 41 ,Graphics.TOP |Graphics.HCENTER);
            		 g.drawString(Strings.footerText, width>>1 , 182 ,Graphics.TOP |Graphics.HCENTER);
            		 g.setColor(color);
            		 g.drawString(Strings.headerText, (width>>1) - 1, 40 ,Graphics.TOP |Graphics.HCENTER);
            		 g.drawString(Strings.footerText, (width>>1) - 1, 181 ,Graphics.TOP |Graphics.HCENTER);
            	 }
            	 else if( owner.gameEngine.state == 9 ) 
            	 {
            		 g.setColor(0x000000);
            		 g.drawString(Strings.footerText, width>>1 , 182 ,Graphics.TOP |Graphics.HCENTER);
            		 g.setColor(color);
            		 g.drawString(Strings.footerText, (width>>1) - 1, 181 ,Graphics.TOP |Graphics.HCENTER);
            	 }
            	 
            	 
             }
             
            i2 = 1;
            
            for (int i3 = i; i3 < k; i3++)
            {
                int cx =  x;
                // Centered layouts draw every row at mid-screen; only left-aligned ones use x.
                if( j1 != (Graphics.TOP | Graphics.LEFT))
                {
                	cx  = width >> 1;
                }
                
                g.setFont(SplashScreen.font);
                // Both rows of a split item map to the same item, so both are highlighted.
                if (!isWrapped && (i3 - lineMap[i3] == selectedIndex))
                {
                    g.setColor(0x000000);
                    g.drawString(items[i3], cx - 5, y, j1);
                    
                    
                    g.setColor(0xFFFF66);
                    g.drawString(items[i3], cx - 1 - 5, y - 1, j1);
                   
                   
                    i2 = 2;
                    if(owner.state != 4)
                    {
                          if(owner.state  == 1)
                          {
                              i2 = 3;
                        	  // In owner state 1 the marker shows the second 13-px frame of
                        	  // images[7]; other states except 4 show that frame mirrored.
                        	  g.setClip(x, y, 13, 13);
                              g.drawImage( owner.menu.images[7], x - 13, y, Graphics.TOP | Graphics.LEFT );
                              i2 = 4;
                              g.setClip(0, 0, width, height);
                          }
                          else
                          {
                             i2 = 5;
                             drawMirrored(g, x, y, 13, y, 13, 13, owner.menu.images[7]);
                             i2 = 6;
                          }
                    }
                }
                else
                {
                    i2 = 7;
                    g.setColor(0x000000);
                    g.drawString(items[i3], cx , y,  j1);
                    g.setColor(color);
                    g.drawString(items[i3], cx - 1, y - 1,  j1);
                    i2 = 8;
                }
                // Row spacing depends on the owner's state: 4 px extra in state 1, none in state
                // 15, 3 px otherwise.
                if (owner.state == 1)
                {
                    y += lineHeight + 4;
                }
                else if (owner.state == 15)
                {
                    y += lineHeight;
                }
                else
                {
                    y += lineHeight + 3;
                }
            }

            // A scroll bar appears when items exceed the visible rows; with 20 items, 10 rows, a
            // track of 180 px and start row 5, the thumb starts 45 px down and is 91 px long.
            if (items.length > rows)
            {
                int offset = padding + contentRight - 4;
                int i3_offs_y = padding + 0 + lineHeight;
                int i3_vh = contentHeight - lineHeight;
                int j3 = i * i3_vh / items.length;
                int l2 = rows * i3_vh / items.length;

                // Background...
                g.setColor(0x0050A0);
                g.fillRect(offset, i3_offs_y, 4, i3_vh);

                // Foreground...
                g.setColor(0xffffff);
                g.fillRect(offset, i3_offs_y + j3, 4, l2 + 1);
            }
        }
        catch (Exception e)
        {
            // Any exception, such as items being null, is printed with the i2 marker and ends this
            // frame's list drawing.
            System.out.println("drawMenu() err ---------" + e + "  debug=" + i2);
        }
    }

    /**
     * Wraps a string on the given row, with the given Font.
     */
    private static final String[] wrapText(String s, int rowWidth, Font font)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int i2 = s.length();
        // rowWidth must be nonzero; an empty string gives an empty array.
        Vector temp = new Vector(font.stringWidth(s) / rowWidth, 4);
	    
        while (k < i2)
        {
            // Search for end line...
            while ((i < rowWidth) && (k < i2) && (s.charAt(k) != '\n'))
            {
                i += font.charWidth(s.charAt(k));
                k++;
            }

            // l is where the next row starts; k is where this row ends.
            int l = k;

            if (k < i2)
            {
                // A line break reached within the width ends the row there and is skipped.
                if ((i <= rowWidth) && (s.charAt(k) == '\n'))
                {
                    l++;
                }
                else
                {
                    // Otherwise the row backs up to the last space; e.g. with 4-px characters,
                    // width 10 and "ab cd", the scan stops after "ab " plus "c", backs up to the
                    // space, and yields "ab" and "cd".
                    while ((k >= j) && (s.charAt(k) != ' '))
                    {
                        k--;
                    }

                    if (k >= j)
                    {
                        l = k + 1;
                    }
                    else
                    {
                        // With no space to break at, the row is cut after the character that
                        // crossed rowWidth, so it can be up to one character wider.
                        k = l;
                    }
                }
            }

            temp.addElement(((j != k) ? s.substring(j, k) : ""));
            i = 0;
            k = l;
            j = k;
        }

        String[] str_array = new String[temp.size()];

        for (int j2 = 0; j2 < str_array.length; j2++)
        {
            str_array[j2] = ((String) temp.elementAt(j2));
        }
        return str_array;
    }

    public final void setCommandListener(CommandListener l)
    {
    }

    public final void onCommand(Command cmd)
    {
         this.owner.scene.setCommand(cmd);
    }
    
    // Splits items at their first line break and records each row's offset in lineMap
    private void splitLines(String lines[])
    {
        String result[];
        int length = 0;
        int tempLength = 0;
        splitCount = 0;
        Vector v = new Vector();
        for (int i = 0; i < lines.length; i++)
        {
            // Only the first line break counts; any later ones stay in the second row.
            if (lines[i].indexOf("\n") != -1)
            {
                v.addElement(lines[i].substring( 0 , lines[i].indexOf("\n")));
                
                // The first row keeps the running count, and the count then grows by one for every
                // row that follows.
                lineMap[length++] = tempLength++;
                
                v.addElement(lines[i].substring(lines[i].indexOf("\n") + 1, lines[i].length()));
                lineMap[length++] = tempLength;
                splitCount++;
            }
            else
            {
                // More than 15 resulting rows overruns lineMap and throws before items is
                // replaced.
                lineMap[length++] = tempLength;
                v.addElement(lines[i]);
            }
        }
        result = new String[v.size()];
        for (int i = 0; i < v.size(); i++)
        {
            result[i] = (String) v.elementAt(i);
        }
        items = result;
    }
}
