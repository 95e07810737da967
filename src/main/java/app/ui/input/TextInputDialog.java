/*
 * Provides a modal text-entry dialog with a title, one edit field and OK/back buttons. setup
 * builds and lays out the items around the dialog centre. prompt blocks its caller until paintItem
 * sets finished, then returns result. On OK, paintItem checks the text for length, forbidden
 * characters and emptiness, showing a message dialog and keeping the prompt open on failure. Back
 * makes result null.
 */
package app.ui.input;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.TextUtil;
import ralrarex.android.widget.EditConfig;
import ralrarex.android.widget.Item;
import ralrarex.android.widget.StringItem;
import ralrarex.android.widget.TextBox;
import ralrarex.android.widget.Widget;

public class TextInputDialog extends Widget {
  private TextBox header;
  private EditConfig input;
  private StringItem okButton;
  private StringItem cancelButton;
  private Canvas canvas;
  private int maxLength;
  private boolean finished;
  /**
   * These characters are rejected on OK and are listed, separated by spaces, in the error message.
   */
  private char[] forbiddenChars = { '/', '|', '<', '>' };
  /**
   * Inserted into the empty-input message; the constructor argument or setName can replace it.
   */
  private String fieldName = "名前";
  private boolean keepMarker= true;
  private boolean trimInput = false;

  /**
   * Mode 2 keeps the trailing \b marker, leaves spaces as typed, and uses the full-width length
   * message; any other mode trims input and strips the marker.
   */
  private int charMode = 2;

  public String result;
  public String initialText;
  public String label;

  public TextInputDialog() {
  }

  public TextInputDialog(String title, String label, int maxLength) {
    setup(title, label, maxLength, 2, null);
  }

  public TextInputDialog(String title, String label, int maxLength, int mode, String fieldName) {
    setup(title, label, maxLength, mode, fieldName);
  }

  private void setup(String title, String label, int maxLength, int mode, String fieldName) {
    this.label = label;
    this.maxLength = maxLength;
    this.charMode  = mode;
    if (fieldName != null) {
      this.fieldName = fieldName;
    }

    if (mode != 2) {
      keepMarker = false;
      trimInput  = true;
    }

    this.header = new TextBox (title);
    this.input  = new EditConfig (label, 20, 1,0 );
    this.input.setInputMode (mode);
    this.input.setMaxLength (maxLength);
    this.okButton = new StringItem ("決定");
    this.cancelButton = new StringItem ("戻る");
    // Read after the edit field is built; paintItem compares the entered text against it to detect
    // an unchanged value.
    this.initialText = this.input.getText ();
    super.onAttached (null);
    // Each item is placed relative to the dialog midpoint: the header 16 pixels above centre, the
    // field just below it, and the two buttons side by side under the field, 4 pixels either side
    // of centre.
    this.header.setSize (getWidth()/2 - this.header.getWidth()/2, getHeight()/2 - this.header.getHeight() - 16);
    this.input.setSize (getWidth()/2 - this.input.getWidth()/2, getHeight()/2 - 16 + 4);
    this.okButton.setSize (getWidth()/2 - this.okButton.getWidth()-4, getHeight()/2 + input.getHeight() - 16 + 8);
    this.cancelButton.setSize (getWidth()/2 + 4, getHeight()/2 + input.getHeight() - 16 + 8);
    this.addItem (this.header);
    this.addItem (this.input);
    this.addItem (this.okButton);
    this.addItem (this.cancelButton);
    super.onDetached (this);
  }

  public String prompt (Canvas canvas) {
    // キーが離されるまで待つ
    while ((canvas.getKeypadState () & 0x100000) != 0) {
      try { Thread.sleep (100); } catch (InterruptedException e) {}
    }
    this.canvas = canvas;
    WidgetUtil.attach (this);
    this.onValueChanged (0, "");
    this.onValueChanged (1, "");
    this.finished = false;
    // finished is set only in paintItem; until then this loop keeps calling processPending and
    // sleeping 1 ms.
    while (!finished) {
      super.processPending ();
      IApplication.sleep(1);
    }
    return result;
  }

  @Override
  public void paintItem (Item item, int action, int value) {
    // Only action 1 is handled. Any item other than OK, the back button included, cancels with a
    // null result.
    if (action != 1) {
      return;
    }
    if (item == this.okButton) {
      String text = this.input.getText().replace('\n', ' ');

      if (trimInput) {
        text = text.trim ();
      }

      // 0: OK, 1: 長すぎる, 2: 使えない文字を含む, 3: 未入力
      int error = 0;
      // Length is measured with stringWidth, not character count.
      if (this.stringWidth(text) > this.maxLength) {
        error = 1;
      }
      for (int i = 0; i < this.forbiddenChars.length; i++) {
        if (text.indexOf (this.forbiddenChars[i]) != -1) {
          error = 2;
          break;
        }
      }
      // Later checks overwrite earlier ones, so empty beats forbidden, which beats too long. For
      // example, a too-long text containing '|' reports forbidden characters.
      if (text.length() == 0) {
        error = 3;
      }

      if (error == 0) {
        this.result = text;
        // 初期値から変更されていれば末尾に \b を付ける
        if (this.result.equals(this.initialText)) {
          // An unchanged entry returns the label instead of the typed text.
          this.result = this.label;
        } else {
          this.result = this.result + "\b";
        }
        if (!keepMarker && this.result.endsWith("\b")) {
          this.result = this.result.substring(0, this.result.length() - 1);
        }
        WidgetUtil.draw (canvas);
        this.finished = true;

      } else if (error == 1) {
        int maxLength = this.maxLength;
        // In a Japanese locale the full-width message shows half the limit. For example, maxLength
        // 20 is reported as 10 characters.
        if (LocaleStrings.isJapanese ()) maxLength /= 2;

        String errorTitle = "全角<0>文字以内にして下さい";
        if (charMode != 2) {
          errorTitle = "<0>文字以内にして下さい";
          maxLength = this.maxLength;
        }

        MessageDialog panel = new MessageDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
        panel.setMessage (TextUtil.fillPlaceholders(LocaleStrings.convertStringDefault(errorTitle), String.valueOf(maxLength)));
        panel.show ();
      } else if (error == 2) {
        MessageDialog panel = new MessageDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
        String chars = "";
        for (int i = 0; i < this.forbiddenChars.length; i++) {
          if (chars.length() > 0) {
            chars += " ";
          }
          chars += this.forbiddenChars[i];
        }
        panel.setMessage (TextUtil.fillPlaceholders(LocaleStrings.convertStringDefault("システムの都合上 <0> は使えません"), chars));
        panel.show ();

      } else if (error == 3) {
        MessageDialog panel = new MessageDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
        panel.setMessage (TextUtil.fillPlaceholders(LocaleStrings.convertStringDefault("<0>を入力して下さい"), this.fieldName));
        panel.show ();
      }

    } else {
      this.result = null;
      WidgetUtil.draw (canvas);
      this.finished = true;
    }
  }

  public void setName(String name) {
    this.fieldName = name;
  }
}
