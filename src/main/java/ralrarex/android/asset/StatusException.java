package ralrarex.android.asset;

/**
 * 에러 코드를 가진 커스텀 예외 클래스.
 */
public class StatusException extends Exception {
    /**
     * 에러 코드를 반환한다. 기본 구현은 -1이다.
     */
    public int getCode() {
        // Always -1 in this class; a different code needs a subclass that overrides this.
        return -1;
    }
}
