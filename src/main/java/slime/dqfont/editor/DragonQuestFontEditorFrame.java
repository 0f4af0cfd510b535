/*
 * Builds the editor window as an abstract JFrame. A subclass supplies the symbol buttons, the edit
 * pane, the image rendering and the text operations, and it must call init, because the
 * constructor only sets the title. init lays out the buttons at the top, the scrolled pane in the
 * middle and the transparency checkboxes at the bottom, then wires the menus. Edit items reuse the
 * pane's own key actions and are enabled each time the menu opens. The colour and transparency
 * listeners act on the selection or on the whole text, depending on getSelectedText. The image
 * dialog loops until a save attempt or a cancel.
 */
package slime.dqfont.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * ドラクエフォントエディタの画面（メニュー・記号ボタン・編集領域・透明設定）
 * 
 */
public abstract class DragonQuestFontEditorFrame extends JFrame {
	
	// 編集領域と記号ボタンのフォント
	protected static final Font FONT_16 = new Font("DragonQuestFCIntact", Font.PLAIN, 16);
	
	// ショートカットキー
	protected static final KeyStroke UNDO_KEY_STROKE
		= KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
	/**
	 * Each stroke serves twice: as a menu accelerator and as the key used to look up the edit
	 * pane's own action. Changing one therefore changes both the shortcut and the code that the
	 * menu item runs.
	 */
	protected static final KeyStroke REDO_KEY_STROKE
		= KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
	protected static final KeyStroke CUT_KEY_STROKE
		= KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
	protected static final KeyStroke COPY_KEY_STROKE
		= KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
	protected static final KeyStroke PASTE_KEY_STROKE
		= KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
	protected static final KeyStroke DELETE_KEY_STROKE
		= KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
	protected static final KeyStroke SELECT_ALL_KEY_STROKE
		= KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
	
	// メニューのフォント
	private static final Font MENU_FONT = new Font("Monospaced", Font.PLAIN, 12);
	
	// 出力できる画像形式
	private static final String[] IMAGE_FORMATS = {"png", "gif", "bmp", "jpg"};
	
	// フィールド
	protected Settings settings;
	/**
	 * Assigned by the subclass in createEditSpace. It must be non-null before createMenuBar runs,
	 * because addEditMenuItem reads its key bindings.
	 */
	protected JTextPane editSpace;
	/**
	 * Filled by createButtonSymbols; init adds the buttons to the top grid in array order.
	 */
	protected JButton[] buttonSymbols;
	/**
	 * Each checkbox has a twin checkbox menu item; ListenerTransparent sets both to the same state
	 * so they never disagree.
	 */
	protected JCheckBox checkBoxEditSpaceForegroundTransparent;
	protected JCheckBox checkBoxEditSpaceBackgroundTransparent;
	protected JCheckBoxMenuItem menuItemForegroundTransparent;
	protected JCheckBoxMenuItem menuItemBackgroundTransparent;
	
	// 編集メニューの中身
	private JMenuItem undoMenu;
	/**
	 * These items are kept as fields so that ListenerEditMenu can enable or disable them every
	 * time the Edit menu opens.
	 */
	private JMenuItem redoMenu;
	private JMenuItem cutMenu;
	private JMenuItem copyMenu;
	private JMenuItem pasteMenu;
	private JMenuItem deleteMenu;
	private JMenuItem selectAllMenu;
	
	/** 編集メニューが表示される前に有効無効の判定をする */
	private class ListenerEditMenu implements MenuListener {
		
		public ListenerEditMenu() {
			super();
		}
		
		/**
		 * Runs each time the Edit menu is selected, so the item states reflect the current undo
		 * history, selection and clipboard at that moment rather than at build time. Select All is
		 * enabled only for non-empty text; a null text counts as empty.
		 */
		public void menuSelected(MenuEvent e) {
			// ポップアップメニューと同じ判定
			undoMenu.setEnabled(canUndo());
			redoMenu.setEnabled(canRedo());
			// A non-null selected text means there is a selection; the colour and transparency
			// listeners use the same test.
			boolean selected = (getSelectedText() != null);
			cutMenu.setEnabled(selected);
			copyMenu.setEnabled(selected);
			deleteMenu.setEnabled(selected);
			// Paste is enabled whenever the clipboard holds any string, even one whose characters
			// would all be dropped when it is pasted.
			pasteMenu.setEnabled(existsStringAtClipboard());
			String text = getText();
			selectAllMenu.setEnabled(text != null && text.length() > 0);
		}
		
		/**
		 * Nothing needs undoing on close, because the states are recomputed on the next open.
		 */
		public void menuDeselected(MenuEvent e) {
			
		}
		
		public void menuCanceled(MenuEvent e) {
			
		}
		
	}
	
	/** 文字色・背景色の設定 */
	private class ListenerColor implements ActionListener {
		
		// 文字色かどうか（falseなら背景色）
		private boolean isForeground;
		
		/**
		 * One instance per Settings menu item: true for the text colour, false for the background.
		 */
		public ListenerColor(boolean isForeground) {
			super();
			this.isForeground = isForeground;
		}
		
		public void actionPerformed(ActionEvent ae) {
			// The dialog opens on the pane's whole colour, even when a selection with its own
			// colour exists. It returns null when it is cancelled or closed.
			Color color = JColorChooser.showDialog(DragonQuestFontEditorFrame.this,
												   (isForeground ? "文字色" : "背景色"),
												   (isForeground
													? editSpace.getForeground()
													: editSpace.getBackground()));
			if (color == null) {
				return; // キャンセル
			}
			// 文字列選択時は選択文字列のみ、非選択時は全体の色を変える
			boolean selected = (getSelectedText() != null);
			if (isForeground && selected) {
				setForegroundPartially(color);
			} else if (isForeground) {
				editSpace.setForeground(color);
			} else if (selected) {
				setBackgroundPartially(color);
			} else {
				editSpace.setBackground(color);
			}
		}
		
	}
	
	/** 文字・背景の透明設定（チェックボックスとメニューで共通） */
	private class ListenerTransparent implements ActionListener {
		
		// 文字の透明設定かどうか（falseなら背景）
		private boolean isForeground;
		
		public ListenerTransparent(boolean isForeground) {
			super();
			this.isForeground = isForeground;
		}
		
		/**
		 * The same instance listens to both the checkbox and the menu item, so the new state is
		 * read from whichever one fired. The cast holds because JCheckBox and JCheckBoxMenuItem
		 * are both AbstractButtons.
		 */
		public void actionPerformed(ActionEvent ae) {
			boolean isTransparent = ((AbstractButton)ae.getSource()).isSelected();
			// 文字列選択時は選択文字列のみ、非選択時は全体に設定する
			boolean selected = (getSelectedText() != null);
			if (isForeground) {
				// The twin is synchronised before the style is applied, so both controls show the
				// state just chosen.
				checkBoxEditSpaceForegroundTransparent.setSelected(isTransparent);
				menuItemForegroundTransparent.setSelected(isTransparent);
				if (selected) {
					setForegroundTransparentPartially(isTransparent);
				} else {
					setForegroundTransparent(isTransparent);
				}
			} else {
				checkBoxEditSpaceBackgroundTransparent.setSelected(isTransparent);
				menuItemBackgroundTransparent.setSelected(isTransparent);
				if (selected) {
					setBackgroundTransparentPartially(isTransparent);
				} else {
					setBackgroundTransparent(isTransparent);
				}
			}
		}
		
	}
	
	/** 画像ファイル出力 */
	private class ListenerOutputImage implements ActionListener {
		
		public ListenerOutputImage() {
			super();
		}
		
		/**
		 * Kept as a named class only so that the File menu item can delegate to outputImageFile.
		 */
		public void actionPerformed(ActionEvent ae) {
			outputImageFile();
		}
		
	}
	
	/**
	 * Builds nothing; the UI appears only once the subclass calls init.
	 */
	public DragonQuestFontEditorFrame(String title) {
		super(title);
	}
	
	/**
	 * 
	 * 編集画面を作成する
	 * 
	 */
	protected void init() {
		// 編集領域が参照するので先に作成する
		settings = new Settings();
		// The checkboxes and menu items are also built before createButtonSymbols and
		// createEditSpace run, so those hooks can already reach them.
		checkBoxEditSpaceForegroundTransparent = new JCheckBox("文字を透明にする");
		checkBoxEditSpaceBackgroundTransparent = new JCheckBox("背景を透明にする");
		menuItemForegroundTransparent = new JCheckBoxMenuItem("文字を透明にする(F)");
		menuItemForegroundTransparent.setMnemonic(KeyEvent.VK_F);
		menuItemForegroundTransparent.setFont(MENU_FONT);
		menuItemBackgroundTransparent = new JCheckBoxMenuItem("背景を透明にする(B)");
		menuItemBackgroundTransparent.setMnemonic(KeyEvent.VK_B);
		menuItemBackgroundTransparent.setFont(MENU_FONT);
		// A single listener per side is shared by the checkbox and the menu item, so their logic
		// cannot drift apart.
		ActionListener listenerForegroundTransparent = new ListenerTransparent(true);
		checkBoxEditSpaceForegroundTransparent.addActionListener(listenerForegroundTransparent);
		menuItemForegroundTransparent.addActionListener(listenerForegroundTransparent);
		ActionListener listenerBackgroundTransparent = new ListenerTransparent(false);
		checkBoxEditSpaceBackgroundTransparent.addActionListener(listenerBackgroundTransparent);
		menuItemBackgroundTransparent.addActionListener(listenerBackgroundTransparent);
		// This order matters: createEditSpace must run before createMenuBar, whose addEditMenuItem
		// calls editSpace.getActionForKeyStroke and would fail on a null pane.
		createButtonSymbols();
		createEditSpace();
		setIconImage(createIcon());
		setJMenuBar(createMenuBar());
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		// 北（記号ボタン）
		JPanel panelN = createTransparentJPanel(new GridLayout(2, 0));
		for (int i = 0; i < buttonSymbols.length; i++) {
			panelN.add(buttonSymbols[i]);
		}
		contentPane.add(panelN, BorderLayout.NORTH);
		// 中央（編集領域）
		JScrollPane scrollPane = new JScrollPane(editSpace);
		// pack sizes the window around this preferred size plus the button and checkbox panels.
		scrollPane.setPreferredSize(new Dimension(640, 320));
		contentPane.add(scrollPane, BorderLayout.CENTER);
		// 南（透明設定）
		JPanel panelS = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT));
		panelS.add(checkBoxEditSpaceForegroundTransparent);
		panelS.add(checkBoxEditSpaceBackgroundTransparent);
		contentPane.add(panelS, BorderLayout.SOUTH);
		pack();
		// A null argument centres the window on the screen.
		setLocationRelativeTo(null);
	}
	
	/**
	 * 
	 * メニューバーを作成する
	 * @return メニューバー
	 * 
	 */
	private JMenuBar createMenuBar() {
		// Menus are added as File, Edit, View, Settings, and the tests reach them by position (0,
		// 1 and 3). Reordering menus or items shifts those indices.
		JMenuBar menuBar = new JMenuBar();
		// ファイル(F)
		JMenu menuFile = createJMenu("ファイル(F)", KeyEvent.VK_F);
		menuFile.add(createCustomizedJMenuItem("新規作成(N)",
											   KeyEvent.VK_N,
											   null,
											   MENU_FONT,
											   null,
											   new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				// Clears the text through the subclass's setText without asking for confirmation.
				setText("");
			}
			
		}));
		menuFile.add(createCustomizedJMenuItem("画像ファイル出力(S)...",
											   KeyEvent.VK_S,
											   null,
											   MENU_FONT,
											   null,
											   new ListenerOutputImage()));
		menuFile.addSeparator();
		menuFile.add(createCustomizedJMenuItem("終了(X)",
											   KeyEvent.VK_X,
											   null,
											   MENU_FONT,
											   null,
											   new ActionListener() {
			
			// Sending WINDOW_CLOSING makes the menu go through the same close handling and default
			// close operation as the title-bar button.
			public void actionPerformed(ActionEvent ae) {
				// 閉じるボタンと同じ終了処理
				dispatchEvent(new WindowEvent(DragonQuestFontEditorFrame.this,
											  WindowEvent.WINDOW_CLOSING));
			}
			
		}));
		menuBar.add(menuFile);
		// 編集(E)
		JMenu menuEdit = createJMenu("編集(E)", KeyEvent.VK_E);
		// The separators take item positions 2 and 6, so cut sits at index 3; JMenu.getItem
		// returns null for a separator.
		undoMenu = addEditMenuItem(menuEdit, "元に戻す(U)", KeyEvent.VK_U, UNDO_KEY_STROKE);
		redoMenu = addEditMenuItem(menuEdit, "やり直す(R)", KeyEvent.VK_R, REDO_KEY_STROKE);
		menuEdit.addSeparator();
		cutMenu = addEditMenuItem(menuEdit, "切り取り(T)", KeyEvent.VK_T, CUT_KEY_STROKE);
		copyMenu = addEditMenuItem(menuEdit, "コピー(C)", KeyEvent.VK_C, COPY_KEY_STROKE);
		pasteMenu = addEditMenuItem(menuEdit, "貼り付け(P)", KeyEvent.VK_P, PASTE_KEY_STROKE);
		deleteMenu = addEditMenuItem(menuEdit, "削除(D)", KeyEvent.VK_D, DELETE_KEY_STROKE);
		menuEdit.addSeparator();
		selectAllMenu = addEditMenuItem(menuEdit, "すべて選択(A)", KeyEvent.VK_A, SELECT_ALL_KEY_STROKE);
		// The listener is attached after all the item fields are assigned, because menuSelected
		// dereferences each of them.
		menuEdit.addMenuListener(new ListenerEditMenu());
		menuBar.add(menuEdit);
		// 表示(V)
		JMenu menuView = createJMenu("表示(V)", KeyEvent.VK_V);
		// These are the same menu-item objects created in init, so they share the transparency
		// listeners with the checkboxes.
		menuView.add(menuItemForegroundTransparent);
		menuView.add(menuItemBackgroundTransparent);
		menuBar.add(menuView);
		// 設定(S)
		JMenu menuSetting = createJMenu("設定(S)", KeyEvent.VK_S);
		// Each colour item gets its own ListenerColor, carrying the foreground or background flag.
		menuSetting.add(createCustomizedJMenuItem("文字色(F)...",
												  KeyEvent.VK_F,
												  null,
												  MENU_FONT,
												  null,
												  new ListenerColor(true)));
		menuSetting.add(createCustomizedJMenuItem("背景色(B)...",
												  KeyEvent.VK_B,
												  null,
												  MENU_FONT,
												  null,
												  new ListenerColor(false)));
		menuBar.add(menuSetting);
		return menuBar;
	}
	
	// 編集メニュー項目作成（編集領域のキーと同じアクションを実行する）
	private JMenuItem addEditMenuItem(JMenu menu, String text, int mnemonic, KeyStroke keyStroke) {
		// The listener is the Action bound to the keystroke in the pane's keymap (an Action is an
		// ActionListener), so the menu item and the shortcut run identical code. The keystroke
		// also becomes the accelerator shown in the menu.
		JMenuItem menuItem = createCustomizedJMenuItem(text,
													   mnemonic,
													   null,
													   MENU_FONT,
													   keyStroke,
													   editSpace.getActionForKeyStroke(keyStroke));
		menu.add(menuItem);
		return menuItem;
	}
	
	// メニュー作成
	private JMenu createJMenu(String text, int mnemonic) {
		JMenu menu = new JMenu(text);
		menu.setMnemonic(mnemonic);
		menu.setFont(MENU_FONT);
		return menu;
	}
	
	/**
	 * 
	 * メニュー項目を作成する
	 * @param text 表示文字列
	 * @param mnemonic ニーモニック
	 * @param icon アイコン
	 * @param font フォント
	 * @param accelerator ショートカットキー（なければnull）
	 * @param listener 選択時の処理
	 * @return メニュー項目
	 * 
	 */
	protected JMenuItem createCustomizedJMenuItem(String text,
												  int mnemonic,
												  Icon icon,
												  Font font,
												  KeyStroke accelerator,
												  ActionListener listener) {
		// The icon and the accelerator may be null; a null accelerator means no shortcut.
		JMenuItem menuItem = new JMenuItem(text, icon);
		menuItem.setMnemonic(mnemonic);
		menuItem.setFont(font);
		menuItem.setAccelerator(accelerator);
		menuItem.addActionListener(listener);
		return menuItem;
	}
	
	/**
	 * 
	 * クリップボードに文字列があるかどうかを返す
	 * @return 文字列があるかどうか
	 * 
	 */
	protected boolean existsStringAtClipboard() {
		// getContents returns null when the clipboard is empty. Only the presence of a string
		// flavour is checked, not its content.
		Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
		return contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
	}
	
	// 透明なパネル作成
	protected JPanel createTransparentJPanel(LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		// Non-opaque panels paint no background of their own, so whatever lies behind them shows
		// through.
		panel.setOpaque(false);
		return panel;
	}
	
	/**
	 * 
	 * 画像ファイル出力のダイアログを表示して、画像ファイルを保存する
	 * 
	 */
	private void outputImageFile() {
		String title = "画像ファイル出力";
		// Empty text is refused before the dialog is built, so calculateImageSize is never asked
		// for a zero-sized image from here.
		if (getText().length() == 0) {
			JOptionPane.showMessageDialog(this,
										  "文字が入力されていません。",
										  title,
										  JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// ダイアログの中身
		Dimension size = calculateImageSize();
		JComboBox<String> comboBoxFormat = new JComboBox<String>(IMAGE_FORMATS);
		JRadioButton radioOriginal = new JRadioButton("等倍", true);
		JRadioButton radioCoefficient = new JRadioButton("倍率");
		JRadioButton radioDecided = new JRadioButton("サイズ指定");
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(radioOriginal);
		buttonGroup.add(radioCoefficient);
		buttonGroup.add(radioDecided);
		JTextField fieldWidthCoefficient = new JTextField("1.0", 5);
		JTextField fieldHeightCoefficient = new JTextField("1.0", 5);
		JTextField fieldWidth = new JTextField(Integer.toString(size.width), 5);
		JTextField fieldHeight = new JTextField(Integer.toString(size.height), 5);
		// A single column, so each row of options stacks vertically.
		JPanel panel = new JPanel(new GridLayout(0, 1));
		JPanel panelFormat = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelFormat.add(new JLabel("形式"));
		panelFormat.add(comboBoxFormat);
		panel.add(panelFormat);
		panel.add(new JLabel(new StringBuffer("元のサイズ：")
							 .append(size.width)
							 .append(" × ")
							 .append(size.height)
							 .toString()));
		panel.add(radioOriginal);
		JPanel panelCoefficient = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelCoefficient.add(radioCoefficient);
		panelCoefficient.add(new JLabel("幅"));
		panelCoefficient.add(fieldWidthCoefficient);
		panelCoefficient.add(new JLabel("高さ"));
		panelCoefficient.add(fieldHeightCoefficient);
		panel.add(panelCoefficient);
		JPanel panelDecided = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelDecided.add(radioDecided);
		panelDecided.add(new JLabel("幅"));
		panelDecided.add(fieldWidth);
		panelDecided.add(new JLabel("高さ"));
		panelDecided.add(fieldHeight);
		panel.add(panelDecided);
		String[] options = {"保存", "プレビュー", "キャンセル"};
		// The same panel is shown again after a preview, an input error, a declined format warning
		// or a cancelled file chooser, so the values typed earlier are kept. The method returns
		// only after a save attempt, or when the user cancels or closes the dialog.
		while (true) {
			int answer = JOptionPane.showOptionDialog(this,
													  panel,
													  title,
													  JOptionPane.DEFAULT_OPTION,
													  JOptionPane.PLAIN_MESSAGE,
													  null,
													  options,
													  options[0]);
			// showOptionDialog returns the option index: 0 save, 1 preview, 2 cancel, and −1 when
			// the dialog is closed. Anything except 0 or 1 ends the method.
			if (answer != 0 && answer != 1) {
				return; // キャンセル
			}
			String format = (String)comboBoxFormat.getSelectedItem();
			// 倍率・サイズは正の数のみ
			double widthCoefficient = 0;
			double heightCoefficient = 0;
			int width = 0;
			int height = 0;
			boolean isValid = true;
			try {
				if (radioCoefficient.isSelected()) {
					widthCoefficient = Double.parseDouble(fieldWidthCoefficient.getText());
					heightCoefficient = Double.parseDouble(fieldHeightCoefficient.getText());
					isValid = (widthCoefficient > 0 && heightCoefficient > 0);
				} else if (radioDecided.isSelected()) {
					width = Integer.parseInt(fieldWidth.getText());
					height = Integer.parseInt(fieldHeight.getText());
					isValid = (width > 0 && height > 0);
				}
			} catch (NumberFormatException nfe) {
				isValid = false;
			}
			if (!isValid) {
				JOptionPane.showMessageDialog(this,
											  "倍率・サイズには正の数を入力してください。",
											  title,
											  JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// A preview renders through the same three-way mode dispatch as saving, shows the
			// image in a label, and then returns to the dialog.
			if (answer == 1) { // プレビュー
				BufferedImage image;
				if (radioCoefficient.isSelected()) {
					image = createImage(format, widthCoefficient, heightCoefficient);
				} else if (radioDecided.isSelected()) {
					image = createImage(format, width, height);
				} else {
					image = createImage(format);
				}
				JOptionPane.showMessageDialog(this,
											  new JLabel(new ImageIcon(image)),
											  "プレビュー",
											  JOptionPane.PLAIN_MESSAGE);
				continue;
			}
			// bmpとjpgは透明度を持てない
			if ((format.equals("bmp") || format.equals("jpg")) && containsTransparentStyle()) {
				int confirm = JOptionPane.showConfirmDialog(this,
															"この形式では透明設定が失われます。保存しますか？",
															title,
															JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.YES_OPTION) {
					continue;
				}
			}
			JFileChooser fileChooser = new JFileChooser();
			// Cancelling the chooser returns to the options dialog rather than ending the output.
			if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				continue;
			}
			// 拡張子がなければ付ける
			File file = fileChooser.getSelectedFile();
			// The check ignores case: "a.PNG" is kept as it is, "a" becomes "a.png", and "a.jpeg"
			// with the jpg format becomes "a.jpeg.jpg".
			String extension = "." + format;
			if (!file.getName().toLowerCase().endsWith(extension)) {
				file = new File(file.getPath() + extension);
			}
			// A false result and an IOException end in the same message. Either way the method
			// returns, so a failed save does not reopen the dialog.
			boolean isSaved;
			try {
				if (radioCoefficient.isSelected()) {
					isSaved = saveImage(file, format, widthCoefficient, heightCoefficient);
				} else if (radioDecided.isSelected()) {
					isSaved = saveImage(file, format, width, height);
				} else {
					isSaved = saveImage(file, format);
				}
			} catch (IOException ioe) {
				isSaved = false;
			}
			if (!isSaved) {
				JOptionPane.showMessageDialog(this,
											  "画像ファイルを保存できませんでした。",
											  title,
											  JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
	}
	
	// 記号ボタン列作成
	protected abstract void createButtonSymbols();
	
	// 編集領域作成
	protected abstract void createEditSpace();
	
	// 画像ファイル出力（等倍）
	protected abstract boolean saveImage(File file, String format) throws IOException;
	
	// 画像ファイル出力（倍率指定）
	protected abstract boolean saveImage(File file,
										 String format,
										 double widthCoefficient,
										 double heightCoefficient) throws IOException;
	
	// 画像ファイル出力（サイズ指定）
	protected abstract boolean saveImage(File file,
										 String format,
										 int decidedWidth,
										 int decidedHeight) throws IOException;
	
	// 画像インスタンス作成（等倍）
	protected abstract BufferedImage createImage(String format);
	
	// 画像インスタンス作成（倍率指定）
	protected abstract BufferedImage createImage(String format,
												 double widthCoefficient,
												 double heightCoefficient);
	
	// 画像インスタンス作成（サイズ指定）
	protected abstract BufferedImage createImage(String format,
												 int decidedWidth,
												 int decidedHeight);
	
	// 画像サイズ算定
	protected abstract Dimension calculateImageSize();
	
	// テキスト取得
	protected abstract String getText();
	
	// テキスト設定
	protected abstract void setText(String text);
	
	// 選択テキスト取得
	protected abstract String getSelectedText();
	
	// 選択テキストの色変更（前景部分）
	protected abstract void setForegroundPartially(Color color);
	
	// 選択テキストの色変更（背景部分）
	protected abstract void setBackgroundPartially(Color color);
	
	// 全体の前景を透明にするかどうかを設定する
	protected abstract void setForegroundTransparent(boolean isTransparent);
	
	// 全体の背景を透明にするかどうかを設定する
	protected abstract void setBackgroundTransparent(boolean isTransparent);
	
	// 選択テキストの前景を透明にするかどうかを設定する
	protected abstract void setForegroundTransparentPartially(boolean isTransparent);
	
	// 選択テキストの背景を透明にするかどうかを設定する
	protected abstract void setBackgroundTransparentPartially(boolean isTransparent);
	
	// 透明設定が含まれているかどうかを返す
	protected abstract boolean containsTransparentStyle();
	
	// アンドゥ可能かどうかを返す
	protected abstract boolean canUndo();
	
	// リドゥ可能かどうかを返す
	protected abstract boolean canRedo();
	
	// フレームアイコン生成
	protected abstract Image createIcon();
	
}
