/*
 * Swing tests that build the editor on the event thread before each test and drive it the way a
 * user would: synthetic key and input-method events, the paste action, menu clicks and modal
 * dialogs. Dialogs are opened later on the event thread, found by polling, and answered by setting
 * the JOptionPane value from the test thread. Assertions check the text, character attributes and
 * the pixels of saved images.
 */
package slime.dqfont.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 編集画面の操作（DragonQuestFCIntactフォントが必要）
 * 
 */
public class DragonQuestFontEditorTest {
	
	/**
	 * Packed ARGB values, in the form image.getRGB returns them.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	private static final int RED = 0xFFFF0000;
	
	/**
	 * Gives each test a fresh directory; the dialog test asserts it is still empty at the end.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private DragonQuestFontEditorFrame editor;
	private JTextPane editSpace;
	
	@Before
	public void setUp() throws Exception {
		// The editor is built on the event thread and the test waits for it, so the fields read
		// next are already set.
		SwingUtilities.invokeAndWait(new Runnable() {
			
			public void run() {
				editor = new DragonQuestFontEditor();
			}
			
		});
		editSpace = editor.editSpace;
	}
	
	@After
	public void tearDown() throws Exception {
		editor.dispose();
	}
	
	@Test
	public void typingConvertsToFullWidthAndDropsUndefined() throws Exception {
		// Trace: '1' → '１', 'a' → 'ａ', which is not defined and is dropped, '!' → '！', 'ｶ' → 'カ'.
		type("1a!ｶ");
		assertEquals("１！カ", editSpace.getText());
		// 入力メソッドの確定文字も同じように補正する
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(editSpace,
			new InputMethodEvent(editSpace,
								 InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
								 new AttributedString("2b").getIterator(),
								 2,
								 null,
								 null));
		assertEquals("１！カ２", editSpace.getText());
	}
	
	@Test
	public void symbolButtonInsertsAtCaretAndNewEmptiesText() {
		editSpace.setText("あい");
		editSpace.setCaretPosition(1);
		// Button 1 is expected to insert 'ー', the second symbol, at the caret.
		editor.buttonSymbols[1].doClick();
		assertEquals("あーい", editSpace.getText());
		// Menu 0, item 0 is "新規作成".
		editor.getJMenuBar().getMenu(0).getItem(0).doClick();
		assertEquals("", editSpace.getText());
	}
	
	@Test
	public void editMenuUndoesAndRedoesAndIsEnabledByState() throws Exception {
		type("12");
		JMenu menuEdit = editor.getJMenuBar().getMenu(1);
		// メニューを開いた時に有効無効が決まる
		menuEdit.setSelected(true);
		assertTrue(menuEdit.getItem(0).isEnabled());
		assertFalse(menuEdit.getItem(1).isEnabled());
		assertFalse(menuEdit.getItem(3).isEnabled()); // 切り取り（選択なし）
		menuEdit.getItem(0).doClick();
		assertEquals("１", editSpace.getText());
		// Closing and reopening re-evaluates the states, so that redo, disabled when the menu last
		// opened, is enabled before it is clicked.
		menuEdit.setSelected(false);
		menuEdit.setSelected(true);
		menuEdit.getItem(1).doClick();
		assertEquals("１２", editSpace.getText());
	}
	
	@Test
	public void colourGoesToSelectionOrWholeAndCancelKeepsIt() throws Exception {
		type("12");
		editSpace.select(0, 1);
		// Settings item 0 is the text colour and item 1 the background colour.
		chooseColour(0, Color.RED, "ColorChooser.okText");
		assertEquals(Color.RED, StyleConstants.getForeground(attributesAt(0)));
		assertNull(attributesAt(1).getAttribute("ForegroundChanged"));
		// With a selection present, the whole foreground keeps its initial white.
		assertEquals(Color.WHITE, editSpace.getForeground());
		// 同じ色を背景色にしても文字色にはならない
		editSpace.select(1, 2);
		chooseColour(1, Color.RED, "ColorChooser.okText");
		assertEquals(Color.RED, StyleConstants.getBackground(attributesAt(1)));
		assertEquals(Color.WHITE, StyleConstants.getForeground(attributesAt(1)));
		// Moving the caret clears the selection, so the next colour goes to the whole background.
		editSpace.setCaretPosition(2);
		chooseColour(1, Color.BLUE, "ColorChooser.okText");
		assertEquals(Color.BLUE, editSpace.getBackground());
		assertNull(attributesAt(0).getAttribute("BackgroundChanged"));
		chooseColour(0, Color.GREEN, "ColorChooser.cancelText");
		assertEquals(Color.WHITE, editSpace.getForeground());
	}
	
	@Test
	public void transparencySwitchGoesToSelectionOrWholeAndMovesItsTwin() throws Exception {
		type("12");
		editSpace.select(0, 1);
		// The click applies to the selected character only and moves the twin menu item along with
		// it.
		editor.checkBoxEditSpaceForegroundTransparent.doClick();
		assertTrue(editor.menuItemForegroundTransparent.isSelected());
		assertEquals(Boolean.TRUE, attributesAt(0).getAttribute("ForegroundTransparent"));
		assertNull(attributesAt(1).getAttribute("ForegroundTransparent"));
		// 選択を外すと全体の設定（透明でない）が表示される
		editSpace.setCaretPosition(2);
		assertFalse(editor.checkBoxEditSpaceForegroundTransparent.isSelected());
		editor.menuItemBackgroundTransparent.doClick();
		assertTrue(editor.checkBoxEditSpaceBackgroundTransparent.isSelected());
		editSpace.setCaretPosition(1);
		assertTrue(editor.checkBoxEditSpaceBackgroundTransparent.isSelected());
		assertNull(attributesAt(0).getAttribute("BackgroundTransparent"));
	}
	
	@Test
	public void pasteCorrectsHalfWidthText() throws Exception {
		// 'ｶ' → 'カ', 'ﾞ' → '゛', '-' is dropped, '1' → '１'.
		paste("ｶﾞｷﾞ-1");
		assertEquals("カ゛キ゛１", editSpace.getText());
	}
	
	@Test
	public void pasteOverSelectionMadeLeftToRight() throws Exception {
		editSpace.setText("あいうえお");
		editSpace.setCaretPosition(1);
		// The selection covers offsets 1–3 with the caret at its end; pasting replaces い and う.
		editSpace.moveCaretPosition(3);
		paste("ｱx1");
		assertEquals("あア１えお", editSpace.getText());
	}
	
	@Test
	public void savedImageHasOneCellACharacterInItsColours() throws Exception {
		// Offset 2 is the newline, so selecting 3–4 takes '１'. The image is 2 columns × 2 lines of
		// 8 px = 16×16, and the cell right of '１' is bare background.
		editSpace.setText("あい\n１");
		editSpace.select(3, 4);
		editor.setForegroundPartially(Color.RED);
		File file = folder.newFile("text.png");
		assertTrue(editor.saveImage(file, "png"));
		BufferedImage image = ImageIO.read(file);
		assertEquals(16, image.getWidth());
		assertEquals(16, image.getHeight());
		assertEquals(colours(WHITE, BLACK), coloursOf(image, 0, 0, 8, 8));
		assertEquals(colours(RED, BLACK), coloursOf(image, 0, 8, 8, 8));
		assertEquals(colours(BLACK), coloursOf(image, 8, 8, 8, 8));
		// 拡大・縮小しても色が混ざらない
		assertTrue(editor.saveImage(file, "png", 2.5, 2.0));
		image = ImageIO.read(file);
		assertEquals(40, image.getWidth());
		assertEquals(32, image.getHeight());
		assertEquals(colours(WHITE, RED, BLACK), coloursOf(image, 0, 0, 40, 32));
		// Integer arguments select the size overload, which gives exactly 100×30.
		assertTrue(editor.saveImage(file, "png", 100, 30));
		image = ImageIO.read(file);
		assertEquals(100, image.getWidth());
		assertEquals(30, image.getHeight());
	}
	
	@Test
	public void transparencyKeptInPngAndGifOnly() throws Exception {
		editSpace.setText("あい");
		// With no selection, the checkbox makes the whole background transparent.
		editSpace.setCaretPosition(0);
		editor.checkBoxEditSpaceBackgroundTransparent.doClick();
		editSpace.select(1, 2);
		editor.setBackgroundPartially(Color.BLACK);
		editor.setForegroundTransparentPartially(true);
		for (String format : new String[] {"png", "gif"}) {
			File file = folder.newFile("text." + format);
			assertTrue(editor.saveImage(file, format));
			BufferedImage image = ImageIO.read(file);
			// あは透明な背景に白い文字、いは背景色を変えた黒の背景に文字の形の穴
			assertEquals(colours(0, 255), alphasOf(image, 0, 0));
			assertEquals(colours(0, 255), alphasOf(image, 8, 0));
			assertEquals(0, image.getRGB(0, 0) >>> 24);
			assertEquals(BLACK, image.getRGB(8, 0));
		}
		// bmp and jpg still save and keep their size; only the alpha is lost.
		for (String format : new String[] {"bmp", "jpg"}) {
			File file = folder.newFile("text." + format);
			assertTrue(editor.saveImage(file, format));
			assertEquals(16, ImageIO.read(file).getWidth());
		}
	}
	
	@Test
	public void outputDialogRefusesEmptyTextAndNonPositiveFactor() throws Exception {
		// File menu item 1 is the image output.
		AbstractButton menuItemOutput = editor.getJMenuBar().getMenu(0).getItem(1);
		clickLater(menuItemOutput);
		// Empty text produces an information message and no options dialog.
		answer(waitForDialog(), JOptionPane.INFORMATION_MESSAGE, "OK");
		editSpace.setText("あ");
		clickLater(menuItemOutput);
		JDialog dialog = waitForDialog();
		// Radio 1 is the coefficient mode, and text field 0 is its width.
		findAll(dialog, JRadioButton.class).get(1).setSelected(true);
		findAll(dialog, JTextField.class).get(0).setText("0");
		answer(dialog, JOptionPane.PLAIN_MESSAGE, "保存");
		answer(waitForDialog(), JOptionPane.ERROR_MESSAGE, "OK");
		// ダイアログに戻る
		dialog = waitForDialog();
		// The width still reads "0"; the height "x" now also fails to parse.
		findAll(dialog, JTextField.class).get(1).setText("x");
		answer(dialog, JOptionPane.PLAIN_MESSAGE, "保存");
		answer(waitForDialog(), JOptionPane.ERROR_MESSAGE, "OK");
		// After the error, the options dialog returns and is cancelled, so no file is written.
		answer(waitForDialog(), JOptionPane.PLAIN_MESSAGE, "キャンセル");
		assertEquals(0, folder.getRoot().list().length);
	}
	
	// キー入力（キャレットが動くようにイベントディスパッチスレッドで行う）
	private void type(final String text) throws Exception {
		// Each character is sent as a KEY_TYPED event on the event thread, so the pane's key
		// handling and caret movement run as they would for real input.
		SwingUtilities.invokeAndWait(new Runnable() {
			
			public void run() {
				for (int i = 0; i < text.length(); i++) {
					KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(editSpace,
						new KeyEvent(editSpace,
									 KeyEvent.KEY_TYPED,
									 System.currentTimeMillis(),
									 0,
									 KeyEvent.VK_UNDEFINED,
									 text.charAt(i)));
				}
			}
			
		});
	}
	
	// Ctrl+Vと同じアクションで貼り付ける
	private void paste(String text) throws Exception {
		// Puts the text on the system clipboard, then runs the pane's own Ctrl+V action, the same
		// one the Edit menu's paste uses.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		SwingUtilities.invokeAndWait(new Runnable() {
			
			public void run() {
				editSpace.getActionForKeyStroke(DragonQuestFontEditorFrame.PASTE_KEY_STROKE)
						 .actionPerformed(new ActionEvent(editSpace, ActionEvent.ACTION_PERFORMED, "paste"));
			}
			
		});
	}
	
	private AttributeSet attributesAt(int position) {
		return editSpace.getStyledDocument().getCharacterElement(position).getAttributes();
	}
	
	// 設定メニューの色選択ダイアログで色を選ぶ
	private void chooseColour(int item, Color color, String buttonKey) throws Exception {
		clickLater(editor.getJMenuBar().getMenu(3).getItem(item));
		JDialog dialog = waitForDialog();
		findAll(dialog, JColorChooser.class).get(0).setColor(color);
		List<AbstractButton> buttons = findAll(dialog, AbstractButton.class);
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).getText().equals(UIManager.getString(buttonKey))) {
				buttons.get(i).doClick();
			}
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			
			public void run() {
			}
			
		});
	}
	
	// モーダルダイアログを開くボタンは後で押す
	private void clickLater(final AbstractButton button) {
		// invokeLater keeps the test thread free while the modal dialog blocks the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				button.doClick();
			}
			
		});
	}
	
	// まだ答えていないダイアログを待つ
	private JDialog waitForDialog() throws InterruptedException {
		// Polls for up to 100 × 100 ms. It returns a showing dialog whose option pane is still
		// unanswered, which skips dialogs already answered but not yet closed. A dialog without a
		// JOptionPane, such as the colour chooser, also qualifies.
		for (int count = 0; count < 100; count++) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				if (windows[i] instanceof JDialog && windows[i].isShowing()) {
					List<JOptionPane> panes = findAll((JDialog)windows[i], JOptionPane.class);
					if (panes.isEmpty() || panes.get(0).getValue() == JOptionPane.UNINITIALIZED_VALUE) {
						return (JDialog)windows[i];
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("ダイアログが表示されない");
	}
	
	// 種類を確かめてからダイアログに答える
	private void answer(JDialog dialog, int messageType, Object value) {
		// Asserts the message type first, then sets the value, which closes the dialog; for an
		// option dialog the value is an option's text, such as "保存".
		JOptionPane pane = findAll(dialog, JOptionPane.class).get(0);
		assertEquals(messageType, pane.getMessageType());
		pane.setValue(value);
	}
	
	/**
	 * A depth-first search that includes nested containers, so components come back in layout
	 * order.
	 */
	private static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponent(i);
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(findAll((Container)component, type));
			}
		}
		return found;
	}
	
	/**
	 * A set, so a comparison ignores order and repeats.
	 */
	private static Set<Integer> colours(int... values) {
		Set<Integer> set = new HashSet<Integer>();
		for (int i = 0; i < values.length; i++) {
			set.add(values[i]);
		}
		return set;
	}
	
	private static Set<Integer> coloursOf(BufferedImage image, int x, int y, int width, int height) {
		Set<Integer> set = new HashSet<Integer>();
		for (int i = x; i < x + width; i++) {
			for (int j = y; j < y + height; j++) {
				set.add(image.getRGB(i, j));
			}
		}
		return set;
	}
	
	// 8×8の1文字分の透明度
	private static Set<Integer> alphasOf(BufferedImage image, int x, int y) {
		Set<Integer> set = new HashSet<Integer>();
		// The >>> 24 shift extracts the alpha as an unsigned 0–255 value.
		Integer[] argbs = coloursOf(image, x, y, 8, 8).toArray(new Integer[0]);
		for (int i = 0; i < argbs.length; i++) {
			set.add(argbs[i] >>> 24);
		}
		return set;
	}
	
}
