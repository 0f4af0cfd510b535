/*
 * Renders the editor's styled document as a bitmap with one 8×8 cell per character. The size comes
 * from the longest line and the number of lines. The whole image is filled with the overall
 * background, and each character's cell is then filled and drawn in colours taken from its
 * attributes. The scaled variants render at 1:1 and resize with nearest-neighbour sampling; the
 * save variants pass the result to ImageIO.
 */
package slime.dqfont.editor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * 編集領域の文書をDragonQuestFCIntactフォントの画像にするクラス
 * 
 */
public class ImageManager {
	
	// 1文字の大きさ（8×8ドット）
	private static final int CELL_SIZE = 8;
	
	// 画像に描くフォント
	private static final Font FONT_8 = new Font("DragonQuestFCIntact", Font.PLAIN, CELL_SIZE);
	
	private ImageManager() {
		super();
	}
	
	/**
	 * 
	 * 画像の大きさを算定する
	 * 幅は最も長い行の文字数、高さは行数で決まる
	 * @param document 文書
	 * @return 画像の大きさ
	 * 
	 */
	public static Dimension calculateImageSize(StyledDocument document) {
		// The −1 limit keeps trailing empty strings, so a final newline adds a line. "あい\n１" gives
		// 2 columns × 2 lines = 16×16, while "あ\n" gives 8×16. Empty text gives 0×0, which
		// BufferedImage does not accept, so callers must supply text.
		String[] lines = getText(document).split("\n", -1);
		int columns = 0;
		for (int i = 0; i < lines.length; i++) {
			columns = Math.max(columns, lines[i].length());
		}
		return new Dimension(CELL_SIZE * columns, CELL_SIZE * lines.length);
	}
	
	/**
	 * 
	 * 文書を等倍の画像にする
	 * @param document 文書
	 * @param format 画像形式（png、gif、bmp、jpg）
	 * @param foreground 全体の前景色
	 * @param background 全体の背景色
	 * @return 画像
	 * 
	 */
	public static BufferedImage createImage(StyledDocument document,
											String format,
											Color foreground,
											Color background) {
		String text = getText(document);
		Dimension size = calculateImageSize(document);
		// bmpとjpgは透明度を持てない
		int type = (format.equals("png") || format.equals("gif")
					? BufferedImage.TYPE_INT_ARGB
					: BufferedImage.TYPE_INT_RGB);
		BufferedImage image = new BufferedImage(size.width, size.height, type);
		Graphics2D g = image.createGraphics();
		// 透明度も含めてそのまま書き込む
		g.setComposite(AlphaComposite.Src);
		// With antialiasing off, every pixel is either a glyph colour or a cell colour, which
		// keeps cells to exactly two colours and keeps scaled output from mixing.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						   RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(background);
		g.fillRect(0, 0, size.width, size.height);
		g.setFont(FONT_8);
		// Drawing at y + ascent places the baseline so that the glyph's top sits at the top of its
		// cell.
		int ascent = g.getFontMetrics().getAscent();
		int x = 0;
		int y = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The newline itself takes no cell. Because the text spans the whole document from
			// offset 0, the index i is also the document offset used for the attributes.
			if (c == '\n') {
				x = 0;
				y += CELL_SIZE;
				continue;
			}
			AttributeSet attributeSet = document.getCharacterElement(i).getAttributes();
			g.setColor(getCellColor(attributeSet,
									"Background",
									StyleConstants.getBackground(attributeSet),
									background));
			// The per-cell fill covers the overall fill, so a changed or transparent background
			// applies only under this character.
			g.fillRect(x, y, CELL_SIZE, CELL_SIZE);
			g.setColor(getCellColor(attributeSet,
									"Foreground",
									StyleConstants.getForeground(attributeSet),
									foreground));
			g.drawString(Character.toString(c), x, y + ascent);
			x += CELL_SIZE;
		}
		g.dispose();
		return image;
	}
	
	/**
	 * 
	 * 文書を倍率を指定した画像にする
	 * @param widthCoefficient 幅の倍率
	 * @param heightCoefficient 高さの倍率
	 * 
	 */
	public static BufferedImage createImage(StyledDocument document,
											String format,
											Color foreground,
											Color background,
											double widthCoefficient,
											double heightCoefficient) {
		BufferedImage image = createImage(document, format, foreground, background);
		// The scaled size is rounded: 16 px × 2.5 = 40. A factor small enough to round to 0 would
		// give a zero-sized image.
		return scaleImage(image,
						  (int)Math.round(image.getWidth() * widthCoefficient),
						  (int)Math.round(image.getHeight() * heightCoefficient));
	}
	
	/**
	 * 
	 * 文書を大きさを指定した画像にする
	 * @param decidedWidth 幅（ドット）
	 * @param decidedHeight 高さ（ドット）
	 * 
	 */
	public static BufferedImage createImage(StyledDocument document,
											String format,
											Color foreground,
											Color background,
											int decidedWidth,
											int decidedHeight) {
		return scaleImage(createImage(document, format, foreground, background),
						  decidedWidth,
						  decidedHeight);
	}
	
	// 等倍の画像ファイル出力
	public static boolean saveImage(StyledDocument document,
									File file,
									String format,
									Color foreground,
									Color background) throws IOException {
		// ImageIO.write returns false when it has no writer for the format name.
		return ImageIO.write(createImage(document, format, foreground, background),
							 format,
							 file);
	}
	
	// 倍率を指定した画像ファイル出力
	public static boolean saveImage(StyledDocument document,
									File file,
									String format,
									Color foreground,
									Color background,
									double widthCoefficient,
									double heightCoefficient) throws IOException {
		return ImageIO.write(createImage(document,
										 format,
										 foreground,
										 background,
										 widthCoefficient,
										 heightCoefficient),
							 format,
							 file);
	}
	
	// 大きさを指定した画像ファイル出力
	public static boolean saveImage(StyledDocument document,
									File file,
									String format,
									Color foreground,
									Color background,
									int decidedWidth,
									int decidedHeight) throws IOException {
		return ImageIO.write(createImage(document,
										 format,
										 foreground,
										 background,
										 decidedWidth,
										 decidedHeight),
							 format,
							 file);
	}
	
	/**
	 * 
	 * 1文字分の色を決める
	 * 色が変更された文字はその色、それ以外は全体の色で、透明な文字は透明度0になる
	 * @param attributeSet 文字の属性
	 * @param name "Foreground"または"Background"
	 * @param ownColor 文字の色
	 * @param wholeColor 全体の色
	 * @return 色
	 * 
	 */
	private static Color getCellColor(AttributeSet attributeSet,
									  String name,
									  Color ownColor,
									  Color wholeColor) {
		// The per-character colour counts only when name + "Changed" is TRUE. This matters because
		// StyleConstants returns black for an unset colour, and without the flag every untouched
		// character would be black. For example, name "Background" checks BackgroundChanged and
		// then BackgroundTransparent; transparency keeps the RGB and sets alpha to 0.
		Color color = wholeColor;
		if (Boolean.TRUE.equals(attributeSet.getAttribute(name + "Changed"))) {
			color = ownColor;
		}
		if (Boolean.TRUE.equals(attributeSet.getAttribute(name + "Transparent"))) {
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
		}
		return color;
	}
	
	/**
	 * 
	 * 画像を拡大・縮小する（ドットがぼやけないように最近傍補間）
	 * 
	 */
	private static BufferedImage scaleImage(BufferedImage image, int width, int height) {
		// Keeping the source type means ARGB stays ARGB and transparency survives scaling.
		BufferedImage scaled = new BufferedImage(width, height, image.getType());
		Graphics2D g = scaled.createGraphics();
		// Src copies source alpha exactly; nearest-neighbour sampling keeps the 8×8 pixels sharp
		// instead of blending neighbouring colours.
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						   RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}
	
	// 文書の全文字列
	private static String getText(StyledDocument document) {
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException ble) {
			// The range is always the whole document, so the checked exception is rethrown
			// unchecked to spare callers from handling it.
			throw new IllegalArgumentException(ble.getMessage());
		}
	}
	
}
