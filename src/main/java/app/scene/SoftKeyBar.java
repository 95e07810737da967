/*
 * Draws an on-screen soft keypad around the game canvas and turns touches on it into key input.
 * render picks one of three layouts from mode and draws sprite regions from the atlas images that
 * loadImages must fill first. drawButtonFull paints a button and, when it is active and has a
 * highlight sprite, registers a gesture target for it. performAction later receives gestures on
 * those targets and treats target.row as the same button ids. It forwards them to the Canvas as
 * taps, presses or releases, or handles long presses, mode switches and a toggle. The layout
 * tables are shared statics, and the single instance is reached through getInstance.
 */
package app.scene;

import java.util.Calendar;

import app.billing.ui.BillingForm;
import app.game2.GameManager;
import app.save.AppSession;
import app.save.Dialog;
import app.save.SaveForm;
import ralrarex.android.ad.AdMobView;
import ralrarex.android.gesture.GestureAction;
import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Font;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ResourceArchive;
import ralrarex.app.config.AppConfig;

public class SoftKeyBar extends GestureHandler {
	/**
	 * Created on the first getInstance call; the constructor reads the current app and canvas at
	 * that moment.
	 */
	protected static SoftKeyBar instance;
	/**
	 * Indexed by column 0 of layoutRects; an entry stays null when its file is absent from the
	 * archive.
	 */
	protected static Image[] images;

	protected static final String[] keypadFileNames = {
		"keypad01.png",
		"keypad02.png",
		"battery.png",
	};
	/**
	 * Reference width that layoutRects source coordinates are written against; drawFrame scales by
	 * actual width over this, so a 1024-wide keypad01 gives r=2 and source x 75 becomes 150.
	 */
	protected static int[] imageSizes = {
		512,
		512,
		128,
	};
	
	// {imageIdx, dx, dy, sx, sy, sw, sh}
	protected static final int[][] layoutRects = {
		{0, 0, 0,   0,   0, 320,160}, //0: keypad background
		{1, 0, 0,   0,   0, 320, 65},
		{1, 0, 0,   0,  67, 320, 50}, //2: top filler
		{1, 0, 0,   0, 117, 320, 90}, //3: bottom filler
		{0, 0, 0,   1, 161,  73, 37}, //4: soft key
		{0,-5,-7,  75, 161,  81, 47}, //5: soft key active
		{0,-1, 1, 237, 161,  73, 34}, //6: soft key inactive
		{0, 0, 0,   0, 198,  75, 20}, //7: small button
		{0,-5,-2, 320, 230,  82, 22}, //8: small button active
		{0,-1, 0, 237, 196,  73, 17}, //9: small button inactive
		{0, 0, 0, 322,   1, 109, 57}, //10: up key
		{0, 0, 0, 322,  59, 109, 57}, //11: down key
		{0, 0, 0, 322, 117,  56,109}, //12: left key
		{0, 0, 0, 379, 117,  56,109}, //13: right key
		{0, 0, 0, 157, 161,  78, 78}, //14: enter key
		{0, 0, 0, 432,  13,  21, 19}, //15-16: blinking mark frames
		{0, 0, 0, 454,  13,  20, 19},
		{0, 0, 0, 432,   0,  52, 12}, //17: label, Japanese
		{0, 0, 0, 432,  53,  52, 12}, //18: label, other languages
		{0, 0, 0, 432,  65,  22, 12}, //19-20: mode switch labels
		{0, 0, 0, 453,  65,  22, 12},
		{1,-1, 0, 320,   0,  85, 46}, //21: left panel
		{1, 1, 0, 320,  46,  85, 46}, //22: right panel
		{2, 0, 0, 106,   1,  10,  5}, //23: AM
		{2, 0, 0, 106,   7,  10,  5}, //24: PM
		{2, 0, 0,   2,   1,   8, 10}, //25-34: digits 0-9
		{2, 0, 0,  12,   1,   8, 10},
		{2, 0, 0,  22,   1,   8, 10},
		{2, 0, 0,  32,   1,   8, 10},
		{2, 0, 0,  42,   1,   8, 10},
		{2, 0, 0,  52,   1,   8, 10},
		{2, 0, 0,  62,   1,   8, 10},
		{2, 0, 0,  72,   1,   8, 10},
		{2, 0, 0,  82,   1,   8, 10},
		{2, 0, 0,  92,   1,   8, 10},
		{2, 0, 0, 102,   1,   3, 10}, //35: colon
		{2, 0, 0,   0,  15,  21, 11}, //36-50: battery levels
		{2, 0, 0,  21,  15,  21, 11},
		{2, 0, 0,  42,  15,  21, 11},
		{2, 0, 0,  63,  15,  21, 11},
		{2, 0, 0,  84,  15,  21, 11},
		{2, 0, 0,   0,  27,  21, 11},
		{2, 0, 0,  21,  27,  21, 11},
		{2, 0, 0,  42,  27,  21, 11},
		{2, 0, 0,  63,  27,  21, 11},
		{2, 0, 0,  84,  27,  21, 11},
		{2, 0, 0,   0,  39,  21, 11},
		{2, 0, 0,  21,  39,  21, 11},
		{2, 0, 0,  42,  39,  21, 11},
		{2, 0, 0,  63,  39,  21, 11},
		{2, 0, 0,  84,  39,  21, 11}, //50: full, also shown while charging
	};

	// touch margins left, right, top, bottom; base, active and inactive image
	protected static final int[][] buttonLayout= {
		{10, -7,  10, 10,  4,  5,  6}, //soft key left
		{ -6, 10, 10, 10,  4,  5,  6}, //soft key right
		{10, -7,  10, 10,  4,  5,  6}, //soft key left, site label
		{25, 29,   0, -9, 10, 10, -1}, //key up
		{27, 27,  -5, 20, 11, 11, -1}, //key down
		{30, -8,  27, 27, 12, 12, -1}, //key left
		{-7, 30,  25, 26, 13, 13, -1}, //key right
		{-16,-15,-16,-15, 14, 14, -1}, //key enter
		{ 2,  2,   5,  5,  7,  8,  9}, //debug
		{ 2,  2,   5,  5,  7,  8,  9}, //skip
		{ 2,  2,   5,  5,  7,  8,  9}, //dialog
		{ 2,  2,   5,  5,  7,  8,  9}, //hittest
		{10, 10,  10, 10,  7,  8,  9}, //switch to mode 0
		{10, -7,  10, 10,  7,  8,  9}, //switch to mode 1
	};
	public static int panelHeight = AppConfig.debugMode ? 65 : 90;
	/**
	 * render compares the left soft label to these case-insensitively; a match selects the
	 * site-label button, id 2, instead of id 0.
	 */
	protected static String[] siteLabels = {"\u7f51\u7ad9", "site", "web"};

	/**
	 * Flipped by each tap on the hittest button, id 11.
	 */
	protected boolean toggled;
	/**
	 * Touch-down time on button 2 for its 5-second long press; zero means no press is pending, and
	 * firing or releasing resets it.
	 */
	protected long pressTimeA;
	/**
	 * Same as pressTimeA but for button 0 on the billing medal stage.
	 */
	protected long pressTimeB;
	protected IApplication app = IApplication.getCurrentApp();
	protected Canvas canvas = Canvas.getInstance();
	protected SpriteEffectManager spriteCache = SpriteEffectManager.getInstance();
	protected Font popup;
	/**
	 * 0 draws the full keypad, 1 only the soft keys over a filler, and 2 two small side panels;
	 * set from a saved value through setMode.
	 */
	protected int mode;

	private SoftKeyBar() {
		// Zoom is an integer percent worked left to right: scaleRatio 200 gives 200*240/100=480,
		// then *100/320=150.
		setZoom(app.getScaleRatio() * 240 / 100 * 100 / 320);
		this.popup = new Font();
		this.popup.setStyle(14);
		this.mode = 0;
		int version = (11 <= android.os.Build.VERSION.SDK_INT && android.os.Build.VERSION.SDK_INT <= 13)? 3: 0;
		// buttonLayout is a shared static table, so this zeroes the left key's left margin and the
		// right key's right margin for every later draw.
		if(version ==3) {
			//narrow the touch margins of the left and right keys on API 11-13
			buttonLayout[5][0] = 0;
			buttonLayout[6][1] = 0;
		}
	}
	
	private void drawFrame(Graphics g, float x, float y, float w, float h, int layout) {
		final int[] rect = layoutRects[layout];
		final Image image = images[rect[0]];
		// Scale from reference to real pixels; a 768-wide image with reference 512 gives r=1.5, so
		// source x 75 becomes (int)(112.5+0.5)=113.
		final float r = (float)image.getWidth()/imageSizes[rect[0]];
		g.drawImageRegion(image, rect[1]+x, rect[2]+y, w,h, (int)(r*rect[3]+0.5f), (int)(r*rect[4]+0.5f), (int)(r*rect[5]+0.5f), (int)(r*rect[6]+0.5f));
	}

	/**
	 * Draws a layout rectangle at its own size, sw by sh, in layout units.
	 */
	private void drawAt(Graphics g, float x, float y, int layout) {
		final int[] rect = layoutRects[layout];
		drawFrame(g, x,y, rect[5],rect[6], layout);
	}

	private void drawButton(Graphics g, int top, int left, int id) {
		drawButtonFull(g,top,left,id,0,true);
	}

	private void drawButtonWithFlags(Graphics g, int top, int left, int id, int flags) {
		drawButtonFull(g,top,left,id,flags,true);
	}
	
	/**
	 * top is used as the x position and left as the y position. The graphics translation is folded
	 * into these and then reset, so addTarget gets translated coordinates, and the finally block
	 * restores it. With g null, nothing is drawn but the touch target is still registered.
	 */
	private void drawButtonFull(Graphics g, int top, int left, int id, int flags, boolean active) {
		final int[] det = buttonLayout[id];
		final int[] base = layoutRects[det[4]];
		final int sit = det[4];
		int tempX = 0, tempY = 0;
		if(g!=null) {
			tempX = g.getTranslateX();
			tempY = g.getTranslateY();
			top += tempX;
			left += tempY;
			g.translate(0, 0);
		}
		try {
			//draw button
			if(g!=null) {
				switch(id) {
				case  3 : case  4 : case  5 : case  6 : case  7 : //cursor keys
					// Cursor keys and enter draw only their highlight sprite, and only while
					// pressed, so the keypad background shows through otherwise.
					if(active && this.isActiveId(id) && det[5]!=-1) {
						drawAt(g,top,left, det[5]);
					}
					break;
				default :
					//button bg
					if(active) {
						drawAt(g,top,left, sit);
						if(this.isActiveId(id) && det[5]!=-1) {
							drawAt(g,top,left, det[5]);
						}
						
						String rt= null;
						if(id==0 || id==2) {
							rt = canvas.getSoftLabelL();
						} else if(id==1) {
							rt = canvas.getSoftLabelR();
						} else if(id==8) {
							rt = "debug";
						} else if(id==9) {
							rt = "skip";
						} else if(id==10) {
							rt = "dialog";
						} else if(id==11) {
							rt = "hittest";
						}

						// The two mode-switch buttons draw a small label sprite 26 right and 4
						// down from the button origin.
						if(id==12) {
							drawAt(g, top+26,left+4, 19);
						} else if(id==13) {
							drawAt(g, top+26,left+4, 20);
						}

						//draw label centered on the button
						if(rt!=null) {
							// Label point is near the centre of the base sprite: soft key rect 4
							// gives (73+0)/2-1=35 and (37+0)/2-1=17.
							float x = top+(base[5]+base[1])/2-1;
							float y = left+(base[6]+base[2])/2-1;
							if(id==2) { //blinking mark before the site label
								final boolean oldFilterEnable = canvas.isLinearFilterEnabled();
								canvas.setLinearFilterEnable(true);
								// The mark blinks on an 800 ms cycle, frame 15 for the first 400
								// ms and frame 16 for the rest; linear filtering is on just for
								// this sprite.
								drawAt(g, x-27, y-10, System.currentTimeMillis()%800<400? 15: 16);
								canvas.setLinearFilterEnable(oldFilterEnable);
								// Moves the label right to leave room for the mark drawn 27 units
								// to its left.
								x += 12;
							}
							g.setFont(GameManager.fontIndex);
							g.drawString(LocaleStrings.translate(rt), (int)x, (int)y, 34);
						}
					} else if(!((id==2|| id==8|| id==9|| id==10|| id==11) && mode==0)) {
						if(det[6]!=-1) {
							drawAt(g, top,left, det[6]); //inactive
						}
					}
					break;
				} //switch
			} //paint
			//set up touch target
			if(active && det[5]!=-1) {
				final int[] icon = layoutRects[det[5]];
				int width = icon[5]+det[0]+det[1]-icon[1];
				int height= icon[6]+det[2]+det[3]-icon[2];
				int x = top-det[0]+icon[1];
				int y = left-det[2]+icon[2];
				TargetConfig config = null;
				// The cursor keys and the dialog button, but not enter, get
				// TargetConfig.create(1); skip gets it only in mode 0.
				if(id==3 || id==4 || id==5 || id==6 || id==10) {
					config = TargetConfig.create(1);
				}
				if(id==9 && mode==0) {
					config = TargetConfig.create(1);
				}

				final String label = canvas.getSoftLabelR();
				final Scene scene = AppSession.getInstance().getCurrentScene();
				// Here the left and top edges move out by 10 and 30 while the right and bottom
				// edges stay put.
				if(mode==2 && id==1 && label.equals(GameManager.labels[3]) && (scene.getSceneId()==4 || scene.getSceneId()==3)) {
					//enlarge the touch area
					x -= 10; y -=30; 
					width+=(2*5);
					height+=2*15;
				}
				
				// In scene 5 the left edge moves right by 30 and the right edge stays, narrowing
				// the area from the left in every mode.
				if(id==1 && label.equals(GameManager.labels[3]) && scene.getSceneId() == 5) { 
					x += 30;
					width -=3*10;
				}

				final GestureTarget target = this.addTarget(id, x,y, width,height, flags, config);
				if(target!=null) target.setPosition(top, left);
			}
		} finally {
			if(g!=null) {
				g.translate(tempX, tempY);
			}
		}
	}
	
	public static void loadImages(ResourceArchive abm) {
		try {
			// The array is rebuilt on each call, so images loaded earlier are dropped.
			images = new Image[keypadFileNames.length];
			for(int idx=0; idx<images.length; idx++) {
				if(abm.sizeOf(keypadFileNames[idx])!=-1) {
					images[idx] = Image.fromBytes(abm.readBytes(keypadFileNames[idx]));
				}
			}
			//non-standard image width: use fixed reference sizes
			int width = images[0].getWidth();
			// For any other keypad width, the reference sizes of images 0 and 1 change for the
			// rest of the run, so r becomes width/484 and width/405.
			if(width!=384 && width!=512 && width!=768) {
				imageSizes[0] = 484;
				imageSizes[1] = 405;
			}
		} catch(Exception e) {
		}
	}

	public static SoftKeyBar getInstance() {
		if(instance==null) {
			instance = new SoftKeyBar();
		}
		return instance;
	}

	@Override
	protected void performAction(final GestureAction act) {
	 // Gesture type codes as used below: 0 starts a press, 5 is a tap, 13 is checked repeatedly
	 // during a hold, and 6 or 10 end the gesture.
	 final GestureTarget target = act.target;
	 int id = act.target.row;
	 final int type = act.type;
	 switch(id) {
	 case  0: //soft key l
		if(type==5) {
			canvas.tapKey(target.column);
		}
		final Scene scene = AppSession.getInstance().getCurrentScene();
		// The long press here counts only on the billing form's medal stage while the left label
		// equals labels[50].
		if((scene instanceof BillingForm && ((BillingForm)scene).isInMedalStage()) && canvas.getSoftLabelL().equals(GameManager.labels[50])) {
			//long press for more than 5 seconds
			if(type==0) {
				this.pressTimeB = System.currentTimeMillis();
			}
			// Resetting pressTimeB after firing makes reloadSupport run once per press even as
			// type-13 events keep arriving.
			if(type==13 && this.pressTimeB>0 && isActiveId(id) && System.currentTimeMillis()-this.pressTimeB >5*1000) {
				this.pressTimeB = 0;
				((BillingForm)scene).reloadSupport();
			}
			if(type==10 || type==6) {
				this.pressTimeB = 0;
			}
		}
		break;
	 case  2: //soft key l, site label
		if(type==5) {
			canvas.tapKey(target.column);
		}
		{
			final AppSession session = AppSession.getInstance();
			final Scene scene2 = session.getCurrentScene();
			//long press for more than 5 seconds
			if(type==0) {
				this.pressTimeA = System.currentTimeMillis();
			}
			// Opens the save form only from scene id 1, after more than 5000 ms held with the
			// button still active.
			if(type==13 && this.pressTimeA>0 && isActiveId(id) && scene2.getSceneId() == 1 && System.currentTimeMillis()-this.pressTimeA >5*1000) {
				this.pressTimeA = 0;
				session.setScene(new SaveForm());
			}
			if(type==10 || type==6) {
				this.pressTimeA = 0;
			}
		}
		break;
	 case  3: //key up
	 case  4: //key down
	 case  5: //key left
	 case  6: //key right
		// The key stays down from touch-down until the gesture ends, giving held cursor movement.
		if(type==0) {
			canvas.pressKey(target.column);
		}
		if(type==6 || type==10) {
			canvas.releaseKey(target.column);
		}
		break;
	 case  9: //skip
	 case 10: //dialog
		// A type-13 event presses the key again if it is no longer down while the button is still
		// active.
		if(type==0 || (type==13 && !canvas.isKeyDown(target.column) && isActiveId(id))) {
			canvas.pressKey(target.column);
		}
		if(type==6 || type==10) {
			canvas.releaseKey(target.column);
		}
		break;
	 case 11: //hittest
		if(type==5) {
			this.toggled = !this.toggled;
		}
		break;
	 case 12: //switch to mode 0
	 case 13: //switch to mode 1
		// The mode changes even when saving the metadata fails; the choice is stored in
		// saveData.values[12] so it can be restored later.
		if(type==5) {
			final GameManager manager = GameManager.getInstance();
			setMode(id==12? 0: 1);
			manager.saveData.values[12] = id==12? 0: 1;
			try {
				manager.saveMetaData();
			} catch (Exception e) {
			}
		}
		break;
	 // Reached by the right soft key, enter and debug, ids 1, 7 and 8, which act on taps only.
	 default:
		if(type==5) {
			canvas.tapKey(target.column);
		}
		break;
	 }
	 // Spawns the pressed-highlight effect on taps. It is placed at the target's sortX and sortY
	 // plus the sprite offset, with uv scaled to real pixels by the same ratio drawFrame uses.
	 if(type==5 && target.sortX!=Integer.MAX_VALUE && buttonLayout[id][5]!=-1 && id!=12 && id!=13) {
		 final int[] icon = layoutRects[buttonLayout[id][5]];
		 //pressed effect
		 final float r = (float)images[icon[0]].getWidth()/imageSizes[icon[0]];
		 spriteCache.spawn(this, 0, target.sortX+icon[1],target.sortY+icon[2], target,
				 new Object[]{images[icon[0]], new float[]{
						 icon[5],icon[6],              //size
						 icon[3]*r,icon[4]*r,          //uv
						 icon[5]*r,icon[6]*r           //uv size
				}});
	 }
	}
	
	/**
	 * Cached calendar shared across instances, recomputed only when the time leaves the current
	 * minute window.
	 */
	private static Calendar calendar;
	private static long minutePeriodMinimum;
	private static long minutePeriodMaximum;

	protected void drawClock(Graphics g, float x, float y) {
		if(calendar==null) calendar = Calendar.getInstance();
		final Calendar calendar = SoftKeyBar.calendar;
		long t = System.currentTimeMillis();
		// At 10:15:42.300 the window becomes [10:15:00.000, 10:16:00.000), so hour and minute are
		// re-read once a minute.
		if(t<minutePeriodMinimum || minutePeriodMaximum<=t) {
			calendar.setTimeInMillis(t);
			minutePeriodMinimum = t-calendar.get(Calendar.SECOND)*1000-calendar.get(Calendar.MILLISECOND);
			minutePeriodMaximum = minutePeriodMinimum+60*1000; //1min
		}
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		String fmt = 
				android.provider.Settings.System.getString(app.getContentResolver(), android.provider.Settings.System.TIME_12_24);
		// A missing setting or "12" selects 12-hour display with an AM or PM sprite, PM drawn 5
		// units lower; hour%12 turns 13 into 1 and 12 into 0.
		if(fmt==null || fmt.equals("12")) {
			if(hour<12) {
				drawAt(g, x-81, y, 23);
			} else {
				drawAt(g, x-81, 5+y, 24);
			}
			hour = hour%12;
		}
		// Hour digits are drawn right to left, ones at x-61 and tens at x-70 only when hour is 10
		// or more; 23 draws 3 then 2, and 9 draws just 9.
		for(int j=0; j<2; j++) {
			drawAt(g, x-63+2-9*j, y, 25+hour%10);
			hour/=10;
			if(hour<=0) break;
		}
		drawAt(g, x-54+2, y, 35); //:
		// Minutes always take two digits: 5 draws 5 at x-38 and 0 at x-47.
		for(int j=0; j<2; j++) {
			drawAt(g, x-40+2-9*j, y, 25+min%10);
			min/=10;
		}
	}

	protected void drawBattery(Graphics g, float x, float y) {
		//battery capacity
		final boolean isCharging = this.app.isBatteryCharging();
		if(isCharging) {
			drawAt(g, x,y, 50); //charging icon
		} else {
			int level = this.app.getBattery();
			// For levels 0 to 100, level*14/100 picks sprites 36 to 50: level 50 gives 7, sprite
			// 43, and 100 gives sprite 50, the same one shown while charging.
			drawAt(g, x,y, 36+level*14/100);
		}
	}

	@Override
	public void render(Graphics g) {
		final GestureHandler can = GameSurface.gamePanel;
		final AppSession session = AppSession.getInstance();
		final Font previous = g.getFont();
		try {
		 // Clips to the bar's own screen area; zoom and font are restored in the finally block.
		 g.setClip(getOriginX(), getOriginY(), getOffsetX(), getOffsetY());
		 g.setZoom(this.getZoom());
		 g.setFont(this.popup);
		 //whether there is room for the mode switch button
		 boolean isBannerEnable;
		 if(!AppConfig.debugMode) {
			isBannerEnable = true;
		 } else {
			Canvas.getInstance();
			final IApplication app = IApplication.getCurrentApp();
			// In debug mode the mode-switch button shows only if the screen height minus the ad
			// and the 240-unit canvas leaves room for the 160-unit keypad at this zoom.
			isBannerEnable = app.getHeight()-AdMobView.getAdHeight()- app.getScaleRatio() * 240/100 >=this.getZoom() *160/100;
		 }
		 final String label = canvas.getSoftLabelL();
		 boolean label2web = false;
		 for(int j = 0; j<siteLabels.length; ++j) {
			 if(siteLabels[j].equalsIgnoreCase(label)) {
				 label2web = true;
				 break;
			 }
		 }
		 // Bar size converted from pixels to layout units: 480 px at zoom 150 gives 320.
		 int inX = getOffsetX()*100/this.getZoom();
		 int inY = getOffsetY()*100/this.getZoom();

		 // offsetTop is the gap above the canvas inside the bar, and offsetBottom is the gap from
		 // the canvas's bottom edge to the bar's bottom, both in layout units.
		 int offsetTop = (can.getOriginY()-this.getOriginY())*100/this.getZoom();
		 int offsetBottom = (this.getOriginY()+this.getOffsetY()-can.getOriginY()-can.getOffsetY())*100/this.getZoom();
		 //if gap between canvas and pad then draw bg
		 if(offsetTop>0) {
			 int imageHeight = layoutRects[2][6];
			 // A gap of 50 or more gets the filler stretched to fit it; a smaller gap, say 30,
			 // gets the 50-unit filler drawn at y=-20 so it ends at the gap's bottom, with the
			 // rest clipped.
			 if(imageHeight<=offsetTop) {
				 drawFrame(g,0,0, layoutRects[2][5],offsetTop, 2);
			 } else {
				 drawFrame(g,0,offsetTop-imageHeight, layoutRects[2][5],imageHeight, 2);
			 }
		 }
		 	
		 if(this.mode==0) {
			 // Moves the origin to the canvas's bottom edge, so the keypad starts right under the
			 // canvas; the switch button at offsetBottom-28 sits 28 units above the bar's bottom.
			 g.translate(0, (inY-offsetBottom));
			 //keypad background
			 drawAt(g,0,0, 0);
			 //up arrow
			 drawButtonWithFlags(g,  104, 0, 3, 131072);
			 //down arrow
			 drawButtonWithFlags(g,  106, 107, 4, 524288);
			 //left arrow
			 drawButtonWithFlags(g,  79, 27, 5, 65536);
			 //right arrow
			 drawButtonWithFlags(g,  186, 25, 6, 262144);
			 //enter button
			 drawButtonWithFlags(g,  121, 41, 7, 1048576);
			 if(label2web) {
				 drawButtonWithFlags(g,  5, 7, 2, 2097152);
				 // The right soft key is active only when it has a non-empty label.
				 drawButtonFull(g,  243, 7, 1, 4194304, canvas.getSoftLabelR().length()>0);
				 if(LocaleStrings.isJapanese()) {
					drawAt(g, 15,48, 17);
				 } else {
					drawAt(g, 15,48, 18);
				 }
			 } else {
				 //soft key L
				 drawButtonFull(g,  5, 7, 0, 2097152, canvas.getSoftLabelL().length()>0);
				 //soft key R
				 drawButtonFull(g,  243, 7, 1, 4194304, canvas.getSoftLabelR().length()>0);
			 }
			 //clock
			 drawClock(g, 320, 143);
			 //battery
			 drawBattery(g, 292, 142);
			 
			 if(isBannerEnable) {
				 //switch to mode 1
				 drawButton(g, 5, offsetBottom-28, 13);
			 }
		 } else if(this.mode==1) {
			 g.translate(0, (inY-offsetBottom));
			 // Below-canvas filler: stretched when the gap is 90 or more, otherwise drawn at full
			 // 90 height from the top and clipped.
			 if(offsetBottom>0) {
				 int imageHeight = layoutRects[3][6];
				 if(imageHeight<=offsetBottom) {
					 drawFrame(g, 0,0, layoutRects[3][5],offsetBottom, 3);
				 } else {
					 drawFrame(g, 0,0, layoutRects[3][5],imageHeight, 3);
				 }
			 }
			 if(label2web) {
				 drawButtonWithFlags(g,  5, 7, 2, 2097152);
				 drawButtonFull(g,  243, 7, 1, 4194304, canvas.getSoftLabelR().length()>0);
				 if(LocaleStrings.isJapanese()) {
					drawAt(g, 15,48, 17);
				 } else {
					drawAt(g, 15,48, 18);
				 }
			 } else { 
				 //soft key L
				 drawButtonFull(g,  5, 7, 0, 2097152, canvas.getSoftLabelL().length()>0);
				 //soft key R
				 drawButtonFull(g,  243, 7, 1, 4194304, canvas.getSoftLabelR().length()>0);
			 }
			 // The mode-0 button also needs the screen height minus the canvas height to fit the
			 // 160-unit keypad.
			 if(isBannerEnable && app.getHeight()-can.getZoom()*240/100 >= this.getZoom()*160/100) {
				 //switch to mode 0
				 drawButton(g, 122, offsetBottom-28, 12);
			 }
		 } else if(this.mode==2) {
			 //side panels
			 int panelX = inX-85;
			 // The two 85x46 panels sit in the bar's bottom-left and bottom-right corners, with
			 // their keys inset 9 and 7 units.
			 int panelY = inY-46;
			 drawAt(g, 0, panelY, 21);
			 drawAt(g, panelX, panelY, 22);
			 int rightX = panelX+9;
			 int keyY = panelY+7;
			 if(label2web) {
				 drawButtonWithFlags(g,  3, keyY, 2, 2097152);
				 drawButtonFull(g,  rightX, keyY, 1, 4194304, canvas.getSoftLabelR().length()>0);
				 if(LocaleStrings.isJapanese()) {
					drawAt(g, 13, keyY-20, 17);
				 } else {
					drawAt(g, 13, keyY-20, 18);
				 }
			 } else {
				 drawButtonFull(g,  3, keyY, 0, 2097152, canvas.getSoftLabelL().length()>0);
				 drawButtonFull(g,  rightX, keyY, 1, 4194304, canvas.getSoftLabelR().length()>0);
			 }

			 final Scene scene = session.getCurrentScene();
			 // The clock and battery show only in scene id 4 once it is ready; the scene is cast
			 // to Dialog there.
			 if(scene.getSceneId() == 4 && ((Dialog)scene).isReady()) {
				 drawClock(g, inX+2, keyY-20+1);
				 drawBattery(g, inX+2-28, keyY-20);
			 }
		 }
		} catch(Exception e) {
		 //drawing errors are ignored
		} finally {
	       // Runs even after a drawing error, so zoom, font and flushing never leak into the next
	       // draw.
	       g.setZoom(100);
	       g.flush();
	       g.setFont(previous);
	 	 }
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void init() {
	}

	/**
	 * Takes any value; render draws only the top filler for modes other than 0, 1 and 2.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}
}
