/*
 * Runs the boot loading screen. update() sets up the canvas, session and loading sprites, enters
 * ST_LOAD_DATA and starts a worker thread on run(). run() moves through the states and calls
 * loadAssets(), which replaces the game's sprite sheets and fills every record table from the
 * archive. paint() draws progress from the shared state, step and progress fields. handleInput()
 * runs on the screen loop: it cycles the dot counter, advances modeTicks so the worker's final
 * wait can end, and handles the error, link and menu states. The two threads share these fields;
 * only modeTicks is volatile.
 */
package app.save;

import app.game.CropPlot;
import app.game.GameDate;
import app.game.MapTile;
import app.game.Facility;
import app.game.Quest;
import app.game.SeasoningRule;
import app.game.Phrases;
import app.game.Tip;
import app.game.Station;
import app.game.Dish;
import app.game.Shop;
import app.game.Pairing;
import app.game.Coefficients;
import app.game.Chef;
import app.game.Facility2;
import app.game.LevelCatalog;
import app.game.Equipment;
import app.game.GuestTrait;
import app.game.RecordData;
import app.game.TextRecord;
import app.game.NamedRecord;
import app.game.PairRule;
import app.game.Building;
import app.game.Objective;
import app.game.Worker;
import app.game.Rank;
import app.game.Bonus;
import app.game.Competition;
import app.game.Course;
import app.game.Shop2;
import app.game.ShopItem;
import app.game.NoodleLength;
import app.game.NoodleRecipe;
import app.game.Customer;
import app.game.Worker2;
import app.game.Member;
import app.game.GameObject;
import app.game.Decoration;
import app.game.Category;
import app.game.Spawner;
import app.game.Building2;
import app.game.Hero;
import app.game.Bonus2;
import app.game.Effect;
import app.game.Quest2;
import app.game.ShopStats;
import app.game.ToggleSetting;
import app.game.Notice;
import app.game2.GameManager;
import base.util.DataReader;
import base.util.MathUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.asset.RecordStore;
import ralrarex.android.asset.ResponseCache;
import ralrarex.android.asset.ServerRequest;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.TextUtil;
import ralrarex.app.config.AppConfig;

public class BootForm extends BaseScreen implements Runnable {
  /**
   * Animation index in loadSprites that drawLoading plays in each slot. It is 3 while loading;
   * run() sets it to 2 after loadAssets so the closing animation plays once, timed by modeTicks.
   */
  private int mode=3;
  /**
   * Volatile because the worker busy-waits on it in run() while handleInput increments it on the
   * UI thread.
   */
  private volatile int modeTicks=0;
  private Thread worker;
  private AppSession session;
  /**
   * Filled on first draw from the cells of animation 5, frame 0: five rows of {x, y}, one for each
   * progress slot.
   */
  private int[][] slotPositions;
  private SpriteSheet loadSprites;
  private String title="";
  /**
   * Response from game.fetch during ST_AUTH. If its second line parses above 100, the final wait
   * in run() is skipped.
   */
  private byte[] data;
  private int tick3;
  /**
   * Countdown of 50 ms sleeps at the end of run(). While it is nonzero, paint adds no trailing
   * dots.
   */
  private int waitTicks;
  private Dialog loader;
  /**
   * Current ST_* value. It is written through enterState2 by both the worker and handleInput, and
   * paint reads it.
   */
  private int state;
  private int frame;
  /**
   * Total units for the progress display; loadAssets sets it to 32, while step counts completed
   * units.
   */
  private int progress;
  /**
   * Position i ties a template to file name i from scr.inf and to game table i in loadAssets.
   * Entry 4 is null because that file is parsed as an int matrix into countTable rather than as
   * records.
   */
  private static GameObject[] handlers ={ new TextRecord(),new Quest2(),new GameDate(),new Bonus2(),null,new Member(),new Coefficients(),new Chef(),new Pairing(),new GuestTrait(),new Facility(),new Decoration(),new MapTile(),new SeasoningRule(),new Tip(),new Building(),new Phrases(),new ToggleSetting(),new Building2(),new Facility2(),new Shop2(),new RecordData(),new Equipment(),new Worker(),new Rank(),new CropPlot(),new Dish(),new Customer(),new Worker2(),new Hero(),new Course(),new Spawner(),new Quest(),new Shop(),new Competition(),new Objective(),new Station(),new Bonus(),new NoodleLength(),new NoodleRecipe(),new NamedRecord(),new Effect(),new Notice(),new ShopStats(),new PairRule(),new Category(),new ShopItem()};
  private String errorMessage;
  private int step;
  public BootForm(){super(0);}
  /**
   * Returns a new instance of the template's class so that every record is its own object. The
   * first matching instanceof test wins. A null template or an unlisted type yields null, and
   * loadAssets would then fail when it calls load on it.
   */
  private static GameObject copyHandler(GameObject gameObject){if(gameObject instanceof TextRecord){return(new TextRecord());}if(gameObject instanceof Quest2){return(new Quest2());}if(gameObject instanceof GameDate){return(new GameDate());}if(gameObject instanceof Bonus2){return(new Bonus2());}if(gameObject instanceof Member){return(new Member());}if(gameObject instanceof Coefficients){return(new Coefficients());}if(gameObject instanceof Chef){return(new Chef());}if(gameObject instanceof Pairing){return(new Pairing());}if(gameObject instanceof GuestTrait){return(new GuestTrait());}if(gameObject instanceof Facility){return(new Facility());}if(gameObject instanceof Decoration){return(new Decoration());}if(gameObject instanceof MapTile){return(new MapTile());}if(gameObject instanceof SeasoningRule){return(new SeasoningRule());}if(gameObject instanceof Tip){return(new Tip());}if(gameObject instanceof Building){return(new Building());}if(gameObject instanceof Phrases){return(new Phrases());}if(gameObject instanceof ToggleSetting){return(new ToggleSetting());}if(gameObject instanceof Building2){return(new Building2());}if(gameObject instanceof Facility2){return(new Facility2());}if(gameObject instanceof Shop2){return(new Shop2());}if(gameObject instanceof RecordData){return(new RecordData());}if(gameObject instanceof Equipment){return(new Equipment());}if(gameObject instanceof Worker){return(new Worker());}if(gameObject instanceof Rank){return(new Rank());}if(gameObject instanceof CropPlot){return(new CropPlot());}if(gameObject instanceof Dish){return(new Dish());}if(gameObject instanceof Customer){return(new Customer());}if(gameObject instanceof Worker2){return(new Worker2());}if(gameObject instanceof Hero){return(new Hero());}if(gameObject instanceof Course){return(new Course());}if(gameObject instanceof Spawner){return(new Spawner());}if(gameObject instanceof Quest){return(new Quest());}if(gameObject instanceof Shop){return(new Shop());}if(gameObject instanceof Competition){return(new Competition());}if(gameObject instanceof Objective){return(new Objective());}if(gameObject instanceof Station){return(new Station());}if(gameObject instanceof Bonus){return(new Bonus());}if(gameObject instanceof NoodleLength){return(new NoodleLength());}if(gameObject instanceof NoodleRecipe){return(new NoodleRecipe());}if(gameObject instanceof NamedRecord){return(new NamedRecord());}if(gameObject instanceof Effect){return(new Effect());}if(gameObject instanceof Notice){return(new Notice());}if(gameObject instanceof ShopStats){return(new ShopStats());}if(gameObject instanceof PairRule){return(new PairRule());}if(gameObject instanceof Category){return(new Category());}if(gameObject instanceof ShopItem){return(new ShopItem());}return(null);}
  /**
   * State codes walked in order by run(); each code is also a row index into STATE_LABELS.
   */
  private static final int ST_LOAD_DATA=0;
  private static final int ST_DOWNLOAD=1;
  private static final int ST_LOAD_ASSETS=2;
  private static final int ST_AUTH=3;
  private static final int ST_SHOW_ERROR=4;
  private static final int ST_BEFORE_MENU=5;
  private static final int ST_OPEN_QQ=6;
  private static final int ST_RESTART=7;
  private static final int ST_READ_HEADER=8;
  private Canvas canvas2;
  /**
   * One row per state, giving two indexes into GameManager.labels for the dialog shown when the
   * state is entered. Every row is {0,0}, so each state shows labels[0] twice.
   */
  private static final int[][] STATE_LABELS={/* 00 */{0,0},/* 01 */{0,0},/* 02 */{0,0},/* 03 */{0,0},/* 04 */{0,0},/* 05 */{0,0},/* 06 */{0,0},/* 07 */{0,0},/* 08 */{0,0}};
  /**
   * Shows the state's dialog, stores the state and resets tick3 so the loading dots start again
   * from none.
   */
  private void enterState2(int state){int[] pair;pair=STATE_LABELS[state];showDialog(GameManager.labels[pair[0]],GameManager.labels[pair[1]]);this.state=state;tick3=0;}
  // Rebuilds the array so that every record sits at the index of its typeId.
  private GameObject[] buildArray(GameObject type,GameObject[] items){int i,max;max=0;for(i=0;i<items.length;i++){if(max<items[i].typeId){max=items[i].typeId;}}max++;Quest2[] sorted=null;if(type instanceof Quest2){sorted=new Quest2[max];}for(i=0;i<items.length;i++){sorted[items[i].typeId]=(Quest2)items[i];}return(sorted);}
  /**
   * Opens record store 0 and reserves space in it. It closes the store in finally even if an
   * allocation throws, then initializes and saves the system save data. update calls it only while
   * the game is not loaded.
   */
  private void loadResources() throws IOException {
    RecordStore reader;
    int length;
    // The store must be prepared before open(0) can be used.
    RecordStore.prepare();
    reader = null;
    try {
      reader = RecordStore.open(0);
      reader.allocate(5120);
      length = reader.size() / 1 - RecordStore.headerSize();
      reader.allocate(122880);
      reader.allocate(122880);
      reader.allocate(122880);
      reader.allocate(122880);
    } finally {
      if (reader != null) reader.close();
    }
    // Runs only after the store is closed, so initializing and saving do not overlap the open
    // reader.
    game.initSaveData();
    game.saveSystemData();
  }
  private void clearState(){}
  private String[] readInfo(){return(null);}
  /**
   * Draws by state. For download, assets and auth it adds one dot for every 4 ticks of tick3 above
   * 4. For example, tick3 = 9 runs the loop at i = 4 and i = 8, giving two dots; at most three
   * dots appear, at 13 to 15. Thread.yield gives the worker time before each frame.
   */
  @Override
  public void paint(Graphics g){String title;Thread.yield();super.paint(g);switch(state){case ST_LOAD_DATA:{break;}case ST_DOWNLOAD:case ST_LOAD_ASSETS:{title=(state==ST_LOAD_ASSETS)?"\u4ea4\u6d41\u7fa4:123456789":"\u4e0b\u8f7d\u4e2d";for(int i=4;i<tick3&&waitTicks==0;i+=4){title=title+".";}drawLoading(g,title,step,progress);break;}case ST_AUTH:{title="  \u8ba4\u8bc1\u4e2d";for(int i=4;i<tick3&&waitTicks==0;i+=4){title=title+".";}drawLoading(g,title,0,0);break;}default:{drawLoading(g,"",0,0);}}}
  /**
   * Tiles the background using cell sizes from animation 0: cell 0 for the top strip, cell 1 for
   * the middle and cell 2 for the bottom (indexes 4 and 5 hold width and height). For example, a
   * 480-wide screen with 100-wide middle cells gives 480/100 + 1 = 5 columns and an offset of (480
   * - 500)/2 = -10, so the overflow is split between both edges. The content is then drawn in a
   * centered 240x240 box.
   */
  public void drawLoading(Graphics g,String waitText,int current,int total){g.begin(true,1,48,48);/*加载画面*/frame=(frame+1)%Integer.MAX_VALUE;int sx,sy,sxw,syw;int sx2,sy2;sx=loadSprites.animations[0].getCell(0,0)[4];sy=loadSprites.animations[0].getCell(0,0)[5];sxw=loadSprites.animations[0].getCell(1,0)[4];syw=loadSprites.animations[0].getCell(1,0)[5];sx2=loadSprites.animations[0].getCell(2,0)[4];sy2=loadSprites.animations[0].getCell(2,0)[5];int rows=((DeviceInfo.getHeight()-sy-sy2)/syw)+1;int cols=(DeviceInfo.getWidth()/sxw)+1;int offsetX=(DeviceInfo.getWidth()-(cols*sxw))/2;int offsetY=(DeviceInfo.getHeight()-(rows*syw))/2;for(int row=0;row<rows;row++){for(int col=0;col<cols;col++){loadSprites.drawCell(g,(col*sxw)+offsetX,(row*syw)+offsetY,0,1);}}int topCount=(DeviceInfo.getWidth()/sx)+1;int topX=(DeviceInfo.getWidth()-(topCount*sx))/2;for(int i=0;i<topCount;i++){loadSprites.drawCell(g,(i*sx)+topX,0.0f,0,0);}int bottomCount=(DeviceInfo.getWidth()/sx2)+1;int bottomX=(DeviceInfo.getWidth()-(bottomCount*sx2))/2;for(int i=0;i<bottomCount;i++){loadSprites.drawCell(g,(i*sx)+bottomX,DeviceInfo.getHeight(),0,2);}g.translate((DeviceInfo.getWidth()-240)/2,(DeviceInfo.getHeight()-240)/2);
    // Coordinates from here on are relative to the centered 240x240 box; (120, 118) is its center
    // point for the animations.
    loadSprites.drawAnimation(g,120.0f,118.0f,5);
    // Lights percent/20 + 1 slots, capped at the slotPositions length; for example, 45% lights
    // 45/20 + 1 = 3 slots. Frames normally advance once every four paints and loop. In mode 2 the
    // frame is modeTicks/2, clamped to the last frame, so the closing animation stops on its end
    // frame instead of looping.
    if(slotPositions==null){int[] dims={5,2};slotPositions=(int[][])Array.newInstance(int.class,dims);int[][] cells=loadSprites.animations[5].getFrame(0);for(int i=1;i<cells.length;i++){int[] cell=cells[i];slotPositions[i-1][0]=cell[6];slotPositions[i-1][1]=cell[7];}}int count=MathUtil.percentOf(current,total)/20+1;Image[] spriteTable=loadSprites.sprites;int frameCount=loadSprites.animations[mode].getFrameCount();int frameIndex=(frame/4)%frameCount;if(mode==2){frameIndex=modeTicks/2;if(frameCount-1<frameIndex){frameIndex=frameCount-1;}}int[][] parts=loadSprites.animations[mode].getFrame(frameIndex);for(int i=0;i<count&&i<slotPositions.length;i++){
      // Parts whose index 1 is negative are skipped. Slot i draws with sprite image i, so each
      // slot can look different.
      for(int j=0;j<parts.length;j++){int[] part=parts[j];if(part[1]>=0){g.drawRegion(spriteTable[i],slotPositions[i][0]+120+part[6],slotPositions[i][1]+118+part[7]+3,part[2],part[3],part[4],part[5]);}}}
    //waitText
    g.setRgb(124,79,56);
    // Three rectangles, each inset one pixel from the last: an outline 101 wide at x = 69, an
    // inner border 99 wide at x = 70 and a fill 98 wide at x = 71.
    g.drawRect(79.0f-10f, 130.0f, 81.0f+20f, 18.0f);
    g.setRgb(252,210,133);
    g.drawRect(80.0f-10f, 131.0f, 79.0f+20f, 16.0f);
    g.setRgb(255,245,213);
    g.fillRect(81.0f-10f, 132.0f, 78.0f+20f, 15.0f);
    // the trailing dots are left out of the width so the text does not move while they grow
    int dot=waitText.indexOf(".");
    int textWidth;
    if(dot!=-1){textWidth=g.getFont().stringWidth(waitText.substring(0,dot));}else{textWidth=g.getFont().stringWidth(waitText);}
    g.setColor(GameManager.textColor);
    // Centers the text in the 240-wide box using the width computed without the dots.
    g.drawString(waitText,(240-textWidth)/2,134.0f);
    // Draws the percentage digits with animation 4, under the text box.
    MathUtil.drawPercent(g,loadSprites,4,120,154,MathUtil.percentOf(current,total));
    loadSprites.drawAnimation(g,120.0f,172.0f,1);
    // Closes the frame opened by g.begin at the start of this method.
    g.end(false);}
  /**
   * Runs on screen entry. It loads resources if needed, gets the singletons, sets key repeat
   * timing, loads load.dat and resets the animation counters. It sets ST_LOAD_DATA before starting
   * the worker so that run() sees that state first.
   */
  @Override
  public boolean update()throws Exception{super.update();if(!game.isLoaded()){loadResources();}MathUtil.setServer("server.example");game=GameManager.getInstance();canvas2=Canvas.getInstance();session=AppSession.create();canvas2.resetInput();canvas2.setKeyRepeatInterval(10);canvas2.setKeyDoubleInterval(4);loadSprites=new SpriteSheet();loadSprites.load(ResponseCache.load(3,false,"load.dat"));frame=0;waitTicks=0;mode=3;modeTicks=0;enterState2(ST_LOAD_DATA);errorMessage=null;data=null;worker=new Thread(this);worker.start();return(true);}
  /**
   * Key 2 toggles AppConfig.networkReady.
   */
  @Override
  public boolean handleInput()throws Exception{boolean result=true;super.handleInput();boolean sleep;if(canvas2.isKeyPressed(2)){AppConfig.networkReady=!AppConfig.networkReady;}
    // Cycles 0 to 15; paint uses it for the dot count.
    tick3=(tick3+1)%16;
    // Mode 2 advances modeTicks on every call without sleeping, so run()'s wait ends quickly;
    // other calls sleep 50 ms in the default branch. In the error state, the first pass builds a
    // dialog (the network variant for error code -1) if sprite1 exists, and a later pass quits.
    // Without sprite1 it shows a plain message box instead, where a type 3 box returning 4 opens
    // homeUrl. Keypad bit 0x800 logs the error. ST_RESTART is shown through the error path.
    if(mode==2){modeTicks++;sleep=false;}else{sleep=true;}switch(state){case ST_SHOW_ERROR:{if(loader!=null){if((canvas2.getKeypadState()&0x800)!=0){game.logError("ERR["+error+"]",true,error);}result=session.quit();}else if(game.sprite1!=null){if(ServerRequest.getErrorCode()==-1){loader=Dialog.createNetworkError(errorMessage);}else{loader=Dialog.createError(errorMessage);}result=session.showDialog(loader);}else{if(ServerRequest.getErrorCode()==-1){MessageDialog messageBox = new MessageDialog(3,"\u9519\u8bef");messageBox.setMessage(errorMessage);if(messageBox.show()==4)Canvas.openUrl(AppConfig.homeUrl);}else{MessageDialog messageBox= new MessageDialog(0,"\u9519\u8bef");messageBox.setMessage(errorMessage);messageBox.show();if((canvas2.getKeypadState()&0x800)!=0){game.logError("ERR["+error+"]",true,error);}}result=session.quit();}break;}case ST_OPEN_QQ:{Canvas.openLink(AppConfig.supportUrl);result=session.quit();break;}default:{if(state==ST_BEFORE_MENU){session.next(game.networkManager);}else if(state==ST_RESTART){enterState2(ST_SHOW_ERROR);}if(sleep){Thread.sleep(50);}}}
    return(result);}
  @Override
  public boolean isFinished(){super.isFinished();return(true);}
  @Override
  public boolean isPaused(){super.isPaused();if(loadSprites!=null){loadSprites.dispose();}loadSprites=null;return(true);}
  /**
   * Collects garbage between short sleeps. It then rebuilds each sheet from RecordStore.read(1,
   * id) and stores it into the matching game field. Panel parts whose index is missing from
   * statusCodes are hidden; shown parts with a code other than 3, 5 or 7 get frame -1. Each
   * archive file gives one record per line; entry 4 instead fills countTable. Quest2 is re-indexed
   * by typeId, and linkTables runs after all the tables exist. Finally, for every ingredient
   * reference of dish k, shops[ref[1]].dataIndex becomes k; for example, dish 3 referencing shop 7
   * sets shops[7].dataIndex = 3, and a later dish overwrites it.
   */
  public void loadAssets()throws Exception{progress=32;step=0;System.currentTimeMillis();Runtime runtime=Runtime.getRuntime();Thread.sleep(100);System.gc();Thread.sleep(100);runtime.freeMemory();MathUtil.logLines=new Vector<>();SpriteSheet spriteSheet;byte[] bytes;int i;int statusIndex;byte imgType;int id;Object[][] sheetTable;sheetTable=new Object[][]{
      {new int[]{1,1},game.sprite1,new byte[]{0}},{new int[]{4,1},game.sprite4,new byte[]{0}},{new int[]{6,1},game.sprite6,new byte[]{0}},{new int[]{7,1},game.sprite7,new byte[]{0}},{new int[]{9,1},game.sprite9,new byte[]{0}},{new int[]{10,1},game.sprite10,new byte[]{0}},{new int[]{11,1},game.sprite11,new byte[]{0}},{new int[]{12,1},game.sprite12,new byte[]{0}},{new int[]{13,1},game.sprite13,new byte[]{0}},{new int[]{14,1},game.sprite14,new byte[]{0}},{new int[]{18,1},game.sprite18,new byte[]{0}},{new int[]{19,0},game.sprite19,new byte[]{0}},{new int[]{20,1},game.sprite20,new byte[]{0}},{new int[]{21,1},game.sprite21,new byte[]{0}},{new int[]{22,1},game.sprite22,new byte[]{0}},{new int[]{23,1},game.sprite23,new byte[]{0}},{new int[]{26,1},game.sprite26,new byte[]{0}}};for(i=0;i<sheetTable.length;i++){step++;id=((int[])sheetTable[i][0])[0];imgType=(byte)((int[])sheetTable[i][0])[1];spriteSheet=(SpriteSheet)sheetTable[i][1];bytes=(byte[])sheetTable[i][2];if(spriteSheet!=null){spriteSheet.dispose();}if(imgType==0){spriteSheet=new SpriteSheet();}else{spriteSheet=new SpriteSheet().withMode(0);}spriteSheet.load(RecordStore.read(1,id));if(id==1){game.sprite1=spriteSheet;}if(id==4){game.sprite4=spriteSheet;}if(id==6){game.sprite6=spriteSheet;}if(id==7){game.sprite7=spriteSheet;}if(id==9){game.sprite9=spriteSheet;}if(id==10){game.sprite10=spriteSheet;}if(id==11){game.sprite11=spriteSheet;}if(id==12){game.sprite12=spriteSheet;}if(id==13){game.sprite13=spriteSheet;}if(id==14){game.sprite14=spriteSheet;}if(id==18){game.sprite18=spriteSheet;}if(id==19){game.sprite19=spriteSheet;}if(id==20){game.sprite20=spriteSheet;}if(id==21){game.sprite21=spriteSheet;}if(id==22){game.sprite22=spriteSheet;}if(id==23){game.sprite23=spriteSheet;}if(id==26){game.sprite26=spriteSheet;}if(bytes[0]==0){MathUtil.registerSprite(GameManager.resourcePaths[1][id],spriteSheet);}}game.prepareImages(0);if(game.panel!=null){game.panel.dispose();}game.panel=null;game.panel=new SpriteSheet().withMode(0);game.panel.loadPath(GameManager.resourcePaths[1][2]);for(i=0;i<game.panel.parts.length;i++){statusIndex=GameManager.indexOf(GameManager.statusCodes,i);if(game.panel.parts[i]!=null){if(statusIndex==-1){game.panel.parts[i].setHidden(1);}else{game.panel.parts[i].setHidden(0);if((GameManager.statusCodes[statusIndex]!=3)&&(GameManager.statusCodes[statusIndex]!=5)&&(GameManager.statusCodes[statusIndex]!=7)){game.panel.parts[i].setFrame(-1);}}}}step++;RecordStore assetReader2=RecordStore.open(1);bytes=assetReader2.readBytes(0);assetReader2.close();step++;ResourceArchive zipStream=null;try{zipStream=new ResourceArchive(bytes);String[] fileNames=TextUtil.readLines(zipStream,"scr.inf",true);for(i=0;i<handlers.length;i++){step++;int j;DataReader reader;String[] lines;GameObject[] records;lines=TextUtil.readLines(zipStream,fileNames[i],true);records=null;if(i==0){game.textRecords=new TextRecord[lines.length];records=game.textRecords;}if(i==1){game.quests2=new Quest2[lines.length];records=game.quests2;}if(i==2){game.gameDates=new GameDate[lines.length];records=game.gameDates;}if(i==3){game.bonuses2=new Bonus2[lines.length];records=game.bonuses2;}if(i==4){reader=new DataReader(lines[0]);game.countTable=reader.readIntMatrix();}else{if(i==5){game.members=new Member[lines.length];records=game.members;}if(i==6){game.coefficients=new Coefficients[lines.length];records=game.coefficients;}if(i==7){game.chefs=new Chef[lines.length];records=game.chefs;}if(i==8){game.pairings=new Pairing[lines.length];records=game.pairings;}if(i==9){game.guestTraits=new GuestTrait[lines.length];records=game.guestTraits;}if(i==10){game.facilities=new Facility[lines.length];records=game.facilities;}if(i==11){game.decorations=new Decoration[lines.length];records=game.decorations;}if(i==12){game.mapTiles=new MapTile[lines.length];records=game.mapTiles;}if(i==13){game.seasonings=new SeasoningRule[lines.length];records=game.seasonings;}if(i==14){game.tips=new Tip[lines.length];records=game.tips;}if(i==15){game.buildings=new Building[lines.length];records=game.buildings;}if(i==16){game.phrases=new Phrases[lines.length];records=game.phrases;}if(i==17){game.toggles=new ToggleSetting[lines.length];records=game.toggles;}if(i==18){game.buildings2=new Building2[lines.length];records=game.buildings2;}if(i==19){game.facilities2=new Facility2[lines.length];records=game.facilities2;}if(i==20){game.shops=new Shop2[lines.length];records=game.shops;}if(i==21){game.recordData=new RecordData[lines.length];records=game.recordData;}if(i==22){game.equipment=new Equipment[lines.length];records=game.equipment;}if(i==23){game.workers=new Worker[lines.length];records=game.workers;}if(i==24){game.ranks=new Rank[lines.length];records=game.ranks;}if(i==25){game.cropPlots=new CropPlot[lines.length];records=game.cropPlots;}if(i==26){game.dishes=new Dish[lines.length];records=game.dishes;}if(i==27){game.customers=new Customer[lines.length];records=game.customers;}if(i==28){game.workers2=new Worker2[lines.length];records=game.workers2;}if(i==29){game.heroes=new Hero[lines.length];records=game.heroes;}if(i==30){game.courses=new Course[lines.length];records=game.courses;}if(i==31){game.spawners=new Spawner[lines.length];records=game.spawners;}if(i==32){game.quests=new Quest[lines.length];records=game.quests;}if(i==33){game.stores=new Shop[lines.length];records=game.stores;}if(i==34){game.competitions=new Competition[lines.length];records=game.competitions;}if(i==35){game.objectives=new Objective[lines.length];records=game.objectives;}if(i==36){game.stations=new Station[lines.length];records=game.stations;}if(i==37){game.bonuses=new Bonus[lines.length];records=game.bonuses;}if(i==38){game.noodleLengths=new NoodleLength[lines.length];records=game.noodleLengths;}if(i==39){game.noodleRecipes=new NoodleRecipe[lines.length];records=game.noodleRecipes;}if(i==40){game.namedRecords=new NamedRecord[lines.length];records=game.namedRecords;}if(i==41){game.effects=new Effect[lines.length];records=game.effects;}if(i==42){game.notices=new Notice[lines.length];records=game.notices;}if(i==43){game.shopStats=new ShopStats[lines.length];records=game.shopStats;}if(i==44){game.pairRules=new PairRule[lines.length];records=game.pairRules;}if(i==45){game.categories=new Category[lines.length];records=game.categories;}if(i==46){game.shopItems=new ShopItem[lines.length];records=game.shopItems;}for(j=0;j<lines.length;j++){records[j]=copyHandler(handlers[i]);records[j].load(new DataReader(lines[j]));lines[j]=null;}if(handlers[i]instanceof Quest2){game.quests2=(Quest2[])buildArray(handlers[i],game.quests2);}}}GameManager.linkTables();}finally{if(zipStream!=null){zipStream.close();}}game.levelCatalog=new LevelCatalog();game.levelCatalog.init();for(int k=0;k<game.dishes.length;k++){int[][] refs;int idx;refs=game.dishes[k].ingredientRefs;for(int j=0;j<refs.length;j++){idx=refs[j][1];game.shops[idx].dataIndex=k;}}}
  /**
   * Empty hook that ST_DOWNLOAD calls before readInfo.
   */
  public void onReady(){}
  /**
   * Worker body. The if blocks run in sequence, each one entering the next state so the following
   * block runs in the same call. Any failure stores error and errorMessage, enters ST_SHOW_ERROR
   * and returns, leaving handleInput to report it. values[0] is raised to at least 100. values[5]
   * is decremented on each boot; once it reaches 0 or less, auth runs and resets it to 8, so auth
   * recurs every eighth boot. The finally block clears worker.
   */
  @Override
  public void run(){progress=step=0;clearState();try{if(state==ST_LOAD_DATA){try{if(game.saveData.values[0]<100){game.saveData.values[0]=100;game.saveSystemData();}game.saveData.values[5]--;game.saveSystemData();if(game.saveData.values[5]<=0){enterState2(ST_AUTH);}else{enterState2(ST_READ_HEADER);}}catch(Exception e){error=e;errorMessage="\u8bfb\u53d6\u5931\u8d25\u3002";
      // After a successful fetch the counter restarts at 8, and the header step goes straight to
      // asset loading.
      enterState2(ST_SHOW_ERROR);return;}}if(state==ST_AUTH){try{data=game.fetch("-1","0");game.saveData.values[5]=8;game.saveSystemData();enterState2(ST_READ_HEADER);}catch(Exception e){error=e;errorMessage=game.getErrorMessage();enterState2(ST_SHOW_ERROR);return;}}if(state==ST_READ_HEADER){try{enterState2(ST_LOAD_ASSETS);}catch(Exception e){error=e;errorMessage="\u8bfb\u53d6\u5931\u8d25\u3002";
      // values[1] marks that the restart has happened, so a restart is triggered at most once
      // before both flags are saved. After loadAssets, the loop spins until modeTicks reaches
      // twice the closing animation's frame count, since each frame is shown for two ticks.
      enterState2(ST_SHOW_ERROR);return;}}if(state==ST_DOWNLOAD){try{onReady();String[] info;info=readInfo();if(info!=null){Integer.parseInt(info[1]);if(game.progressData.values[1]==0){game.progressData.values[0]=1;game.progressData.values[1]=1;game.saveProgressData();errorMessage=info[0];enterState2(ST_RESTART);return;}}enterState2(ST_LOAD_ASSETS);}catch(Exception e){error=e;errorMessage=game.getErrorMessage();enterState2(ST_SHOW_ERROR);return;}}if(state==ST_LOAD_ASSETS){try{loadAssets();mode=2;int ticks=loadSprites.animations[mode].getFrameCount()*2;System.currentTimeMillis();while(modeTicks<ticks){Thread.yield();}}catch(Exception e){
          // The first asset failure with values[1] at 0 sets and saves both flags and then
          // restarts; later failures go straight to the error state. The end wait is 5 × 50 ms =
          // 250 ms. It is skipped if the fetched second line parses above 100 or fails to parse,
          // and key 1048576 cuts it short.
          error=e;MathUtil.log(""+error);errorMessage="\u8bfb\u53d6\u5931\u8d25\u3002";if(game.progressData.values[1]==0){game.progressData.values[0]=1;game.progressData.values[1]=1;game.saveProgressData();errorMessage="DL\u6570\u636e\u8bfb\u53d6\u5931\u8d25\n\u8bfb\u53d6\u7a0b\u5e8f\u5185\u7684\u6570\u636e";enterState2(ST_RESTART);return;}enterState2(ST_SHOW_ERROR);return;}}try{waitTicks=5;if(data!=null){if(Integer.parseInt(TextUtil.split(new String(data),"\n")[1])>100){waitTicks=0;}}}catch(Exception e){waitTicks=0;}while(waitTicks>0){try{Thread.sleep(50);}catch(InterruptedException e){}waitTicks--;if(canvas2.isKeyPressed(1048576)){waitTicks=0;}}enterState2(ST_BEFORE_MENU);}finally{worker=null;}}
  /**
   * Last failure, read by handleInput when it logs the error.
   */
  private Exception error;
  @Override
  public String toString(){return("BootForm:"+state);}
}
