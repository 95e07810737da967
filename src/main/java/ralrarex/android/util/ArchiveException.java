package ralrarex.android.util;

import java.io.IOException;

/** アーカイブを制御時の例外クラス   */
public class ArchiveException extends IOException {

    /** コンストラクタ */
    public ArchiveException(){}

}
