/*
 * Modal text-entry dialog that lays out a label, one input field and two buttons, then blocks its
 * caller until a button ends it. The constructor with arguments builds and positions the widgets
 * through setup. show waits for a key release, attaches the dialog and loops on processPending
 * until paintItem sets finished. On OK, paintItem validates the text; any error shows a message
 * and keeps the dialog open, while success stores result2 and ends the loop. show returns result2,
 * which is null after cancel.
 */
package game.dialog;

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
	/**
	 * Value handed back by show: the accepted text, the default value, or null after cancel.
	 */
	public String result2;
	/**
	 * Text of the input field right after construction; the submitted text is compared with it to
	 * detect an unchanged entry.
	 */
	public String initialText;
	public String defaultValue;
	private TextBox titleLabel;
	private EditConfig inputField;
	private StringItem okButton;
	private StringItem cancelButton;
	private Canvas canvas;
	/**
	 * Limit compared with stringWidth of the text, not with its character count.
	 */
	private int maxLength;
	/**
	 * Set only by paintItem; show keeps looping until it becomes true.
	 */
	private boolean finished;
	/**
	 * Characters rejected on submit; the same array also builds the list shown in the error
	 * message.
	 */
	private char[] forbiddenChars = new char[]{'/', '|', '<', '>'};
    private String fieldName = "名字";
	// When false, the trailing "\b" marker is removed from the result.
	private boolean stripMarker;

	public TextInputDialog() {
		this.result2 = null;
		this.canvas = null;
		this.fieldName = "名字";
		this.stripMarker = true;
	}
	public TextInputDialog(final String labelText, final String defaultValue, final int maxLength) {
		this.result2 = null;
		this.canvas = null;
		this.fieldName = "名字";
		this.stripMarker = true;
		this.setup(labelText, defaultValue, maxLength);
	}

	private void setup(final String labelText, final String defaultValue, final int maxLength) {
		this.defaultValue = defaultValue;
		this.maxLength = maxLength;
		this.titleLabel = new TextBox(labelText);
		this.inputField = new EditConfig(defaultValue, 20, 1, 0);
		this.okButton = new StringItem("确定");
		this.cancelButton = new StringItem("返回");
		// Read back from the field after construction, so the comparison in paintItem uses the
		// field's own text.
		this.initialText = this.inputField.getText();
		this.onAttached((Object) null);
		// Widgets are placed around the dialog's centre: the label above the midline, the field
		// just below it, and the two buttons under the field, 4 px to either side of the centre.
		this.titleLabel.setSize(
				this.getWidth() / 2 - this.titleLabel.getWidth() / 2,
				this.getHeight() / 2 - this.titleLabel.getHeight() - 16);
		this.inputField.setSize(
				this.getWidth() / 2 - this.inputField.getWidth() / 2,
				this.getHeight() / 2 - 16 + 4);
		this.okButton.setSize(
				this.getWidth() / 2 - this.okButton.getWidth() - 4,
				this.getHeight() / 2 + this.inputField.getHeight() - 16 + 8);
		this.cancelButton.setSize(
				this.getWidth() / 2 + 4,
				this.getHeight() / 2 + this.inputField.getHeight() - 16 + 8);
		this.addItem(this.titleLabel);
		this.addItem(this.inputField);
		this.addItem(this.okButton);
		this.addItem(this.cancelButton);
		this.onDetached(this);
	}

	public String show(final Canvas canvas) {
		// Wait until the key that opened the dialog is released.
		while ((canvas.getKeypadState() & 0x100000) != 0x0 ) {
            try {
                // Interrupts are swallowed, so only releasing the key ends this loop.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
		this.canvas = canvas;
		Widget.WidgetUtil.attach(this);
		this.onValueChanged(0, "");
		this.onValueChanged(1, "");
		this.finished = false;
		// Blocks the caller until paintItem sets finished; each pass processes pending work and
		// then sleeps briefly.
		while (!this.finished) {
			super.processPending();
			IApplication.sleep(1);
		}
		return this.result2;
	}

	@Override
	public void paintItem(final Item item, final int eventType, final int index) {
		// Only event type 1 is handled; other event types are ignored.
		if (eventType == 1) {
			if (item == this.okButton) {
				// Newlines become spaces before validation, so a multi-line entry is accepted as
				// one line.
				final String text = this.inputField.getText().replace('\n', ' ');
				// Later checks overwrite earlier ones. Empty text wins over forbidden characters,
				// which win over width; for example, a too-wide entry containing '<' reports code
				// 2.
				int errorCode = 0;
				if (this.stringWidth(text) > this.maxLength) {
					errorCode = 1;
				}
				for (int charIndex = 0; charIndex < this.forbiddenChars.length; ++charIndex) {
					if (text.indexOf(this.forbiddenChars[charIndex]) != -1) {
						errorCode = 2;
						break;
					}
				}
				if (text.length() == 0) {
					errorCode = 3;
				}
				if (errorCode == 0) {
					this.result2 = text;
					// Unchanged text returns the default value; edited text is marked with "\b".
					if (this.result2.equals(this.initialText)) {
						this.result2 = this.defaultValue;
					} else {
						this.result2 = String.valueOf(this.result2) + "\b";
					}
					if (!this.stripMarker && this.result2.endsWith("\b")) {
						this.result2 = this.result2.substring(0, this.result2.length() - 1);
					}
					Widget.WidgetUtil.draw(this.canvas);
					this.finished = true;
					return;
				}
				// Each error path shows a message and returns without setting finished, so the
				// dialog stays open for another try.
				if (errorCode == 1) {
					int n4 = this.maxLength;
					// In the Japanese locale the displayed limit is halved, so a maxLength of 16
					// is shown as 8.
					if (LocaleStrings.isJapanese()) {
						n4 /= 2;
					}
					final MessageDialog messageDialog = new MessageDialog(1, "信息");
					messageDialog.setMessage(TextUtil.fillPlaceholders(LocaleStrings.convertStringDefault("最多能输入全角<0>字"), String.valueOf(n4)));
					messageDialog.display();
					return;
				}
				if (errorCode == 2) {
					final MessageDialog msgDialog = new MessageDialog(1, "信息");
					String message = "";
					// Joins the forbidden characters with single spaces, giving "/ | < >".
					for (int i = 0; i < this.forbiddenChars.length; ++i) {
						if (message.length() > 0) {
							message = String.valueOf(message) + " ";
						}
						message = String.valueOf(message) + this.forbiddenChars[i];
					}
					final String str = TextUtil.fillPlaceholders(LocaleStrings.convertStringDefault("由于系统问题 <0> 无法使用"), message);
					msgDialog.setMessage(str);
					msgDialog.display();
					return;
				}
				if (errorCode == 3) {
					final MessageDialog messageDialog = new MessageDialog(1, "信息");
					messageDialog.setMessage(TextUtil.fillPlaceholders(LocaleStrings.convertStringDefault("请输入<0>"), this.fieldName));
					messageDialog.display();
				}
			} else {
				// Any other item with event type 1, including the cancel button, ends the dialog
				// with a null result.
				this.result2 = null;
				Widget.WidgetUtil.draw(this.canvas);
				this.finished = true;
			}
		}
	}

}
