/*
 * Decides which characters the DragonQuestFCIntact font can show, and maps half-width input onto
 * them. convertToFullWidth maps a character and then passes the result through isDefinedCharacter,
 * so it returns either a showable character or null.
 */
package slime.dqfont.editor;

/**
 * DragonQuestFCIntactフォントで表示できる文字の判定と全角変換
 * 
 */
public class DragonQuestFont {
	
	// 定義済みの記号（記号ボタンと同じ38文字）
	private static final String SYMBOLS
		= "\u3000ー゛゜＜＞、。．？！「＊：…；＋＠￥｛｝→■ＳＴＯＷＲ＾”＃＄％＆’（）＝";
	
	// 半角カナ（U+FF61～U+FF9F）に対応する全角文字
	private static final String FULL_WIDTH_KANA
		= "。「」、・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン゛゜";
	
	private DragonQuestFont() {
		super();
	}
	
	/**
	 * 
	 * フォントで表示できる文字かどうかを返す
	 * ひらがな・カタカナ・全角数字・定義済みの記号のみ
	 * @param c 文字
	 * @return 定義済みの文字かどうか
	 * 
	 */
	public static boolean isDefinedCharacter(char c) {
		// The ranges are hiragana ぁ–ん, katakana ァ–ヶ and the full-width digits ０–９. Full-width
		// Latin letters pass only through SYMBOLS, so 'Ｓ' is defined but 'Ａ' is not.
		return (c >= '\u3041' && c <= '\u3093')
			|| (c >= '\u30A1' && c <= '\u30F6')
			|| (c >= '\uFF10' && c <= '\uFF19')
			|| SYMBOLS.indexOf(c) >= 0;
	}
	
	/**
	 * 
	 * 半角文字を全角文字に変換する
	 * @param c 文字
	 * @return 全角文字（全角文字が定義されていない場合はnull）
	 * 
	 */
	public static Character convertToFullWidth(char c) {
		char full;
		// The three special cases must come before the '!'–'~' range, which contains them; there
		// '"' would become '＂', which is not in SYMBOLS. Example: '1' (0x31) → 0x31−0x21+0xFF01 =
		// 0xFF11 '１'. 'a' becomes 'ａ', which fails the final check and yields null.
		if (c == ' ') {
			full = '\u3000';
		} else if (c == '"') {
			full = '\u201D'; // 記号ボタンと同じ”
		} else if (c == '\'') {
			full = '\u2019'; // 記号ボタンと同じ’
		} else if (c == '\\') {
			full = '\uFFE5'; // 記号ボタンと同じ￥
		} else if (c >= '!' && c <= '~') {
			full = (char)(c - '!' + '\uFF01');
		} else if (c >= '\uFF61' && c <= '\uFF9F') {
			full = FULL_WIDTH_KANA.charAt(c - '\uFF61');
		} else {
			return null;
		}
		// 全角文字が定義されていない場合は変換できない
		if (isDefinedCharacter(full)) {
			return Character.valueOf(full);
		} else {
			return null;
		}
	}
	
}
