/*
 * Runs a Swing editor whose text is limited to characters that DragonQuestFont accepts, lets parts
 * of it be recolored or made transparent, and exports it as an image. The constructor checks the
 * installed fonts first and builds either the editor or a notice screen. Typed, composed and
 * pasted text all pass one filter: defined characters stay, others are converted to full width or
 * dropped. Style changes are stored as character attributes in the styled document, and the caret
 * listener reads them back to set the transparency check boxes. Export hands that document, plus
 * the whole-text colors with resolved alpha, to ImageManager.
 */
package slime.dqfont.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.CharacterIterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoManager;

/**
 * Fills in the frame's protected methods by forwarding to a single EditSpace; key strokes,
 * FONT_16, settings and the check box fields used below are not declared here and are inherited
 * from the frame superclass.
 */
public class DragonQuestFontEditor extends DragonQuestFontEditorFrame {
	
	// フォントの配布サイトURL
	private static final String FONT_URL
		  = "http://dqfont.example/font/font.html";
	
	// フィールド
	private EditSpace editSpace;
	
	/**
	 * 本コンポーネント編集空間 JTextPaneクラス拡張
	 * 
	 */
	private class EditSpace extends JTextPane {
		
		// アンドゥマネージャ
		private UndoManager undoManager;
		
		// 全体の前景・背景を透明にするかどうか
		private boolean isForegroundTransparent;
		private boolean isBackgroundTransparent;
		
		/** OSからの入力文字を制御するリスナー */
		private class ListenerInputMethod implements InputMethodListener {
			
			public ListenerInputMethod() {
				super();
			}
			
			/**
			 * 
			 * 入力メソッドのテキストが変更された時にコールされる
			 * 入力値を判別して未定義文字の除外や全角変換を行う
			 * @param e
			 * 
			 */
			public void inputMethodTextChanged(InputMethodEvent e) {
				int committed;
				if ((committed = e.getCommittedCharacterCount()) > 0) {
					// 確定された文字をチェックする
					CharacterIterator iterator = e.getText();
					// inputted rebuilds the event text so it can be compared with corrected; if
					// the two are equal, nothing is consumed and the input method inserts the text
					// as usual.
					StringBuffer inputted = new StringBuffer(committed);
					StringBuffer corrected = new StringBuffer(committed);
					// A character that is neither defined nor convertible goes only into inputted,
					// so the strings differ and the character is left out of the replacement.
					for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
						inputted.append(c);
						if (DragonQuestFont.isDefinedCharacter(c)) {
							corrected.append(c); // 定義済みの文字はそのまま通す
						} else {
							Character full;
							if ((full = DragonQuestFont.convertToFullWidth(c)) != null) {
								corrected.append(full); // 全角可能文字なら全角に変換する
							}
						}
					}
					// 補正が必要な場合は補正後の文字列で置き換える
					if (!corrected.toString().equals(inputted.toString())) {
						// The input method's insert offset decides which of the replacement
						// branches below is used.
						int startPos = getInputMethodRequests().getInsertPositionOffset();
						e.consume(); // 補正後の文字列で置き換えるので
									 // 元の入力処理は行わせない
						if (startPos == 0) {
							// At offset 0 with a selection, the range [0, committed) is cleared
							// first, then the selection is removed, and the corrected text goes in
							// at the selection start read after that first removal.
							if (getSelectedText() != null) {
								// 確定文字を取り除き、選択文字を削除してから補正後の文字列を挿入する
								replaceRange(null, startPos, startPos + committed);
								startPos = getSelectionStart();
								replaceSelection(null);
								replaceRange(corrected.toString(), startPos, startPos);
							} else if (inputted.toString().equals(" ")) {
								// A single committed space is inserted at 0 without removing
								// anything; any other text at offset 0 overwrites [0, committed)
								// with the corrected string.
								replaceRange(corrected.toString(), startPos, startPos);
							} else {
								replaceRange(corrected.toString(), startPos, startPos
																+ committed);
							}
						} else {
							// Any nonzero offset replaces the current selection, or inserts at the
							// caret when nothing is selected.
							replaceSelection(corrected.toString());
						}
					}
				}
				return;
			}
			
			public void caretPositionChanged(InputMethodEvent e) {
				
			}
			
		}
		
		/**
		 * Key入力[全角変換]
		 * 
		 */
		private class ListenerKey extends KeyAdapter {
			
			public ListenerKey() {
				super();
			}
			
			/**
			 * 
			 * キーボードで入力された値を判別して未定義文字の除外や全角変換を行う
			 * 
			 */
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// The modifiers must equal Alt alone, so Alt+Shift+f is not caught here; with Alt
				// held, these four letters are swallowed instead of typed.
				if (e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK
					   && (c == 'f' || c == 'e' || c == 'v' || c == 's')) {
					// Altキーとの組み合わせは入力させない
					e.consume();
					return;
				}
				// Defined characters fall through untouched, so the default key handling inserts
				// them.
				if (!DragonQuestFont.isDefinedCharacter(c)) {
					Character full;
					if ((full = DragonQuestFont.convertToFullWidth(c)) != null) {
						// When a full-width form exists, it is inserted over the selection in
						// place of the typed key.
						e.consume(); // 全角化した文字で置き換えるので
									 // 元の入力処理は行わせない
						replaceSelection(full.toString());
					} else if (c != '\n' && c != '\b' && c != KeyEvent.VK_DELETE) { // Enter、BackSpace、Deleteは通す
						// Newline, backspace and the char with value VK_DELETE (127) pass so
						// editing keys keep working; every other undefined, unconvertible key is
						// dropped.
						e.consume(); // それ以外の文字は入力させない
					}
				}
			}
			
		}
		
		/** アンドゥ処理 */
		private class UndoAction extends AbstractAction {
			
			public UndoAction() {
				super();
			}
			
			public void actionPerformed(ActionEvent ae) {
				// Guarded because UndoManager.undo throws CannotUndoException when there is
				// nothing left to undo.
				if (undoManager.canUndo()) {
					undoManager.undo();
				}
			}
			
		}
		
		/** リドゥ処理 */
		private class RedoAction extends AbstractAction {
			
			public RedoAction() {
				super();
			}
			
			public void actionPerformed(ActionEvent ae) {
				// Same guard for redo, which throws CannotRedoException when nothing can be
				// redone.
				if (undoManager.canRedo()) {
					undoManager.redo();
				}
			}
			
		}
		
		/** アンドゥマネージャに処理履歴を登録する */
		private class ListenerUndoable implements UndoableEditListener {
			
			public ListenerUndoable() {
				super();
			}
			
			public void undoableEditHappened(UndoableEditEvent e) {
				// Each edit the document reports is recorded, including those made by the input
				// filters; the manager keeps at most 256, as set in the constructor.
				undoManager.addEdit(e.getEdit());
			}
			
		}
		
		/**
		 * 右クリックで出るポップアップメニュー処理
		 * 
		 */
		private class ListenerPopupMenu extends MouseAdapter {
			
			// ポップアップメニュー本体
			private JPopupMenu popupMenu;
			
			// 中身
			private JMenuItem undoMenu;
			private JMenuItem redoMenu;
			private JMenuItem selectAllMenu;
			private JMenuItem cutMenu;
			private JMenuItem copyMenu;
			private JMenuItem pasteMenu;
			private JMenuItem deleteMenu;
			
			/**
			 * Each item uses the same key stroke as the editor's binding and the action bound to
			 * it, so the menu and the shortcut run the same action; this works because the
			 * constructor creates this listener after registering those bindings.
			 */
			public ListenerPopupMenu() {
				super();
				popupMenu = new JPopupMenu();
				Font font = new Font("Monospaced", Font.PLAIN, 12);
				// 元に戻す(U)
				undoMenu = createCustomizedJMenuItem("元に戻す(U)",
													 KeyEvent.VK_U,
													 null,
													 font,
													 UNDO_KEY_STROKE,
													 getActionForKeyStroke(UNDO_KEY_STROKE));
				popupMenu.add(undoMenu);
				// やり直す(R)
				redoMenu = createCustomizedJMenuItem("やり直す(R)",
													 KeyEvent.VK_R,
													 null,
													 font,
													 REDO_KEY_STROKE,
													 getActionForKeyStroke(REDO_KEY_STROKE));
				popupMenu.add(redoMenu);
				popupMenu.addSeparator();
				// 切り取り(T)
				cutMenu = createCustomizedJMenuItem("切り取り(T)",
													KeyEvent.VK_T,
													null,
													font,
													CUT_KEY_STROKE,
													getActionForKeyStroke(CUT_KEY_STROKE));
				popupMenu.add(cutMenu);
				// コピー(C)
				copyMenu = createCustomizedJMenuItem("コピー(C)",
													 KeyEvent.VK_C,
													 null,
													 font,
													 COPY_KEY_STROKE,
													 getActionForKeyStroke(COPY_KEY_STROKE));
				popupMenu.add(copyMenu);
				// 貼り付け(P)
				pasteMenu = createCustomizedJMenuItem("貼り付け(P)",
													  KeyEvent.VK_P,
													  null,
													  font,
													  PASTE_KEY_STROKE,
													  getActionForKeyStroke(PASTE_KEY_STROKE));
				popupMenu.add(pasteMenu);
				// 削除(D)
				deleteMenu = createCustomizedJMenuItem("削除(D)",
													   KeyEvent.VK_D,
													   null,
													   font,
													   DELETE_KEY_STROKE,
													   getActionForKeyStroke(DELETE_KEY_STROKE));
				popupMenu.add(deleteMenu);
				popupMenu.addSeparator();
				// すべて選択(A)
				selectAllMenu = createCustomizedJMenuItem("すべて選択(A)",
														  KeyEvent.VK_A,
														  null,
														  font,
														  SELECT_ALL_KEY_STROKE,
														  getActionForKeyStroke(SELECT_ALL_KEY_STROKE));
				popupMenu.add(selectAllMenu);
			}
			
			/**
			 * Press and release are both checked because Swing's isPopupTrigger reports the
			 * trigger on press on some platforms and on release on others.
			 */
			public void mousePressed(MouseEvent e) {
				popupMenu(e);
			}
			
			public void mouseReleased(MouseEvent e) {
				popupMenu(e);
			}
			
			private void popupMenu(MouseEvent e) {
				if (popupMenu.isPopupTrigger(e)) {
					// Enabled states are recomputed right before each show, since undo history,
					// selection and clipboard change between popups.
					judgeMenusEnabled();
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			
			/** popupMenuが表示される前に有効無効の判定をする */
			private void judgeMenusEnabled() {
				// アンドゥマネージャより履歴状況に応じて決定
				undoMenu.setEnabled(canUndo());
				redoMenu.setEnabled(canRedo());
				// 文字が選択されていない場合は無効にする
				boolean selected = (getSelectedText() != null);
				cutMenu.setEnabled(selected);
				copyMenu.setEnabled(selected);
				deleteMenu.setEnabled(selected);
				// クリップボード内に文字があるかどうか
				pasteMenu.setEnabled(existsStringAtClipboard());
				// すべて選択は、文字が入力されている場合のみ有効
				String text = getText();
				// An empty document disables Select all.
				selectAllMenu.setEnabled(text != null && text.length() > 0);
			}
			
		}
		
		/** キャレット制御 */
		private class ListenerCaret implements CaretListener {
			
			public ListenerCaret() {
				super();
			}
			
			/**
			 * 
			 * 背景透明・文字表示透明チェックボックスの状態を設定する
			 * 文字列選択時は、同一の属性が対象文字列にすべてある場合のみ選択状態となる
			 * 文字列非選択時は、全体の透明設定が反映される
			 * @param e
			 * 
			 */
			public void caretUpdate(CaretEvent e) {
				// dot and mark differ only while a range is selected, and either can be the
				// larger, so they are ordered next.
				if (e.getDot() != e.getMark()) { // 文字列が選択状態
					int start, end;
					// Dragging backwards gives dot 3 and mark 7; both orders give start 3 and end
					// 7, so characters 3 through 6 are checked.
					if (e.getDot() > e.getMark()) {
						start = e.getMark();
						end = e.getDot();
					} else {
						start = e.getDot();
						end = e.getMark();
					}
					// 同一の属性が対象文字列にすべてあるかどうかをチェックする
					boolean foregroundTransparent = true;
					// A missing attribute counts as not transparent, so the box is ticked only if
					// every selected character carries ForegroundTransparent=true; the loop stops
					// at the first miss.
					for (int i = start; i < end; i++) {
						AttributeSet attributeSet = getStyledDocument().getCharacterElement(i).getAttributes();
						Boolean isTransparent = (Boolean)attributeSet.getAttribute("ForegroundTransparent");
						if (isTransparent == null || !isTransparent) {
							foregroundTransparent = false;
							break;
						}
					}
					boolean backgroundTransparent = true;
					for (int i = start; i < end; i++) {
						AttributeSet attributeSet = getStyledDocument().getCharacterElement(i).getAttributes();
						Boolean isTransparent = (Boolean)attributeSet.getAttribute("BackgroundTransparent");
						if (isTransparent == null || !isTransparent) {
							backgroundTransparent = false;
							break;
						}
					}
					// チェックボックスの状態を設定する
					checkBoxEditSpaceForegroundTransparent.setSelected(foregroundTransparent);
					menuItemForegroundTransparent.setSelected(foregroundTransparent);
					checkBoxEditSpaceBackgroundTransparent.setSelected(backgroundTransparent);
					menuItemBackgroundTransparent.setSelected(backgroundTransparent);
				} else { // 普通の状態（全体の透明設定で設定）
					// チェックボックスの状態を設定する
					checkBoxEditSpaceForegroundTransparent.setSelected(isForegroundTransparent);
					menuItemForegroundTransparent.setSelected(isForegroundTransparent);
					checkBoxEditSpaceBackgroundTransparent.setSelected(isBackgroundTransparent);
					menuItemBackgroundTransparent.setSelected(isBackgroundTransparent);
				}
			}
			
		}
		
		/** コンストラクタ */
		public EditSpace() {
			// setForeground here calls the override further down, so the caret also takes the
			// configured text color.
			super(new DefaultStyledDocument());
			// フォント初期化
			setFont(FONT_16);
			// 前景と背景色初期化
			setForeground(settings.getSettingAsColor("EditSpaceForeground"));
			setBackground(settings.getSettingAsColor("EditSpaceBackground"));
			// 入力メソッドからの入力処理を監視
			addInputMethodListener(new ListenerInputMethod());
			// キーボードからの入力処理を監視
			addKeyListener(new ListenerKey());
			// キャレット制御
			addCaretListener(new ListenerCaret());
			// アンドゥマネージャ初期化
			undoManager = new UndoManager();
			// 保持する履歴数
			undoManager.setLimit(256);
			// The listener is attached before any text is set, so every later edit reaches the
			// undo manager.
			getDocument().addUndoableEditListener(new ListenerUndoable());
			// キーとアクションの対応付け
			InputMap inputMap = getInputMap();
			ActionMap actionMap = getActionMap();
			// すべて選択
			inputMap.put(SELECT_ALL_KEY_STROKE, "select-all");
			if (actionMap.get("select-all") == null) {
				actionMap.put("select-all", new AbstractAction() {
					
					public void actionPerformed(ActionEvent ae) {
						selectAll();
					}
					
				});
			}
			// 切り取り（カット）
			inputMap.put(CUT_KEY_STROKE, "cut-to-clipboard");
			if (actionMap.get("cut-to-clipboard") == null) {
				actionMap.put("cut-to-clipboard",
							  new DefaultEditorKit.CutAction());
			}
			// コピー
			inputMap.put(COPY_KEY_STROKE, "copy-to-clipboard");
			if (actionMap.get("copy-to-clipboard") == null) {
				actionMap.put("copy-to-clipboard",
							  new DefaultEditorKit.CopyAction());
			}
			// 貼り付け（ペースト）
			inputMap.put(PASTE_KEY_STROKE, "paste-from-clipboard");
			if (actionMap.get("paste-from-clipboard") == null) {
				actionMap.put("paste-from-clipboard",
							  new DefaultEditorKit.PasteAction());
			}
			// 削除
			inputMap.put(DELETE_KEY_STROKE, "delete-next");
			if (actionMap.get("delete-next") == null) {
				actionMap.put("delete-next", new AbstractAction() {

					public void actionPerformed(ActionEvent ae) {
						// beep stays true when nothing was removed: no selection with the caret at
						// the end, or a BadLocationException.
						boolean beep = true;
						try {
							Document doc = getDocument();
							Caret caret = getCaret();
							int dot = caret.getDot();
							int mark = caret.getMark();
							// A selection in either direction is removed from its lower end, e.g.
							// dot 2 and mark 6 remove 4 characters starting at 2.
							if (dot != mark) {
								doc.remove(Math.min(dot, mark), Math.abs(dot - mark));
								beep = false;
							} else if (dot < doc.getLength()) {
								// The two-character look-ahead runs only when at least two
								// characters follow the caret: with length 5, dot 3 reads
								// characters 3 and 4, while dot 4 removes one char without
								// checking.
								int delChars = 1;
								// サロゲートペアは2文字分削除する
								if (dot < doc.getLength() - 1) {
									String dotChars = doc.getText(dot, 2);
									char c0 = dotChars.charAt(0);
									char c1 = dotChars.charAt(1);
									// A high surrogate followed by a low surrogate is one code
									// point, so both halves are removed together and no lone half
									// is left.
									if (c0 >= '\uD800' && c0 <= '\uDBFF' && c1 >= '\uDC00' && c1 <= '\uDFFF') {
										delChars = 2;
									}
								}
								doc.remove(dot, delChars);
								beep = false;
							}
						} catch (BadLocationException ble) { }
						if (beep) {
							// 削除できなかった場合はエラー通知
							UIManager.getLookAndFeel().provideErrorFeedback(EditSpace.this);
						}
					}

				});
			}
			// アンドゥ（UNDO）
			inputMap.put(UNDO_KEY_STROKE, "undo");
			actionMap.put("undo", new UndoAction());
			// リドゥ（REDO）
			inputMap.put(REDO_KEY_STROKE, "redo");
			actionMap.put("redo", new RedoAction());
			// 右クリックで出るポップアップメニュー処理
			addMouseListener(new ListenerPopupMenu());
			// TABキーの割り当てを最初に見つかったマップから外す
			KeyStroke tabKey = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
			InputMap parentInputMap = inputMap;
			while (parentInputMap != null) {
				KeyStroke[] key = parentInputMap.keys();
				if (key != null) {
					for (int i = 0; i < key.length; i++) {
						if (key[i].equals(tabKey)) {
							parentInputMap.remove(key[i]);
							// This return leaves the constructor, so any step added after the loop
							// would be skipped whenever a Tab binding exists.
							return;
						}
					}
				}
				parentInputMap = parentInputMap.getParent();
			}
		}
		
		/**
		 * 
		 * 現在選択されている文字列の前景色を設定する
		 * @param color 色
		 * 
		 */
		public void setForegroundPartially(Color color) {
			// Styles are named by Color.toString, so each distinct color gets one named style that
			// later calls reuse; only a newly created style gets its foreground set.
			String colorString = color.toString();
			// 前景色
			MutableAttributeSet style = getStyle(colorString);
			if (style == null) {
				style = addStyle(colorString, null);
				StyleConstants.setForeground(style, color);
			}
			// replace=false merges into existing attributes, so background, transparency and
			// changed markers on the range survive; with no selection, start equals end and the
			// length is 0.
			getStyledDocument().setCharacterAttributes(getSelectionStart(),
													   getSelectionEnd()
													   - getSelectionStart(),
													   style,
													   false);
			// 前景色が変更されたかどうか
			style = getStyle("ForegroundChanged");
			if (style == null) {
				style = addStyle("ForegroundChanged", null);
				style.addAttribute("ForegroundChanged",
								   new Boolean(true));
			}
			getStyledDocument().setCharacterAttributes(getSelectionStart(),
													   getSelectionEnd()
													   - getSelectionStart(),
													   style,
													   false);
		}
		
		/**
		 * 
		 * 現在選択されている文字列の背景色を設定する
		 * @param color 色
		 * 
		 */
		public void setBackgroundPartially(Color color) {
			// 前景色のスタイルと名前が重ならないようにする
			String colorString = new StringBuffer("Background_").append(color).toString();
			// 背景色
			MutableAttributeSet style = getStyle(colorString);
			// The prefix keeps a background style apart from the foreground style of the same
			// color, whose name would otherwise be identical.
			if (style == null) {
				style = addStyle(colorString, null);
				StyleConstants.setBackground(style, color);
			}
			getStyledDocument().setCharacterAttributes(getSelectionStart(),
													   getSelectionEnd()
													   - getSelectionStart(),
													   style,
													   false);
			// 背景色が変更されたかどうか
			style = getStyle("BackgroundChanged");
			if (style == null) {
				style = addStyle("BackgroundChanged", null);
				style.addAttribute("BackgroundChanged",
								   new Boolean(true));
			}
			getStyledDocument().setCharacterAttributes(getSelectionStart(),
													   getSelectionEnd()
													   - getSelectionStart(),
													   style,
													   false);
		}
		
		/**
		 * 
		 * 現在選択されている文字列の前景を透明にするかどうかを設定する
		 * @param isTransparent　透明にするかどうか
		 * 
		 */
		public void setForegroundTransparentPartially(boolean isTransparent) {
			// At most two styles exist, suffixed _true and _false; both set the same attribute
			// key, so applying false over true overwrites the flag instead of adding a second one.
			String identificationString = new StringBuffer("ForegroundTransparent_").append(isTransparent).toString();
			MutableAttributeSet style = getStyle(identificationString);
			if (style == null) {
				style = addStyle(identificationString, null);
				style.addAttribute("ForegroundTransparent",
						   new Boolean(isTransparent));
			}
			getStyledDocument().setCharacterAttributes(getSelectionStart(),
					   								   getSelectionEnd()
													   - getSelectionStart(),
													   style,
													   false);
		}
		
		/**
		 * 
		 * 現在選択されている文字列の背景を透明にするかどうかを設定する
		 * @param isTransparent　透明にするかどうか
		 * 
		 */
		public void setBackgroundTransparentPartially(boolean isTransparent) {
			// Same scheme as the foreground version, using the BackgroundTransparent key that the
			// caret listener and containsTransparentStyle read.
			String identificationString = new StringBuffer("BackgroundTransparent_").append(isTransparent).toString();
			MutableAttributeSet style = getStyle(identificationString);
			if (style == null) {
				style = addStyle(identificationString, null);
				style.addAttribute("BackgroundTransparent",
						   new Boolean(isTransparent));
			}
			getStyledDocument().setCharacterAttributes(getSelectionStart(),
					   								   getSelectionEnd()
													   - getSelectionStart(),
													   style,
													   false);
		}
		
		/**
		 * 
		 * 現在設定されている前景色を取得する
		 * @return　前景色
		 * 
		 */
		public Color getForegroundARGB() {
			// When the whole-text flag is set, only alpha is forced to 0, e.g. white (255,255,255)
			// becomes (255,255,255,0); image export relies on this.
			Color foreground = getForeground();
			if (isForegroundTransparent) {
				return new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 0);
			} else {
				return foreground;
			}
		}
		
		/**
		 * 
		 * 現在設定されている背景色を取得する
		 * @return　背景色
		 * 
		 */
		public Color getBackgroundARGB() {
			// Same rule for the background: RGB is kept and alpha becomes 0 while the whole-text
			// flag is set.
			Color background = getBackground();
			if (isBackgroundTransparent) {
				return new Color(background.getRed(), background.getGreen(), background.getBlue(), 0);
			} else {
				return background;
			}
		}
		
		/**
		 * 
		 * 全体の前景を透明にするかどうかを設定する
		 * @param isForegroundTransparent　透明にするかどうか
		 * 
		 */
		public void setForegroundTransparent(boolean isForegroundTransparent) {
			// Only stores the flag; no attribute changes, and the check boxes pick it up on the
			// next caret update with no selection.
			this.isForegroundTransparent = isForegroundTransparent;
		}
		
		/**
		 * 
		 * 全体の背景を透明にするかどうかを設定する
		 * @param isBackgroundTransparent　透明にするかどうか
		 * 
		 */
		public void setBackgroundTransparent(boolean isBackgroundTransparent) {
			this.isBackgroundTransparent = isBackgroundTransparent;
		}
		
		/**
		 * 
		 * アンドゥ可能かどうかを返す
		 * @return
		 * 
		 */
		public boolean canUndo() {
			return undoManager.canUndo();
		}
		
		/**
		 * 
		 * リドゥ可能かどうかを返す
		 * @return
		 * 
		 */
		public boolean canRedo() {
			return undoManager.canRedo();
		}
		
		/**
		 * 
		 * 透明設定が含まれているかどうかを返す
		 * @return 透明設定が含まれているどうか
		 * 
		 */
		public boolean containsTransparentStyle() {
			// The whole-text flags short-circuit; otherwise each character is checked for either
			// attribute set to true, and the first hit returns.
			if (isForegroundTransparent) {
				return true;
			} else if (isBackgroundTransparent) {
				return true;
			} else {
				int length = getText().length();
				for (int i = 0; i < length; i++) {
					AttributeSet attributeSet = getStyledDocument().getCharacterElement(i).getAttributes();
					Boolean isTransparent = (Boolean)attributeSet.getAttribute("ForegroundTransparent");
					if (isTransparent != null && isTransparent) {
						return true;
					}
					isTransparent = (Boolean)attributeSet.getAttribute("BackgroundTransparent");
					if (isTransparent != null && isTransparent) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * 
		 * 英字・半角の貼り付けにも対応するようにオーバーライドする
		 * 
		 */
		public void paste() {
			// ペースト前の選択開始位置とペースト後のキャレット位置を取得して後でそのブロックに対して文字列変換をかける
			int selectionStart = getSelectionStart();
			// The inserted text is taken as the span between the selection start before and the
			// caret after super.paste().
			super.paste();
			// After the paste the caret sits just past the inserted text, so start to caret is the
			// pasted span, e.g. start 4 and caret 10 give length 6.
			int selectionEnd = getCaretPosition();
			int length = selectionEnd - selectionStart;
			String pasted;
			try {
				// If that span cannot be read, the pasted text stays as it is.
				pasted = getText(selectionStart, length);
			} catch (BadLocationException ble) {
				return;
			}
			// 貼り付けられた文字をチェックする
			StringBuffer corrected = new StringBuffer(length);
			// Unlike key input, newline is accepted explicitly here; characters with no full-width
			// form are dropped, so a 6-character paste with one such character is replaced by 5.
			for (int i = 0; i < length; i++) {
				char c = pasted.charAt(i);
				if (DragonQuestFont.isDefinedCharacter(c) || c == '\n') {
					corrected.append(c); // 定義済みの文字と改行はそのまま通す
				} else {
					Character full;
					if ((full = DragonQuestFont.convertToFullWidth(c)) != null) {
						corrected.append(full); // 全角可能文字なら全角に変換する
					}
				}
			}
			// 文字を補正した場合のみ置き換える
			if (!corrected.toString().equals(pasted)) {
				// The replacement adds its own undoable edits after the paste's, so undo steps
				// back through the filtering before the paste itself.
				replaceRange(corrected.toString(), selectionStart, selectionEnd);
			}
		}
		
		/**
		 * 
		 * 指定した前景色で表示されるようにする
		 * キャレットも同じ色で表示される
		 * 
		 */
		public void setForeground(Color color) {
			super.setForeground(color);
			setCaretColor(color);
		}
		
		/**
		 * 
		 * 横方向のスクロールを可能にする
		 * 
		 */
		public boolean getScrollableTracksViewportWidth() {
			// Tracks the viewport width only while the viewport is wider than the text's preferred
			// width: a 400-pixel viewport with preferred 300 stretches the pane, while preferred
			// 600 returns false so lines are not wrapped and a scroll pane can scroll sideways.
			Container parent = getParent();
			if (parent instanceof JViewport) {
				if (parent.getWidth() > getUI().getPreferredSize(this).width) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		/**
		 * 
		 * 縦方向のスクロールを可能にする
		 * 
		 */
		public boolean getScrollableTracksViewportHeight() {
			// Same rule vertically: the pane fills the viewport height only while its preferred
			// height is smaller.
			Container parent = getParent();
			if (parent instanceof JViewport) {
				if (parent.getHeight() > getUI().getPreferredSize(this).height) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		/**
		 * 
		 * 開始位置と終了位置を指定して文字列を置き換える
		 * 
		 */
		public void replaceRange(String str, int start, int end) throws IllegalArgumentException {
			// A null document does nothing. On an AbstractDocument, removal and insertion go
			// through one replace call, and a null str, as the input filter passes, only removes
			// the range; e.g. ("ab", 2, 5) removes 3 characters at 2 and inserts "ab".
			// BadLocationException becomes an unchecked IllegalArgumentException carrying its
			// message.
			if (end < start) {
				throw new IllegalArgumentException("end before start");
			}
			Document doc = getDocument();
			if (doc != null) {
				try {
					if (doc instanceof AbstractDocument) {
						((AbstractDocument)doc).replace(start, (end - start), str, null);
					}
					else {
						doc.remove(start, (end - start));
						doc.insertString(start, str, null);
					}
				} catch (BadLocationException ble) {
					throw new IllegalArgumentException(ble.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * ボタンの文字を編集領域に挿入する
	 * 
	 */
	private class ListenerInsertCharacter implements ActionListener {
		
		public ListenerInsertCharacter() {
			super();
		}
		
		/**
		 * A JButton's action command defaults to its label, so the clicked symbol replaces the
		 * selection; focus then returns to the editor so typing continues there.
		 */
		public void actionPerformed(ActionEvent ae) {
			editSpace.replaceSelection(ae.getActionCommand());
			editSpace.requestFocus();
		}
		
	}
	
	/**
	 * Builds the editor through init, or the notice screen, which is packed to its labels' size;
	 * both paths exit the JVM on close and show the frame.
	 */
	public DragonQuestFontEditor() {
		super("ドラクエフォントエディタ");
		if (checkFontInstalled()) {
			init();
		} else {
			initNotInstalled();
			pack();
		}
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
	
	/**
	 * 
	 * JavaアプリケーションからDragonQuestFCIntactフォントを参照可能かチェックする
	 * @return フォントが存在するかどうか
	 * 
	 */
	private static boolean checkFontInstalled() {
		// Compares each installed font's face name exactly, stopping at the first match; no match
		// leaves false.
		boolean isInstalled = false;
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (int i = 0; i < fonts.length; i++) {
			// フォント名の一致で判断
			if (fonts[i].getFontName().equals("DragonQuestFCIntact")) {
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}
	
	// 記号ボタン列作成
	protected void createButtonSymbols() {
		// Thirty-eight characters, one button each, in array order.
		final char[] symbols
			= {'\u3000', '\u30FC', '\u309B', '\u309C', '\uFF1C', '\uFF1E',
			   '\u3001', '\u3002', '\uFF0E', '\uFF1F', '\uFF01', '\u300C',
			   '\uFF0A', '\uFF1A', '\u2026', '\uFF1B', '\uFF0B', '\uFF20',
			   '\uFFE5', '\uFF5B', '\uFF5D', '\u2192', '\u25A0', '\uFF33',
			   '\uFF34', '\uFF2F', '\uFF37', '\uFF32', '\uFF3E', '\u201D',
			   '\uFF03', '\uFF04', '\uFF05', '\uFF06', '\u2019', '\uFF08',
			   '\uFF09', '\uFF1D'};
		buttonSymbols = new JButton[symbols.length];
		// A single listener serves every button, since it takes the character from the event.
		ActionListener listenerInsertCharacter = new ListenerInsertCharacter();
		for (int i = 0; i < symbols.length; i++) {
			buttonSymbols[i] = new JButton(Character.toString(symbols[i]));
			buttonSymbols[i].setFont(FONT_16);
			buttonSymbols[i].setForeground(Color.WHITE);
			buttonSymbols[i].setBackground(Color.BLACK);
			// Five characters get descriptive tooltips built around the mark itself; every other
			// button's tooltip is just its character.
			switch (symbols[i]) {
				case '\u3000':
					buttonSymbols[i].setToolTipText("全角空白");
					break;
				case '\u309B':
					buttonSymbols[i].setToolTipText(new StringBuffer("文字の右に付ける濁点（")
												   .append(symbols[i])
												   .append("）")
												   .toString());
					break;
				case '\u309C':
					buttonSymbols[i].setToolTipText(new StringBuffer("文字の右に付ける半濁点（")
					   							   .append(symbols[i])
					   							   .append("）")
					   							   .toString());
					break;
				case '\uFF1C':
					buttonSymbols[i].setToolTipText(new StringBuffer("文字の上に付ける濁点（")
												   .append(symbols[i])
												   .append("）")
												   .toString());
					break;
				case '\uFF1E':
					buttonSymbols[i].setToolTipText(new StringBuffer("文字の上に付ける半濁点（")
					   							   .append(symbols[i])
					   							   .append("）")
					   							   .toString());
					break;
				default:
					buttonSymbols[i].setToolTipText(Character.toString(symbols[i]));
					break;
			}
			buttonSymbols[i].addActionListener(listenerInsertCharacter);
		}
	}
	
	// 編集領域作成
	protected void createEditSpace() {
		// Stored in this class's field and in the superclass field of the same name, so both sides
		// reach one component; every delegate below dereferences it, so this must run before them.
		editSpace = new EditSpace();
		super.editSpace = this.editSpace;
	}
	
	// 画像ファイル出力
	protected boolean saveImage(File file, String format) throws IOException {
		// Passes the styled document rather than plain text, so per-character colors and
		// transparency reach ImageManager, along with the whole-text colors whose alpha is 0 when
		// transparent.
		return ImageManager.saveImage(editSpace.getStyledDocument(),
									  file,
									  format,
									  editSpace.getForegroundARGB(),
									  editSpace.getBackgroundARGB());
	}
	
	// 画像ファイル出力
	protected boolean saveImage(File file,
							  	String format,
							  	double widthCoefficient,
							  	double heightCoefficient) throws IOException {
		// Same export with separate width and height scale factors.
		return ImageManager.saveImage(editSpace.getStyledDocument(),
									  file,
									  format,
								      editSpace.getForegroundARGB(),
								      editSpace.getBackgroundARGB(),
								      widthCoefficient,
								      heightCoefficient);
	}

	// 画像ファイル出力
	protected boolean saveImage(File file,
							  	String format,
							  	int decidedWidth,
							  	int decidedHeight) throws IOException {
		// Same export with a fixed pixel width and height.
		return ImageManager.saveImage(editSpace.getStyledDocument(),
									  file,
									  format,
								      editSpace.getForegroundARGB(),
								      editSpace.getBackgroundARGB(),
								      decidedWidth,
								      decidedHeight);
	}
	
	// 画像インスタンス作成
	protected BufferedImage createImage(String format) {
		// Builds the image in memory from the same document and colors instead of writing a file;
		// the overloads below add scale factors or a fixed size.
		return ImageManager.createImage(editSpace.getStyledDocument(),
									    format,
								        editSpace.getForegroundARGB(),
								        editSpace.getBackgroundARGB());
	}
	
	// 画像インスタンス作成
	protected BufferedImage createImage(String format,
										double widthCoefficient,
										double heightCoefficient) {
		return ImageManager.createImage(editSpace.getStyledDocument(),
			    						format,
			    						editSpace.getForegroundARGB(),
			    						editSpace.getBackgroundARGB(),
			    						widthCoefficient,
			    						heightCoefficient);
	}

	// 画像インスタンス作成
	protected BufferedImage createImage(String format,
										int decidedWidth,
										int decidedHeight) {
		return ImageManager.createImage(editSpace.getStyledDocument(),
			    						format,
			    						editSpace.getForegroundARGB(),
			    						editSpace.getBackgroundARGB(),
			    						decidedWidth,
			    						decidedHeight);
	}
	
	// 画像サイズ算定
	protected Dimension calculateImageSize() {
		// The size depends on the document alone, not on the colors.
		return ImageManager.calculateImageSize(editSpace.getStyledDocument());
	}
	
	// テキスト取得
	protected String getText() {
		// This and the following overrides forward to editSpace unchanged.
		return editSpace.getText();
	}
	
	// テキスト設定
	protected void setText(String text) {
		editSpace.setText(text);
	}
	
	// 選択テキスト取得
	protected String getSelectedText() {
		return editSpace.getSelectedText();
	}
	
	// 選択テキストの色変更（前景部分）
	protected void setForegroundPartially(Color color) {
		editSpace.setForegroundPartially(color);
	}
	
	// 選択テキストの色変更（背景部分）
	protected void setBackgroundPartially(Color color) {
		editSpace.setBackgroundPartially(color);
	}
	
	// 全体の前景を透明にするかどうかを設定する
	protected void setForegroundTransparent(boolean isTransparent) {
		editSpace.setForegroundTransparent(isTransparent);
	}
	
	// 全体の背景を透明にするかどうかを設定する
	protected void setBackgroundTransparent(boolean isTransparent) {
		editSpace.setBackgroundTransparent(isTransparent);
	}
	
	// 選択テキストの前景を透明にするかどうかを設定する
	protected void setForegroundTransparentPartially(boolean isTransparent) {
		editSpace.setForegroundTransparentPartially(isTransparent);
	}
	
	// 選択テキストの背景を透明にするかどうかを設定する
	protected void setBackgroundTransparentPartially(boolean isTransparent) {
		editSpace.setBackgroundTransparentPartially(isTransparent);
	}
	
	// 透明設定が含まれているかどうかを返す
	protected boolean containsTransparentStyle() {
		return editSpace.containsTransparentStyle();
	}
	
	// アンドゥ可能かどうかを返す
	protected boolean canUndo() {
		return editSpace.canUndo();
	}
	
	// リドゥ可能かどうかを返す
	protected boolean canRedo() {
		return editSpace.canRedo();
	}
	
	// フレームアイコン生成
	protected Image createIcon() {
		// The 8×8 ARGB image is filled fully transparent first, so only the glyph's pixels show in
		// the icon.
		int width = 8;
		int height = 8;
		// 透明度を付加
		BufferedImage icon = new BufferedImage(width,
											   height,
											   BufferedImage.TYPE_INT_ARGB);
		Graphics g = icon.getGraphics();
		g.setColor(new Color(0x00, 0x00, 0x00, 0x00));
		g.fillRect(0, 0, width, height);
		Font font = new Font("DragonQuestFCIntact",
							 Font.PLAIN,
							 8);
		g.setFont(font);
		FontMetrics fontMetrics = g.getFontMetrics();
		g.setColor(new Color(0x00, 0xFF, 0xFF));
		// drawString takes the baseline, so drawing at y = ascent puts the top of the glyph at the
		// image's top edge.
		g.drawString("Ｗ", 0, fontMetrics.getAscent());
		g.dispose();
		return icon;
	}
	
	/**
	 * 
	 * フォントインストールされていない場合の画面作成
	 * 
	 */
	private void initNotInstalled() {
		// Used only when the font check fails: a white pane with a red title at the top and three
		// lines of instructions in a 3×1 grid.
		Container contentPane = getContentPane();
		contentPane.setBackground(Color.WHITE);
		// コンテントペインを大まかに東西南北中央に分ける
		contentPane.setLayout(new BorderLayout(0, 10));
		// 北
		JPanel panelN = createTransparentJPanel(new FlowLayout(FlowLayout.CENTER));
		JLabel labelTitle = new JLabel("必要なフォントがインストールされていません。");
		Font fontTitle = new Font("Monospaced", Font.PLAIN, 18);
		labelTitle.setFont(fontTitle);
		labelTitle.setForeground(Color.RED);
		panelN.add(labelTitle);
		contentPane.add(panelN, BorderLayout.NORTH);
		// 中央
		JPanel panelC = createTransparentJPanel(new GridLayout(3, 1));
		// The empty border pads the body by 10 pixels on the left, right and bottom; the
		// BorderLayout's vertical gap of 10 separates title and body.
		panelC.setBorder(new EmptyBorder(0, 10, 10, 10));
		Font fontContents = new Font("Monospaced", Font.PLAIN, 16);
		JLabel[] labelContents
			= new JLabel[]{new JLabel("このソフトの実行には「DragonQuestFCIntact」フォントが必要です。"),
						   new JLabel("   " + FONT_URL),
						   new JLabel("からフォントをダウンロード・インストールしてください。")};
		for (int i = 0; i < labelContents.length; i++) {
			labelContents[i].setFont(fontContents);
			panelC.add(labelContents[i]);
		}
		contentPane.add(panelC, BorderLayout.CENTER);
	}
	
	/**
	 * Creating the frame is enough, because its constructor makes it visible.
	 */
	public static void main(String[] args) {
		new DragonQuestFontEditor();
	}

}
