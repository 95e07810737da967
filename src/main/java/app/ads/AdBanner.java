/*
 * Shows a rotating image banner in the area not used by the AdMob view, and handles taps on it.
 * render runs each frame and may start the AdMob view after 10 seconds. Otherwise, when no image
 * is loaded or the current one is over 20 seconds old, it calls loadBanner to pick a new image
 * from an archive. It then draws the image and registers it as a tap target, which performAction
 * turns into a share, purchase or home-page action. The image is kept in a static field, so it is
 * shared across instances, while all timing and index state lives in the singleton.
 */
package app.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import java.util.Random;
import java.util.Vector;

import app.billing.ui.BillingForm;
import app.core.Strings;
import app.game2.GameManager;
import app.save.AppSession;
import app.scene.SpriteEffectManager;
import app.shop.ShopManager;
import ralrarex.android.ad.AdMobView;
import ralrarex.android.asset.ResponseCache;
import ralrarex.android.gesture.GestureAction;
import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.gesture.SurfaceManager;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ResourceArchive;
import ralrarex.app.config.AppConfig;

public class AdBanner
  extends GestureHandler
{
  // singleton
  protected static AdBanner instance;

  /**
   * Candidate images inside the banner archive; a banner's position here is its bannerIndex, and
   * index 0 is the only one used when no image is loaded yet.
   */
  protected static final String[] bannerFiles =
  {
    "friend_banner_00.png",
    "ad_off_banner_00.png",
    "park_banner_00.png",
    "park_banner_01.png",
    "park_banner_02.png",
    "park_banner_03.png",
    "park_banner_04.png",
  };


  protected IApplication app;
  protected Canvas canvas;
  protected SpriteEffectManager resourceManager;
  protected Random random;
  /**
   * Static, unlike the rest of the state; clearBanner disposes it before dropping the reference.
   */
  protected static Image bannerImage;
  /**
   * -1 means no banner is loaded; loadBanner skips this index so the same image is not picked
   * twice in a row.
   */
  protected int bannerIndex;
  /**
   * Time of the last successful load; render reloads once it is more than 20 seconds old.
   */
  protected long loadTime;
  /**
   * Set at construction; render waits 10 seconds from this before starting the AdMob view.
   */
  protected long startTime;
  /**
   * False on the excluded device models, which keeps render from ever starting the AdMob view
   * there.
   */
  protected boolean useAdMob;
  /**
   * Read from the archive on each load and used as the body of the share message.
   */
  protected String shareText;

  /// <constructor>
  private AdBanner() {
    this.app = IApplication.getCurrentApp();
    this.canvas = Canvas.getInstance();
    this.resourceManager = SpriteEffectManager.getInstance();
    this.random = new Random();
    this.bannerIndex = -1;
    this.startTime = System.currentTimeMillis();
    useAdMob = !isExcludedDevice();
  }


  /// <singleton>
  public static AdBanner getInstance() {
    // Created lazily on the first call; later calls return the same object.
    if (instance == null)
    {
      instance = new AdBanner();
    }
    return instance;
  }


  /// <check>
  private boolean isExcludedDevice() {
    boolean excluded = false;
    // The device is excluded when Build.MODEL exactly equals one of these three names.
    String[] models = {"IS01", "Nexus 7", "F-02E"};

    for(int i = 0; i < models.length; ++i) {
      if(Build.MODEL.equals(models[i])) {
        excluded = true;
        break;
      }
    }

    return excluded;
  }


  @Override
  protected void performAction(GestureAction action) {
    GestureTarget target = action.target;

    // Only action type 5 is handled. Column 0 sends a share intent, column 1 opens a billing form
    // for shop item 0, and any other column opens the configured home URL.
    if(action.type == 5) {
      if(target.column == 0) {
        String text = shareText + "\n" + "http://games.example/friend/?gm=115&dl=store" + "\n\n";
        IApplication app = IApplication.getCurrentApp();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
          // If no activity can take the share intent, the exception is swallowed and the tap does
          // nothing.
          app.startActivity(Intent.createChooser(intent, Strings.localize("お友達にこのアプリを紹介")));
        } catch(ActivityNotFoundException e) {
        }
      } else if(target.column == 1) {
        AppSession session = AppSession.getInstance();
        ShopManager shopManager = ShopManager.getInstance();
        BillingForm billingForm;

        billingForm = new BillingForm(2);
        billingForm.product = shopManager.getItem(0);
        session.addScene(billingForm);
      } else {
        Canvas.openUrl(AppConfig.homeUrl);
      }
    }
  }


  @Override
  public void render(Graphics g) {
    SurfaceManager sm = this.canvas.getSurfaceManager();
    // Nothing is drawn while the surface manager is active, and the banner state is left as it is.
    if (sm != null && sm.isActive()) return;
    if (!canShowBanner()) {
      // The image is released when the AdMob view covers the area or the banner sits below the
      // screen.
      clearBanner();
      return;
    }

    // AdMobView
    AdMobView adMobView = this.canvas.getAdMobView();

    // 開始から10秒経過して未起動なら AdMobView を起動する
    if(useAdMob && adMobView != null && !adMobView.isStarted() && System.currentTimeMillis() - this.startTime >= 10000) {
      adMobView.start();
    }

    // 広告が起動していなければ、バナーが無いか20秒経過したときに読み込み直す
    if((adMobView == null || !adMobView.isStarted()) &&
        (bannerImage == null || System.currentTimeMillis() - this.loadTime > 20000)) {
      // Example: the first frame has no image, so it loads at once; after that it swaps every 20
      // seconds until the AdMob view starts.
      loadBanner();
    }

    // The layer below (the keypad) may leave its origin and clip set; the banner draws in screen
    // coordinates.
    g.reset();
    // BACKGROUND
    g.setColor(0, 0, 0);
    g.fillRect(
      this.getX(), this.getY(),
      this.getWidth(), this.getHeight());

    // BANNER
    if (bannerImage != null) {
      // The image is scaled to the banner height, keeping its aspect ratio, and centred
      // horizontally. Example: height 50 and a 320x100 image give scale 0.5 and a 160x50 draw; in
      // a 480-wide banner, dx is x+160.
      float scale = (float)this.getHeight() / (float)bannerImage.getHeight();
      float dw = bannerImage.getWidth() * scale;
      float dh = bannerImage.getHeight() * scale;
      float dx = (float)this.getX() + (float)(this.getWidth() - dw) / 2;
      float dy = (float)this.getY();
      if(isTouched(0)) {
        g.drawImage(
            bannerImage, dx, dy, dw, dh,
            0, 0, bannerImage.getWidth(), bannerImage.getHeight());
      } else {
        g.drawImage(
            bannerImage, dx, dy, dw, dh,
            0, 0, bannerImage.getWidth(), bannerImage.getHeight());
      }
      // The hit area is given relative to the banner origin, and the current bannerIndex is passed
      // along with it.
      this.addTarget(0,
        (int)(dx - this.getX()), (int)(dy - this.getY()),
        (int)dw, (int)dh, this.bannerIndex, null);
    }
  }


  @Override
  public boolean isEnabled() {return false;}
  @Override
  public void init() {}


  protected void loadBanner() {
    ResourceArchive barc = null;    // banner archive
    try
    {
      // LOAD
      barc = new ResourceArchive(ResponseCache.load(3, false, "banner.dat"));

      // 使う画像を決める
      this.shareText = new String(barc.readBytes("friend_banner.txt"));
      Vector pool = new Vector();
      for(int i = 0; i < bannerFiles.length; ++i) {
        // With no image loaded, only the first file is a candidate; when an image is loaded, the
        // current index is excluded. Example: with index 2 showing and all files present, the pool
        // is {0,1,3,4,5,6}.
        if(bannerImage == null && i != 0) continue;
        if(i == bannerIndex) continue;
        // Files missing from the archive (size -1) are never candidates.
        if(barc.sizeOf(bannerFiles[i]) != -1) {
          // ad_off バナーは特定のシーンが開いている間は候補に入れない
          if(i == 1) {
            GameManager manager = GameManager.getInstance();
            AppSession session = AppSession.getInstance();
            boolean invalid = true;

            // The ad_off banner is dropped from the pool while the session holds the cacheManager
            // or networkManager scene.
            for(int j = 0; j < session.getSceneCount(); ++j) {
              Scene scene = session.getScene(j);
              if(scene == manager.cacheManager || scene == manager.networkManager) {
                invalid = false;
              }
            }

            if(!invalid) continue;
          }
          pool.addElement(new Integer(i));
        }
      }

      // 次のインデックスを決定する
      clearBanner();
      if(pool.size() > 0) {
        // The remainder is made non-negative, so the pick always falls in 0..size-1. An empty pool
        // leaves the banner cleared.
        this.bannerIndex = ((Integer)pool.elementAt(Math.abs(this.random.nextInt() % pool.size())))
          .intValue();
        bannerImage = Image.fromBytes(barc.readBytes(bannerFiles[bannerIndex]));
        loadTime = System.currentTimeMillis();
      }
    }
    catch(Throwable t) {
      // Any failure, including a missing archive or an undecodable image, leaves no banner, so the
      // next frame tries again.
      clearBanner();
    }
    finally
    {
      if(barc != null) barc.close();
    }
  }


  protected void clearBanner() {
    if(bannerImage != null) bannerImage.dispose();
    bannerImage = null;
    this.bannerIndex = -1;
  }


  protected boolean canShowBanner() {
    // Returns false when the banner's top is at or below the app height, i.e. off screen.
    if(this.app.getHeight() <= this.getY()) return false;
    AdMobView adMobView = this.canvas.getAdMobView();

    // 広告が表示されていなければバナーを出せる
    if(adMobView == null || !adMobView.isShown()) {
      return true;
    }
    return false;
  }
}
