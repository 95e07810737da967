package ralrarex.android.scene;

import ralrarex.android.gesture.Updatable;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

/**
 * 화면 단위의 추상 베이스 클래스.
 * 씬 생명 주기(paint/handleInput/update/isFinished)와
 * 씬 간 전환(transitionTo/goBack/canLeave) 기능을 제공한다.
 */
public abstract class Scene implements Updatable {

    /** 씬 허브. */
    protected SceneManager manager;

    /** 고유 씬 식별자. */
    protected int sceneId;

    /** 진행 플래그 등 씬 내부 상태 코드. */
    protected int state;

    /** 씬 모드 값. */
    protected int mode;
    /** 대화상자 제목 / 표시 메시지. */
    protected String title;
    protected String text;

    /**
     * Title and text start empty, never null.
     */
    public Scene(int id) {
        sceneId = id;
        title = "";
        text = "";
    }

    /** 씬이 일시 중단될 때 호출. 자식이 선택적으로 재정의. */
    public void onPause() {}

    /** 매니저의 popScene 에 이 씬을 넘긴다. */
    public boolean goBack() {
        // Returns true whether or not a manager is attached; without one nothing happens.
        if (manager != null) {
            manager.popScene(this);
        }
        return true;
    }

    /** 매니저가 이 씬을 유효하다고 보는지 여부. 매니저가 없으면 false. */
    public boolean canLeave() {
        return manager != null ? manager.isAlive(this) : false;
    }

    public int getSceneId() {
        return sceneId;
    }

    /** The life-cycle state: 0 new, 1-3 running, 4 being removed. */
    public int getState() {
        return state;
    }

    /** 씬이 아직 유효한 상태인가 (상태 3, 1, 2 모두 유효). */
    public boolean isActive() {
        return state == 3 || state == 1 || state == 2;
    }

    /** 씬 기본 그리기. 서브클래스가 반드시 구현해야 한다. */
    public abstract void paint(Graphics g);

    /** 다음 씬으로 전환을 요청한다. 실제 교체는 매니저가 처리. */
    public boolean transitionTo(Scene next) {
        // Same contract as goBack: always true, and nothing happens without a manager.
        if (manager != null) {
            manager.insertScene(this, next);
        }
        return true;
    }

    /** 사용자 입력 처리. */
    public abstract boolean handleInput() throws Exception;

    public abstract boolean update() throws Exception;

    public abstract boolean isFinished();

    public abstract boolean isPaused();

    protected void showDialog(String title, String body) {
        // Does nothing, and leaves title and text unchanged, unless the manager reports this scene
        // alive.
        if (!canLeave()) return;
        this.title = title;
        text = body;
        Canvas.getInstance().showMessage(title, body);
    }
}
